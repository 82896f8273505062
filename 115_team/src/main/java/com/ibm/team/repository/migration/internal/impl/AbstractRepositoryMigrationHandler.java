/*
 * Checks that exported repository data has a supported version, rewrites repository-owned items as
 * they are imported, and tidies the repository after import. During preSave, contributors become
 * new contributor records, repository-level items get the public context, and change events get
 * either a context or the unknown context. Afterwards, postProcessChangeEvents queries the
 * unknown-context events, resolves each through a namespace resolver, and saves a working copy.
 * The only shared state is a lazily built cache of ids created at database initialization. Helpers
 * decode OAuth consumer names and add two schema indexes when the database lacks them.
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
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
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
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.events.MigrationEventDispatcher;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.internal.util.ItemMigrationHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.MigrationUtil;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.RepositoryInitalizerContext2;
import com.ibm.team.repository.service.internal.oauth.shared.OAuthItemAccessController;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ChangeEventContextResolverRegistry;
import com.ibm.team.repository.service.internal.rdb.IDatabaseMaintenanceService;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.rdbmodel.View;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.permission.read.IChangeEventContextResolver;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * JTS base migration handler class. It contains methods common to data
 * imported from any original application.
 */
public abstract class AbstractRepositoryMigrationHandler extends AbstractMigrationHandler {

    /**
     * Compared exactly against each change event's category in setContext; an event in either
     * category always gets the public context, whatever its item.
     */
    private static final String SYSTEM_LOG_CATEGORY = "SystemLog"; //$NON-NLS-1$
    private static final String CHANGE_EVENT_SERVICE_CATEGORY = "com.ibm.team.repository.common.service.IChangeEventService"; //$NON-NLS-1$
    
    /**
     * Component id used for the model version lookup, the supported-version registry, and the
     * schema and metadata provider lookups.
     */
    private static final String REPO_COMPONENT = "com.ibm.team.repository"; //$NON-NLS-1$
    
    private static final String SERVER_VERSION_RECORD_TYPE_NAME = "ServerVersionRecord"; //$NON-NLS-1$
    /**
     * Message keys, not texts; initializeMapping resolves them through Messages.getServerString
     * when the version check fails.
     */
    private static final String IMPORTING_UNKNOWN_VERSION = "AbstractRepositoryMigrationHandler.ImportingUnknownVersion"; //$NON-NLS-1$
    private static final String EXPORT_VERSION_INFO_NOT_AVAILABLE = "AbstractRepositoryMigrationHandler.ExportVersionInfoNotAvailable"; //$NON-NLS-1$

    /**
     * Null means not yet computed; once filled by getIdsOfItemsCreatedDuringDBInitialization it
     * holds UUID string values in an unmodifiable wrapper.
     */
    private Collection itemIdsCreatedDuringDBInit = null;

    protected static Logger repoMigrationHandlerLogger = Logger.getLogger(AbstractRepositoryMigrationHandler.class);
    
    /**
     * Fails the import before any mapping happens: a missing export version and an unsupported one
     * both throw IllegalStateException, the latter with the version bound into the message.
     */
    @Override
    protected void initializeMapping() {
    	String versionOfExportedData = getVersionOfExportedData();
    	
    	if (versionOfExportedData == null) {
    		throw new IllegalStateException(Messages.getServerString(EXPORT_VERSION_INFO_NOT_AVAILABLE));
    	}
    	
    	boolean validVersion = isValidVersion(versionOfExportedData);
    	
    	if (!validVersion) {
    		// The exported version is not supported by the JTS plug-in, so fail the import
	    	String pattern = Messages.getServerString(IMPORTING_UNKNOWN_VERSION);
	    	String message = NLS.bind(pattern, versionOfExportedData);
	    	throw new IllegalStateException(message);
    	}
    }

    /**
     * Hybrid data must match the current repository model version exactly; other data is accepted
     * if any registered repository migration handler lists the version. Comparison is exact string
     * equality in both cases.
     */
    private boolean isValidVersion(String versionOfExportedData) {

    	if (isHybridApplicationDataImportedIntoJTS()) {
    		// For hybrid application data, the exported version needs to match the model version
    		return versionOfExportedData.equals(getModelVersion());
    	} else {
    		// Otherwise use the list of version numbers supported by the repository migration handlers.
	    	Set<String> supportedVersions = ItemMigrationHandlerRegistry.INSTANCE.getMigrationHandlerSupportedVersions(REPO_COMPONENT);
	    	return supportedVersions.contains(versionOfExportedData);
    	}
    }
    
    private String getModelVersion(){
		return ComponentRegistry.INSTANCE.getModelVersion(REPO_COMPONENT);
	}

	/**
	 * Sets a JVM-wide system property to "false", so it affects anything in this process that
	 * reads that property, not only this handler.
	 */
	protected void dontDecodeControlCharacters(){
    	System.setProperty("com.ibm.team.repository.common.serialize.decodeControlCharacters", Boolean.FALSE.toString()); //$NON-NLS-1$
    }

    /**
     * Items the repository creates itself at initialization are skipped, since the target already
     * has them; MigrationUtil decides by type name and id.
     */
    @Override
    public boolean shouldImportItem(String itemType, String itemId) throws TeamRepositoryException {
        
        return !MigrationUtil.INSTANCE.isRepositoryInitializationItem(itemType, itemId);
    }
    
    
    
    /**
     * Checks run in a fixed order: contributors are replaced by a ContributorRecord (possibly
     * null), listed repository-level items are returned unchanged with public context, change
     * events get a context, and everything else goes to the superclass.
     */
    @Override
    public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
    	      
        if (isContributor(item)) {
            // Public context is set before conversion because doConvertToContributorRecord copies
            // the contributor's context id into the record.
            setPublicContext(item);
            return convertToContributorRecord((Contributor) item, isCurrent);               
        }
        
        // These items share the same context (public) and contain readOnly attributes
        if ( isRepositoryRoot(item) || 
             isServerVersionRecord(item) || 
             isContributorDetails(item) ||
             isLicenseType(item) || 
             isLicenseAssignment(item)
           ) {
            setPublicContext(item); 
            return item;
        }
        
        // The event itself is returned; setContext may leave it with the unknown context, which
        // postProcessChangeEvents resolves after import.
        if (isChangeEvent(item)) {
            IChangeEvent changeEvent = (IChangeEvent) item;
            setContext(changeEvent);
            return item;
        }
                
        return super.preSave(item, isCurrent, unknownProperties);
    }

    /**
     * Converts the given Contributor into a ContributorRecord. No record is
     * created if the Contributor is OLD or if it was created during database
     * initialization.
     * @param c the Contributor to convert
     * @param isCurrent is the Contributor a CURRENT ContributorState?
     * @return the converted ContributorRecord, or <code>null</code>
     */

	protected ContributorRecord convertToContributorRecord(Contributor c, boolean isCurrent) {                    
        
        // Stays null both for non-current states and for contributors already present from
        // initialization, so callers get null in both cases and cannot tell them apart.
        ContributorRecord cr = null;

        // If the contributor is OLD, we don't create a ContributorRecord
        if (!isCurrent) {            
            return cr;
        } else {
            // Contributors created during database initialization already have a
            // ContributorRecord, so no new one is created for them.
        	
			UUID contributorItemId = c.getItemId();			
			// The first call fills the initialization-id cache; later calls reuse it.
			boolean itemCreatedDuringDBInitalization = isItemCreatedDuringDBInitialization(contributorItemId);			
			
            if (itemCreatedDuringDBInitalization) {
            	cr = null;
            } else {
            	cr = doConvertToContributorRecord(c);
            }
        }

        return cr;
    }

	/**
	 * Builds a fresh record from the contributor's fields and adds one identity holding the
	 * contributor's item id and one user id entry. Admin and guest map to fixed record ids and
	 * fixed current state ids; every other contributor gets freshly generated ids.
	 */
	private ContributorRecord doConvertToContributorRecord(Contributor c) {
		ContributorRecord cr;
		cr = RepositoryFactory.eINSTANCE.createContributorRecord();
		cr.setArchived(c.isArchived());
		cr.setContextId(c.getContextId());
		cr.setDetails(c.getDetails());
		cr.setEmailAddress(c.getEmailAddress());
		cr.setName(c.getName());
		cr.getIdentities().add(IContributorIdentity.FACTORY.create(c.getItemId()));
		cr.getUserIds().add(IContributorUserId.FACTORY.create(c.getUserId()));
		
		if (c.getItemId().equals(Contributor.ADMIN_UUID)) {
			cr.setItemId(ContributorRecord.ADMIN_UUID);
			cr.setStateId(ContributorRecord.ADMIN_CURRENT_STATE_UUID);
		} else if (c.getItemId().equals(Contributor.GUEST_UUID)) {
			cr.setItemId(ContributorRecord.GUEST_UUID);
			cr.setStateId(ContributorRecord.GUEST_CURRENT_STATE_UUID);
		} else {
			// All contributors apart from admin and guest are assigned a random id
			cr.setItemId(UUID.generate());
			cr.setStateId(UUID.generate());
		}
		cr.setModified(c.getModified());
		cr.setModifiedBy(c.getModifiedBy());
		// Preserve the original state id on the identity
		((ContributorIdentity) cr.getIdentities().get(0)).setStateId(c.getStateId());
		// Called last, after the identity and user id helpers have been added and the identity
		// state id set.
		ItemEmfUtils.setIdOfAllHelpers(cr, false);
		return cr;
	}

    /**
     *  Set the context of the given change event.
     * @param changeEvent
     */
	private void setContext(IChangeEvent changeEvent) {
        // Any context other than null, application-managed or unknown is kept. For example, an
        // event already carrying a project context returns here, while one with a null context
        // goes on to the category and policy checks.
        UUID contextId = changeEvent.getContextId();
        if ((contextId != null) && (!(contextId.equals(IContext.APPLICATION_MANAGED) || contextId.equals(UNKNOWN_CONTEXT)))) {
            // the change event already has a specific context
            return;
        }

        String category = changeEvent.getCategory();
        if (category.equals(SYSTEM_LOG_CATEGORY)) {
            setPublicContext(changeEvent);
            return;
        }
        
        if (category.equals(CHANGE_EVENT_SERVICE_CATEGORY)) {
            // Service-category events drop their item reference before being made public.
            changeEvent.setItem(null); // Even permission aware change events don't have an item
            setPublicContext(changeEvent);
            return;
        }
          
        // A null item handle means there is nothing to resolve a context from, so public is the
        // only choice.
        IItemHandle handle = changeEvent.getItem();
        if (handle == null) {
            // permission aware change events can not refer to items (e.g. errors)
            setPublicContext(changeEvent);
            return;
        }
        
        IItemType itemType = handle.getItemType();

        // Publicly readable item types get the public context unless the event's owner namespace
        // has a registered resolver; in that case the unknown context defers the decision to
        // postProcessChangeEvents.
        if (hasPublicReadAccessPolicy(itemType)) {   
        	// Events whose owner namespace has its own context resolver are resolved later
        	boolean canSetPublicContext = canSetPublicContext(changeEvent);
        	if (canSetPublicContext)   		
        		setPublicContext(changeEvent);
        		
       		else	
        		setUnknownContext(changeEvent);
        	return;
        }
        
        // Application-managed and protected types are both deferred by marking them unknown. An
        // item type matching none of the three policies leaves the context as it was on entry.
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
     * True when the event has no owner namespace, or when no resolver is registered for it; false
     * only when a namespace resolver exists.
     */
    private boolean canSetPublicContext(IChangeEvent changeEvent) {
    	boolean setPublicContext = true;
    	String ownerNamespace = changeEvent.getOwnerNamespace();
    	if (ownerNamespace != null) {
        	IChangeEventContextResolver resolver = ChangeEventContextResolverRegistry.INSTANCE.getChangeEventContextResolver(ownerNamespace);
        	if (resolver != null)
        		setPublicContext = false;
    	}
    	return setPublicContext;
    }


    /**
     * Resolves and saves the context of all change events that still have
     * the unknown context.
     */
    @Override
    public void postProcessChangeEvents() {
        // The default resolver is a shared singleton, so it receives the item service before any
        // event in this run is resolved.
        IRepositoryItemService itemService = getRepositoryItemService();
        DefaultChangeEventContextResolver.INSTANCE.setRepositoryItemService(itemService);
        BaseChangeEventQueryModel.ChangeEventQueryModel queryModel = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        // Selects only events still carrying the unknown context, which setContext assigned during
        // preSave.
        query.filter(queryModel.contextId()._eq(UNKNOWN_CONTEXT));
                
    	try {
        	IServerQueryService aQueryService = getQueryService();
            IItemQueryResult aResult = aQueryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
            try {
                // Handles are fetched in batches of at most 100; for example, 250 matching events
                // are handled as 100, 100 and then 50.
                final int batchSize = 100;
                while (aResult.hasNext())
                {
                	IItemHandle[] itemHandles = aResult.nextHandles(batchSize);
                	// Null only when the batch is empty; such a batch is skipped.
                	List changeEvents = fetchItems(itemHandles);
                	if (changeEvents != null) {
	                    List<IChangeEvent> changeEventsToSave = setContextOfChangeEvents(changeEvents);
	                    saveChangeEvents(changeEventsToSave);
                	}
                }
            } finally {
                // Closing in finally releases the query result even when a fetch throws and ends
                // the loop early.
                if (aResult != null)
                	aResult.close();
            }
        } catch (Exception e) {		
            String message = Messages.getServerString("_NoId.RepositoryMigrationHandlerM1.ErrorRetrievingChangeEvents"); //$NON-NLS-1$
            MigrationEventDispatcher.INSTANCE.fireErrorPostProcessingChangeEvents(message, e);
		}

    }

	/**
	 * Returns null for a null or empty handle array; otherwise returns the items retrieved by a
	 * permission-aware complete fetch.
	 */
	private List fetchItems(IItemHandle[] itemHandles) throws Exception {
		    	
		if ((itemHandles != null) && (itemHandles.length > 0)) {
            IRepositoryItemService itemService = getRepositoryItemService();
            IFetchResult fetchResult = itemService.fetchItemsPermissionAware(itemHandles,IRepositoryItemService.COMPLETE);
    		return fetchResult.getRetrievedItems();
		}
		return null;
	}
	
	/**
	 * Only events whose context was resolved are returned for saving; the rest are left in the
	 * repository with the unknown context.
	 */
	private List<IChangeEvent> setContextOfChangeEvents(List changeEvents) {
		List<IChangeEvent> newChangeEvents = new ArrayList<IChangeEvent>();
		for (Object item : changeEvents) {
			IChangeEvent changeEvent = (IChangeEvent) item;
			IChangeEvent changeEventWC = getWorkingCopy(changeEvent);
			boolean changeEventContextFound = setContextOfChangeEvent(changeEventWC);
			
			if (changeEventContextFound)
				newChangeEvents.add(changeEventWC);
		}
		
		return newChangeEvents;
	}

	/**
	 * The original modified time and modifier are copied onto the working copy explicitly, so the
	 * save keeps the original audit values. A newly generated state id is set for the save.
	 */
	private IChangeEvent getWorkingCopy(IChangeEvent changeEvent) {
		Timestamp modifiedTime = ((Item) changeEvent).getModified();
		IContributorHandle modifiedBy = changeEvent.getModifiedBy();		
		IChangeEvent workingCopy = (IChangeEvent) changeEvent.getWorkingCopy();
		((Item) workingCopy).setModified(modifiedTime);
		((Item) workingCopy).setModifiedBy(modifiedBy);
		((Item) workingCopy).setStateId(UUID.generate());
		return workingCopy;
	}

	/**
	 * Returns false when no resolver applies, when the resolver throws (the error is reported), or
	 * when it returns a null context id.
	 */
	private boolean setContextOfChangeEvent(IChangeEvent changeEvent)  {		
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
			// Passes the resolved id to the two-argument setContext on the working copy before it
			// is saved.
			setContext(changeEvent, contextId);
			return true;
		}
		
		return false;
	}

	/**
	 * Get the context resolver for the specified change event.
	 * @param event
	 * @return change event context resolver
	 */
	private IChangeEventContextResolver getChangeEventContextResolver(IChangeEvent event) {
		// Resolution order: no owner namespace uses the default resolver; a registered namespace
		// resolver wins next; then an application-managed item type reports an error and yields
		// null; any other type falls back to the default resolver.
		String ownerNamespaceURI = event.getOwnerNamespace();

		if (ownerNamespaceURI == null) {
			return DefaultChangeEventContextResolver.INSTANCE;
		} 
		
		IChangeEventContextResolver resolver = ChangeEventContextResolverRegistry.INSTANCE.getChangeEventContextResolver(ownerNamespaceURI);
		if (resolver != null)
			return resolver;

		IItemHandle itemHandle = event.getItem();
		IItemType itemType = itemHandle.getItemType();		
		if (hasAppManagedReadAccessPolicy(itemType)) {
			// The message is bound with the item type's namespace URI, and the event is left
			// unresolved.
			String pattern = Messages.getServerString("Change event context resolver for namespace {0} not defined."); //$NON-NLS-1$
			String message = NLS.bind(pattern, itemType.getNamespaceURI());
			
            MigrationEventDispatcher.INSTANCE.fireErrorPostProcessingChangeEvents(message);
            return null;
		}
		return DefaultChangeEventContextResolver.INSTANCE;
	}

	/**
	 * Save the changed event items back to the repository.
	 * @param newChangeEvents
	 */
	private void saveChangeEvents(List<IChangeEvent> newChangeEvents) {
		
		// Each event is saved on its own, so one failure is reported and the remaining events are
		// still saved.
		if (newChangeEvents == null) {
			return;
		}
		
		for (IChangeEvent changeEventToSave : newChangeEvents) {
			try {
            	IRepositoryImportService importService = getImportService();        	
            	importService.updateSimpleItem(changeEventToSave);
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

    protected IInternalRepositoryItemService getInternalRepositoryItemService() {
        return getService(IInternalRepositoryItemService.class);
    }

    private IRepositoryImportService getImportService() {
        return getService(IRepositoryImportService.class);
    }


    
    /**
     * Matches on the type name only, not on an ITEM_TYPE constant as the neighbouring checks do.
     */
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
     * These string checks compare type names exactly and are case sensitive.
     */
    protected boolean isRole(String  itemType){
        return itemType.equals("Role"); //$NON-NLS-1$
    }
    protected boolean isOperation(String  itemType){
        return itemType.equals("Operation"); //$NON-NLS-1$
    }
    protected boolean isRoleAssignment(String  itemType){
        return itemType.equals("RoleAssisgnment"); //$NON-NLS-1$
    }

    
    @Override
    public IStatus postAddTables() throws TeamRepositoryException {
      return super.postAddTables();
    }
    
    /**
     * Returns the first view in the repository component schema whose logical name equals the
     * Contributor EClass name, or null if no such view exists.
     */
    protected View getContributorView() throws TeamRepositoryException {
        View contributorView = null;
        EClass contributorCls = RepositoryPackage.eINSTANCE.getContributor();

        IComponentMetadataProviderManagerService cmpms = getComponentMetadataProviderManagerService();
        String viewLogicalName = contributorCls.getName();

        for (Object o:cmpms.getProviderForPackage(REPO_COMPONENT).getSchemaMap().getSchema().getViews()) {
            View v = (View)o;
            if (v.getLogicalName().equals(viewLogicalName)) {
                contributorView = v;
                break;
            }
        }

        return contributorView;
    }       

    /**
     * Compares the UUID string value against the cache, so the cache must hold strings, as
     * getIdsOfItemsCreatedDuringDBInitialization stores them.
     */
    protected boolean isItemCreatedDuringDBInitialization(UUID itemId) {
    	Collection<String> itemsCreatedDuringDBInitialization = getIdsOfItemsCreatedDuringDBInitialization();
    	return itemsCreatedDuringDBInitialization.contains(itemId.getUuidValue());
    }
    
    /**
     * Returns the ids of the items created during repository initialization,
     * together with the ids of the admin and guest contributors and their
     * contributor records. The result is computed once and cached.
     * 
     * @return the item ids created during repository initialization
     */
	private Collection<String> getIdsOfItemsCreatedDuringDBInitialization() {

		// Built only on the first call. The four admin and guest contributor and record ids are
		// added to the initialization ids, so convertToContributorRecord returns null for those
		// contributors.
		if (itemIdsCreatedDuringDBInit == null) {
			Collection anItemIdsCreatedDuringDBInit = RepositoryInitalizerContext2.getItemsCreated();
			anItemIdsCreatedDuringDBInit.add(Contributor.ADMIN_UUID.getUuidValue());
			anItemIdsCreatedDuringDBInit.add(Contributor.GUEST_UUID.getUuidValue());
			anItemIdsCreatedDuringDBInit.add(ContributorRecord.ADMIN_UUID.getUuidValue());
			anItemIdsCreatedDuringDBInit.add(ContributorRecord.GUEST_UUID.getUuidValue());
			// Later attempts to add to the cached collection throw UnsupportedOperationException.
			this.itemIdsCreatedDuringDBInit = Collections.unmodifiableCollection(anItemIdsCreatedDuringDBInit);
		}
			
		return itemIdsCreatedDuringDBInit;
	}
	

    /**
     * @return Returns a reference to the repository's component metadata provider manager
     *         service.
     */
    protected IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        return getService(IComponentMetadataProviderManagerService.class);
    }
    
   /**
    * Return the active {@link IDbProvider}.
    * @return the active database provider
    */
    protected IDbProvider getProvider(){
    	IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
    	return cmpms.getDbProvider();
	}
    

    /**
     * Finds all the OAuth consumer registrations in the migrated repository and
     * stores their names URI-decoded.
     */
    protected void unescapeOAuthConsumerNames() throws TeamRepositoryException {
    	// Each registration is fetched and, when needed, saved inside allowOAuthItemAccess. A
    	// Runnable cannot throw the checked exception, so it is captured and rethrown after run
    	// returns, which stops the loop at the first failure. A name whose URI-decoded form
    	// differs is saved through a working copy; a name equal to its decoded form causes no
    	// write.
    	final IRepositoryItemService itemService = getService(IRepositoryItemService.class);
    	
    	IServerQueryService queryService = getService(IServerQueryService.class);
    	BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel r = BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel.ROOT; 

		IItemQuery query = IItemQuery.FACTORY.newInstance(r);
    	IItemQueryResult result = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
    	try {
    		while (result.hasNext()) {
				// A fresh holder for each item, so an earlier item's exception is never rethrown
				// for a later one.
				final TeamRepositoryException exception[] = new TeamRepositoryException[1];

				final IItemHandle itemHandle = result.nextHandle();
				OAuthItemAccessController.allowOAuthItemAccess(new Runnable() {
				    @Override
				    public void run() {
				        try {
					    	OAuthConsumerRegistration registration = (OAuthConsumerRegistration) itemService.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
					    	String encodedName = registration.getName();
					    	// Registrations without a name are left untouched.
					    	if (encodedName == null) {
					    		return;
					    	}
					        String decodedName = UriUtil.decode(encodedName);
					        if (!encodedName.equals(decodedName)) {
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
    	}
    	finally {
    		// Closed even when a captured exception is rethrown.
    		result.close();
    	}
    }

    private IDatabaseMaintenanceService getDatabaseMaintenanceService() {
		return getService(IDatabaseMaintenanceService.class);
	}
    
    /**
     * Finds the first DELETED_ITEMS index in the schema model that covers both the type-id and
     * deleted-when columns; addIndex then creates it only if the database lacks it, and only logs
     * failures.
     */
    protected void addDeletedItemTableIndex() throws TeamRepositoryException {
		Schema schema = getComponentMetadataProviderManagerService().getSchema(REPO_COMPONENT);
		Table table = schema.getTable("DELETED_ITEMS"); //$NON-NLS-1$
		Index indexToAdd = null;

		EList<Index> indices = table.getIndices();
		for (Index index : indices) {
			if (isDeletedItemsColumnIndex(index, table)) {
				indexToAdd = index;
				break;
			}
		}
		
		if (indexToAdd != null)
			addIndex(indexToAdd);
	}
    
	/**
	 * Check to see if the specified index exists
	 * @param index
	 * @return true if index exists
	 * @throws TeamRepositoryException
	 */
	private boolean doesIndexExist(final Index index) throws TeamRepositoryException {
		// Runs inside a transaction so that a JDBC connection is available; the mediator is cast
		// to the RDB mediator to obtain it. The database provider then checks whether the index
		// exists.
		Object result = getInternalPrimitiveTransactionService().runInTransaction(true, new IRepositoryRunnable<Object>() {
			@Override
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				Boolean exists = Boolean.FALSE;
				
				RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
				Connection conn = mediator.getTxConnection();
				exists = getProvider().doesIndexExist(index, conn);

				return exists;
			}
		});
		
		return ((Boolean) result).booleanValue();
	}

	/**
	 * Both columns must be present, matched by logical and physical name; extra columns are
	 * allowed. For example, an index on ITEM_TYPE_DBID, DELETED_WHEN and a third column matches,
	 * while one on DELETED_WHEN alone does not.
	 */
	private boolean isDeletedItemsColumnIndex(Index index, Table table) {
		boolean dBidTypeColumnFound = false;
		boolean deletedWhenColumnFound = false;
		String typeColumnDBName = table.getColumnName("ITEM_TYPE_DBID"); //$NON-NLS-1$
		String deletedWhenColumnDBName = table.getColumnName("DELETED_WHEN"); //$NON-NLS-1$
		
		EList<Column> indexColumns = index.getColumns();
		for (Column indexColumn : indexColumns) {
			// getColumnName gives the table's physical name for the logical column. Requiring both
			// names to match means a column that shares the logical name but has a different
			// physical name does not count.
			if (indexColumn.getLogicalName().equals("ITEM_TYPE_DBID") && indexColumn.getDbName().equals(typeColumnDBName)) { //$NON-NLS-1$
				dBidTypeColumnFound = true;
			}
			else {
				if (indexColumn.getLogicalName().equals("DELETED_WHEN") && indexColumn.getDbName().equals(deletedWhenColumnDBName)) { //$NON-NLS-1$
					deletedWhenColumnFound = true;
				}
			}
		}

		if (dBidTypeColumnFound && deletedWhenColumnFound)
			return true;

		return false;
	}

	
	/**
	 * Same pattern for CONTENT_STORAGE, keyed on the single delta_parent column, with the
	 * existence check and creation done inline; a failure only logs a warning.
	 */
	protected void addContentStorageDeltaParentTableIndex() throws TeamRepositoryException {
		Schema schema = getComponentMetadataProviderManagerService().getSchema(REPO_COMPONENT);
		Table table = schema.getTable("CONTENT_STORAGE"); //$NON-NLS-1$
		Index indexToAdd = null;

		EList<Index> indices = table.getIndices();
		for (Index index : indices) {
			if (isContentStorageDeltaParentColumnIndex(index, table)) {
				indexToAdd = index;
				break;
			}
		}
		
		try {
			if (indexToAdd != null && !doesIndexExist(indexToAdd)) {
				getDatabaseMaintenanceService().addIndex(indexToAdd);
			}
		} catch (TeamRepositoryException e){
			repoMigrationHandlerLogger.warn(Messages.getServerString("AbstractRepositoryMigrationHandler.CreateIndexFailed"), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Any index that contains a matching delta_parent column qualifies, whatever other columns it
	 * has.
	 */
	private boolean isContentStorageDeltaParentColumnIndex(Index index, Table table) {
		String deltaParentColumnDBName = table.getColumnName("delta_parent"); //$NON-NLS-1$
		
		EList<Column> indexColumns = index.getColumns();
		for (Column indexColumn : indexColumns) {
			if (indexColumn.getLogicalName().equals("delta_parent") && indexColumn.getDbName().equals(deltaParentColumnDBName)) { //$NON-NLS-1$
				return true;
			}
		}

		return false;
	}

	/**
	 * The existence check comes first, so an index already in the database is not added again.
	 * Failures are logged as warnings and the migration continues without the index.
	 */
	private void addIndex(final Index indexToAdd) {
		try {
			if (!doesIndexExist(indexToAdd)) {
				getDatabaseMaintenanceService().addIndex(indexToAdd);
			}
		} catch (TeamRepositoryException e) {
			repoMigrationHandlerLogger.warn(Messages.getServerString("AbstractRepositoryMigrationHandler.CreateIndexFailed"), e); //$NON-NLS-1$
		}
	}
	

	protected IInternalPrimitiveTransactionService getInternalPrimitiveTransactionService() {
		return getService(IInternalPrimitiveTransactionService.class);
	}

	protected IInternalTransactionService getInternalTransactionService() {
		return getService(IInternalTransactionService.class);
	}
 
	/**
	 * Get IServerQueryService
	 * @return the server query service
	 */
	protected IServerQueryService getServerQueryService() {
		return getService(IServerQueryService.class);
	}
}
