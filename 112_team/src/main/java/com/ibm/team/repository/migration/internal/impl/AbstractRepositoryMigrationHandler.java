/*
 * Runs the repository part of a data import and some database upgrade steps. Before any mapping it
 * checks that the exported data carries a supported version. While saving, the preSave hook
 * rewrites items: a current contributor becomes a ContributorRecord, several system item types get
 * the public context, and change events without a concrete context get one through setContext.
 * After the import, postProcessChangeEvents fetches the change events whose context is still
 * UNKNOWN_CONTEXT, resolves each one through a per-namespace resolver and saves it, so preSave
 * must already have run on those events. Subclasses can also call upgrade steps: replacing the
 * contributor table with ContributorRecord rows and a view, adding the repository properties
 * table, decoding OAuth consumer names, running the DefectNNN repairers and adding two table
 * indices when they are absent.
 */
package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.validation.GenericItemValidator;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.LicenseAssignment;
import com.ibm.team.repository.common.model.LicenseKey;
import com.ibm.team.repository.common.model.LicenseType;
import com.ibm.team.repository.common.model.OAuthConsumerRegistration;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.model.query.BaseOAuthConsumerRegistrationQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.migration.IMigrationInfoService;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.events.MigrationEventDispatcher;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.internal.repair.Defect122300Repairer;
import com.ibm.team.repository.migration.internal.repair.Defect141489Repairer;
import com.ibm.team.repository.migration.internal.repair.Defect141494Repairer;
import com.ibm.team.repository.migration.internal.repair.Defect191577Repairer;
import com.ibm.team.repository.migration.internal.util.MigrationUtil;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.RepositoryInitalizerContext2;
import com.ibm.team.repository.service.internal.dataaccess.DocumentMarshaller;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.db.util.RepoPropertiesTableCreation;
import com.ibm.team.repository.service.internal.oauth.shared.OAuthItemAccessController;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ChangeEventContextResolverRegistry;
import com.ibm.team.repository.service.internal.rdb.IDatabaseMaintenanceService;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.rdbmodel.View;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.permission.read.IChangeEventContextResolver;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

public abstract class AbstractRepositoryMigrationHandler extends AbstractMigrationHandler {

	/**
	 * Change events in this category always receive the public context in setContext, whatever
	 * item they refer to.
	 */
	private static final String SYSTEM_LOG_CATEGORY = "SystemLog"; //$NON-NLS-1$
	/**
	 * Events in this category have their item handle cleared before they receive the public
	 * context, so their item's read policy is never consulted.
	 */
	private static final String CHANGE_EVENT_SERVICE_CATEGORY = "com.ibm.team.repository.common.service.IChangeEventService"; //$NON-NLS-1$
	
	/**
	 * Compared with the item type's name, not with an item type constant, so any type with this
	 * name matches regardless of its namespace.
	 */
	private static final String SERVER_VERSION_RECORD_TYPE_NAME = "ServerVersionRecord"; //$NON-NLS-1$
	
	/**
	 * Message keys passed to Messages.getServerString, not the message texts.
	 */
	private static final String IMPORTING_UNKNOWN_VERSION = "AbstractRepositoryMigrationHandler.ImportingUnknownVersion"; //$NON-NLS-1$
	private static final String EXPORT_VERSION_INFO_NOT_AVAILABLE = "AbstractRepositoryMigrationHandler.ExportVersionInfoNotAvailable"; //$NON-NLS-1$
	
	/**
	 * Version strings that isValidVersion compares with the exported data's version. Compatibility
	 * imports accept only SCHEMA_VER_30_1, application data imports only SCHEMA_VER_10, and server
	 * exports any of the four.
	 */
	protected static final String SCHEMA_VER_10 = "15";  //$NON-NLS-1$
	protected static final String SCHEMA_VER_30 = "21";	 //$NON-NLS-1$
	protected static final String SCHEMA_VER_30_1_RC1 = "23"; //$NON-NLS-1$
	protected static final String SCHEMA_VER_30_1 =	"24"; //$NON-NLS-1$
	
	/**
	 * Filled lazily on first use by getIdsOfItemsCreatedDuringDBInitialization; null means it has
	 * not been built yet. Once built it holds an unmodifiable view and is never rebuilt.
	 */
	private Collection itemIdsCreatedDuringDBInit = null;
	
	/**
	 * Static, so a single logger is shared by every handler subclass.
	 */
	protected static Logger logger = Logger.getLogger(AbstractRepositoryMigrationHandler.class);
	
	/**
	 * Throws an IllegalStateException if the version of the exported data
	 * is missing or not supported by this kind of import.
	 */
	@Override
	protected void initializeMapping() {

		// A missing version and an unsupported version raise different messages; only the second
		// one names the version, through NLS.bind.
		String versionOfExportedData = getVersionOfExportedData();
		if (versionOfExportedData == null) {
			throw new IllegalStateException(Messages.getServerString(EXPORT_VERSION_INFO_NOT_AVAILABLE));
		}
		boolean validVersion = isValidVersion(versionOfExportedData);
		if (!validVersion) {
			String pattern = Messages.getServerString(IMPORTING_UNKNOWN_VERSION);
			String message = NLS.bind(pattern, versionOfExportedData);
			throw new IllegalStateException(message);
		}
	}
	
	/**
	 * The import kinds are tested in order, compatibility first. For example, exported version
	 * "21" is rejected by a compatibility import (only "24" passes) and by an application data
	 * import (only "15" passes), but a server export accepts it.
	 */
	private boolean isValidVersion(String versionOfExportedData) {

		boolean validVersion = false;
		if (isCompatibilityImport()) {
			validVersion = versionOfExportedData.equals(SCHEMA_VER_30_1);
		} else if (isApplicationDataImport()) {
			validVersion = versionOfExportedData.equals(SCHEMA_VER_10);
		} else { // server export
			validVersion =  versionOfExportedData.equals(SCHEMA_VER_10) ||
							versionOfExportedData.equals(SCHEMA_VER_30) ||
							versionOfExportedData.equals(SCHEMA_VER_30_1_RC1) ||
							versionOfExportedData.equals(SCHEMA_VER_30_1);
		}
		
		return validVersion;
	}

	protected void dontDecodeControlCharacters() {
		// This sets a JVM-wide system property, so it affects every reader of the property in the
		// process after this call, not just this handler.
		System.setProperty("com.ibm.team.repository.common.serialize.decodeControlCharacters", Boolean.FALSE.toString());
	}
	
	@Override
	public IStatus postAddTables() throws TeamRepositoryException {
		return super.postAddTables();
	}

	@Override
	public boolean shouldImportItem(String itemType, String itemId) throws TeamRepositoryException {

		// Returns false only for items that MigrationUtil.INSTANCE reports as repository
		// initialization items; every other item is imported.
		return !MigrationUtil.INSTANCE.isRepositoryInitializationItem(itemType, itemId);
	}
	
	/**
	 * Implements hook for repository specific logic.
	 * Calls super method for all other items.
	 */
	@Override
	public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
		
		// A contributor is replaced by the record that convertToContributorRecord returns. That
		// record can be null for non-current states or for contributors created during database
		// initialization, so callers must accept a null result.
		if (isContributor(item)) {
			setPublicContext(item);
			return convertToContributorRecord((Contributor) item, isCurrent);
		} else  if (isRepositoryRoot(item) ||
					isServerVersionRecord(item) ||
					isContributorDetails(item) ||
					isLicenseType(item) || isLicenseAssignment(item)) {
			// These system types get the public context and are saved as they are.
			setPublicContext(item);
			return item;
		} else if (isChangeEvent(item)) {
			// A change event's context is only filled in here; truncation and namespace migration
			// happen in preSaveChangeEvent, which this method does not call.
			IChangeEvent changeEvent = (IChangeEvent) item;
			setContext(changeEvent);
			return item;
		}

		// Every other item type goes through the superclass hook.
		return super.preSave(item, isCurrent, unknownProperties);
	}
	
	/**
	 * Only the current state is converted, so historical contributor states disappear from the
	 * import. Contributors whose id is in the initialization set, including admin and guest, are
	 * also dropped because the target repository already has them.
	 */
	protected ContributorRecord convertToContributorRecord(Contributor c, boolean isCurrent) {
		// only current contributors are converted
		if (!isCurrent) return null; 
		
		// ignore contributors created during DB initialization
		UUID contributorItemId = c.getItemId();
		boolean itemCreatedDuringDBInitalization = isItemCreatedDuringDBInitialization(contributorItemId);
		if (itemCreatedDuringDBInitalization) return null;
		
		return doConvertToContributorRecord(c);
	}
	
	/**
	 * Copies the contributor's attributes into a new ContributorRecord. It adds one identity built
	 * from the old contributor item id and one user id. Admin and guest are mapped onto the fixed
	 * ContributorRecord ids; every other contributor gets a newly generated item id and state id,
	 * so converting the same contributor twice yields two different records.
	 */
	private ContributorRecord doConvertToContributorRecord(Contributor c) {
		
		ContributorRecord cr = RepositoryFactory.eINSTANCE.createContributorRecord();
		
		cr.setArchived(c.isArchived());
		cr.setContextId(c.getContextId());
		cr.setDetails(c.getDetails());
		cr.setEmailAddress(c.getEmailAddress());
		cr.setName(c.getName());
				
		// This identity must be the first one in the list, because the get(0) call below sets its
		// state id to the old contributor's state id.
		cr.getIdentities().add(IContributorIdentity.FACTORY.create(c.getItemId()));
		cr.getUserIds().add(IContributorUserId.FACTORY.create(c.getUserId()));
		
		// Preserve IDs for Admin and Guest
		if (c.getItemId().equals(Contributor.ADMIN_UUID)) {
			cr.setItemId(ContributorRecord.ADMIN_UUID);
			cr.setStateId(ContributorRecord.ADMIN_CURRENT_STATE_UUID);
		} else if (c.getItemId().equals(Contributor.GUEST_UUID)) {
			cr.setItemId(ContributorRecord.GUEST_UUID);
			cr.setStateId(ContributorRecord.GUEST_CURRENT_STATE_UUID);
		} else {
			// Random ids are used here, so nothing links the new record id to the old contributor
			// id except the identity added above.
			cr.setItemId(UUID.generate());
			cr.setStateId(UUID.generate());
		}
		
		// The original modification time and author are copied onto the new record rather than
		// taking the time of the import.
		cr.setModified(c.getModified());
		cr.setModifiedBy(c.getModifiedBy());
		((ContributorIdentity) cr.getIdentities().get(0)).setStateId(c.getStateId());
		
		// Called last, once the identities and user ids are attached, so those helper objects are
		// included.
		ItemEmfUtils.setIdOfAllHelpers(cr, false);

		return cr;
	}

	/**
	 * Leaves an event alone when it already has a concrete context. A null, application-managed or
	 * UNKNOWN_CONTEXT value falls through to the rules below. They are checked in order: the
	 * system log category, then the change event service category, then events with no item, then
	 * the read access policy of the item's type. A type whose policy is none of public,
	 * application-managed or protected keeps its existing context. The category is dereferenced
	 * directly, so it must be non-null at this point.
	 */
	private void setContext(IChangeEvent changeEvent) {

		UUID contextId = changeEvent.getContextId();
		if (contextId != null &&
				!contextId.equals(IContext.APPLICATION_MANAGED) &&
				!contextId.equals(UNKNOWN_CONTEXT)) {
			return;
		}
		
		String category = changeEvent.getCategory();
		if (category.equals(SYSTEM_LOG_CATEGORY)) {
			setPublicContext(changeEvent);
			return;
		}
	
		if (category.equals(CHANGE_EVENT_SERVICE_CATEGORY)) {
			changeEvent.setItem(null);
			setPublicContext(changeEvent);
			return;
		}
		
		IItemHandle handle = changeEvent.getItem();
		// An event with no item has nothing to derive a context from, so it becomes public.
		if (handle == null) {		
			setPublicContext(changeEvent);
			return;
		}
		
		IItemType itemType = handle.getItemType();
		// Public-read items are made public right away unless a resolver is registered for the
		// event's namespace; in that case the event is left for postProcessChangeEvents to
		// resolve.
		if (hasPublicReadAccessPolicy(itemType)) {
			boolean canSetPublicContext = canSetPublicContext(changeEvent);
			if (canSetPublicContext) {
				setPublicContext(changeEvent);
			} else {
				setUnknownContext(changeEvent);
			}
			return;
		}
		
		// Application-managed and protected types cannot be decided during the save, so these
		// events are marked unknown and picked up by the query in postProcessChangeEvents.
		if (hasAppManagedReadAccessPolicy(itemType)) {
			setUnknownContext(changeEvent);
			return;
		}
		
		if (hasProtectedReadAccessPolicy(itemType)) {
			setUnknownContext(changeEvent);
			return;
		}
	}

	/**
	 * Returns false only when the event has an owner namespace and
	 * ChangeEventContextResolverRegistry has a resolver for it; a null namespace or an
	 * unregistered one gives true.
	 */
	private boolean canSetPublicContext(IChangeEvent changeEvent) {
		boolean setPublicContext = true;
		String ownerNamespace = changeEvent.getOwnerNamespace();
		if (ownerNamespace != null) {
			IChangeEventContextResolver resolver = ChangeEventContextResolverRegistry.INSTANCE.getChangeEventContextResolver(ownerNamespace);
			if (resolver != null) {
				setPublicContext = false;
			}
		}
		return setPublicContext;
	}

	/**
	 * Set the context Ids of the change events.
	 */
	@Override
	public void postProcessChangeEvents() {
		
		IRepositoryItemService itemService = getRepositoryItemService();
		// The default resolver is a singleton that needs the item service before any of its
		// resolve calls, so it is set before the query runs.
		DefaultChangeEventContextResolver.INSTANCE.setRepositoryItemService(itemService);

		BaseChangeEventQueryModel.ChangeEventQueryModel queryModel = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		// Selects exactly the events that setContext marked with UNKNOWN_CONTEXT.
		query.filter(queryModel.contextId()._eq(UNKNOWN_CONTEXT));
		
		try {			
			IServerQueryService queryService = getQueryService();			
			IItemQueryResult aResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
            try {
            	while (aResult.hasNext()) {
            		// Handles are processed in batches of 100. Each batch is fetched, resolved and
            		// saved before the next batch is requested.
            		List changeEvents = getChangeEvents(aResult.nextHandles(100));
            		if (changeEvents != null) {
            			List<IChangeEvent> changeEventsToSave = setContextOfChangeEvents(changeEvents);
            			saveChangeEvents(changeEventsToSave);
            		}
            	}
            } finally {           
                if (aResult != null) {
                    aResult.close();
                }
            }
		} catch (Exception e) {
			String message = Messages.getServerString("_NoId.RepositoryMigrationHandlerM1.ErrorRetrievingChangeEvents"); //$NON-NLS-1$
			MigrationEventDispatcher.INSTANCE.fireErrorPostProcessingChangeEvents(message, e);
		}
	}

	/**
	 * Returns null for a null or empty batch and also when the fetch fails. The failure is
	 * reported rather than thrown, despite the throws clause.
	 */
	private List getChangeEvents(IItemHandle[] itemHandles) throws TeamRepositoryException {
		try {
			if (itemHandles == null || itemHandles.length <= 0) {
				return null;
			}
			IFetchResult fetchResult = getRepositoryItemService().fetchItemsPermissionAware(itemHandles, IRepositoryItemService.COMPLETE);
			return fetchResult.getRetrievedItems();
		} catch (Exception e) {
			String message = Messages.getServerString("_NoId.RepositoryMigrationHandlerM1.ErrorRetrievingChangeEvents"); //$NON-NLS-1$
			MigrationEventDispatcher.INSTANCE.fireErrorPostProcessingChangeEvents(message, e);
			return null;
		}	
	}

	/**
	 * Every event is copied first, and only the copies whose context was resolved are returned.
	 * The others are dropped, so they keep UNKNOWN_CONTEXT in the repository.
	 */
	private List<IChangeEvent> setContextOfChangeEvents(List changeEvents) {
		
		List<IChangeEvent> newChangeEvents = new ArrayList<IChangeEvent>();
		for (Iterator iterator = changeEvents.iterator(); iterator.hasNext();) {
			Object item = iterator.next();
			IChangeEvent changeEvent = (IChangeEvent) item;
			IChangeEvent changeEventWC = getWorkingCopy(changeEvent);
			boolean changeEventContextFound = setContextOfChangeEvent(changeEventWC);
			if (changeEventContextFound) {
				newChangeEvents.add(changeEventWC);
			}
		}
		return newChangeEvents;
	}

	/**
	 * Creates a working copy that keeps the modified/modifiedBy attributes
	 * of the given change event and gets a new state id.
	 */
	private IChangeEvent getWorkingCopy(IChangeEvent changeEvent) {
		
		// Modified and modifiedBy are read from the original before the working copy is created,
		// then written back onto the copy.
		Timestamp modifiedTime = ((Item)changeEvent).getModified();
		IContributorHandle modifiedBy = changeEvent.getModifiedBy();		
		IChangeEvent workingCopy = (IChangeEvent) changeEvent.getWorkingCopy();		
		((Item)workingCopy).setModified(modifiedTime);
		((Item)workingCopy).setModifiedBy(modifiedBy);
		((Item)workingCopy).setStateId(UUID.generate());
		
		return workingCopy;
	}
	
	/**
	 * Returns true only after a context id has been found and applied. It returns false when there
	 * is no resolver, when the resolver throws (the error is reported) or when the resolver
	 * returns null. setContext here is the two-argument overload that takes the id, not the
	 * private one-argument method above.
	 */
	private boolean setContextOfChangeEvent(IChangeEvent changeEvent) {
		UUID contextId = null;
		IChangeEventContextResolver resolver = getChangeEventContextResolver(changeEvent);
		if (resolver != null) {
			try {
				contextId = resolver.getChangeEventContextId(changeEvent);
			} catch (Exception e) {
				String message = Messages.getServerString("_NoId.RepositoryMigrationHandlerM1.ErrorSettingChangeEventContext"); //$NON-NLS-1$
				MigrationEventDispatcher.INSTANCE.fireErrorPostProcessingChangeEvents(message, e);
				return false;
			}
		}		
		
		if (contextId != null) {
			setContext(changeEvent, contextId);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Resolvers are chosen in this order: the default resolver when the event has no namespace,
	 * then the resolver registered for that namespace. If neither applies, the lookup returns null
	 * for application-managed item types, which must have a registered resolver, and the default
	 * resolver for all other types. Getting the item type assumes the event has an item handle.
	 */
	private IChangeEventContextResolver getChangeEventContextResolver(IChangeEvent event) {
		
		String ownerNamespaceURI = event.getOwnerNamespace();
		if (ownerNamespaceURI == null) {
			return DefaultChangeEventContextResolver.INSTANCE;
		}

		IChangeEventContextResolver resolver = ChangeEventContextResolverRegistry.INSTANCE.getChangeEventContextResolver(ownerNamespaceURI);
		if (resolver != null) {
			return resolver;
		}
		
		IItemHandle itemHandle = event.getItem();
		IItemType itemType = itemHandle.getItemType();
		
		if (hasAppManagedReadAccessPolicy(itemType)) {
			String pattern = Messages.getServerString("Change event context resolver for namespace {0} not defined."); //$NON-NLS-1$
			String message = NLS.bind(pattern, itemType.getNamespaceURI());
			// Reaching here means the event stays unresolved; the caller treats the null resolver
			// as a failed resolution.
			MigrationEventDispatcher.INSTANCE.fireErrorPostProcessingChangeEvents(message);
			return null;
		}
		
		return DefaultChangeEventContextResolver.INSTANCE;	
	}

	/**
	 * Each event is saved separately through updateSimpleItem. If one save fails, the error is
	 * reported and the remaining events are still saved.
	 */
	private void saveChangeEvents(List<IChangeEvent> newChangeEvents) {
		
		if (newChangeEvents == null) return;
		
		for (Iterator iterator = newChangeEvents.iterator(); iterator.hasNext();) {
			IChangeEvent changeEventToSave = (IChangeEvent) iterator.next();
			try {
				getImportService().updateSimpleItem(changeEventToSave);
			} catch (Exception e) {
				String message = Messages.getServerString("_NoId.RepositoryMigrationHandlerM1.ErrorSavingChangeEvent"); //$NON-NLS-1$
				MigrationEventDispatcher.INSTANCE.fireErrorPostProcessingChangeEvents(message, e);
			}
		}
	}
	
	private IServerQueryService getQueryService() {
		return getService(IServerQueryService.class);
	}
	
	protected IRepositoryItemService getRepositoryItemService() {
		return getService(IRepositoryItemService.class);
	}
	
	private IRepositoryImportService getImportService() {
		return getService(IRepositoryImportService.class);
	}
	
	/**
	 * Events without an expiration are dropped by returning null. The others get their description
	 * and title truncated if needed and their namespace migrated, in that order, and the same
	 * instance is changed in place and returned. No method in this class calls it; subclasses can
	 * use it from their own hooks.
	 */
	protected IItem preSaveChangeEvent(IItem item, boolean isCurrent) throws TeamRepositoryException {
		
		ChangeEvent changeEvent = (ChangeEvent)item;
		if (!isValidChangeEvent(changeEvent)) {
			return null;
		}
		
		item = truncateLargeChangeEventDescription(item);
		item = truncateLargeChangeEventTitle(item);
		item = migrateEventNamespaceURI(item);
		
		return item;
	}

	protected boolean isServerVersionRecord(IItem item) {
		return item.getItemType().getName().equals(SERVER_VERSION_RECORD_TYPE_NAME);
	}

	protected boolean isRepositoryRoot(IItem item) {
		return item.getItemType().equals(IRepositoryRoot.ITEM_TYPE);
	}

	protected boolean isLicenseType(IItem item) {
		return item.getItemType().equals(LicenseType.ITEM_TYPE);
	}

	protected boolean isLicenseAssignment(IItem item) {
		return item.getItemType().equals(LicenseAssignment.ITEM_TYPE);
	}

	protected boolean isLicenseKey(IItem item) {
		return item.getItemType().equals(LicenseKey.ITEM_TYPE);
	}
	
	protected boolean isContributor(IItem item) {
		return item.getItemType().equals(IContributor.ITEM_TYPE);
	}
	
	protected boolean isContributorDetails(IItem item) {
		return item.getItemType().equals(IContributorDetails.ITEM_TYPE);
	}
	
	protected boolean isContributorRecord(IItem item) {
		return item.getItemType().equals(IContributorRecord.ITEM_TYPE);
	}
	
	protected boolean isChangeEvent(IItem item) {
		return item.getItemType().equals(IChangeEvent.ITEM_TYPE);
	}
	
	/**
	 * The expiration is the only attribute checked here.
	 */
	private boolean isValidChangeEvent(ChangeEvent changeEvent) {

		if (changeEvent.getEventExpiration() == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * GenericItemValidator checks the description against the model attribute's constraint. Only
	 * when that check fails is the text shortened with truncateString and a truncation event fired
	 * for the item.
	 */
	private IItem truncateLargeChangeEventDescription(IItem item) {
		
		boolean truncated = false;

		IChangeEvent changeEvent = (IChangeEvent)item;
		IStatus status = GenericItemValidator.INSTANCE.validateAttribute(IChangeEvent.ITEM_TYPE, RepositoryPackage.eINSTANCE.getChangeEvent_EventDescription().getName(), changeEvent.getDescription());
		if (!status.isOK()) {
			String truncatedString = truncateString(changeEvent.getDescription());
			changeEvent.setDescription(truncatedString);
			truncated = true;				
		}
		if (truncated) {
			 MigrationEventDispatcher.INSTANCE.fireItemTruncated(changeEvent, Messages.getServerString("AbstractRepositoryMigrationHandler.ChangeEventDescriptionTruncated")); //$NON-NLS-1$
		}
		return item;
	}
	
	/**
	 * Works like the description check but uses truncateShortString, so the title is cut to the
	 * shorter limit that method applies.
	 */
	private IItem truncateLargeChangeEventTitle(IItem item) {
		
		boolean truncated = false;
		
		IChangeEvent changeEvent = (IChangeEvent)item;
		IStatus status = GenericItemValidator.INSTANCE.validateAttribute(IChangeEvent.ITEM_TYPE, RepositoryPackage.eINSTANCE.getChangeEvent_EventTitle().getName(), changeEvent.getTitle());
		if (!status.isOK()) {
			String truncatedString = truncateShortString(changeEvent.getTitle());
			changeEvent.setTitle(truncatedString);
			truncated = true;				
		}
		if (truncated) {
			 MigrationEventDispatcher.INSTANCE.fireItemTruncated(changeEvent, Messages.getServerString("AbstractRepositoryMigrationHandler.ChangeEventTitleTruncated")); //$NON-NLS-1$
		}
		return item;
	}
	
	/**
	 * The old namespace is replaced only when IMigrationInfoService returns a non-null value that
	 * differs from it; otherwise the event keeps its namespace.
	 */
	private IItem migrateEventNamespaceURI(IItem item) {
		
		IChangeEvent changeEvent = (IChangeEvent)item;
		String oldNamespaceURI = changeEvent.getOwnerNamespace();
		String newNamespaceURI = getService(IMigrationInfoService.class).getNewNamespaceURI(oldNamespaceURI);
		if (newNamespaceURI != null && !newNamespaceURI.equals(oldNamespaceURI)) {
			changeEvent.setOwnerNamespace(newNamespaceURI);
		}
		return item;
	}
	
	protected boolean isRole(String itemType) {
		// These helpers compare raw type-name strings from the export data, not item type objects.
		return itemType.equals("Role"); //$NON-NLS-1$
	}

	protected boolean isOperation(String itemType) {
		return itemType.equals("Operation");	 //$NON-NLS-1$
	}

	protected boolean isRoleAssignment(String itemType) {
		return itemType.equals("RoleAssisgnment"); //$NON-NLS-1$
	}
	
    
	/**
	 * Runs the whole table replacement in one transaction on its connection. The steps are: remove
	 * the contributor table name from the persistent mapping; read the current state of every
	 * contributor from ITEM_STATES; convert each state to a ContributorRecord and create it; drop
	 * the contributor table; delete the contributor rows from ITEM_STATES, ITEM_CURRENTS and
	 * ITEM_TYPES; create the contributor view and save its name. The reads must finish before any
	 * of the deletes or the drop.
	 */
	protected void doContributorToContributorRecordRefactoring() throws TeamRepositoryException {
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<Object>() {

			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				
				RdbRepositoryDataMediator mediator  = (RdbRepositoryDataMediator) txMediator;
				EClass contributorCls = RepositoryPackage.eINSTANCE.getContributor();
				Marshaller eObjectMarshaller = new DocumentMarshaller();
				Charset utf8 = Charset.forName("UTF-8"); //$NON-NLS-1$
				// Database id of the contributor item type, inlined as a literal into every
				// statement below.
				int cTypeId = ItemTypesToDBIDs.INSTANCE.getDBID(RepositoryPackage.eINSTANCE.getContributor());
				IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
				Schema repoSchema = cmpms.getSchema("com.ibm.team.repository"); //$NON-NLS-1$
				
				IMappingService ms = getMappingService();
				ItemTableMap cTM = ms.getTableMapForEClass(contributorCls);
				IPersistentMappingService pms = getPersistentMappingService();				
				pms.deleteTableName(mediator.getTxConnection(), cTM.getTable().getSchema().getName(), cTM.getDbName());
				
				Table itemStates = repoSchema.getTable("ITEM_STATES"); //$NON-NLS-1$
				Table itemCurrents = repoSchema.getTable("ITEM_CURRENTS"); //$NON-NLS-1$
				
				StringBuilder query = new StringBuilder();
				// The join on ITEM_UUID, together with KEY_UUID equal to STATE_UUID, keeps only
				// the current state of each contributor. A contributor with three saved states
				// therefore yields one row.
				query.append("SELECT s.") //$NON-NLS-1$
				     .append(itemStates.getColumnName("VAL_ENCODING")).append(", s.") //$NON-NLS-1$
				     .append(itemStates.getColumnName("ITEM_VALUE")).append(" FROM ") //$NON-NLS-1$
				     .append(itemStates.getQualifiedName()).append(" s JOIN ") //$NON-NLS-1$
				     .append(itemCurrents.getQualifiedName()).append(" c ON s.") //$NON-NLS-1$
				     .append(itemStates.getColumnName("ITEM_UUID")).append(" = c.") //$NON-NLS-1$
				     .append(itemCurrents.getColumnName("ITEM_UUID")).append(" WHERE s.") //$NON-NLS-1$
				     .append(itemStates.getColumnName("ITEM_TYPE_DBID")).append(" = ") //$NON-NLS-1$
				     .append(Integer.toString(cTypeId)).append(" AND s.") //$NON-NLS-1$
				     .append(itemStates.getColumnName("KEY_UUID")).append(" = c.")//$NON-NLS-1$
				     .append(itemCurrents.getColumnName("STATE_UUID")); //$NON-NLS-1$				     
				
				Connection conn = mediator.getTxConnection();
				PreparedStatement ps = null;

				try {
					
					ps = conn.prepareStatement(query.toString());
					ResultSet rs = ps.executeQuery();
					try {
						InputStream in;
						while (rs.next()) {
                            // Column 1 is the value's encoding and column 2 its binary content;
                            // the switch below turns an unknown encoding into an exception.
                            int format = rs.getInt(1);
                            InputStream raw = rs.getBinaryStream(2);
                            try {
                                switch (format) {
                                	case 1: // plain UTF-8
                                		in = raw;
                                		break;
                                	case 2: // gzipped UTF-8
                                		in = new GZIPInputStream(raw, 8192);
                                		break;
                                	default:
                                		throw new IllegalStateException("Unknown format "+format);
                                }
                                // Closing raw also ends any GZIP stream wrapped around it. Setting
                                // raw to null afterwards stops the finally block from closing it a
                                // second time.
                                Contributor c = (Contributor) eObjectMarshaller.demarshalInputStreamToObject(in, utf8);
                                raw.close();
                                raw = null;
                                
                    			// Unlike convertToContributorRecord, every current contributor is
                    			// converted here with no check against the initialization set.
                    			// Admin and guest still receive their fixed record ids.
                    			ContributorRecord cr = doConvertToContributorRecord(c);
                    			mediator.createAuditable(cr);
                            } finally {
                                if (raw != null) {
                                    try { raw.close(); } catch (Exception e) {/*ignore*/}
                                }
                            }
						}
						// Closed and set to null on the normal path so the finally block does not
						// close it again.
						rs.close();
						rs = null;
					} finally {
                        if (rs != null) {
                            try { rs.close(); } catch (Exception e) {/*ignore*/}
                        }
					}
					ps.close();
					ps = null;
					
					IDbProvider provider = mediator.getProvider();
					
					String contributorTableSchema; 
					// Single-schema providers keep all tables in one shared schema; otherwise the
					// contributor table's own schema name is used for the drop.
					if (provider.useSingleSchema()) {
					    contributorTableSchema = provider.getSingleSchemaName();
					} else {
					    contributorTableSchema = cTM.getTable().getSchema().getDbName();
					}
					
					provider.dropTable(contributorTableSchema, cTM.getDbName(), conn);
					
					query.setLength(0);
					// Removes all contributor states, not only the current ones that were read
					// above.
					query.append("DELETE FROM ") //$NON-NLS-1$
					     .append(itemStates.getQualifiedName())
					     .append(" WHERE ") //$NON-NLS-1$
					     .append(itemStates.getColumnName("ITEM_TYPE_DBID")) //$NON-NLS-1$
					     .append(" = ").append(Integer.toString(cTypeId)); //$NON-NLS-1$

                    ps = conn.prepareStatement(query.toString());
                    provider.executeUpdate(ps);
                    ps.close();
                    ps = null;

					
					Table itemTypes = repoSchema.getTable("ITEM_TYPES"); //$NON-NLS-1$
					
					query.setLength(0);
					// The subquery reads ITEM_TYPES, so this delete must run before the ITEM_TYPES
					// rows are removed in the next statement.
					query.append("DELETE FROM ").append(itemCurrents.getQualifiedName()).append(" WHERE ") //$NON-NLS-1$ //$NON-NLS-2$
					     .append(itemCurrents.getColumnName("ITEM_UUID")).append(" IN (SELECT t.") //$NON-NLS-1$//$NON-NLS-2$
					     .append(itemTypes.getColumnName("ITEM_UUID")).append(" FROM ") //$NON-NLS-1$ //$NON-NLS-2$
				         .append(itemTypes.getQualifiedName()).append(" t WHERE t.") //$NON-NLS-1$ //$NON-NLS-2$
				         .append(itemTypes.getColumnName("ITEM_TYPE_DBID")).append(" = ") //$NON-NLS-1$ //$NON-NLS-2$
				         .append(Integer.toString(cTypeId)).append(")"); //$NON-NLS-1$
					ps = conn.prepareStatement(query.toString());
					provider.executeUpdate(ps);
                    ps.close();
                    ps = null;
					
					query.setLength(0);
					query.append("DELETE FROM ") //$NON-NLS-1$
					     .append(itemTypes.getQualifiedName())
					     .append(" WHERE ") //$NON-NLS-1$
					     .append(itemTypes.getColumnName("ITEM_TYPE_DBID")) //$NON-NLS-1$
					     .append(" = ").append(Integer.toString(cTypeId)); //$NON-NLS-1$

                    ps = conn.prepareStatement(query.toString());
                    provider.executeUpdate(ps);
                    ps.close();
                    ps = null;

					// A missing view definition throws, and the catch below turns that into a
					// TeamRepositoryException that ends the transaction's work.
					View contributorView = getContributorView();
					if (contributorView == null) {
						throw new IllegalStateException("Contributor view not found");
					}
					createContributorView(conn, contributorView);
					pms.saveViewName(conn, contributorView.getSchema().getName(), contributorView);

					
				} catch (Exception e) {
					// SQL, IO and state exceptions are all wrapped the same way, with the original
					// exception as the cause.
					throw new TeamRepositoryException(e.getMessage(), e);
				} finally {
			        if (ps != null) {
                        try { ps.close(); } catch (Exception e) {/*ignore*/}
                    } 
				}
				
				return null;
			}
		});
	}
	
	private IPersistentMappingService getPersistentMappingService() {
		return getService(IPersistentMappingService.class);
	}

	private IInternalTransactionService getInternalTransactionService() {
		return getService(IInternalTransactionService.class);
	}
	
	/**
	 * Scans the repository schema's views in order and returns the first one whose logical name
	 * equals the Contributor EClass name, or null when none matches.
	 */
	protected View getContributorView() throws TeamRepositoryException {
		
		View contributorView = null;
		
		EClass contributorCls = RepositoryPackage.eINSTANCE.getContributor();
		IComponentMetadataProviderManagerService cmpms = getComponentMetadataProviderManagerService();
		String viewLogicalName = contributorCls.getName();
		Iterator viewIter = cmpms.getProviderForPackage("com.ibm.team.repository").getSchemaMap().getSchema().getViews().iterator(); //$NON-NLS-1$
		while (viewIter.hasNext()) {
			View v = (View) viewIter.next();
			if (v.getLogicalName().equals(viewLogicalName)) {
				contributorView = v;
				break;
			}
		}
		return contributorView;
	}

	protected void createContributorView(Connection conn, View contributorView) throws TeamRepositoryException {
		
		IDbProvider provider = getProvider();
		PreparedStatement ps = null;
		
		String[] createViewStatements;
		try {
			// A provider can return several statements for one view. They run in order, each in
			// its own prepared statement on the caller's connection, and the first failure stops
			// the rest.
			for (int i = 0, length = (createViewStatements = provider.getCreateViewStatements(contributorView)).length; i < length; i++) {
				String q = createViewStatements[i];
				ps = conn.prepareStatement(q);
				provider.executeUpdate(ps);
				ps.close();
				ps = null;
			}
		} catch (Exception e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		} finally {
            if (ps != null) {
                try { ps.close(); } catch (Exception e) {/*ignore*/}
            }
		}
	}
	
	/**
	 * Compares the UUID's string value, because the cached set stores strings.
	 */
	protected boolean isItemCreatedDuringDBInitialization(UUID itemId) {
		Collection<String> itemsCreatedDuringDBInitialization = getIdsOfItemsCreatedDuringDBInitialization();
		return itemsCreatedDuringDBInitialization.contains(itemId.getUuidValue());
	}

	private Collection<String> getIdsOfItemsCreatedDuringDBInitialization() {
		if (itemIdsCreatedDuringDBInit == null) {
			// The four admin and guest ids are added to the collection returned by getItemsCreated
			// before it is wrapped. For that reason they count as initialization items even when
			// the initializer context did not record them.
			Collection anItemIdsCreatedDuringDBInit = RepositoryInitalizerContext2.getItemsCreated();
			anItemIdsCreatedDuringDBInit.add(Contributor.ADMIN_UUID.getUuidValue());
			anItemIdsCreatedDuringDBInit.add(Contributor.GUEST_UUID.getUuidValue());
			anItemIdsCreatedDuringDBInit.add(ContributorRecord.ADMIN_UUID.getUuidValue());
			anItemIdsCreatedDuringDBInit.add(ContributorRecord.GUEST_UUID.getUuidValue());
			itemIdsCreatedDuringDBInit = Collections.unmodifiableCollection(anItemIdsCreatedDuringDBInit);
		}
		return itemIdsCreatedDuringDBInit;
	}

	protected IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
		return getService(IComponentMetadataProviderManagerService.class);
	}
	
	protected IDbProvider getProvider() {
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
	    return cmpms.getDbProvider();
	}
	
	protected void addRepoPropertiesTable() throws TeamRepositoryException {

		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {

				final RdbRepositoryDataMediator mediator  = (RdbRepositoryDataMediator) txMediator;
				Connection c = mediator.getTxConnection();
				// The helper creates the table on the transaction's connection, so it runs inside
				// that transaction.
				RepoPropertiesTableCreation helper = new RepoPropertiesTableCreation(getService(IPersistentMappingService.class));
				helper.addRepoPropertiesTable(c);				
				
				return null;
			}
		});
	}

	@SuppressWarnings("boxing")
	protected void unescapeOAuthConsumerNames() throws TeamRepositoryException {
		final IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		IServerQueryService queryService = getService(IServerQueryService.class);
		
		// The query has no filter, so every OAuth consumer registration is visited.
		BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel r = BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(r);
		IItemQueryResult result = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS); 
		try {
			while (result.hasNext()) {
				// The Runnable cannot throw a checked exception, so a one-element array carries it
				// out. It is rethrown after run returns, which stops the loop at the first
				// failure.
				final TeamRepositoryException[] exception = new TeamRepositoryException[1];
				final IItemHandle itemHandle = result.nextHandle();
				OAuthItemAccessController.allowOAuthItemAccess(new Runnable() {
					@Override
					public void run() {
						try {
							OAuthConsumerRegistration registration = (OAuthConsumerRegistration)itemService.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
							String encodedName = registration.getName();
							// Registrations without a name are skipped.
							if (encodedName == null) {
								return;
							}
							String decodedName = UriUtil.decode(encodedName);
							// A working copy is saved only when decoding changes the name;
							// registrations whose name is unchanged are not saved.
							if (encodedName.equals(decodedName) == false) {
								registration = (OAuthConsumerRegistration)registration.getWorkingCopy();
								registration.setName(decodedName);
								itemService.saveItem(registration);
							}
						} catch (TeamRepositoryException e) {
							exception[0] = e;
						}
					}
				});
				if (exception[0] != null) {
					throw exception[0];
				}
			}
		} finally {
			// The query result is closed even when an exception is rethrown from the loop.
			result.close();
		}
	}
	
	/**
	 * The repairer keeps a done marker. The repair runs and the marker is set only when no earlier
	 * run recorded one, so calling this again does nothing.
	 */
	protected void doFixDefect122300() throws TeamRepositoryException {
		
		IInternalTransactionService transactionService = getInternalTransactionService();
		IComponentService componentService = getService(IComponentService.class);
		IMappingService mappingService = getMappingService();
		IPersistentMappingService persistentMappingService = getPersistentMappingService();
		
		Defect122300Repairer repairer = new Defect122300Repairer(transactionService, componentService, mappingService, persistentMappingService);
		// markRepairDone runs only if repairTables returns normally, so a failed repair is tried
		// again on the next call.
		if (!repairer.hasRepairBeenDone()) {
			logger.info(Messages.getServerString("AbstractRepositoryMigrationHandler.RepairingDefect122300")); //$NON-NLS-1$
			repairer.repairTables();
			repairer.markRepairDone(true);
		}
	}

	protected void doFixDefect141489() throws TeamRepositoryException {

		IInternalTransactionService transactionService = getInternalTransactionService();
		IComponentService componentService = getService(IComponentService.class);
		IMappingService mappingService = getMappingService();
		IPersistentMappingService persistentMappingService = getPersistentMappingService();
		IRepositoryItemService repositoryItemService = getRepositoryItemService();
		IServerQueryService serverQueryService = getService(IServerQueryService.class);

		Defect141489Repairer repairer = new Defect141489Repairer(transactionService, componentService, mappingService, persistentMappingService, repositoryItemService, serverQueryService);
		if (!repairer.hasRepairBeenDone()) {
			logger.info(Messages.getServerString("AbstractRepositoryMigrationHandler.RepairingDefect141489")); //$NON-NLS-1$
			repairer.repairTables();
			repairer.markRepairDone(true);
		}
	}
	
	protected void doFixDefect141494() throws TeamRepositoryException {
		
		IInternalTransactionService transactionService = getInternalTransactionService();
		IPersistentMappingService persistentMappingService = getPersistentMappingService();	
		
		// No done check is made here, so repair runs on every call.
		Defect141494Repairer repairer = new Defect141494Repairer(persistentMappingService, transactionService);
		repairer.repair();
	}
	
	protected void doFixDefect191577() throws TeamRepositoryException {

		//- only run on Jazz Team Server
		IServerDescriptionService serverDescriptionService = getService(IServerDescriptionService.class);
		// The remaining steps follow the same once-only pattern as the other repairers, but
		// without the info log entry.
		if (!serverDescriptionService.isThisJazzTeamServer()) return;
		
		IInternalTransactionService transactionService = getInternalTransactionService();
		IPersistentMappingService persistentMappingService = getPersistentMappingService();
		IServerQueryService serverQueryService = getService(IServerQueryService.class);
		IRepositoryItemService itemService = getRepositoryItemService();
		IInternalContentService contentService = getService(IInternalContentService.class);

		Defect191577Repairer repairer = new Defect191577Repairer(transactionService, persistentMappingService, serverQueryService, itemService, contentService);
		if (!repairer.hasRepairBeenDone()) {
			repairer.repairTables();
			repairer.markRepairDone(true);
		}
	}
	
	private IMappingService getMappingService() {
		return getService(IMappingService.class);
	}
	
	private IDatabaseMaintenanceService getDatabaseMaintenanceService() {
		return getService(IDatabaseMaintenanceService.class);
	}

	/**
	 * Creates the index on the ITEM_TYPE_DBID and DELETED_WHEN columns of the
	 * DELETED_ITEMS table if it does not exist yet. Failures are only logged.
	 */
	protected void addDeletedItemTableIndex() throws TeamRepositoryException {

		// lookup the index:
		Schema schema = getComponentMetadataProviderManagerService().getSchema("com.ibm.team.repository"); //$NON-NLS-1$
		// The index definitions come from the schema model, not from the database; doesIndexExist
		// then checks the database itself.
		Table table = schema.getTable("DELETED_ITEMS"); //$NON-NLS-1$
		
		Index indexToAdd = null;
		EList<Index> indices = table.getIndices();
		// The first model index that covers both columns is chosen.
		for (Index index : indices) {
				
			if (isDeletedItemsColumnIndex(index, table)) {
				indexToAdd = index;
				break;
			}
		}
		
		// check that the index does not already exist before trying to create it.
		try {
			
			// Nothing is created when the model has no matching index. A failure in either the
			// existence check or the creation is only logged as a warning.
			if (indexToAdd != null && !doesIndexExist(indexToAdd)) {
				getDatabaseMaintenanceService().addIndex(indexToAdd);
			}
		} catch (TeamRepositoryException e) {
			
			// log that the index creation failed:
			logger.warn(Messages.getServerString("AbstractRepositoryMigrationHandler.CreateIndexFailed"), e); //$NON-NLS-1$
		}	
	}

	private boolean doesIndexExist(final Index index) throws TeamRepositoryException {
		// The flag passed here is true, unlike the false used for the schema changes above; the
		// provider's answer is returned as a Boolean and unboxed below.
		Object result = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				Boolean exists = Boolean.FALSE;
	            RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)txMediator;
	            Connection conn = mediator.getTxConnection();
		        exists = getProvider().doesIndexExist(index, conn);
				return exists;
			}
		});
		return ((Boolean)result).booleanValue();
	}

	/**
	 * An index matches when it contains both ITEM_TYPE_DBID and DELETED_WHEN, each checked by
	 * logical name and by physical name; other columns are allowed. For example, an index on
	 * ITEM_TYPE_DBID, DELETED_WHEN and a third column matches, while one on DELETED_WHEN alone
	 * does not.
	 */
	private boolean isDeletedItemsColumnIndex(Index index, Table table) {

		boolean dBidTypeColumnFound = false;
		boolean deletedWhenColumnFound = false;
		
		String typeColumnDBName = table.getColumnName("ITEM_TYPE_DBID"); //$NON-NLS-1$
		String deletedWhenColumnDBName = table.getColumnName("DELETED_WHEN"); //$NON-NLS-1$
		
		EList<Column> indexColumns = index.getColumns();
		for (Column indexColumn : indexColumns) {
			
			if (indexColumn.getLogicalName().equals("ITEM_TYPE_DBID") &&  //$NON-NLS-1$
				indexColumn.getDbName().equals(typeColumnDBName)) {
				
				dBidTypeColumnFound = true;
				continue;
			}
			
			if (indexColumn.getLogicalName().equals("DELETED_WHEN") &&  //$NON-NLS-1$
					indexColumn.getDbName().equals(deletedWhenColumnDBName)) {
					
					deletedWhenColumnFound = true;
					continue;
				}
		}
		
		if (dBidTypeColumnFound && deletedWhenColumnFound) {
			return true;
		}
		
		return false;
	}

	/**
	 * Creates the index on the delta_parent column of the CONTENT_STORAGE
	 * table if it does not exist yet. Failures are only logged.
	 */
	protected void addContentStorageDeltaParentTableIndex() throws TeamRepositoryException {
		// lookup the index:
		Schema schema = getComponentMetadataProviderManagerService().getSchema("com.ibm.team.repository"); //$NON-NLS-1$
		// Works the same way as addDeletedItemTableIndex, but on the CONTENT_STORAGE table.
		Table table = schema.getTable("CONTENT_STORAGE"); //$NON-NLS-1$
		
		Index indexToAdd = null;
		EList<Index> indices = table.getIndices();
		for (Index index : indices) {
			if (isContentStorageDeltaParentColumnIndex(index, table)) {
				indexToAdd = index;
				break;
			}
		}
		
		// check that the index does not already exist before trying to create it.
		try {
			if (indexToAdd != null && !doesIndexExist(indexToAdd)) {
				getDatabaseMaintenanceService().addIndex(indexToAdd);
			}
		} catch (TeamRepositoryException e) {
			// log that the index creation failed:
			logger.warn(Messages.getServerString("AbstractRepositoryMigrationHandler.CreateIndexFailed"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns true as soon as any column of the index matches delta_parent by both logical and
	 * physical name, so indices with extra columns also qualify.
	 */
	private boolean isContentStorageDeltaParentColumnIndex(Index index, Table table) {
		String deltaParentColumnDBName = table.getColumnName("delta_parent"); //$NON-NLS-1$
		EList<Column> indexColumns = index.getColumns();
		for (Column indexColumn : indexColumns) {
			
			if (indexColumn.getLogicalName().equals("delta_parent") &&  //$NON-NLS-1$
					indexColumn.getDbName().equals(deltaParentColumnDBName)) {
					return true;
			}
		}
		
		return false;
	}
}
