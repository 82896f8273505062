/*
 * Server-side item service that checks fetch, save and delete requests for auditable and simple
 * items, then runs each one as a runnable in the internal transaction service, where a data
 * mediator does the database work. On activation it records itself in a static collection and
 * chooses deferred or immediate write mode from a property. Unless a migration is running, it then
 * initializes the repository root as the admin contributor and compares each loaded component
 * package's model version with the server version records stored in the database. Save paths clone
 * the working copy, layer a partial state over its full stored base state, stamp a new state id,
 * modifier and timestamp, and hand content and rows to the mediator. Server version records are
 * also created, updated, listed and removed here on request.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.model.ServerVersionRecord;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.common.model.query.BaseServerVersionRecordQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.ItemFetchUtils;
import com.ibm.team.repository.migration.internal.dataaccess.IMigrationMediator;
import com.ibm.team.repository.service.AbstractRepositoryComponentInitializer;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryInitializerContext;
import com.ibm.team.repository.service.IRepositoryItemAccessValidationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.permission.read.ContextVerifier;
import com.ibm.team.repository.service.internal.permission.read.IInternalReadOnlyContextManagerService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdb.ItemsModifiedByTxnAndQueried;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.internal.verticalRegistry.BootstrapRegistry;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Implements both the public and the internal item service interfaces. The root field and the
 * deferred-mode flag are set in activate and read by later calls, so they hold their defaults
 * until activation has run.
 */
public class RepositoryItemService extends AbstractService implements IRepositoryItemService, IInternalRepositoryItemService {

	/**
	 * Holds every activated instance and is shared across the class. A concurrent queue lets
	 * activate and deactivate add and remove entries from different threads without extra locking.
	 * isStarted only tests whether it is non-empty.
	 */
	private static Collection<RepositoryItemService> startedServices = new ConcurrentLinkedQueue<RepositoryItemService>();
    /**
     * True when the flushOnWrite property is off. In that case doDeleteItem uses the mediator's
     * deleteItemInTxn and doSaveItem goes through doSaveItemInTxn plus a re-fetch, instead of the
     * immediate delete and save paths.
     */
    private boolean enableDeferredMode;

	/**
	 * Returns true while at least one instance has been activated and not yet deactivated. For
	 * example, after two activations and one deactivation it still returns true.
	 */
	public static boolean isStarted() {
		if(startedServices.isEmpty()) return false;
		return true;
	}
	
    private static final Log logger = LogFactory.getLog(RepositoryItemService.class);
    /**
     * Milliseconds an initializer may run before invokeInitializer logs a warning. The elapsed
     * time is the difference of two Date.getTime readings and the comparison is strict, so 600 ms
     * is logged and exactly 500 ms is not.
     */
    protected static final long INITIALIZER_THRESHOLD = 500L;

    /**
     * Repository root captured during startup. getRepositoryRoot hands out copies so callers
     * cannot change this shared instance; deactivate clears it.
     */
    private IRepositoryRoot root = null;

    @Override
    protected void activate() {
    	startedServices.add(this);
        boolean flushOnWrite = isFlushOnWriteOn();
        enableDeferredMode = !flushOnWrite;
		doStartup();
    }
    
    @Override
	protected void deactivate() {
    	startedServices.remove(this);
    	root = null;
	}

	IInternalTransactionService getInternalTransactionService() {
        return (IInternalTransactionService) getService(IInternalTransactionService.class);
    }

    private ITransactionService getTransactionService() {
        return (ITransactionService) getService(ITransactionService.class);
    }
    
    private IInternalReadOnlyContextManagerService getInternalReadOnlyContextManagerService() {
    	return (IInternalReadOnlyContextManagerService) getService(IInternalReadOnlyContextManagerService.class);
    }

    IRepositoryItemCrudService getRepositoryItemCrudService() {
        return (IRepositoryItemCrudService) getService(IRepositoryItemCrudService.class);
    }
    
    /**
     * Reads the flushOnWrite server property with a default of true, so immediate mode is used
     * unless the property is explicitly set to false.
     */
    private boolean isFlushOnWriteOn() {
        return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.flushOnWrite", true);
    }

    /**
     * Runs once per activation. During a migration only the root is fetched; no initialization and
     * no version check take place. Otherwise it builds an admin identity from the stored admin
     * contributor record, runs root initialization under that identity, and then compares
     * component versions. Checked repository exceptions are logged and rethrown as unchecked, and
     * runtime exceptions are logged and rethrown, so a failed startup makes activate fail.
     */
    private void doStartup() {
        try {
            if(isMigrationInProgress()) {
                root = fetchRepositoryRoot();
                return;
            }
            
            // Handle to the admin contributor record at its fixed UUID, built with no state id.
            IContributorRecordHandle crh = (IContributorRecordHandle)IContributorRecord.ITEM_TYPE.createItemHandle(ContributorRecord.ADMIN_UUID, null);
            UUID[] identities;
            String userId;
            try {
            	// Collects the UUIDs of all identities on the record in list order and takes the
            	// first user id. It falls back to ADMIN when the record lists no user ids.
            	IContributorRecord cr = (IContributorRecord)getRepositoryItemCrudService().fetchItem(crh, IRepositoryItemService.COMPLETE);
            	identities = new UUID[cr.getIdentities().size()];
            	int i = 0;
            	for(Iterator ci = cr.getIdentities().iterator(); ci.hasNext();) {
            		IContributorIdentity id = (IContributorIdentity) ci.next();
            		identities[i++] = id.getId();
            	}
            	if(cr.getUserIds().isEmpty()) {
            		userId = "ADMIN";
            	} else {
                  userId = ((IContributorUserId)cr.getUserIds().get(0)).getUserId();
            	}
            } catch (ItemNotFoundException e) {
            	identities = new UUID[] {Contributor.ADMIN_UUID};
            	userId = "ADMIN";
            } catch (TeamRepositoryException e) {
            	throw new RuntimeException(e);
            }
            
            // Works on a duplicate of the current context so the caller's context object is not
            // changed. The duplicate gets the user id and the admin contributor, record and
            // identity values.
            TeamServiceContext newContext = TeamServiceContext.duplicateContext();
            newContext.setUserid(userId);
            newContext
            .setContributorUUID(Contributor.ADMIN_UUID)
            .setContributorRecordUUID(ContributorRecord.ADMIN_UUID)
            .setContributorIdentities(identities);

            // setCurrent returns the previous context, which the finally block restores even if
            // initialization throws. The admin identity therefore never stays in place after this
            // step.
            TeamServiceContext savedContext = TeamServiceContext.setCurrent(newContext);
            try {
            	RepoRootInitalizeHelper initHelper = new RepoRootInitalizeHelper(this);
            	root = initHelper.ensureInitialized();
            } finally {
                TeamServiceContext.setCurrent(savedContext);
            }

            // Version validation runs only after the root exists. Its boolean result is ignored
            // here; startup ends only when validation throws, which happens on a mismatch while
            // the stop-on-mismatch switch is on.
            validateInstalledComponents();

            // The chosen write mode is logged only when debug logging is enabled, so the message
            // lookup is skipped otherwise.
            if (logger.isDebugEnabled()) {
                String message = null;
                if (enableDeferredMode) {
                    message = Messages.getServerString("RepositoryItemService.DeferredModeEnabled");
                } else {
                    message = Messages.getServerString("RepositoryItemService.ImmediateModeEnabled");
                }
                logger.debug(message);
            }
        } catch (TeamRepositoryException e) {
            handleExceptionAtStartup(e);
        } catch (RuntimeException e) {
            logger.error(Messages.getServerString("RepositoryItemService.RuntimeExceptionDuringStartup"), e);
            throw e;
        }
    }
    
    /**
     * Defaults to false. When true, doStartup only reads the root and skips admin setup,
     * initialization and version checks.
     */
    private boolean isMigrationInProgress() {
        return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository", false);
    }

    /**
     * Delegates to the permission service, which declares PermissionDeniedException for a current
     * user lacking the named role.
     */
    protected void assertPermission(String roleName) throws PermissionDeniedException {
        IPermissionService permissionService = getService(IPermissionService.class);
        permissionService.assertPermission(roleName);
    }

    /**
     * Builds a URI-to-package map of the loaded components; doValidateInstalledComponents then
     * removes each URI that has a stored record, so the entries left are packages without a
     * record. If nothing was removed (for example 5 of 5 left, or no records at all) it returns
     * false without logging. If some were removed (say 2 of 5 left) it logs those 2 as not
     * installed and returns true. An empty map returns true.
     */
    private boolean validateInstalledComponents() throws TeamRepositoryException {
        Map urisToPackages = getComponentPackages();
        int componentCount = urisToPackages.size();
        
        boolean samePackageVersions = doValidateInstalledComponents(urisToPackages);
        // A version mismatch stops startup only while the system property keeps its default of
        // true.
        if (!samePackageVersions && dontStartServerOnVersionMismatchErrors()) {
            String message = Messages.getServerString("RepositoryItemService.ServerCannotStartComponentMistmatchError");
            throw new RuntimeException(message);
        }
        
        if (!urisToPackages.isEmpty()) {
            if (urisToPackages.size() == componentCount) {
                return false;
            } else {
                logErrorForUninstalledComponents(urisToPackages.keySet());
                return true;
            }
        }
        return true;
    }

    /**
     * Reads a JVM system property, not the server properties. The comparison is case-sensitive
     * against the string true, so any other value, including TRUE or false, lets startup continue
     * despite mismatches.
     */
    private boolean dontStartServerOnVersionMismatchErrors() {
        String dontStartServer = System.getProperty("com.ibm.team.repository.service.internal.dontStartServerOnVersionMismatchErrors", Boolean.TRUE.toString());
        return dontStartServer.equals(Boolean.TRUE.toString());
    }

    /**
     * Returns true when the database holds no server version records at all, which is the state of
     * a repository whose components have not been recorded yet. Otherwise it defers to
     * checkServerVersionRecords, which also removes matched URIs from the passed map; callers rely
     * on that side effect.
     */
    private boolean doValidateInstalledComponents(Map<String, EPackage> urisToPackages) throws TeamRepositoryException {
        IItem[] serverVersionRecords = fetchAllServerVersionRecords();

        if ((serverVersionRecords == null) || (serverVersionRecords.length == 0)) {
            return true;
        }

        boolean samePackageVersions = true;

        boolean sameComponentVersionRecords = checkServerVersionRecords(urisToPackages, serverVersionRecords);
        samePackageVersions = samePackageVersions && sameComponentVersionRecords;
        
        return samePackageVersions;
    }

    // URIs of the packages whose schema is installed in the database.
    private List<String> getInstalledPackages() throws TeamRepositoryException {
        IPersistentMappingService mappingService = (IPersistentMappingService) getService(IPersistentMappingService.class);
        return mappingService.getInstalledPackages();
    }

    /**
     * Query rooted at the server version record model with no filter, so it matches every stored
     * record.
     */
    private IItemQuery createAllServerVersionRecordsQuery() {
        BaseServerVersionRecordQueryModel.ServerVersionRecordQueryModel serverVersionRecordQueryModel = BaseServerVersionRecordQueryModel.ServerVersionRecordQueryModel.ROOT;
        return (IItemQuery) IItemQuery.FACTORY.newInstance(serverVersionRecordQueryModel);
    }

    /**
     * For each record, removes its vertical id from the map. A record whose id has no loaded
     * package only logs a warning. A loaded package whose model version string differs from the
     * stored version logs an error with the URI and both versions, and makes the result false.
     * Every record is checked even after the first mismatch, so all differences are logged.
     */
    private boolean checkServerVersionRecords(Map urisToPackages, IItem[] serverVersionRecords) {
        ServerVersionRecord serverVersionRecord = null;
        EPackage ePackage;

        boolean samePackageVersions = true;

        for (int i = 0; i < serverVersionRecords.length; i++) {
            serverVersionRecord = (ServerVersionRecord) serverVersionRecords[i];
            ePackage = (EPackage) urisToPackages.remove(serverVersionRecord.getVerticalId());

            // A named log4j category separate from the class logger carries the version messages.
            Logger versionMismatchLogger = Logger.getLogger("ComponentVersionMismatch");
            
            if (ePackage == null) {
                versionMismatchLogger.warn(Messages.getServerString("RepositoryItemService.ComponentNotInstalledButInDB") + serverVersionRecord.getVerticalId());
            } else {
                String loadedVersion = getModelVersion(ePackage);
                if (!loadedVersion.equals(serverVersionRecord.getVerticalVersion())) {
                	StringBuffer buffer = new StringBuffer();
                	buffer.append(Messages.getServerString("RepositoryItemService.ComponentVersionMismatch"));
                	buffer.append("\n\t");
                	buffer.append(NLS.bind(Messages.getServerString("_NoId.RepositoryItemService.PackageURI"),serverVersionRecord.getVerticalId()));  //$NON-NLS-1$
                	buffer.append("\n\t");
                	buffer.append(NLS.bind(Messages.getServerString("_NoId.RepositoryItemService.InstalledComponentVersion"),loadedVersion)); //$NON-NLS-1$
                	buffer.append("\n\t");
                	buffer.append(NLS.bind(Messages.getServerString("_NoId.RepositoryItemService.DBComponentVersion"),serverVersionRecord.getVerticalVersion())); //$NON-NLS-1$
                	versionMismatchLogger.error(buffer.toString());
                	samePackageVersions = false;
                }
            }
        }
        return samePackageVersions;
    }

    /**
     * Logs and then always throws, so it never returns normally. doStartup's catch relies on this
     * to stop startup.
     */
    private void handleExceptionAtStartup(TeamRepositoryException e) {
        String message = Messages.getServerString("RepositoryItemService.ExceptionDuringStartup");
        logger.error(message, e);
        throw new RuntimeException(message, e);
    }

    /**
     * Writes a server version record for every package in one transaction first, then runs the
     * component initializers, each in its own transaction. The records are therefore already
     * committed if a later initializer fails.
     */
    private void initNewRepository(Collection componentPackages) throws TeamRepositoryException {
        // Create Server Version Records
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Iterator iter = componentPackages.iterator();

                EPackage aPackage = null;
                while (iter.hasNext()) {
                    aPackage = (EPackage) iter.next();
                    createServerVersionRecord(aPackage);
                }

                return null;
            }
        };

        getInternalTransactionService().runInTransaction(false, block);

        invokeInitializers(componentPackages);
    }

    private void invokeInitializers(Collection componentPackages) {
        // Initializers run in the order returned by the dependency-sorting utility, not in the
        // order of the incoming collection.
        EPackage[] pkgArray = (EPackage[]) componentPackages.toArray(new EPackage[componentPackages.size()]);
        EPackage[] sortedPkgs = EMFPackageUtil.INSTANCE.asDependencySortedArray(pkgArray, true);

        // A bootstrap registry is started only for this pass to look up each package's
        // initializer. It is stopped in finally even when an initializer fails.
        BootstrapRegistry registry = new BootstrapRegistry();
        registry.start();
        try {
            for (int i = 0; i < sortedPkgs.length; i++) {
                final String packageUri = sortedPkgs[i].getNsURI();
                // Any failure from one component, checked or unchecked, is wrapped with that
                // package's URI and aborts the remaining components.
                try {
                    String componentId = ComponentRegistry.INSTANCE.getComponentId(packageUri);
                    // Each initializer gets a fresh context bound to this service, the content
                    // service and the package's component id.
                    final IRepositoryInitializerContext ctx = new RepositoryInitalizerContext2(this, getService(IContentService.class), componentId);
                    final AbstractRepositoryComponentInitializer initializer = registry.getInitializer(sortedPkgs[i]);
                    // Packages without a registered initializer are skipped without a message.
                    if (initializer != null) {
                        invokeInitializer(sortedPkgs[i], initializer, ctx);
                    }
                } catch (Exception e) {
                    String message = NLS.bind(Messages.getServerString("RepositoryItemService.ExceptionInitializingComponent"),
                                              packageUri);
                    throw new RuntimeException(message, e);
                }
            }
        } finally {
            registry.stop();
        }
    }

    // Invoke a given component initializer, checking the runtime duration and logging slow ones
    private void invokeInitializer(final EPackage componentPackage, final AbstractRepositoryComponentInitializer initializer, final IRepositoryInitializerContext ctx) throws TeamRepositoryException {
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // The timing covers only the initializer call inside the runnable. The
                // transaction's own work after run returns is not counted.
                long now = (new Date()).getTime();
                
                initializer.initializeNewRepository(ctx);

                long initializationTime = ( (new Date()).getTime() ) - now;
                
                if ( initializationTime > INITIALIZER_THRESHOLD ) {
                    String message = NLS.bind(Messages.getServerString("RepositoryItemService.InitializerExceededTimeThreshold"),
                                              Long.valueOf(initializationTime),
                                              INITIALIZER_THRESHOLD,
                                              componentPackage.getNsURI());
                    logger.warn(message);
                }
                
                return null;
            }
        };
        
        // Uses the same false flag as the save and delete paths, one transaction per initializer,
        // so each component's initial data is handled separately.
        getInternalTransactionService().runInTransaction(false, block);
    }

    private IServerQueryService getQueryService() {
        return (IServerQueryService) getService(IServerQueryService.class);
    }

    /**
     * Maps each loaded component package's namespace URI to the package; a later package with the
     * same URI replaces an earlier one. A new mutable map is returned on every call because the
     * validation steps remove entries from it.
     */
    private Map getComponentPackages() {
        Map urisToPackages = new HashMap();

        final Collection componentPackages = ((IComponentService) getService(IComponentService.class)).getComponentPackages();
        Iterator iterator = componentPackages.iterator();

        while (iterator.hasNext()) {
            EPackage ePackage = (EPackage) iterator.next();
            String packageNsUri = ePackage.getNsURI();
            urisToPackages.put(packageNsUri, ePackage);
        }

        return urisToPackages;
    }

    /**
     * Logs one error per URI on a separate named log4j category. The message text is not taken
     * from the message bundle.
     */
    private void logErrorForUninstalledComponents(Collection<String> packageURIs) {
        Logger componentNotInstalledLogger = Logger.getLogger("ComponentNotInstalled");
        
        for (String packageURI : packageURIs) {
            String message = NLS.bind("Component has not been installed in the database: {0}", packageURI);
            componentNotInstalledLogger.error(message);
        }
    }

    /**
     * Builds a record with the package URI as vertical id and the package's current model version,
     * in the public context. It is saved through saveItemInTxn, so the null, working-copy, context
     * and write-access checks of that method apply.
     */
    private void createServerVersionRecord(EPackage pkg) throws TeamRepositoryException {
        String verticalVersion = getModelVersion(pkg);

        ServerVersionRecord record = RepositoryFactory.eINSTANCE.createServerVersionRecord();
        record.initNew();
        record.setVerticalId(pkg.getNsURI());
        record.setVerticalVersion(verticalVersion);

        record.setContextId(IContext.PUBLIC);
        
        saveItemInTxn(record);
    }

    /**
     * Model version as reported by the component service. The version checks compare it with the
     * stored record by string equality.
     */
    private String getModelVersion(EPackage pkg) {
        IComponentService componentService = (IComponentService) getService(IComponentService.class);
        return componentService.getModelVersion(pkg);
    }

    /**
     * Reads the root through the mediator inside a transaction, passing the metadata provider and
     * mapping services the mediator needs for it.
     */
    IRepositoryRoot fetchRepositoryRoot() throws TeamRepositoryException {
        return (RepositoryRoot) getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<RepositoryRoot>() {
            public RepositoryRoot run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return txMediator.getRepositoryRoot(getComponentMetadataProviderManagerService(), getMappingService());
            }
        });
    }

    /**
     * Returns a deep copy made by EcoreUtil, so changes a caller makes do not reach the cached
     * root.
     */
    public IRepositoryRoot getRepositoryRoot() throws TeamRepositoryException {
        return (RepositoryRoot) EcoreUtil.copy((EObject)root);
    }

    private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        return (IComponentMetadataProviderManagerService) getService(IComponentMetadataProviderManagerService.class);
    }

    private IMappingService getMappingService() {
        return (IMappingService)getService(IMappingService.class);
    }

    /**
     * Validates before any transaction opens. A null handle, a handle that is neither auditable
     * nor simple, and a null item id are rejected with IllegalArgumentException, and property
     * names are checked against the item type. The properties are then expanded for state
     * extensions and the mediator fetch runs in a transaction. A missing item surfaces as
     * ItemNotFoundException from doFetchItem.
     */
    public IItem fetchItem(final IItemHandle itemHandle, String[] properties) throws TeamRepositoryException {
        if (itemHandle == null) {
            throw new IllegalArgumentException("Item Handle must not be null");
        }
        if (!itemHandle.isAuditable() && !itemHandle.isSimple()) {
        	throw new IllegalArgumentException("fetchItem() must be used to fetch an Auditable or a Simple Item");
        }
        if (!isValidItemHandle(itemHandle)) {
           throw new IllegalArgumentException("Item id must not be null");
        }
        assertValidPropertyNames(itemHandle.getItemType(), properties);

        // Expansion happens after validation and outside the runnable, so only names already
        // checked are expanded. The result is final so the anonymous runnable can capture it.
        final String[] expandedProperties = ItemUtil.expandPropertiesForStateExtensions(itemHandle.getItemType(), properties);

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doFetchItem((ItemHandle) itemHandle, expandedProperties, txMediator);
            }
        };

        Object finalResult = getInternalTransactionService().runInTransaction(true, block);
        return (IItem) finalResult;
    }

    //entry point from runnable
    private Item doFetchItem(ItemHandle itemHandle, String[] properties, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // A null result from the mediator becomes ItemNotFoundException, so callers of fetchItem
        // never receive null.
        Item anItem = txMediator.fetchItem(itemHandle, properties);

        if (anItem == null) {
            throw new ItemNotFoundException(itemHandle);
        }

        return anItem;
    }

    /**
     * The result array is aligned with the input: result[i] is the retrieved item whose item id
     * matches itemHandles[i], and stays null where nothing was retrieved. For input {A, B, A} with
     * only A retrieved, the result is {A, null, A}.
     */
    public IItem[] fetchItems(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException {
        IFetchResult fetchResult = fetchItemsPermissionAware(itemHandles, properties);
        IItem[] result = new IItem[itemHandles.length];
        populateResultArray(fetchResult, itemHandles, result, false);
        return result;
    }

    /**
     * Compares each retrieved item with every original handle, by state id when useStates is true
     * and by item id otherwise. A duplicated handle therefore gets the same item in each of its
     * slots. The work is retrieved count times handle count, at most 2048 by 2048 given the size
     * limits.
     */
    private void populateResultArray(IFetchResult fetchResult, IItemHandle[] origHandles, IItem[] result, boolean useStates) {
        for (IItem retrievedItem : fetchResult.getRetrievedItems()) {
            for (int i = 0; i < origHandles.length; i++) {
                boolean match;
                if (useStates) {
                    match = origHandles[i].sameStateId(retrievedItem);
                } else {
                    match = origHandles[i].sameItemId(retrievedItem);
                }
                if (match) {
                    result[i] = retrievedItem;
                }
            }
        }
    }

    /**
     * Checks run in this order: null array, empty array (an empty result returned without a
     * transaction), null handles or item ids, more than 2048 handles, type agreement, and
     * unmanaged handles. Only then is the fetch run in a transaction.
     */
    public IFetchResult fetchItemsPermissionAware(final IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException {
        if (itemHandles == null) {
            throw new IllegalArgumentException("Item Handles must not be null");
        }
        
        IFetchResult result = RepositoryFactory.eINSTANCE.createFetchResult();
        
        if (itemHandles.length == 0) {
            return result;
        }

        if (!isValidItemHandles(itemHandles)) {
            throw new IllegalArgumentException("Item ids  must not be null");
        }
        
        if (itemHandles.length > 2048) {
            String msg = "Item Handle array cannot exceed {0} elements.";
            throw new IllegalArgumentException(NLS.bind(msg, Integer.valueOf(2048)));
        }

        // Handles that share a table are validated against their common type. Mixed hierarchies
        // are allowed only for a complete fetch. The test is reference identity with the COMPLETE
        // constant, so an equal but different array counts as a partial property list.
        if (isSameItemType(itemHandles)) {
            assertValidPropertyNames(itemHandles, properties);
        } else {
          /*this is what it looks like if there are two different kinds of ItemHandles*/
          if (properties != IRepositoryItemService.COMPLETE){
                throw new IllegalArgumentException("Item Handles must be of the same item type or in the same hierarchy");
          }
        }

        // Unmanaged handles are rejected here, after the type checks and before any database
        // access.
        for (IItemHandle itemHandle : itemHandles){
            if (itemHandle.isUnmanaged()) {
                throw new IllegalArgumentException("fetchItems must be used to retrieve Auditables or Simple Items");
            }
        }

        // getCommonItemType returns the shared type or, for a mix, the base type of the first
        // handle's table. The properties are expanded for that type.
        final String[] expandedProperties = ItemUtil.expandPropertiesForStateExtensions(getCommonItemType(itemHandles), properties);
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doFetchItems(itemHandles, expandedProperties, txMediator);
            }
        };
        Object finalResult = getInternalTransactionService().runInTransaction(true, block);
        return (IFetchResult) finalResult;
    }

    /**
     * When all handles have the same type, that type is returned. Otherwise it uses the type
     * registered for the base EClass of the first handle's table. For example, two handles of one
     * subtype return that subtype, while a subtype mixed with its parent returns the table's base
     * type.
     */
    private IItemType getCommonItemType(IItemHandle[] itemHandles) {
        Set distinctTypes = new HashSet(3);
        IItemType firstType = itemHandles[0].getItemType();
        for (int i = 0; i < itemHandles.length; i++) {
            distinctTypes.add(itemHandles[i].getItemType());
        }

        if (distinctTypes.size() == 1) {
            return itemHandles[0].getItemType();
        }

        return baseType(firstType);
    }

    /**
     * Splits results by position: a null at index i puts itemHandles[i] in the not-found list,
     * anything else goes into the retrieved list. The item array must be in handle order and at
     * least as long as the handle array.
     */
    private IFetchResult buildFetchResult(IItemHandle[] itemHandles, Item[] items) {
        IFetchResult result = RepositoryFactory.eINSTANCE.createFetchResult();
        for (int i = 0; i < itemHandles.length; i++) {
            if (items[i] == null) {
                result.getNotFoundItems().add(itemHandles[i]);
            } else {
                result.getRetrievedItems().add(items[i]);
            }
        }
        return result;
    }

    //entry point from runnable
    private IFetchResult doFetchItems(IItemHandle[] itemHandles, String[] properties, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // A complete fetch hands the handles straight to the mediator, which permits mixed types.
        // A partial fetch instead needs one common type plus the list of item ids.
        if (properties == IRepositoryItemService.COMPLETE) {
            List<IItemHandle> handleList = Arrays.asList(itemHandles);
            List<Item> items = txMediator.fetchItems(handleList);
            return buildFetchResult(itemHandles, items.toArray(new Item[items.size()]));
        }
        ItemType itemType = (ItemType) getCommonItemType(itemHandles);
        List itemIds = new ArrayList(itemHandles.length);

        for (int i = 0; i < itemHandles.length; i++) {
            IItemHandle itemHandle = itemHandles[i];

            itemIds.add(itemHandle.getItemId());
        }

        List items = txMediator.fetchItems(itemType, itemIds, properties);

        // A null list from the mediator is returned as a null result, not as an empty one.
        if (items == null) {
            return null;
        }

        return buildFetchResult(itemHandles, (Item[]) items.toArray(new Item[items.size()]));
    }

    /**
     * Like fetchItem, but the handle must carry both item id and state id, and that exact state is
     * fetched. Property names are validated and expanded the same way, and a missing state becomes
     * ItemNotFoundException.
     */
    public IAuditable fetchState(final IAuditableHandle auditableHandle, String[] properties) throws TeamRepositoryException {
        if (auditableHandle == null) {
            throw new IllegalArgumentException("Item Handle must not be null");
        }
        if (!isValidStateHandle(auditableHandle)) {
            throw new IllegalArgumentException("Item id and State id must not be null");
        }
        assertValidPropertyNames(auditableHandle.getItemType(), properties);
        final String[] expandedProperties = ItemUtil.expandPropertiesForStateExtensions(auditableHandle.getItemType(), properties);
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doFetchAuditableState((AuditableHandle) auditableHandle, expandedProperties, txMediator);
            }
        };

        Object finalResult = getInternalTransactionService().runInTransaction(true, block);
        return (IAuditable) finalResult;
    }

    //entry point from runnable
    private IAuditable doFetchAuditableState(AuditableHandle auditableHandle, String[] properties, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        Auditable anAuditableState = (Auditable) txMediator.fetchState(auditableHandle, properties);

        if (anAuditableState == null) {
            throw new ItemNotFoundException(auditableHandle);
        }

        return anAuditableState;
    }

    /**
     * Only the item id is required. The mediator lists every stored state handle of the item, and
     * an empty or null list is treated as a missing item.
     */
    public IAuditableHandle[] fetchAllStates(final IAuditableHandle auditableHandle) throws TeamRepositoryException {
        if (auditableHandle == null) {
            throw new IllegalArgumentException("Auditable Handle must not be null");
        }
        if (!isValidItemHandle(auditableHandle)) {
            throw new IllegalArgumentException("Item Id must not be null");
        }
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doFetchAllAuditableStates((AuditableHandle) auditableHandle, txMediator);
            }
        };

        Object finalResult = getInternalTransactionService().runInTransaction(true, block);
        return (IAuditableHandle[]) finalResult;
    }

    // entry point from runnable
    private IAuditableHandle[] doFetchAllAuditableStates(AuditableHandle auditableHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        IItemHandle[] historiedItems = txMediator.fetchAllStates(auditableHandle);

        // No states found means the item does not exist
        if ((historiedItems == null) || (historiedItems.length == 0)) {
            throw new ItemNotFoundException(auditableHandle);
        }

        return convertToAuditableArray(historiedItems);
    }

    /**
     * Casts each element into a typed array, because the mediator returns the wider handle type.
     */
    private IAuditableHandle[] convertToAuditableArray(IItemHandle[] historiedItems) {
        IAuditableHandle[] auditables = new IAuditableHandle[historiedItems.length];
        for (int i = 0; i < historiedItems.length; i++) {
            auditables[i] = (IAuditableHandle) historiedItems[i];
        }
        return auditables;
    }
    
    /**
     * Follows the same alignment rule as fetchItems, but items are matched to handles by state id.
     * Two handles for different states of one item therefore each get their own state.
     */
    public IAuditable[] fetchStates(IAuditableHandle[] auditableHandles, String[] properties) throws TeamRepositoryException {
    IFetchResult fetchResult = fetchStatesPermissionAware(auditableHandles, properties);
        IAuditable[] result = new IAuditable[auditableHandles.length];
        populateResultArray(fetchResult, auditableHandles, result, true);
        return result;
    }

    /**
     * Unlike fetchItemsPermissionAware, mixed hierarchies are rejected here even for a complete
     * fetch. The size limit is also checked before the null-id check.
     */
    public IFetchResult fetchStatesPermissionAware(final IAuditableHandle[] auditableHandles, String[] properties) throws TeamRepositoryException {
        IFetchResult result = RepositoryFactory.eINSTANCE.createFetchResult();
        if (auditableHandles == null) {
            throw new IllegalArgumentException("Item State Handles must not be null");
        }
        
        if (auditableHandles.length == 0) {
            return result;
        }

        if (auditableHandles.length > 2048) {
            String msg = "Auditable State Handle array cannot exceed {0} elements.";
            throw new IllegalArgumentException(NLS.bind(msg, Integer.valueOf(2048)));
        }

        if (!isValidStateHandles(auditableHandles)) {
           throw new IllegalArgumentException("Item ID and State ID must not be null");
        }

        if (!isSameItemType(auditableHandles)) {
            throw new IllegalArgumentException("Item Handles must be of the same item type or in the same hierarchy");
        }

        assertValidPropertyNames(auditableHandles, properties);

        final String[] expandedProperties = ItemUtil.expandPropertiesForStateExtensions(getCommonItemType(auditableHandles), properties);

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doFetchStates(auditableHandles, expandedProperties, txMediator);
            }
        };
        Object finalResult = getInternalTransactionService().runInTransaction(true, block);
        return (IFetchResult) finalResult;
    }

    /**
     * Two types count as one hierarchy when the mapping service reports that they share a table.
     */
    private boolean sameHierarchy(IItemHandle first, IItemHandle second) {
        return getMappingService().sharesTable(first.getItemType(), second.getItemType());
    }

    private EClass baseClass(IItemType itemType) {
        ItemTableMap tblMap = getMappingService().getTableMapFor(itemType);
        return tblMap.getItemClass();
    }

    /**
     * Looks up the item type registered under the name and package namespace URI of the table's
     * base EClass.
     */
    private IItemType baseType(IItemType itemType) {
        EClass baseClass = baseClass(itemType);
        return IItemType.IRegistry.INSTANCE.getItemType(baseClass.getName(), baseClass.getEPackage().getNsURI());
    }

    /**
     * Compares every handle only with the first one. A null or empty array counts as uniform.
     */
    private boolean isSameItemType(IItemHandle[] itemStateHandles) {
        if ((itemStateHandles == null) || (itemStateHandles.length == 0)) {
            return true;
        }
        IItemHandle first = itemStateHandles[0];
        IItemHandle next = null;

        for (int i = 1; i < itemStateHandles.length; i++) {
            next = itemStateHandles[i];
            if (!sameHierarchy(first, next)) {
                return false;
            }
        }
        return true;
    }

    // entry point from runnable
    private IFetchResult doFetchStates(IAuditableHandle[] auditableHandles, String[] properties, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // The mediator returns states as Item, and they are copied into an Auditable array; the
        // parameter type already limits these handles to auditables.
        List<IAuditableHandle> handles = Arrays.asList(auditableHandles);
        List<Item> itemStates = txMediator.fetchStates(handles, properties);

        if (itemStates == null) {
            return null;
        }
        return buildFetchResult(auditableHandles, itemStates.toArray(new Auditable[itemStates.size()]));
    }

    /**
     * Validates each handle on its own, rejecting nulls, missing ids and simple items. It does not
     * check property names or type agreement and does not expand properties. The mediator's list
     * is returned as an array in list order, with no alignment to the input; a null list gives an
     * empty array.
     */
    @Deprecated
    public IItem[] fetchStates2(IItemHandle[] itemStateHandles, final String[] properties) throws TeamRepositoryException {
    if (itemStateHandles == null) {
        throw new IllegalArgumentException("Item State Handles must not be null");
    }

    if (itemStateHandles.length == 0) {
        return new IItem[0];
    }

    if (itemStateHandles.length > 2048) {
        String msg = "Item State Handles array cannot exceed {0} elements.";
        throw new IllegalArgumentException(NLS.bind(msg, Integer.valueOf(2048)));
    }

    for (int i = 0; i < itemStateHandles.length; i++) {
        IItemHandle handle = itemStateHandles[i];
        if (handle == null) {
            throw new IllegalArgumentException("Item State Handle must not be null");
        }
        if (handle.getItemId() == null) {
            throw new IllegalArgumentException("Item ID not be null: " + handle.toString());
        }
        if (handle.getStateId() == null) {
            throw new IllegalArgumentException("State ID not be null: " + handle.toString());
        }
        if (handle.isSimple()) {
            throw new IllegalArgumentException("SimpleItems not supported: " + handle.toString());
        }
    }

    final List<IItemHandle> handlesList = Arrays.asList(itemStateHandles);
    IRepositoryRunnable<List<Item>> block = new IRepositoryRunnable<List<Item>>() {
        public List<Item> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
            return txMediator.fetchStates(handlesList, properties);
        }
    };

    IInternalTransactionService svc = getInternalTransactionService();
    List<Item> itemsList = svc.runInTransaction(true, block);

    if (itemsList == null) {
        return new IItem[0];
    }

    Item[] results = new Item[itemsList.size()];

    results = itemsList.toArray(results);
    return results;
    }

    /**
     * Checks run in order: null handle, missing id, managed type, then write access. The role
     * check and the delete itself happen inside the transaction.
     */
    public void deleteItem(final IItemHandle itemHandle) throws TeamRepositoryException {
        if (itemHandle == null) {
            throw new IllegalArgumentException("Item to be deleted must not be null");
        }
        if (!isValidItemHandle(itemHandle)) {
            throw new IllegalArgumentException("Item ID must not be null");
        }
        if (!itemHandle.isAuditable() && !itemHandle.isSimple()) {
        	throw new IllegalArgumentException("DeleteItem() must be used on an Auditable or a Simple Item");
        }

        assertWriteAllowed(itemHandle);

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                doDeleteItem(itemHandle, txMediator);
                return null;
            }
        };

        getInternalTransactionService().runInTransaction(false, block);
    }

    /**
     * Checks the role inside the transaction, then deletes as the authenticated contributor.
     * Deferred mode uses deleteItemInTxn; immediate mode calls the typed delete for auditables or
     * for simple items.
     */
    private void doDeleteItem(IItemHandle itemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        assertPermission("JazzUsers");

        ContributorHandle authenticatedContributorHandle = (ContributorHandle) getAuthenticatedContributor();

        if (enableDeferredMode) {
            txMediator.deleteItemInTxn(itemHandle, authenticatedContributorHandle);
        } else {
            if (itemHandle.isAuditable()) {
                txMediator.delete((AuditableHandle)itemHandle, authenticatedContributorHandle);
            } else {
                txMediator.delete((SimpleItemHandle)itemHandle, authenticatedContributorHandle);
            }
        }
    }

    /**
     * The runnable returns the handle or null because the transaction runs an object-returning
     * block. A null result maps to false.
     */
    public boolean itemExists(final IItemHandle itemHandle) throws TeamRepositoryException {
        if (itemHandle == null) {
            throw new IllegalArgumentException("Item Handle must not be null");
        }
        if (!isValidItemHandle(itemHandle)) {
            throw new IllegalArgumentException("Item ID must not be null");
        }

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                if (txMediator.itemExists(itemHandle)) {
                    return itemHandle;
                }
                return null;
            }
        };

        Object result = getInternalTransactionService().runInTransaction(true, block);
        if (result == null) {
            return false;
        }

        return true;
    }

    /**
     * Validates, then checks the item's context against the caller's identities and write access
     * before the transaction opens. The contributor handle is also read outside the runnable. The
     * returned handle combines the working copy's type and item id with the state id the mediator
     * produced.
     */
    public IItemHandle saveItemInTxn(final IItem workingCopy) throws TeamRepositoryException {
        if (workingCopy == null) {
            throw new IllegalArgumentException("Item must not be null");
        }
        if (!isValidItemHandle(workingCopy)) {
            throw new IllegalArgumentException("Item id must not be null");
        }
        if (!workingCopy.isWorkingCopy()) {
            throw new IllegalArgumentException("Item to be saved must be a working copy");
        }
        checkContext(workingCopy);
        assertWriteAllowed(workingCopy);

        final IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doSaveItemInTxn(workingCopy, authenticatedContributorHandle, txMediator);
            }
        };
        Object result = getInternalTransactionService().runInTransaction(false, block);

        UUID stateId = (UUID) result;
        return workingCopy.getItemType().createItemHandle(workingCopy.getItemId(), stateId);
    }

    /**
     * Turns the authenticated identities into a UUID array, or null when the list itself is null.
     * The array goes to ContextVerifier together with the query and read-only context services.
     */
    private void checkContext(IItem workingCopy) throws TeamRepositoryException {
        IServerQueryService queryService = getQueryService();
        IInternalReadOnlyContextManagerService internalContextManagerService = getInternalReadOnlyContextManagerService();
        List<IContributorIdentity> authenticatedContributorIds = getAuthenticatedContributorIdentities();
        UUID[] ids;
        if (authenticatedContributorIds != null) {
            ids = new UUID[authenticatedContributorIds.size()];
            int i = 0;
            for (IContributorIdentity id : authenticatedContributorIds) {
                ids[i++] = id.getId();
            }
        } else {
            ids = null;
        }
        ContextVerifier.INSTANCE.checkContext(workingCopy, ids, queryService, internalContextManagerService);
    }
    
    /**
     * Checks the role and saves through the mediator, passing the content service along. The
     * mediator's returned UUID becomes the new state id.
     */
    private UUID doSaveItemInTxn(IItem item, IContributorHandle authenticatedContributorHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        assertPermission("JazzUsers");
        return txMediator.saveItemInTxn(item, authenticatedContributorHandle, getContentService());
    }

    /**
     * Unlike deleteItem, it does not require an auditable or simple handle, and it always uses the
     * mediator's deleteItemInTxn whatever the write mode.
     */
    public void deleteItemInTxn(final IItemHandle itemHandle) throws TeamRepositoryException {
        if (itemHandle == null) {
            throw new IllegalArgumentException("Handle must not be null");
        }
        if (!isValidItemHandle(itemHandle)) {
            throw new IllegalArgumentException("Item id must not be null");
        }

        assertWriteAllowed(itemHandle);

        final IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                doDeleteItemInTxn(itemHandle, authenticatedContributorHandle, txMediator);
                return null;
            }
        };

        getInternalTransactionService().runInTransaction(false, block);
    }

    private void doDeleteItemInTxn(IItemHandle itemHandle, IContributorHandle authContributorHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        assertPermission("JazzUsers");

        txMediator.deleteItemInTxn(itemHandle, authContributorHandle);
    }

    /**
     * The transaction check with the argument 4 and the role check run before the mediator is
     * asked for the states saved so far.
     */
    public List<IItemHandle> statesSavedInTxn() throws TeamRepositoryException {
        getTransactionService().checkValidTransaction(4);
        assertPermission("JazzUsers");

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return txMediator.statesSavedInTxn();
            }
        };

        Object finalResult = getInternalTransactionService().runInTransaction(false, block);
        return (List<IItemHandle>) finalResult;
    }


    /**
     * Fills the two caller-provided lists from the mediator's pending changes. The visitor depends
     * on the filter: null keeps every change, an item type keeps only instances of that type, and
     * a query delegates to ItemsModifiedByTxnAndQueried. Any other filter is rejected before a
     * transaction opens.
     */
    public void itemsModifiedInTxn(Object filter, final List<IItemHandle> itemsSaved, final List<IItemHandle> itemsDeleted) throws TeamRepositoryException {
        assertPermission("JazzUsers");
        
        IRepositoryDataMediator.PendingChangesVisitor visitor;
        if (filter == null) {
            visitor = new IRepositoryDataMediator.PendingChangesVisitor() {
                // Deleted handles are rebuilt with no state id, so callers receive item-level
                // handles.
                public void acceptDelete(IItemHandle handle) {
                    IItemType type = handle.getItemType();
                    IItemHandle deletedHandle = (IItemHandle) type.createItemHandle(handle.getItemId(), null);
                    itemsDeleted.add(deletedHandle);
                }
                // Only the latest state of each item is reported; earlier states of the same item
                // are skipped.
                public void acceptState(IItem state, boolean isLatest) {
                    if (!isLatest) {
                        return;
                    }
                    IItemHandle handle = state.getItemHandle();
                    itemsSaved.add(handle);
                }
            };
        } else if (filter instanceof IItemType) {
            final IItemType typeFilter = (IItemType)filter;
            visitor = new IRepositoryDataMediator.PendingChangesVisitor() {
                public void acceptDelete(IItemHandle handle) {
                    if (!ItemUtil.isInstanceOf(typeFilter, handle)) {
                        return;
                    }
                    IItemType type = handle.getItemType();
                    IItemHandle deletedHandle = (IItemHandle) type.createItemHandle(handle.getItemId(), null);
                    itemsDeleted.add(deletedHandle);
                }
                public void acceptState(IItem state, boolean isLatest) {
                    if (!isLatest) {
                        return;
                    }
                    if (!ItemUtil.isInstanceOf(typeFilter, state)) {
                        return;
                    }
                    IItemHandle handle = state.getItemHandle();
                    itemsSaved.add(handle);
                }
            };
        } else if (filter instanceof IQuery) {
            visitor = new ItemsModifiedByTxnAndQueried((IQuery)filter, itemsSaved, itemsDeleted);
        } else {
            throw new IllegalArgumentException("filter must be an IItemType or an IQuery, or null");
        }
        
        // Copied to a final local because the anonymous runnable can only capture effectively
        // final variables, and visitor is assigned in several branches.
        final IRepositoryDataMediator.PendingChangesVisitor finalVisitor = visitor;
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                txMediator.visitPendingChanges(finalVisitor);
                return null;
            }
        };

        getInternalTransactionService().runInTransaction(true, block);
    }

    /**
     * Checks the transaction before the arguments, then requires a handle with both item id and
     * state id. The decision is left to the mediator's abortTxnIfModified.
     */
    public void abortTxnIfModified(final IManagedItemHandle requiredItemState) throws TeamRepositoryException {
        getTransactionService().checkValidTransaction(4);

        if(requiredItemState == null) {
            throw new IllegalArgumentException("Handle must not be null");
        }
            
        if(!isValidStateHandle(requiredItemState)) {
            throw new IllegalArgumentException("itemId and stateId must not be null");
        }

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                txMediator.abortTxnIfModified(requiredItemState);
                return null;
            }
        };

        getInternalTransactionService().runInTransaction(false, block);
    }

    /**
     * Adds two checks that saveItemInTxn lacks: only auditables or simple items are accepted, and
     * new items must be complete. The context and write-access checks run before the transaction,
     * and doSaveItem produces the returned state.
     */
    public IManagedItem saveItem(final IManagedItem itemWorkingCopy) throws TeamRepositoryException {
        if (itemWorkingCopy == null) {
            throw new IllegalArgumentException("Item must not be null");
        }
        if (!isValidItemHandle(itemWorkingCopy)) {
            throw new IllegalArgumentException("Item id must not be null");
        }
        if (!itemWorkingCopy.isWorkingCopy()) {
            throw new IllegalArgumentException("Item to be saved must be a working copy");
        }
        if (!itemWorkingCopy.isSimple() && !itemWorkingCopy.isAuditable()) {
            throw new IllegalArgumentException("saveItem() must be used on an Auditable or a Simple Item");
        }
        
        if (itemWorkingCopy.isNewItem() && !itemWorkingCopy.isComplete()) {
        	throw new IllegalArgumentException("New item to be saved must be complete");
        }
        checkContext(itemWorkingCopy);
        assertWriteAllowed(itemWorkingCopy);

        return (IManagedItem) getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<IManagedItem>() {
            public IManagedItem run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doSaveItem(itemWorkingCopy, txMediator);
            }
        });
    }

    /**
     * Deferred mode saves through the in-transaction path and then re-fetches the new state with
     * properties chosen from the working copy. Immediate mode saves directly. When the working
     * copy was partial, it copies the result and unsets every persistent feature the working copy
     * left unset. The immediate result is then made immutable and protected.
     */
    private IManagedItem doSaveItem(IItem workingCopy, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        if (enableDeferredMode) {
            final IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();

            UUID stateId = doSaveItemInTxn(workingCopy, authenticatedContributorHandle, txMediator);

            IItemType type = workingCopy.getItemType();
            IItemHandle handle = (IItemHandle) type.createItemHandle(workingCopy.getItemId(), stateId);

            String[] propertiesToFetch = ItemFetchUtils.getFetchItemProperties(workingCopy);
            Item item = txMediator.fetchItem((ItemHandle) handle, propertiesToFetch);

            return (IManagedItem) item;
        }

        IItem item = null;
        if (workingCopy.isAuditable()) {
            item = doSaveAuditable((Auditable) workingCopy, txMediator);
        } else {
            item = doSaveSimpleItem((SimpleItem) workingCopy, txMediator);
        }

        if (item != null) {
            if (!workingCopy.isComplete()) {
              
            	// Copying first means the unsets do not alter the object the save step returned.
            	item = (IItem) EcoreUtil.copy((EObject)item);
            	EObject orig = (EObject) workingCopy;
              	EObject newState = (EObject) item;
               	EClass eclass = orig.eClass();
    			for(Iterator iter = eclass.getEAllStructuralFeatures().iterator(); iter.hasNext();)
    			{
    				EStructuralFeature feature = (EStructuralFeature) iter.next();
    				            				
    				// For example, if the working copy set only a name, every other persistent
    				// feature is unset on the returned copy. Non-persistent features are left
    				// untouched.
    				if (ItemUtil.isPersistent(newState.eClass(), feature)
                    			&& !orig.eIsSet(feature)) {
                    	newState.eUnset(feature);
                	}
    			}
            }
    		item.makeImmutable();
		 	item.protect(); 
            
        }

        return (IManagedItem) item;
    }

    /**
     * Works entirely on copies of the caller's object. The clone gets helper ids, is merged over
     * the full base state when partial, and a successor with a new state id and the caller's
     * predecessor links is built from it. In both branches content is saved before the mediator's
     * row call.
     */
    private Auditable doSaveAuditable(Auditable auditableWorkingCopy, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        assertPermission("JazzUsers");

        // Clone the passed in auditable so we don't alter it
        Auditable tempAuditableWorkingCopy = cloneAuditable(auditableWorkingCopy);
        
        // Add id's to any Helper beans all the way down in the object model of auditableWorkingCopy.
        ItemEmfUtils.setIdOfAllHelpers(tempAuditableWorkingCopy, auditableWorkingCopy.isNewItem());
        
        // Fetch the full state of the item from the DB and layer the passed in state over it.
        Auditable fullItem = (Auditable)convertItemToFullState(tempAuditableWorkingCopy, txMediator);
        
        // Copy full item
        final Auditable newState = createAuditableSuccessor(fullItem, tempAuditableWorkingCopy);
        
        // get rid of any empty bundle arrays, links and handlebeans references at depth zero.
        ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero((EObject) newState, null);

        // Different behaviour depending on whether a new item or an update to an existing item
        if (auditableWorkingCopy.isNewItem()) {
              // No predecessor;
            newState.setPredecessor(null);
            getContentService().saveAllContent(newState, txMediator);
            txMediator.createAuditable(newState);
        } else {
              // Predecessor set on newState
              // Update -> insert row into DB
            getContentService().saveAllContent(newState, txMediator);
            txMediator.saveAuditable(newState);
        }
        
        return newState;
    }

    /* clone all object elements */
    private Auditable cloneAuditable(Auditable auditable) {
      // The working-copy predecessor links and flag are taken explicitly from the original after
      // copying, so later steps read exactly what the caller set.
      Auditable clonedAuditable = (Auditable)EcoreUtil.copy((EObject)auditable);
      clonedAuditable.setWorkingCopyMergePredecessor(auditable.getWorkingCopyMergePredecessor());
      clonedAuditable.setWorkingCopyPredecessor(auditable.getWorkingCopyPredecessor());
      clonedAuditable.setWorkingCopy(auditable.isWorkingCopy());

      return clonedAuditable;
    }

    /**
     * Layers the set features of a partial state over a copy of its full base state.
     * A complete state is returned unchanged.
     *
     * @param partialState -- can not be null
     * @return the merged state
     */
    private Item convertItemToFullState(Item partialState, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
          
        // A complete state is returned as is, not copied. Both callers pass a clone they already
        // own, so later changes stay off the caller's object.
        if(partialState.isComplete()) {
          return partialState; 
        }
          
        ItemHandle baseState = null; 
        // For an auditable working copy, the base is the handle of the state it was derived from.
        // Otherwise the partial state itself serves as the handle.
        if((partialState instanceof Auditable) && ((Auditable)partialState).isWorkingCopy()) {
          baseState = ItemUtil.createItemHandle((ItemType)partialState.getItemType(), partialState.getItemId(), ((Auditable)partialState).getWorkingCopyPredecessor());
        }
        else {
          baseState = partialState;
        }
        
        Item fullBaseState = null;
        // The base is fetched through the public fetch methods, so their validation applies and a
        // missing base raises ItemNotFoundException.
        if(baseState.isAuditable()) {
          fullBaseState = (Item) fetchState((IAuditableHandle)baseState, IRepositoryItemService.COMPLETE);
        } else {
          fullBaseState = (Item) fetchItem(baseState, IRepositoryItemService.COMPLETE);
        }
        Item fullState = fullBaseState;
      
        // clone to avoid altering the original.
        EObject fullBaseStateEObject = EcoreUtil.copy((EObject)fullBaseState);
        EObject partialStateEObject = EcoreUtil.copy((EObject)partialState);

        if(fullBaseState.isSimple()) { // restore the predecessor from the partial.
          ((SimpleItem)fullBaseStateEObject).setPredecessor(((SimpleItem)partialState).getPredecessor());
        }
            
        // For each item field, if the partial state is set, layer upon the full state
        EClass eclass = partialStateEObject.eClass();
        for(Iterator iter = eclass.getEAllStructuralFeatures().iterator(); iter.hasNext();) {
          EStructuralFeature feature = (EStructuralFeature) iter.next();				
          // Only persistent features the partial state has set overwrite the base. A partial with
          // name and description set replaces those two and keeps every other stored value.
          if (ItemUtil.isPersistent(fullBaseStateEObject.eClass(), feature) && partialStateEObject.eIsSet(feature)) {
            fullBaseStateEObject.eSet(feature, partialStateEObject.eGet(feature));
          }
        }
              
        fullState = (Item) fullBaseStateEObject;
        
        return fullState;
    }

    /**
     * Builds the successor from the merged full state, but takes the predecessor and merge
     * predecessor from the caller's working copy, so the new state links to the state the caller
     * edited.
     */
    private Auditable createAuditableSuccessor(Auditable fullWorkingCopy, Auditable passedInWorkingCopy) throws TeamRepositoryException {
        Auditable successorState = createItemSuccessor(fullWorkingCopy);
        successorState.setWorkingCopy(false);
        // Set merge predecessor persistent value from working copy
        successorState.setPredecessor(passedInWorkingCopy.getWorkingCopyPredecessor());
        successorState.setMergePredecessor(passedInWorkingCopy.getWorkingCopyMergePredecessor());

        // Wipe references back to what this WC is derived from.
        successorState.setWorkingCopyPredecessor(null);
        successorState.setWorkingCopyMergePredecessor(null);
        return successorState;
    }

    /**
     * The copy gets a fresh state id, modifier and timestamp, and the argument is left unchanged.
     */
    private <I extends ManagedItem> I createItemSuccessor(I aItem) throws TeamRepositoryException {
        // Clone the item so we don't alter the original
        final I successorState = (I)EcoreUtil.copy((EObject)aItem);

        // Set common fields in the new successor state
        populateBaseItemFields(successorState);

        return successorState;
    }

    /**
     * Uses the authenticated contributor as the modifier.
     * @throws TeamRepositoryException
     */
    private void populateBaseItemFields(ManagedItem aItem) throws TeamRepositoryException {
        IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();
        populateBaseItemFields(aItem, authenticatedContributorHandle);
    }
    
    /**
     * Sets a new state id, the modifier and the modification time.
     */
    private void populateBaseItemFields(ManagedItem aItem, IContributorHandle authenticatedContributorHandle) throws TeamRepositoryException {
        aItem.setStateId(UUID.generate());
        aItem.setModifiedBy(authenticatedContributorHandle);

        Timestamp timestamp = getService(ITimeService.class).getCurrentTimestamp();
        aItem.setModified(timestamp);

        // Called after the new values are set, so any derived property computed from them sees the
        // new values.
        aItem.fixDerivedProperties();
    }

    /**
     * Chooses between create and update with isInitialState on the clone. isNewItem only controls
     * how helper ids are assigned.
     */
    private SimpleItem doSaveSimpleItem(ISimpleItem item, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        assertPermission("JazzUsers");

        SimpleItem itemData = cloneSimpleItem((SimpleItem) item);

        // Add id's to any Helper beans
        ItemEmfUtils.setIdOfAllHelpers(itemData, item.isNewItem());

        SimpleItem result;
        // Different behaviour depending on whether a new item or an update to an existing item
        if(itemData.isInitialState()) {
            result = doCreateSimpleItem(itemData, txMediator);
        } else {
            result = doUpdateSimpleItem(itemData, txMediator);
        }

        return result;
    }

    /**
     * The predecessor and working-copy flag are set on the clone explicitly from the original
     * after copying.
     */
    private SimpleItem cloneSimpleItem(SimpleItem simpleItem) {
        SimpleItem clonedSimpleItem = (SimpleItem)EcoreUtil.copy((EObject)simpleItem);
        clonedSimpleItem.setPredecessor(simpleItem.getPredecessor());
        clonedSimpleItem.setWorkingCopy(simpleItem.isWorkingCopy());
        return clonedSimpleItem;
    }

    /**
     * Changes and returns the clone passed in: new base fields, working-copy flag off, empty
     * references dissolved, content saved, then rows inserted through the mediator.
     */
    private SimpleItem doCreateSimpleItem(SimpleItem simpleItem, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // Set common fields in the new successor state
        populateBaseItemFields(simpleItem);
        simpleItem.setWorkingCopy(false);

        // get rid of any empty bundle arrays, links and handlebeans references at depth zero.
        ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero((EObject) simpleItem, null);
        
        // Process any content including that in helpers
        getContentService().saveAllContent(simpleItem, txMediator);
        
        // Handles Inserts into all the tables
        txMediator.createSimpleItem(simpleItem);
   
        return simpleItem;
    }

    /**
     * Merges over the full stored state, stamps new base fields and gives the merged state to the
     * mediator, returning the object the mediator hands back. Content is saved from the unmerged
     * clone, while the row update uses the merged state.
     */
    private SimpleItem doUpdateSimpleItem(SimpleItem simpleItem, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        
        // Fetch the full state of the item from the DB and layer the passed in state over it.
        SimpleItem newState = (SimpleItem)convertItemToFullState(simpleItem, txMediator);

        // Set common fields
        populateBaseItemFields(newState);
        newState.setWorkingCopy(false);

        // get rid of any empty bundle arrays, links and handlebeans references at depth zero.
        ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero((EObject) newState, null);
        
        getContentService().saveAllContent(simpleItem, txMediator);
        
        // Update all the tables
        newState = txMediator.updateSimpleItem(newState);
 
        return newState;
    }
    
    IInternalContentService getContentService() {
        return (IInternalContentService) getService(IInternalContentService.class);
    }

    private boolean isValidItemHandle(IItemHandle itemHandle) {
        if ((itemHandle == null) || (itemHandle.getItemId() == null)) {
            return false;
        }
        return true;
    }

    /**
     * Fails on the first null handle or null item id; an empty array passes.
     */
    private boolean isValidItemHandles(IItemHandle[] itemHandles) {
        for (int i = 0; i < itemHandles.length; i++) {
            IItemHandle itemHandle = itemHandles[i];
            if ((itemHandle == null) || (itemHandle.getItemId() == null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A handle is valid for state access only when item id and state id are both non-null.
     */
    private boolean isValidStateHandle(IItemHandle handle) {
        if ((handle == null) ||
            (handle.getItemId() == null) ||
            (handle.getStateId() == null)) {
            return false;
        }
        return true;
    }

    private boolean isValidStateHandles(IAuditableHandle[] auditableHandles) {
        for (int i = 0; i < auditableHandles.length; i++) {
            IAuditableHandle auditableHandle = auditableHandles[i];
            if ((auditableHandle == null) ||
                (auditableHandle.getItemId() == null) ||
                (auditableHandle.getStateId() == null)) {
                return false;
            }
        }
        return true;
    }


    /**
     * COMPLETE skips every check. Otherwise names are checked against the handles' common type,
     * which for a mixed set is the base type of the first handle's table.
     */
    private void assertValidPropertyNames(IItemHandle[] handles, String[] properties) {
        if (properties == IRepositoryItemService.COMPLETE) {
            return;
        }
        IItemType commonType = getCommonItemType(handles);

        assertValidPropertyNames(commonType, properties);
    }

    /**
     * COMPLETE is recognized by reference identity. Every other name must be in the type's list of
     * valid fetch properties; the first bad name raises IllegalArgumentException naming it and the
     * type. An empty array passes.
     */
    private void assertValidPropertyNames(IItemType itemType, String[] properties) {
        if (properties == IRepositoryItemService.COMPLETE) {
            return;
        }

        List validPropertyNames = ItemUtil.getValidFetchPropertyNames((ItemType) itemType);
        for (int i = 0; i < properties.length; i++) {
            if (!validPropertyNames.contains(properties[i])) {
                String message = NLS.bind("Invalid property name list. The property list includes the name \"{0}\" but that is not a valid property for the {1} item type.", properties[i], ItemUtil.itemType2String(itemType));
                throw new IllegalArgumentException(message);
            }
        }
    }

    /** Permissions */

    private void assertWriteAllowed(IItemHandle itemHandle) throws TeamRepositoryException {
        // Delegates the decision to the access validation service, whose assertWrite declares
        // TeamRepositoryException.
        getItemAccessValidationService().assertWrite(itemHandle);
    }

    /**
     * Returns one message per loaded package whose model version differs from its stored record,
     * keyed by package URI so each package appears at most once. No stored records, packages
     * without records and records without packages give no messages, so an empty array means no
     * mismatch was found.
     */
    public String[] validatePackages() throws TeamRepositoryException {
        // ask the server if the serverversionrecords are present (if not, empty String[]
        Map urisToPackages = getComponentPackages();
        
        Map<String, String> allErrors = new HashMap<String, String>(5);
        
        // check that the server version records are present and valid - if so, get a mapping between connected and loaded schemas
        IItem[] serverVersionRecords = fetchAllServerVersionRecords();
        if ((serverVersionRecords != null) && (serverVersionRecords.length != 0)) {
            Map<String, String> versionMismatchErrors = compareDatabaseAndServerVersions(urisToPackages, serverVersionRecords);
            allErrors.putAll(versionMismatchErrors);
         }
        return (String[]) allErrors.values().toArray(new String[allErrors.values().size()]);
    }

    /**
     * Queries all record handles and closes the query result even if listing fails. It then
     * fetches them completely in one transaction through doFetchItems, which does not apply the
     * 2048-handle check of the public fetch. Returns null when there are no records, and otherwise
     * only the records actually retrieved.
     */
    private IItem[] fetchAllServerVersionRecords() throws TeamRepositoryException {
        // 1. Get Server Version Records

        // Run query
        IServerQueryService queryService = getQueryService();
        IItemQuery allServerVersionRecordsQuery = createAllServerVersionRecordsQuery();
        IItemQueryResult aResult = queryService.queryItems(allServerVersionRecordsQuery, IServerQueryService.EMPTY_PARAMETERS);
        List serverVersionRecordHandles;
        try {
            serverVersionRecordHandles = aResult.toList();
        }
        finally {
            aResult.close();
        }

        if ((serverVersionRecordHandles == null) || (serverVersionRecordHandles.size() == 0)) {   
            return null;
        }

        //Fetch Server Version Records
        final IItemHandle[] itemHandles = (IItemHandle[]) serverVersionRecordHandles.toArray(new IItemHandle[serverVersionRecordHandles.size()]);
        IFetchResult fetchResult = (IFetchResult) getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doFetchItems(itemHandles, IRepositoryItemService.COMPLETE, txMediator);
            }
        });
        return (Item[])fetchResult.getRetrievedItems().toArray(new Item[0]);
    }

    /**
     * Like checkServerVersionRecords, it removes matched URIs from the map. It collects messages
     * instead of logging them and ignores records with no loaded package.
     */
    private Map<String, String> compareDatabaseAndServerVersions(Map urisToPackages, IItem[] serverVersionRecords) {
        Map<String, String> errors = new HashMap<String, String>(5);
        ServerVersionRecord serverVersionRecord = null;
        EPackage ePackage;

        for (int i = 0; i < serverVersionRecords.length; i++) {
            serverVersionRecord = (ServerVersionRecord) serverVersionRecords[i];
            ePackage = (EPackage) urisToPackages.remove(serverVersionRecord.getVerticalId());

            if(ePackage != null) {
                String loadedVersion = getModelVersion(ePackage);
                if (!loadedVersion.equals(serverVersionRecord.getVerticalVersion())) {
                    StringBuffer buffer = new StringBuffer();
                    String pattern =  Messages.getServerString("RepositoryItemService.ComponentVersionMismatchInfo");
                    String message = NLS.bind(pattern, serverVersionRecord.getVerticalId(), new Object[] { loadedVersion, serverVersionRecord.getVerticalVersion() } ); //$NON-NLS-1$
                    buffer.append(message);
                    errors.put(ePackage.getNsURI(), buffer.toString());
                }
            }
        }
        return errors;
    }
    
    /**
     * A null map re-runs validation and installs components that have no record. A non-null map
     * applies the listed versions.
     */
    public void updateServerVersionRecords(Map<String, String> versions) throws TeamRepositoryException {
        if (versions == null) {
            updateAllVersionRecordsAndInitDb();
        } else {
            updateSelectedVersionRecords(versions);
        }
    }

    /**
     * Records are written and initializers run only when validation finds no mismatch. The map
     * left after validation holds just the packages without a record.
     */
    private void updateAllVersionRecordsAndInitDb() throws TeamRepositoryException {
        Map urisToPackages = getComponentPackages();

        boolean samePackageVersions = doValidateInstalledComponents(urisToPackages);
        if (samePackageVersions) {
            doUpdateServerVersionRecordsAndInitializeComponents(urisToPackages);
        }
    }
    
    /**
     * Indexes records by vertical id. A known id with a non-null version gets a working copy saved
     * with that version, and a known id with null is skipped. An unknown id gets a new record
     * built from the component service's package, which uses that package's model version rather
     * than the supplied value. For example, {a: 2, b: 3} with only a stored saves a at 2 and
     * creates b at its loaded version.
     */
    private void updateSelectedVersionRecords(Map<String, String> versions) throws TeamRepositoryException {
        IItem[] serverVersionRecords = fetchAllServerVersionRecords();
        if ((serverVersionRecords == null) || (serverVersionRecords.length == 0)) {
            return;
        }
        Map<String, ServerVersionRecord> verticalIds = new HashMap<String, ServerVersionRecord>(serverVersionRecords.length * 2 + 1);
        for (IItem item : serverVersionRecords) {
            ServerVersionRecord svr = (ServerVersionRecord) item;
            verticalIds.put(svr.getVerticalId(), svr);
        }

        for (Map.Entry<String, String> version : versions.entrySet()) {
            if (verticalIds.containsKey(version.getKey())) {
                String newVersion = version.getValue();
                if (newVersion == null) {
                    continue;
                }
                ServerVersionRecord svr = verticalIds.get(version.getKey());
                ServerVersionRecord workingCopy = (ServerVersionRecord)svr.getWorkingCopy();
                workingCopy.setVerticalVersion(newVersion);
                saveItem(workingCopy);
            } else {
                EPackage ePackage = getService(IComponentService.class).getPackage(version.getKey());
                createServerVersionRecord(ePackage);
            }
        }
    }

    /**
     * Splits the packages without a record into two groups. Those whose schema the mapping service
     * lists as installed get records and initializers; those without a schema are only logged. For
     * example, with URIs x and y and only x installed, x is initialized and y is logged.
     */
    private void doUpdateServerVersionRecordsAndInitializeComponents(Map<String, EPackage> urisToPackages) throws TeamRepositoryException {
        List<String> installedPackages = getInstalledPackages();
        
        List<EPackage> packagesToInstall = new ArrayList<EPackage>(5);
        List<String> schemasNotPresentInDatabase = new ArrayList<String>(5);
        
        Set<String> packagesWithNoServerVersionRecords = urisToPackages.keySet();
        
        for (String packageURI : packagesWithNoServerVersionRecords) {
            if (installedPackages.contains(packageURI)) {
                EPackage packageToInstall = urisToPackages.get(packageURI);
                packagesToInstall.add(packageToInstall);
            } else {
                schemasNotPresentInDatabase.add(packageURI);
            }
        }
        
        if (packagesToInstall.size() != 0) {
            initNewRepository(packagesToInstall);
        }
        
        if (schemasNotPresentInDatabase.size() == 0) {
            return;
        }

        logErrorForUninstalledComponents(schemasNotPresentInDatabase);
    }

    /**
     * Finds the record by exact vertical id and deletes it through deleteItem, so that method's
     * checks and write access apply. When no record exists nothing happens.
     */
    public void removeServerVersionRecord(String componentId) throws TeamRepositoryException {
        ServerVersionRecord recordToRemove = fetchServerVersionRecordForComponent(componentId);
        if (recordToRemove == null) {
            return;
        }
        deleteItem(recordToRemove);
    }

    public boolean isServerVersionRecordPresentForComponent(String componentId) throws TeamRepositoryException {
        ServerVersionRecord record = fetchServerVersionRecordForComponent(componentId);
        return record != null;
    }

    /**
     * Linear scan over all records that returns the first one with an equal vertical id, or null.
     */
    private ServerVersionRecord fetchServerVersionRecordForComponent(String componentId) throws TeamRepositoryException {
        IItem[] serverVersionRecords = fetchAllServerVersionRecords();
        if ((serverVersionRecords == null) || (serverVersionRecords.length == 0)) {
            return null;
        }
        for (IItem item : serverVersionRecords) {
            ServerVersionRecord versionRecord = (ServerVersionRecord) item;
            if (versionRecord.getVerticalId().equals(componentId)) {
                return versionRecord;
            }
        }
        return null;
    }

    private IRepositoryItemAccessValidationService getItemAccessValidationService() {
        return (IRepositoryItemAccessValidationService) getService(IRepositoryItemAccessValidationService.class);
    }

    /**
     * Only the arguments are checked: both must be non-null and the second must be a working copy.
     * Inside the transaction the mediator is cast to the migration mediator type before the
     * update.
     */
    public void updateState(final IItem originalState, final IItem workingCopy) throws TeamRepositoryException {
        if (originalState==null){
            throw new IllegalArgumentException("originalState cannot be null"); //$NON-NLS-1$
        }
        if (workingCopy==null){
            throw new IllegalArgumentException("workingCopy cannot be null"); //$NON-NLS-1$
        }
        if (!workingCopy.isWorkingCopy()){
            throw new IllegalArgumentException("workingCopy must be a workingCopy"); //$NON-NLS-1$
        }
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                ((IMigrationMediator) txMediator).updateState((Item)originalState, (Item) workingCopy);
                return null;
            }});
    }

    /**
     * At least one of the two bounds must be given; the other may be null. It refuses to run when
     * the transaction service reports a current type of 1, and otherwise returns the mediator's
     * result from within the transaction.
     */
    public IItemQueryResult fetchDeletedItems(final IItemType itemType, final Timestamp deletedAfter, final Timestamp deletedBefore) throws TeamRepositoryException{
        if (itemType == null) {
            throw new IllegalArgumentException("itemType cannot be null");
        }

        if (deletedAfter == null && deletedBefore == null) {
            throw new IllegalArgumentException("deletedAfter and deletedBefore cannot both be null");
        }

        IInternalTransactionService transactionService = getInternalTransactionService();
        if (1 == transactionService.currentTransactionType()) {
            throw new IllegalStateException("The caller of this method must be inside a transaction.");
        }
        return (IItemQueryResult) transactionService.runInTransaction(true, new IRepositoryRunnable<IItemQueryResult>() {

            public IItemQueryResult run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IItemQueryResult result = txMediator.fetchDeletedItems(itemType, deletedAfter, deletedBefore);
                return result;
            }
        });
    }
    
}
