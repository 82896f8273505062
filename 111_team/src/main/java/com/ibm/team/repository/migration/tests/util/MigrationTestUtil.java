/*
 * Gives tests one entry point into migration internals: finding migration handlers by package URI,
 * building blackboard elements, item handles, items and unknown-property bags through
 * BlackboardFactory, and calling the internal data store and the repository migration service.
 * Services are looked up through a private IServiceSource chosen at construction. The shared
 * INSTANCE asks TeamServiceRegistry directly, while an instance built from an
 * IRemoteServiceTestCase asks that test case's host service. Every service-using method routes
 * through getServiceToTest, so the same calls reach either the in-process registry or the test
 * host, depending on which constructor made the object.
 */
package com.ibm.team.repository.migration.tests.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.ExtensionServiceRegistry;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.migration.blackboard.IDynamicElement;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardFactory;
import com.ibm.team.repository.migration.internal.blackboard.DynamicElement;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.migration.internal.impl.IMigrationHandler;
import com.ibm.team.repository.migration.internal.service.IInternalMigrationDataStore;
import com.ibm.team.repository.migration.internal.service.IMigrationService;
import com.ibm.team.repository.migration.internal.service.IRepositoryMigrationService;
import com.ibm.team.repository.migration.internal.util.ItemMigrationHandlerRegistry;
import com.ibm.team.repository.service.tests.remotetests.IRemoteServiceTestCase;

import java.util.List;

/**
 * Allows access to some of the internal migration services.
 */
public class MigrationTestUtil {
	
	/**
	 * Built with the private constructor, so its lookups go to TeamServiceRegistry rather than to
	 * a test host.
	 */
	public static MigrationTestUtil INSTANCE = new MigrationTestUtil();
	private IServiceSource serviceSource;
	
	private MigrationTestUtil() {
		serviceSource = new IServiceSource() {
			public <T>T getService(Class<T> serviceInterface) {
				return (T) TeamServiceRegistry.INSTANCE.getService(serviceInterface);						
			}};
	}

	/**
	 * Captures testcase and calls getTestHostService() at each lookup rather than once here, so
	 * every lookup uses whatever host service the test case returns at that moment.
	 */
	public MigrationTestUtil(final IRemoteServiceTestCase testcase) {
		serviceSource = new IServiceSource() {
			public <T>T getService(Class<T> serviceInterface) {
				return testcase.getTestHostService().getServiceToTest(serviceInterface);						
			}};
	}

	
	/**
	 * Returns null when the registry holds no handlers for packageURI. Otherwise it scans for a
	 * handler whose getMigrateFromVersion() equals ALL_VERSIONS. At the first match it returns the
	 * extension registered under IMigrationHandler for implemenationClass, which is looked up
	 * separately and need not be the matched handler object. If no handler matches, it returns
	 * null.
	 */
	public <T extends IMigrationHandler> T getMigrationHandler(String packageURI, Class<T> implemenationClass) throws TeamServiceRegistryException {
		List<IMigrationHandler> migrationHandlers = ItemMigrationHandlerRegistry.INSTANCE.getMigrationHandlers(packageURI);
		if (migrationHandlers == null || migrationHandlers.size() == 0)
			return null;
		for (IMigrationHandler migrationHandler:migrationHandlers) {
			if (migrationHandler.getMigrateFromVersion().equals("ALL_VERSIONS")) {
				Object extension = ExtensionServiceRegistry.INSTANCE.getExtensionService(IMigrationHandler.class, implemenationClass);
				return (T) extension;
			}
		}
		return null;
	}
	
	/**
	 * Uses the registry's per-version lookup, whereas the overload above only looks for a handler
	 * with ALL_VERSIONS before doing its lookup.
	 */
	public IMigrationHandler getMigrationHandler(String packageURI, String version) {
		return ItemMigrationHandlerRegistry.INSTANCE.getMigrationHandler(packageURI, version);
	}
	
	public void setVersionOfExportedData(IMigrationHandler migrationHandler, String exportModelVersion) {
		migrationHandler.setVersionOfExportedData(exportModelVersion);
	}
	
	public IDynamicElement createDynamicElement() {
		// Sets neither a namespace nor a type name; the two-argument overload sets both.
		return (IDynamicElement)BlackboardFactory.eINSTANCE.createDynamicElement();
	}

	public IDynamicElement createDynamicElement(String nsURI, String typeName) {
		// The factory result is cast to the concrete DynamicElement so that setNamespaceURI and
		// setTypeName can be called on it.
		DynamicElement dynamicElement = (DynamicElement)BlackboardFactory.eINSTANCE.createDynamicElement();
		dynamicElement.setNamespaceURI(nsURI);
		dynamicElement.setTypeName(typeName);
		return dynamicElement;
	}

	public IDynamicItemHandle createDynamicItemHandle() {
		return BlackboardFactory.eINSTANCE.createDynamicItemHandle();
	}

	/**
	 * itemId must be parseable by UUID.valueOf. If stateId is null, no state id is set on the
	 * handle.
	 */
	public IDynamicItemHandle createDynamicItemHandle(String nsURI, String typeName, String itemId, String stateId) {
		DynamicItemHandle dynamicItemHandle = (DynamicItemHandle)BlackboardFactory.eINSTANCE.createDynamicItemHandle();
		dynamicItemHandle.setNamespaceURI(nsURI);
		dynamicItemHandle.setTypeName(typeName);
		dynamicItemHandle.setItemId(UUID.valueOf(itemId));
		if (stateId != null)
			dynamicItemHandle.setStateId(UUID.valueOf(stateId));
		return dynamicItemHandle;
	}

	public IDynamicItem createDynamicItem() {
		return BlackboardFactory.eINSTANCE.createDynamicItem();
	}

	/**
	 * item must be non-null and have an item type. Only its item id, state id, type namespace URI
	 * and type name are copied; no other values are carried over.
	 */
	public IDynamicItem createDynamicItem(IItem item) {
		DynamicItem dynamicItem = (DynamicItem)BlackboardFactory.eINSTANCE.createDynamicItem();
		dynamicItem.setItemId(item.getItemId());
		dynamicItem.setStateId(item.getStateId());
		dynamicItem.setNamespaceURI(item.getItemType().getNamespaceURI());
		dynamicItem.setTypeName(item.getItemType().getName());
		return dynamicItem;
	}
	
	public IDynamicItem createDynamicItem(String nsURI, String typeName) {
		DynamicItem dynamicItem = (DynamicItem)BlackboardFactory.eINSTANCE.createDynamicItem();
		dynamicItem.setNamespaceURI(nsURI);
		dynamicItem.setTypeName(typeName);
		return dynamicItem;
	}

	public IUnknownProperties createUnknownProperties() {
		return BlackboardFactory.eINSTANCE.createUnknownProperties();
	}

	/**
	 * Only the concrete UnknownProperties can take setString here. Any other implementation, and
	 * also null because null fails instanceof, goes to the else branch and throws
	 * IllegalStateException.
	 */
	public void setProperty(IUnknownProperties unknownProperties, String key, String value) {
		if (unknownProperties instanceof UnknownProperties) {
			UnknownProperties dp = (UnknownProperties)unknownProperties;
			dp.setString(key, value);
		} else
			throw new IllegalStateException("Must be an instance of UnknownProperties");
	}
	
	/**
	 * Fetches the deferred ExportedItem through the configured service source and returns the item
	 * inside it. The cast assumes that the stored object is an IItem.
	 */
	public IItem fetchDeferredItem(IItemHandle itemHandle) throws TeamRepositoryException {
		IInternalMigrationDataStore internalMigrationDataStore = getServiceToTest(IInternalMigrationDataStore.class);
		ExportedItem exportedItem = internalMigrationDataStore.fetchDeferredItemState(itemHandle);
		return (IItem)exportedItem.getItem();
	}
	
	public IUnknownProperties fetchDeferredUnknownProperties(IItemHandle itemHandle) throws TeamRepositoryException {
		IInternalMigrationDataStore internalMigrationDataStore = getServiceToTest(IInternalMigrationDataStore.class);
		return internalMigrationDataStore.fetchDeferredUnknownProperties(itemHandle);
	}

	public IRepositoryMigrationService getMigrationService() {
		return getServiceToTest(IRepositoryMigrationService.class);
	}
	
	public IMigrationService getMigrationServiceToTest() {
		return getServiceToTest(IMigrationService.class);
	}
	/**
	 * Always passes false as the middle argument to exportRepository; callers can only choose
	 * forceOverwrite.
	 */
	public void exportRepository(String exportRepositoryPath,
			boolean forceOverwrite)
			throws TeamRepositoryException {
		IRepositoryMigrationService service = getMigrationService();
		service.exportRepository(exportRepositoryPath, false, forceOverwrite);
	}
	
	public void importRepository(final String importRepositoryPath)
			throws TeamRepositoryException {
		IRepositoryMigrationService service = getMigrationService();
		service.importRepository(importRepositoryPath);
	}
	
	
	/**
	 * Lets the two constructors change how services are found while every other method stays the
	 * same.
	 */
	private interface IServiceSource {
		public <T> T getService(Class<T> serviceInterface);
	}

	private <T>T getServiceToTest(Class<T> serviceInterface) {
		return serviceSource.getService(serviceInterface);	
	}

}
