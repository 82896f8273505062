package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.validation.IInternalItemValidator;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.validation.IPropertyConstraintErrorStatus;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.impl.InternalAbstractMigrationHandler;
import com.ibm.team.repository.migration.internal.impl.NewConfigAwareVersionRow;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.internal.util.ItemMigrationHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.MigrationContentManager;
import com.ibm.team.repository.service.internal.db.util.IQueryIterator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.mapping.ecore2xml.Ecore2XMLFactory;
import org.eclipse.emf.mapping.ecore2xml.XMLInfo;
import org.eclipse.emf.mapping.ecore2xml.XMLMap;

/**
 * Base implementation of a migration handler. All methods can be safely
 * overridden without calling super. This class does the following:
 * <ul>
 * <li>Delegates most methods to handle other requests correctly.</li>
 * <li>Creates XMLMap instances for the specified schema change.</li>
 * </ul>
 */
public abstract class AbstractMigrationHandler extends InternalAbstractMigrationHandler {

	private static final String NLS_REQUIRED_PROPERTY_NOT_SET = "AbstractMigrationHandler.RequiredPropertyNotSet"; //$NON-NLS-1$
	private static final String NLS_ITEM_MUST_NOT_BE_NULL = "AbstractMigrationHandler.ItemMustNotBeNull"; //$NON-NLS-1$

	/**
	 * Default unknown context for migrated items.
	 */
	protected static final UUID UNKNOWN_CONTEXT = UUID.valueOf("_mhG1IN_7Ed2CYZM8jAU5ZQ"); //$NON-NLS-1$

	/*
	 * Maximum UTF-8 byte sizes used when truncating string values.
	 */
	private static final int LARGE_SIZE = 32768;
	/**
	 * Equal to the plain sizes; both limits count UTF-8 bytes, not chars.
	 */
	protected static final int LARGE_SIZE_WITH_DOUBLE_BYTES = LARGE_SIZE;

	private static final int SHORT_STRING = 250;
	protected static final int SHORT_STRING_WITH_DOUBLE_BYTES = SHORT_STRING;

	protected static final String HANDLE = "Handle"; //$NON-NLS-1$

	/** Mapping data for export/import attribute name mapping */
	private List<String> auditableToSimpleItem;

	/** Mapping data for export/import schema mapping */
	private XMLMap schemaMapping;

	private Map<String, String> migrationParameters;

	private String packageReorderVersion;

	@Override
	public final String getName() {
		return super.doGetName();
	}

	@Override
	public void setVersionOfPackageReorder(String versionOfPackageReorder) {
		packageReorderVersion = versionOfPackageReorder;
	}

	public String getVersionOfPackageReorder() {
		return packageReorderVersion;
	}

	@Override
	public final String getNamespaceURI() {
		return super.doGetNamespaceURI();
	}

	@Override
	public final String getOldNamespaceURI() {
		// Returns the same value as getNamespaceURI; it does not give a separate old URI.
		return super.doGetNamespaceURI();
	}

	@Override
	public final String getMigrateFromVersion() {
		return super.doGetMigrateFromVersion();
	}

	@Override
	public String getVersionOfExportedData() {
		return super.doGetVersionOfExportedData();
	}

	@Override
	public final String getCurrentVersion() {
		return super.doGetCurrentVersion();
	}

	protected String getCurrentModelVersion(String namespaceURI) {
		return ItemMigrationHandlerRegistry.INSTANCE.getCurrentModelVersion(namespaceURI);
	}

	/**
	 * True when both versions are null, or both are set and equal. Exactly one null counts as a
	 * version change.
	 */
	@Override
	public final boolean isMToMMigration() {
		String currentVersion = getCurrentVersion();
		String oldVersion = getVersionOfExportedData();
		if (currentVersion == null && oldVersion == null) {
			return true;
		}
		if (currentVersion != null && oldVersion != null && currentVersion.equals(oldVersion)) {
			return true;
		}
		return false;
	}

	public void initializeNamespaceMapping() {
		// do nothing
	}

	@Override
	public void start() {
		// do nothing
	}

	/**
	 * Builds the XMLMap once, then lets the subclass fill it through initializeMapping. Later
	 * calls return the same instance without calling initializeMapping again.
	 */
	@Override
	public final Object getMapping() {
		if (schemaMapping == null) {
			schemaMapping = Ecore2XMLFactory.eINSTANCE.createXMLMap();
			initializeMapping();
		}
		return schemaMapping;
	}

	protected abstract void initializeMapping();

	/**
	 * The list is created on first use, so getAuditableToSimpleItemMapping returns null until this
	 * has been called once. Duplicate names are kept.
	 */
	public final void addAuditableToSimpleItemMapping(IItemType oldItemType) {
		if (auditableToSimpleItem == null) {
			auditableToSimpleItem = new ArrayList<String>(5);
		} 
		auditableToSimpleItem.add(oldItemType.getName());
	}

	@Override
	public final List<String> getAuditableToSimpleItemMapping() {
		return auditableToSimpleItem;
	}

	/**
	 * Add a mapping from an old type name to a new type name.
	 * 
	 * This method will add a mapping for both an IItem subclass and an
	 * IItemHandle subclass with the new type name plus a "Handle" postfix.
	 * 
	 * @param oldTypeName
	 * @param newTypeName
	 */
	public final void addTypeMapping(String oldTypeName, String newTypeName) {
		addTypeMapping(oldTypeName, newTypeName, getNamespaceURI());
	}

	/**
	 * Add a mapping from an old type name to a new type name from the specified
	 * namespace.
	 * 
	 * This method will add a mapping for both an IItem subclass and an
	 * IItemHandle subclass with the new type name plus a "Handle" postfix.
	 * 
	 * @param oldTypeName
	 * @param newTypeName
	 */
	public final void addTypeMapping(String oldTypeName, String newTypeName, String namespace) {
		// Writes into schemaMapping, so this must run after getMapping has created it, normally
		// from inside initializeMapping. An earlier call fails with a NullPointerException when an
		// EClass is found.
		EClass eClass = getEClass(namespace, newTypeName);
		// if class does not exist, it may have been removed in newer version
		if (eClass != null) {
			// The old name is always looked up in this handler's own namespace, even when the new
			// type comes from another namespace.
			XMLInfo info = createXMLInfoForClass(getNamespaceURI(), oldTypeName);
			schemaMapping.getEcoreToXMLInfo().put(eClass, info);
		}

		// The handle mapping is added even when the item class itself is missing. It has its own
		// existence check.
		addTypeMappingForHandle(oldTypeName, newTypeName, namespace);
	}

	/**
	 * Add a mapping from an old type handle name to a new type handle name.
	 * 
	 * This method will add a mapping for an IItemHandle subclass with the new
	 * type name plus a "Handle" postfix.
	 * 
	 * @param oldTypeName
	 * @param newTypeName
	 */
	public final void addTypeMappingForHandle(String oldTypeName, String newTypeName) {
		addTypeMappingForHandle(oldTypeName, newTypeName, getNamespaceURI());
	}

	/**
	 * Add a mapping from an old type handle name to a new type handle name from
	 * the specified namespace.
	 * 
	 * This method will add a mapping for an IItemHandle subclass with the new
	 * type name plus a "Handle" postfix.
	 * 
	 * @param oldTypeName
	 * @param newTypeName
	 */
	public final void addTypeMappingForHandle(String oldTypeName, String newTypeName, String namespace) {
		// now add mapping for handle class
		String newHandleName = newTypeName + HANDLE;
		EClass handleEClass = getEClass(namespace, newHandleName);
		// if class does not exist, it may have been removed in newer version
		if (handleEClass != null) {
			// Handle names are formed by suffix, so "Foo" maps "FooHandle" to the old "FooHandle".
			String oldHandleName = oldTypeName + HANDLE;
			XMLInfo handleInfo = createXMLInfoForClass(getNamespaceURI(), oldHandleName);
			schemaMapping.getEcoreToXMLInfo().put(handleEClass, handleInfo);
		}
	}

	/**
	 * Add a mapping from an old attribute name to a new attribute name.
	 * 
	 * @param oldAttributeName
	 * @param newAttributeName
	 */
	public final void addPropertyMapping(String itemTypeName, String oldAttributeName, String newAttributeName) {
		// Unlike addTypeMapping, this has no namespace overload. The feature is always looked up
		// in this handler's namespace, and it must also run after getMapping.
		EStructuralFeature newAttr = getStructuralFeature(getNamespaceURI(), itemTypeName, newAttributeName);
		// if attribute does not exist, it may have been removed in newer version
		if (newAttr != null) {
			XMLInfo attrInfo = createXMLInfoForAttribute(oldAttributeName);
			schemaMapping.getEcoreToXMLInfo().put(newAttr, attrInfo);
		}
	}

	/**
	 * Check whether the history of the specified item should be exported.
	 * 
	 * @param current
	 *            the current state of the to be exported item.
	 * @return true by default.
	 * @throws TeamRepositoryException
	 *             if something goes wrong
	 */
	@Override
	public boolean shouldExportItemHistory(IItem current) throws TeamRepositoryException {
		return true;
	}

	/**
	 * Check whether a state of an item with history should be exported.
	 * 
	 * @param itemState
	 *            the state of the to be exported item.
	 * @param isCurrent
	 *            true if the itemState is the current state of the item.
	 * @return true by default.
	 * @throws TeamRepositoryException
	 *             if something goes wrong
	 */
	@Override
	public boolean shouldExportItemState(IItem itemState, boolean isCurrent) throws TeamRepositoryException {
		return true;
	}

	/**
	 * Called before the export.
	 * 
	 * @return an OK status by default
	 */
	@Override
	public IStatus preExport() {
		return createOKStatus();
	}

	/**
	 * Check whether the item with the specified item type and item id should
	 * be imported.
	 * 
	 * @param itemTypeId
	 *            the item type id of the item under consideration
	 * @param itemId
	 *            the item id of the item under consideration
	 * @return true by default.
	 * @throws TeamRepositoryException
	 *             if something goes wrong
	 */
	@Override
	public boolean shouldImportItem(String itemTypeId, String itemId) throws TeamRepositoryException {
		return true;
	}

	/**
	 * Check whether the item with the specified item type and item id should
	 * be imported. Delegates to {@link #shouldImportItem(String, String)} by
	 * default.
	 * 
	 * @param itemTypeId
	 *            the item type id of the item under consideration
	 * @param itemId
	 *            the item id of the item under consideration
	 * @param preserveRootID
	 *            whether the preserve root item id is set to true
	 * @return true if the item should be imported.
	 * @throws TeamRepositoryException
	 *             if something goes wrong
	 */
	@Override
	public boolean shouldImportItem(String itemTypeId, String itemId, boolean preserveRootID)
			throws TeamRepositoryException {
		return shouldImportItem(itemTypeId, itemId);
	}

	/**
	 * Called before the import.
	 * 
	 * @return an OK status by default
	 */
	@Override
	public IStatus preImport() {
		return createOKStatus();
	}

	/**
	 * This method can be used to handle an unknown item that has been migrated
	 * as part of this handler. Does nothing by default.
	 */
	@Override
	public void handleUnknownItem(IDynamicItem unknownItem, boolean versioned) throws TeamRepositoryException {
		// do nothing
	}

	/**
	 * Allows any preprocessing on an individual item before it is saved as
	 * part of the migration.
	 * 
	 * @param item
	 *            the item to be preprocessed
	 * @param isCurrent
	 *            true if this item is the current version for the specified
	 *            item.
	 * @throws TeamRepositoryException
	 * @return the item after preprocessing; the given item by default.
	 */
	@Override
	public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknown) throws TeamRepositoryException {
		return item;
	}

	/**
	 * Allows any preprocessing on an individual item before it is saved as
	 * part of the migration. Delegates to
	 * {@link #preSave(IItem, boolean, IUnknownProperties)} by default.
	 * 
	 * @param item
	 *            the item to be preprocessed
	 * @param isCurrent
	 *            true if this item is the current version for the specified
	 *            item.
	 * @param preserveRootID
	 *            whether the preserve root item id is set to true
	 * @throws TeamRepositoryException
	 * @return the item after preprocessing.
	 */
	@Override
	public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknown, boolean preserveRootID)
			throws TeamRepositoryException {
		return preSave(item, isCurrent, unknown);
	}

	/**
	 * Allows any preprocessing on an individual item handle that will be
	 * deleted as part of the migration. Does nothing by default.
	 * 
	 * @param itemHandle
	 *            the itemHandle before it is deleted.
	 * @throws TeamRepositoryException
	 */
	@Override
	public void preDelete(IDynamicItemHandle itemHandle) throws TeamRepositoryException {
		// do nothing
	}

	/**
	 * Allows any preprocessing on an individual item before a deferred save as
	 * part of the migration.
	 * 
	 * @param item
	 *            the item to be preprocessed
	 * @param isCurrent
	 *            true if this item is the current version for the specified
	 *            item.
	 * @param unknown
	 *            the unknown properties of the item
	 * @throws TeamRepositoryException
	 * @return the item after preprocessing; the given item by default.
	 */
	@Override
	public IItem preDeferredSave(IItem item, boolean isCurrent, IUnknownProperties unknown)
			throws TeamRepositoryException {
		return item;
	}

	/**
	 * Allows any preprocessing on an individual item before a deferred save as
	 * part of the migration. Delegates to
	 * {@link #preDeferredSave(IItem, boolean, IUnknownProperties)} by default.
	 * 
	 * @param item
	 *            the item to be preprocessed
	 * @param isCurrent
	 *            true if this item is the current version for the specified
	 *            item.
	 * @param preserveRootID
	 *            whether the preserve root item id is set to true
	 * @param unknown
	 *            the unknown properties of the item
	 * @throws TeamRepositoryException
	 * @return the item after preprocessing.
	 */
	@Override
	public IItem preDeferredSave(IItem item, boolean isCurrent, IUnknownProperties unknown, boolean preserveRootID)
			throws TeamRepositoryException {
		return preDeferredSave(item, isCurrent, unknown);
	}

	/**
	 * Allows any post-processing on the migrated repository.
	 * 
	 * @return an OK status by default
	 * @throws TeamRepositoryException
	 */
	@Override
	public IStatus postImport() throws TeamRepositoryException {
		return createOKStatus();
	}

	/**
	 * Allows any post-processing on the migrated repository. Delegates to
	 * {@link #postImport()} by default.
	 * 
	 * @param preserveRootID
	 *            whether the preserve root item id is set to true
	 * @return status indicating whether there was an issue with postprocessing.
	 * @throws TeamRepositoryException
	 */
	@Override
	public IStatus postImport(boolean preserveRootID) throws TeamRepositoryException {
		return postImport();
	}

	/**
	 * Return the ePackage names that should be handled after all other
	 * migration handlers have finished their handling of post import. Empty by
	 * default.
	 */
	@Override
	public List<String> getDelayedPackages() {
		return Collections.emptyList();
	}

	/**
	 * This method returns the export order for any auditable type references.
	 * 
	 * @return null by default.
	 */
	@Override
	public List<String> getAuditableTypeExportOrder() {
		// Returns null, not an empty list, when no order is given.
		return null;
	}

	/**
	 * Called after tables have been added to perform any post-processing.
	 * 
	 * @return an OK status by default
	 */
	@Override
	public IStatus postAddTables() throws TeamRepositoryException {
		return createOKStatus();
	}

	/**
	 * Set the migration parameters for this migration.
	 */
	@Override
	public final void setMigrationParameters(Map<String, String> migrationParameters) {
		this.migrationParameters = migrationParameters;
	}

	/**
	 * Get the migration parameters for this migration. An empty map is created
	 * if none were set.
	 */
	@Override
	public Map<String, String> getMigrationParameters() {
		// Created lazily so that the flag readers below never see a null map. The map set through
		// setMigrationParameters is returned as is, not copied.
		if (migrationParameters == null) {
			migrationParameters = new HashMap<String, String>(1);
		}
		return migrationParameters;
	}

	/**
	 * Get the context to be set for the configuration-aware item to be migrated
	 * to JTS.
	 * 
	 * @param itemHandle,
	 *            itemHandle for the configuration-aware item whose context is
	 *            needed
	 * 
	 * @param preMapData,
	 *            key used to look up the context in
	 *            {@link #getPremappedContextsForConfigurationAwareItems()}
	 *
	 * @throws TeamRepositoryException
	 * @return the contextId for the specified configuration-aware item.
	 */
	@Override
	public UUID getContextIdForConfigurationAwareItem(IItemHandle itemHandle, Object preMapData)
			throws TeamRepositoryException {
		// With the default empty map this returns null for any key. Subclasses supply contexts by
		// overriding the premapped map.
		return getPremappedContextsForConfigurationAwareItems().get(preMapData);
	}

	/**
	 * Returns an empty map by default.
	 *
	 * @throws TeamRepositoryException
	 * @return the premapped contexts for configuration-aware items.
	 */
	@Override
	public Map<Object, UUID> getPremappedContextsForConfigurationAwareItems()
			throws TeamRepositoryException {
		return Collections.emptyMap();
	}

	/**
	 * Cleanup the migration data cache for the item type. Does nothing by
	 * default.
	 * 
	 * @param itemType
	 *            item type whose cached migration data is to be removed
	 */
	@Override
	public void cleanupMigrationDataCacheForType(IItemType itemType) {
		// Do nothing.
	}

	/**
	 * Cleanup the migration data cache for the package. Does nothing by
	 * default.
	 * 
	 * @param ePackageURI
	 *            URI of the package whose cached migration data is to be
	 *            removed
	 */
	@Override
	public void cleanupMigrationDataCacheForPackage(String ePackageURI) {
		// Do nothing.
	}

	/**
	 * Boolean.parseBoolean gives false for a missing key or any value other than a
	 * case-insensitive "true", so an absent parameter means false. The three checks below follow
	 * the same rule.
	 */
	protected final boolean isHybridApplicationDataImportedIntoJTS() {
		String isHybridApplicationDataImportedIntoJTSArg = getMigrationParameters()
				.get("hybridApplicationDataImportedIntoJTS"); //$NON-NLS-1$
		return Boolean
				.parseBoolean(isHybridApplicationDataImportedIntoJTSArg);
	}

	protected final boolean isApplicationDataImport() {
		String isApplicationDataImportString = getMigrationParameters().get("applicationDataImport"); //$NON-NLS-1$
		return Boolean.parseBoolean(isApplicationDataImportString);
	}

	protected final boolean isCreateTables() {
		String isCreateTablesString = getMigrationParameters().get("createTables"); //$NON-NLS-1$
		return Boolean.parseBoolean(isCreateTablesString);
	}

	protected final boolean isHybridApplication() {
		String isHybridModeApplicationString = getMigrationParameters().get("hybridApplicationMode"); //$NON-NLS-1$
		return Boolean.parseBoolean(isHybridModeApplicationString);
	}

	protected final String truncateString(String largeString) {
		return truncateToDesiredSize(largeString, LARGE_SIZE);
	}

	/**
	 * Encodes to UTF-8, caps the byte buffer at desiredStringSize and decodes back, so the limit
	 * counts bytes, not chars. A multi-byte character split by the cap is malformed input and is
	 * dropped by IGNORE, never half-kept. With a cap of 4, "aé€" (1+2+3 bytes) becomes "aé"
	 * because the cut falls inside the 3-byte character.
	 */
	private String truncateToDesiredSize(String largeString, int desiredStringSize) {
		Charset UTF8 = HttpUtil.CharsetEncoding.UTF8.toCharset();
		ByteBuffer bytes = UTF8.encode(largeString);
		// Strings already within the cap pass through whole, since the limit never exceeds the
		// bytes actually encoded.
		int copySize = desiredStringSize > bytes.remaining() ? bytes.remaining() : desiredStringSize;
		bytes.limit(copySize);
		// One char per byte is enough, since every UTF-8 byte decodes to at most one char.
		CharBuffer chars = CharBuffer.allocate(bytes.remaining());
		UTF8.newDecoder().onMalformedInput(CodingErrorAction.IGNORE).decode(bytes, chars, true);
		// After decoding, position marks the end of the written chars, so it becomes the limit
		// before toString.
		int end = chars.position();
		chars.position(0);
		chars.limit(end);
		return chars.toString();

	}

	protected final String truncateShortString(String stringValue) {
		return truncateToDesiredSize(stringValue, SHORT_STRING);
	}

	protected final InputStream fetchContent(IContent content) throws IOException {
		return MigrationContentManager.INSTANCE.fetchContent(content);
	}

	/**
	 * Throws IllegalArgumentException on a null item instead of returning false.
	 */
	protected final boolean isValidItem(IItem item) {
		if (item == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_MUST_NOT_BE_NULL));
		}
		IStatus status = IInternalItemValidator.INSTANCE.validateConstraints(item);
		return status.isOK();
	}

	/**
	 * Validates the item and sends each failing required property to setRequiredPropertyValue.
	 * That method does nothing by default, so the item stays invalid unless a subclass supplies
	 * values. Throws IllegalArgumentException on a null item.
	 */
	protected final void validateAndSetRequiredItemProperties(IItem item) {
		if (item == null) {
			throw new IllegalArgumentException(Messages.getServerString(NLS_ITEM_MUST_NOT_BE_NULL));
		}
		IStatus status = IInternalItemValidator.INSTANCE.validateConstraints(item);
		if (status.isOK()) {
			return;
		}
		// Only property constraint errors found as direct children of a MultiStatus are handled. A
		// single non-OK status, or other child kinds, leave the item unchanged.
		if (status instanceof MultiStatus) {
			MultiStatus multi = (MultiStatus) status;
			for (IStatus s : multi.getChildren()) {
				if (s instanceof IPropertyConstraintErrorStatus) {
					IPropertyConstraintErrorStatus pcError = (IPropertyConstraintErrorStatus) s;
					handlePropertyConstraintErrorStatus(item, pcError);
				}
			}
		}
	}

	/**
	 * Follow the property path of the error status through the eObject chain
	 * and let {@link #setRequiredPropertyValue(EObject, EStructuralFeature, int)}
	 * set the value of the failing feature.
	 */
	private void handlePropertyConstraintErrorStatus(IItem item, IPropertyConstraintErrorStatus pcError) {
		String[] propertyPath = pcError.getPropertyPath();
		int propertyConstraintErrorCode = pcError.getCode();
		handlePropertyConstraintErrorStatus((EObject)item, 1, propertyPath, propertyConstraintErrorCode);
	}

	/**
	 * index is 1-based into propertyPath, so the first call passes 1 and element index - 1 is the
	 * current segment. Many-valued features fan out, one recursive call per child at the same
	 * depth. A segment with no feature in the EClass gives a null feature and fails on isMany.
	 */
	private void handlePropertyConstraintErrorStatus(EObject eObject, int index, String[] propertyPath, int propertyConstraintErrorCode) {
		String property = propertyPath[index - 1];
		EStructuralFeature feature = eObject.eClass().getEStructuralFeature(property);
		if (feature.isMany()) {
			List<?> values = (List<?>) eObject.eGet(feature);
			for (Object childEObject : values) {
				handlePropertyConstraintErrorStatus((EObject) childEObject, index + 1, propertyPath,
						propertyConstraintErrorCode);
			}
		} else {
			// Only the last path segment gets a value. Earlier single-valued segments are followed
			// into the referenced object. A null reference at an inner segment fails on the next
			// eClass call.
			if (index == propertyPath.length) {
				// set the value!
				String message = NLS.bind(Messages.getServerString(NLS_REQUIRED_PROPERTY_NOT_SET), eObject.eClass()
						.getName(), new Object[] { feature.getName() });
				logger.info(message);
				setRequiredPropertyValue(eObject, feature, propertyConstraintErrorCode);
			} else {
				// keep navigating
				EObject tempEObject = (EObject) eObject.eGet(feature);
				handlePropertyConstraintErrorStatus(tempEObject, index + 1, propertyPath,
						propertyConstraintErrorCode);
			}
		}
	}

	protected final void setPropertyValue(EObject eObject, EStructuralFeature feature, Object newValue) {
		eObject.eSet(feature, newValue);
	}

	// Subclasses may override this method to supply a value for a required property that is not set
	protected void setRequiredPropertyValue(EObject eObject, EStructuralFeature feature, int propertyConstraintErrorCode) {
		// do nothing
	}

	/**
	 * The plugin id falls back to the class name when there is no namespace URI, because the
	 * status needs an id.
	 */
	protected IStatus createOKStatus() {
		String id = getNamespaceURI();
		if (id == null) {
			id = getClass().getName();
		}
		return new Status(IStatus.OK, id, ""); //$NON-NLS-1$
	}

	protected void setContext(IItem newItem, UUID contextId) {
		newItem.setContextId(contextId);
	}

	protected void setPublicContext(IItem newItem) {
		setContext(newItem, IContext.PUBLIC);
	}

	protected void setApplicationManagedContext(IItem newItem) {
		setContext(newItem, IContext.APPLICATION_MANAGED);
	}

	protected void setUnknownContext(IItem newItem) {
		setContext(newItem, UNKNOWN_CONTEXT);
	}

	protected boolean hasPublicReadAccessPolicy(IItemType itemType) {
		return itemType.isPublic();
	}

	protected boolean hasProtectedReadAccessPolicy(IItemType itemType) {
		return itemType.isProtected();
	}

	protected boolean hasAppManagedReadAccessPolicy(IItemType itemType) {
		return itemType.isApplicationManaged();
	}

	@Override
	public IQueryIterator<NewConfigAwareVersionRow> getVersionRowIterator(Connection connection, List<IItemType> itemTypes)
			throws TeamRepositoryException {
		// Returns null by default, so callers must handle a missing iterator.
		return null;
	}

	@Override
	public boolean shouldSortItemsToVersionTable(IItemType itemType) {
		return false;
	}
}
