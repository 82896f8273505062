/*
 * Stores, fetches, saves and deletes repository items and their states, and checks at startup that
 * the installed components match the database. Most public methods first check their arguments and
 * write access, then run a read-only or writable transaction through the internal transaction
 * service, and pass an IRepositoryDataMediator to a private do* method. On a configuration-aware
 * server, fetches that find nothing in the current configuration retry in the common
 * configuration. The instances share a static set of started services. Each instance caches the
 * repository root and a deferred-mode flag, and activate must run before the cached root is set.
 * ServerVersionRecords, one per component package URI, record the model version each component had
 * when it was installed.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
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
import com.ibm.team.repository.common.model.impl.ContentImpl;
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
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IPrimitiveTransactionService;
import com.ibm.team.repository.service.IRepositoryInitializerContext;
import com.ibm.team.repository.service.IRepositoryItemAccessValidationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.annotation.FilteredService;
import com.ibm.team.repository.service.annotation.ProvidesService;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.permission.read.ContextVerifier;
import com.ibm.team.repository.service.internal.permission.read.IInternalReadOnlyContextManagerService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.IDatabaseStateService;
import com.ibm.team.repository.service.internal.rdb.ItemsModifiedByTxnAndQueried;
import com.ibm.team.repository.service.internal.rdb.RepoProperties;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.internal.verticalRegistry.BootstrapRegistry;
import com.ibm.team.repository.service.internal.vvc.UnpersistedConfiguration;
import com.ibm.team.repository.service.internal.vvc.UnsetConfigurationException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IServerRenameProgressService;
import com.ibm.team.repository.service.mapping.internal.RepositoryItemURLRewriterRegistry;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Connection;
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
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/*
* The Repository Item service deals with the storage and retrieval of items in the repository.
*/
@Service(
      provides={
              @ProvidesService(service=IRepositoryItemService.class,
                               wrapperFactory=RepositoryItemServiceWrapperFactory.class),
              @ProvidesService(service=IInternalRepositoryItemService.class),
              @ProvidesService(service=IConfigurationAwareRepositoryItemService.class,
                               wrapperFactory=ConfigurationAwareRepositoryItemServiceWrapperFactory.class)
      },
      requiredServices={
              IComponentMetadataProviderManagerService.class,
              IComponentService.class,
              IContentService.class,
              IInternalContentService.class,
              IInternalPrimitiveTransactionService.class,
              IInternalReadOnlyContextManagerService.class,
              IItemCleanupService.class,
              IJPIMappingService.class,
              IMappingService.class,
              IPermissionService.class,
              IPersistentMappingService.class,
              IPrimitiveTransactionService.class,
              IReadOnlyContextManagerService.class,
              IRepositoryItemAccessValidationService.class,
              IRepositoryItemCrudService.class,
              IServerQueryService.class,
              ITimeService.class
      },
      requiredFilteredServices={
              @FilteredService(
                      service=IDatabaseStateService.class,
                      filter="(databaseExists=true)"          //$NON-NLS-1$
              ),
              @FilteredService(
                      service=IServerRenameProgressService.class,
                      filter="(inProgress=false)"             //$NON-NLS-1$
              )
      }
)
public class RepositoryItemService extends AbstractService implements IRepositoryItemService, IInternalRepositoryItemService, IConfigurationAwareRepositoryItemService {
    
    // Shared by every instance: activate adds this instance and deactivate removes it, and
    // isStarted only asks whether the queue is empty. ConcurrentLinkedQueue lets activations and
    // deactivations on different threads change it without a lock.
    private static Collection<RepositoryItemService> startedServices = new ConcurrentLinkedQueue<RepositoryItemService>();
    // Set once in activate as the inverse of the flushOnWrite property. When true, doDeleteItem
    // and doSaveItem use the mediator's in-transaction paths instead of the immediate delete/save
    // calls.
    private boolean enableDeferredMode;
    private static final Log logger = LogFactory.getLog(RepositoryItemService.class);
    // Milliseconds, because invokeInitializer compares it against a difference of Date.getTime()
    // values; an initializer that runs longer than this only logs a warning.
    protected static final long INITIALIZER_THRESHOLD = 500;
    
    // Set by doStartup, either from the root initializer or, during migration, from
    // fetchRepositoryRoot; reset to null in deactivate. getRepositoryRoot hands out EMF copies, so
    // callers never get this instance.
    private IRepositoryRoot root = null;
    
    // True while at least one instance has been activated and not yet deactivated, whichever
    // instance that is.
    public static boolean isStarted(){
        if (startedServices.isEmpty())
            return false;
        return true;
    }
    
	protected void activate() {
		
		// Registration happens before doStartup, so isStarted already reports true while startup
		// is still running.
		startedServices.add(this);
				
		// The property defaults to true, so immediate mode (enableDeferredMode false) is the
		// default unless flushOnWrite is explicitly turned off.
		boolean flushOnWrite = isFlushOnWriteOn();
		enableDeferredMode = !flushOnWrite;
		
		//run startup code
		doStartup();				
	}
	
	protected void deactivate() {
		// Clearing root means getRepositoryRoot no longer returns the state cached from the last
		// startup.
		startedServices.remove(this);
		
		root = null;
	}
	
	// Package-visible accessor; every transactional method in this class goes through its
	// runInTransaction, where the boolean argument marks the transaction read-only when true.
	IInternalPrimitiveTransactionService getInternalTransactionService() {
		return getService(IInternalPrimitiveTransactionService.class);
	}

    private IPrimitiveTransactionService getTransactionService() {
        return getService(IPrimitiveTransactionService.class);
    }
    private IInternalReadOnlyContextManagerService getInternalReadOnlyContextManagerService() {
        return getService(IInternalReadOnlyContextManagerService.class);
    }
	
	IRepositoryItemCrudService getRepositoryItemCrudService() {
		return getService(IRepositoryItemCrudService.class);
	}
	
	// Read from RepositoryServiceProperties with a default of true; activate is the only caller.
	private boolean isFlushOnWriteOn() {
		boolean state = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.flushOnWrite", true); //$NON-NLS-1$
		return state;
	}
	
	private void doStartup() {
		try {
		    // Migration mode skips the admin context, the repository-root initialization and the
		    // database validation: it only reads the existing root and attaches the JPI mappings,
		    // then returns.
		    if (isMigrationInProgress()) {
		        root = fetchRepositoryRoot();
	            activateJPIMappings();
		        return;
		    }
        
            // A null state id makes this a handle to the current state of the built-in admin
            // contributor record.
            IContributorRecordHandle crh = (IContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(ContributorRecord.ADMIN_UUID, null);
            UUID[] identities;
            String userId;
            try {
                // The array is sized from the identities list and filled in iteration order, so
                // the admin context gets exactly the record's identity ids.
                IContributorRecord cr = (IContributorRecord) getRepositoryItemCrudService().fetchItem(crh, IRepositoryItemService.COMPLETE);
                identities = new UUID[cr.getIdentities().size()];
                int i = 0;
                for (Object o : cr.getIdentities()) {
                    identities[i++] = ((IContributorIdentity)o).getId();
                }
                // With no user ids on the record the literal "ADMIN" is used; otherwise only the
                // first user id is used and any others are ignored.
                if (cr.getUserIds().isEmpty())
                    userId = "ADMIN";  //$NON-NLS-1$
                else
                    userId = cr.getUserIds().get(0).getUserId();
            } catch (ItemNotFoundException e) {
                // When the admin contributor record does not exist, the context falls back to a
                // single identity, Contributor.ADMIN_UUID.
                identities = new UUID[] {Contributor.ADMIN_UUID};
                userId = "ADMIN";  //$NON-NLS-1$
            } catch (TeamRepositoryException e) {
                // Any other repository failure becomes unchecked; the outer RuntimeException
                // handler below logs it and rethrows it, so activation fails.
                throw new RuntimeException(e);
            }

            // A duplicate is changed rather than the current context, and setCurrent returns the
            // previous context so the finally block can put it back even if initialization throws.
            TeamServiceContext newContext = TeamServiceContext.duplicateContext();
            newContext.setUserid(userId);
            newContext.setContributorUUID(Contributor.ADMIN_UUID)
                      .setContributorRecordUUID(ContributorRecord.ADMIN_UUID)
                      .setContributorIdentities(identities);
            
            TeamServiceContext savedContext = TeamServiceContext.setCurrent(newContext);
            try {
                //ensure that RepositoryRoot (and its derived wts) exist before going any further
                RepoRootInitalizeHelper initHelper = new RepoRootInitalizeHelper(this);
                // Root initialization must run as admin, which is why it sits between installing
                // the new context and restoring the saved one.
                root = initHelper.ensureInitialized();
            } finally {
                TeamServiceContext.setCurrent(savedContext);
            }

            // The boolean result is not used here; a mismatch stops startup only through the
            // RuntimeException that validateMatchingDatabase throws when
            // dontStartServerOnVersionMismatchErrors is true.
            validateMatchingDatabase();
            
            // Mappings are attached only after root initialization and validation have succeeded.
            activateJPIMappings();
            
            if (logger.isDebugEnabled()) {
                String message = null;
                if (enableDeferredMode)
                    message = Messages.getServerString("RepositoryItemService.DeferredModeEnabled"); //$NON-NLS-1$
                else 
                    message = Messages.getServerString("RepositoryItemService.ImmediateModeEnabled"); //$NON-NLS-1$
                
                logger.debug(message);
            }
        } catch (TeamRepositoryException e) {
            handleExceptionAtStartup(e);
        } catch (RuntimeException e) {
            logger.error(Messages.getServerString("RepositoryItemService.RuntimeExceptionDuringStartup"), e); //$NON-NLS-1$
            throw e;
        }
	}


	private boolean isMigrationInProgress() {
	    // Defaults to false, so the full startup path runs unless the migration property is set.
	    boolean migratingRepository = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository", false); //$NON-NLS-1$
        return migratingRepository;
    }


    /**
	 * Verifies if a particular permission is active for the current user.
	 * @param roleName role to verify permission for
	 * @throws PermissionDeniedException if the current user is not authorized
	 */
	protected void assertPermission(String roleName) throws PermissionDeniedException {
        // The service is looked up on every call; a denial surfaces as PermissionDeniedException
        // from the permission service.
        IPermissionService permissionService = getService(IPermissionService.class);
        permissionService.assertPermission(roleName);
	}
	
	
	/**
	 * Validate installed components against the vertical table
	 * return false if db is brand new
	 * @throws TeamRepositoryException 
	 * 
	 */
	private boolean validateMatchingDatabase() throws TeamRepositoryException {
		//load all the packages of the components installed
	    Map urisToPackages = getComponentPackages();
	    // componentCount is captured before validation, because checkServerVersionRecords removes
	    // each matched URI from urisToPackages and the later size comparison depends on the
	    // original count.
	    int componentCount = urisToPackages.size();
	    
	    // validate the server version records
        // false means the installed component versions do not match the database
	    boolean samePackageVersions = doValidateInstalledComponents(urisToPackages);
        // On a version mismatch the server stops only when the system property allows it;
        // otherwise startup continues and the mismatches remain only as log errors.
        if (!samePackageVersions) {
            // if 'dontStartServer...' = true then stop the server
            if (dontStartServerOnVersionMismatchErrors()) {
                String message = Messages.getServerString("RepositoryItemService.ServerCannotStartComponentMistmatchError"); //$NON-NLS-1$
                throw new RuntimeException(message);
            }
        }
        // validate config awareness 
        boolean configAwareMatches = doValidateConfigurationAwareness();
        if (!configAwareMatches) {
            // if 'dontStartServer...' = true then stop the server
            if (dontStartServerOnVersionMismatchErrors()) {
                String message = Messages.getServerString("RepositoryItemService.ServerCannotStartConfigAwareMismatch"); //$NON-NLS-1$
                throw new RuntimeException(message);
            }
        }
	    // now if set versions remain, warn that they're not installed
	    if (!urisToPackages.isEmpty()) {
	        if (urisToPackages.size() == componentCount) {
	            // brand new db don't shutdown
	            return false;
	        }
	        logErrorForUninstalledComponents(urisToPackages.keySet());
	        return true;
	    }
	    return true;

	}
	
	private boolean dontStartServerOnVersionMismatchErrors() {
        // This reads a JVM system property rather than RepositoryServiceProperties. The default is
        // "true", and the case-sensitive equals means a value such as "TRUE" or "yes" counts as
        // false.
        String dontStartServer = System.getProperty("com.ibm.team.repository.service.internal.dontStartServerOnVersionMismatchErrors", Boolean.TRUE.toString()); //$NON-NLS-1$
        return dontStartServer.equals(Boolean.TRUE.toString());
    }

	//true means versions match
	private boolean doValidateInstalledComponents(Map<String, EPackage> urisToPackages) throws TeamRepositoryException {
	    // When there are no records at all, this returns true and the map is left untouched, which
	    // is what lets validateMatchingDatabase recognise a new database.
	    IItem[] serverVersionRecords = fetchAllServerVersionRecords();
	    if (serverVersionRecords == null || serverVersionRecords.length == 0)
	        return true;

	    // With the initial value true, the conjunction reduces to the result of
	    // checkServerVersionRecords.
	    boolean samePackageVersions = true;
	    boolean sameComponentVersionRecords = checkServerVersionRecords(urisToPackages, serverVersionRecords);
	    samePackageVersions =  samePackageVersions && sameComponentVersionRecords;  
	    return samePackageVersions;
	  
	}
	
	private boolean doValidateConfigurationAwareness() throws TeamRepositoryException {
        // Matches when both flags agree. A configuration-aware server on a database without the
        // marker property, or the reverse, fails the check.
        boolean serverIsConfigAware = SimpleServerDescription.INSTANCE.isConfigurationAware();
        boolean dbIsConfigAware = isConfigAwareMarkerPresent();
        if (serverIsConfigAware == dbIsConfigAware)
            return true;
        else
            return false;
    }
	
	protected boolean isConfigAwareMarkerPresent() throws TeamRepositoryException {
	    // Runs in a read-only transaction. The rewriter gets the persistent schema added before
	    // RepoProperties reads through it. A missing property reads as "false", and only the exact
	    // string "true" counts as a configuration-aware database.
	    return getInternalTransactionService().runInTransaction(true, new ConnectionRunnable<Boolean>() {
	        @Override
	        protected Boolean runWithResult(Connection txConnection) throws TeamRepositoryException {
                RepositoryQueryRewriter rewriter = RepositoryItemService.this.getService(IComponentMetadataProviderManagerService.class).getMediatorDependencies().getQueryRewriter();
                rewriter.addSchema(RepositoryItemService.this.getService(IPersistentMappingService.class).getSchema());
                RepoProperties props = new RepoProperties(rewriter, txConnection);
                String value = props.get("com.ibm.team.repository.databaseIsConfigAware", "false"); //$NON-NLS-1$ //$NON-NLS-2$
                return "true".equals(value); //$NON-NLS-1$	            
	        }
	    }).booleanValue();
        
    }

    private List<String> getInstalledPackages() throws TeamRepositoryException {
	    // Returns the package URIs whose schemas the persistent mapping service reports as
	    // installed; doUpdateServerVersionRecordsAndInitializeComponents uses it to decide which
	    // components can be initialized.
	    IPersistentMappingService mappingService = getService(IPersistentMappingService.class);
        return mappingService.getInstalledPackages();
	}

	private IItemQuery createAllServerVersionRecordsQuery() {
	    // The ROOT query model with no filter selects every ServerVersionRecord in the repository.
	    BaseServerVersionRecordQueryModel.ServerVersionRecordQueryModel serverVersionRecordQueryModel = BaseServerVersionRecordQueryModel.ServerVersionRecordQueryModel.ROOT;
	    return IItemQuery.FACTORY.newInstance(serverVersionRecordQueryModel );	    
    }

	// Removes each record's vertical id from urisToPackages as a side effect that
	// validateMatchingDatabase relies on. A record whose package is not installed only logs a
	// warning and does not change the result. A differing version logs an error and makes the
	// result false. The loop keeps going so that every mismatch gets logged.
	private boolean checkServerVersionRecords(Map urisToPackages, IItem[] serverVersionRecords) {
	    ServerVersionRecord serverVersionRecord = null;
	    boolean samePackageVersions = true;
	    for(int i =0; i < serverVersionRecords.length; i++){
	        serverVersionRecord = (ServerVersionRecord)serverVersionRecords[i];
	        EPackage ePackage = (EPackage)urisToPackages.remove(serverVersionRecord.getVerticalId());
	        // log4j returns the same named logger each time, so fetching it inside the loop does
	        // not create extra loggers.
	        Logger versionMismatchLogger = Logger.getLogger("ComponentVersionMismatch"); //$NON-NLS-1$
	        if (ePackage == null) {
	            String message = Messages.getServerString("RepositoryItemService.ComponentNotInstalledButInDB") + serverVersionRecord.getVerticalId(); //$NON-NLS-1$
	            versionMismatchLogger.warn(message);
	        } else{ //package found
                String loadedVersion = getModelVersion(ePackage);

                // The version from the component service is compared by exact string equality with
                // the version stored when the record was written.
                if (!loadedVersion.equals(serverVersionRecord.getVerticalVersion())) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(Messages.getServerString("RepositoryItemService.ComponentVersionMismatch")); //$NON-NLS-1$
                    buffer.append("\n\t");
                    buffer.append(NLS.bind(Messages.getServerString("_NoId.RepositoryItemService.PackageURI"), serverVersionRecord.getVerticalId())); //$NON-NLS-1$
                    buffer.append("\n\t");
                    buffer.append(NLS.bind(Messages.getServerString("_NoId.RepositoryItemService.InstalledComponentVersion"), loadedVersion)); //$NON-NLS-1$
                    buffer.append("\n\t");
                    buffer.append(NLS.bind(Messages.getServerString("_NoId.RepositoryItemService.DBComponentVersion"), serverVersionRecord.getVerticalVersion())); //$NON-NLS-1$
                    versionMismatchLogger.error(buffer.toString());
                    samePackageVersions = false;
                }
	        }
        }
	    return samePackageVersions;
	}

	
	// Always throws after logging, so callers never continue past a startup failure.
	private void handleExceptionAtStartup(TeamRepositoryException e) {
		String message = Messages.getServerString("RepositoryItemService.ExceptionDuringStartup"); //$NON-NLS-1$
		logger.error(message, e);
		//interupt OSGI startup since this is a fatal error
		throw new RuntimeException(message, e);
	}

    private void initNewRepository(final Collection componentPackages) throws TeamRepositoryException {
	        // All ServerVersionRecords are created in one writable transaction; if any save fails,
	        // none of the initializers below run.
	        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
	            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
	                EPackage aPackage = null;
	                for (Iterator iter = componentPackages.iterator(); iter
	                        .hasNext();) {
	                    aPackage = (EPackage) iter.next();
	                    
	                    //creating server version record
	                    createServerVersionRecord(aPackage);
	                }
	                
	                return null;
	            }
	        });
	        
	        //now run the init code for all of the components to be installed
	        invokeInitializers(componentPackages);
	}
	
	
		
	private void invokeInitializers(Collection componentPackages) {
	    // EMFPackageUtil sorts the packages by their dependencies so that, as the comment says, a
	    // component's initializer runs after those of the packages it depends on.
	    EPackage[] pkgArray = (EPackage[]) componentPackages.toArray(new EPackage[componentPackages.size()]);
	    //made sure that ordering of initializer call is according to dependency
	    //sort packages according to dependencies
        EPackage[] sortedPkgs = EMFPackageUtil.INSTANCE.asDependencySortedArray(pkgArray, true);

        // The registry is started for the whole loop and stopped in the finally block, even when
        // an initializer throws.
        BootstrapRegistry registry = new BootstrapRegistry();
        registry.start();
        try {    
	        for (int i = 0; i < sortedPkgs.length; i++) {
	            String packageUri = sortedPkgs[i].getNsURI();
	            try {
	                String componentId = ComponentRegistry.INSTANCE.getComponentId(packageUri);
	                // Each component gets its own initializer context, keyed by the component id
	                // that ComponentRegistry maps from the package URI.
	                RepositoryInitalizerContext2 ctx = new RepositoryInitalizerContext2(this, getService(IContentService.class), componentId);
	                AbstractRepositoryComponentInitializer initializer = registry.getInitializer(sortedPkgs[i]);
	                // Packages with no registered initializer are skipped.
	                if (initializer != null)
	                    invokeInitializer(sortedPkgs[i], initializer, ctx);
	            }
	            catch (Exception e) {
	                String message = NLS.bind(Messages.getServerString("RepositoryItemService.ExceptionInitializingComponent"), packageUri); //$NON-NLS-1$
	                throw new RuntimeException(message, e);
	            }
	        }
        }
        finally {
            registry.stop();
        }
	}
	
	
    // The timing wraps only the initializer call inside the transaction body, so commit time is
    // not counted. Example: a call taking 730 ms exceeds the 500 ms threshold and logs a warning
    // with 730, 500 and the package URI.
    private void invokeInitializer(final EPackage componentPackage, final AbstractRepositoryComponentInitializer initializer, final IRepositoryInitializerContext ctx) throws TeamRepositoryException {
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                long now = new Date().getTime();
                initializer.initializeNewRepository(ctx);
                long initializationTime = new Date().getTime() - now;
                if (initializationTime > INITIALIZER_THRESHOLD) {
                    String message = NLS.bind(Messages.getServerString("RepositoryItemService.InitializerExceededTimeThreshold"), Long.valueOf(initializationTime), new Object[] {Long.valueOf(INITIALIZER_THRESHOLD), componentPackage.getNsURI()}); //$NON-NLS-1$
                    logger.warn(message);
                }
                return null;
            }
        });
    }
	
	private IServerQueryService getQueryService() {
		return getService(IServerQueryService.class);
	}

	// Returns a fresh mutable map from package nsURI to package; callers remove entries from it.
	// If two packages share an nsURI, the later one in the iteration wins.
	private Map getComponentPackages() {
		Map urisToPackages = new HashMap();
	    Collection componentPackages = getService(IComponentService.class).getComponentPackages();
        Iterator iterator = componentPackages.iterator();
        while (iterator.hasNext()) {
            EPackage ePackage = (EPackage) iterator.next();
            String packageNsUri = ePackage.getNsURI();
            urisToPackages.put(packageNsUri, ePackage);
        }
		
		return urisToPackages;
	}
	
	// Writes one error per URI to the "ComponentNotInstalled" logger; nothing is thrown.
	private void logErrorForUninstalledComponents(Collection<String> packageURIs) {
	    Logger componentNotInstalledLogger = Logger.getLogger("ComponentNotInstalled"); //$NON-NLS-1$
	    Iterator<String> iterator = packageURIs.iterator();
	    while (iterator.hasNext()) {
            String packageURI = iterator.next();            
            String message = NLS.bind("Component has not been installed in the database: {0}", packageURI); //$NON-NLS-1$            
            componentNotInstalledLogger.error(message);
        }
	}
	
	// Writes the installed model version for the package's URI under the public context. Saving
	// through saveItemInTxn means the usual working-copy, context, write-access and JazzUsers
	// checks apply, and the record is saved within the current transaction.
	private void createServerVersionRecord(EPackage pkg) throws TeamRepositoryException {
	    
	    String verticalVersion = getModelVersion(pkg);
	    
		ServerVersionRecord record = RepositoryFactory.eINSTANCE.createServerVersionRecord();
		record.initNew();
		record.setVerticalId(pkg.getNsURI());
		record.setVerticalVersion(verticalVersion);
		record.setContextId(IContext.PUBLIC);
		saveItemInTxn(record);
	}

	// The version comes from IComponentService, the same source the validation paths compare
	// stored records against.
	private String getModelVersion(EPackage pkg) {
        IComponentService componentService = getService(IComponentService.class);
        return componentService.getModelVersion(pkg);
    }

    /**
	 * Fetches the repository root in a read-only transaction.
	 * @throws TeamRepositoryException 
	 */
	IRepositoryRoot fetchRepositoryRoot() throws TeamRepositoryException {
        // Opens a read-only transaction and reads the root through the mediator, which is given
        // the metadata provider and mapping services.
        return (IRepositoryRoot)getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<RepositoryRoot>() {
            public RepositoryRoot run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return txMediator.getRepositoryRoot(getComponentMetadataProviderManagerService(), getMappingService());
            }
        });
    }

    public IRepositoryRoot getRepositoryRoot() throws TeamRepositoryException {
        // Returns an EMF copy, so changes a caller makes never reach the cached root.
        return (IRepositoryRoot)EcoreUtil.copy((RepositoryRoot)root);
    }

    private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        return getService(IComponentMetadataProviderManagerService.class);
    }

    private IMappingService getMappingService() {
        return getService(IMappingService.class);
    }

    // Null properties mean the complete item. The checks run in this order: non-null handle,
    // auditable or simple type, non-null item id, valid property names. The property list is
    // expanded for state extensions before the read-only transaction calls doFetchItem.
    public IItem fetchItem(final IItemHandle itemHandle, final String[] requestedProperties)
            throws TeamRepositoryException {
		// callers (and ItemFetchUtils.getFetchItemProperties) pass null for the complete item
		final String[] properties = requestedProperties == null ? COMPLETE : requestedProperties;
		
		if (itemHandle == null) {
			throw new IllegalArgumentException("Item Handle must not be null"); //$NON-NLS-1$
		}
		// Only auditable or simple items can be fetched here; any other kind of handle is rejected
		// before a transaction is opened.
		if (!itemHandle.isAuditable() && !itemHandle.isSimple())
			throw new IllegalArgumentException("fetchItem() must be used to fetch an Auditable or a Simple Item"); //$NON-NLS-1$

		if (!isValidItemHandle(itemHandle)) {
			throw new IllegalArgumentException("Item id must not be null"); //$NON-NLS-1$
		}
		
		// An array other than the COMPLETE constant must contain only the fetch property names
		// valid for the handle's type.
		assertValidPropertyNames(itemHandle.getItemType(), properties);
		
		//TBD include parent item types-properties as well
		final String[] expandedProperties = ItemUtil.expandPropertiesForStateExtensions(itemHandle.getItemType(), properties);

		Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
		    public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		        return doFetchItem((ItemHandle)itemHandle, expandedProperties, txMediator);
		    }

		});
		return (IItem)finalResult;
		
	}
	
	
	// The first fetch runs in the current configuration. An UnsetConfigurationException is held
	// back rather than thrown, so the common-configuration fallback still gets a chance. If the
	// fallback also finds nothing, the held exception is rethrown; otherwise ItemNotFoundException
	// is thrown.
	private Item doFetchItem(ItemHandle itemHandle, String[] properties, final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        Item anItem = null;
    	UnsetConfigurationException originalException = null;
    	try {
    		anItem = txMediator.fetchItem(itemHandle, properties);
    	}
    	catch (UnsetConfigurationException e) {
    		originalException = e;
    	}
    	// The fallback applies only on a configuration-aware server and only to item types marked
    	// as storable in the common configuration.
    	if (anItem == null && SimpleServerDescription.INSTANCE.isConfigurationAware() &&
    			itemHandle.getItemType().isStoreableInCommonConfiguration()) {
    		anItem = doFetchItemInCommonConfiguration(itemHandle, properties, txMediator);
    	}
    	if (anItem == null) {
    		// We thought this item existed, but it doesn't.
    		if (originalException != null)
    			throw originalException;
    		throw new ItemNotFoundException(itemHandle);
    	}
        return anItem;
	}
	
	// Runs the same mediator fetch with the common configuration active. ItemNotFoundException
	// turns into null so callers can decide how to report a missing item; any other exception
	// propagates.
	private Item doFetchItemInCommonConfiguration(final ItemHandle itemHandle, final String[] properties, final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		Callable<Item> block = new Callable<Item>() {
    		public Item call() throws TeamRepositoryException {
		        return txMediator.fetchItem(itemHandle, properties);
    		}
    	};
    	try {
    		return runWithActiveConfiguration(block, getCommonConfiguration());
    	}
    	catch (ItemNotFoundException e) {
    		// not in the common configuration either
    	}
    	return null;
	}

	// Wraps the permission-aware fetch into an array aligned with the input handles, matched by
	// item id; slots for handles that were not found stay null.
	public IItem[] fetchItems(IItemHandle[] itemHandles, String[] properties)
		throws TeamRepositoryException {
	    
	    IFetchResult fetchResult = fetchItemsPermissionAware(itemHandles, properties);
	    IItem[] result = new IItem[itemHandles.length];
	    populateResultArray(fetchResult, itemHandles, result, false);
	    return result;
	}
	
	// Compares every retrieved item against every handle, so duplicate handles all receive the
	// item. Example: handles [A, B, A] with retrieved [A'] gives [A', null, A']. useStates
	// compares state ids instead of item ids, as fetchStates needs.
	private void populateResultArray(IFetchResult fetchResult, IItemHandle[] origHandles,
            IItem[] result, boolean useStates) {
        for (IItem retrievedItem : fetchResult.getRetrievedItems()) {
            for (int i = 0; i < origHandles.length; i++) {
                boolean match;
                if (useStates)
                    match = origHandles[i].sameStateId(retrievedItem);
                else
                    match = origHandles[i].sameItemId(retrievedItem);
                
                if (match) 
                    result[i] = retrievedItem;
            }
        }
    }

    public IFetchResult fetchItemsPermissionAware(final IItemHandle[] itemHandles, String[] properties)
            throws TeamRepositoryException {
        
        // The result object is created only after the null check; an empty array returns an empty
        // result without any further validation.
        if (itemHandles == null){
            throw new IllegalArgumentException("Item Handles must not be null"); //$NON-NLS-1$
        }
        
        IFetchResult result = RepositoryFactory.eINSTANCE.createFetchResult();
        
        if (itemHandles.length == 0) {
            return result;
        }
        
        if (!isValidItemHandles(itemHandles)){
            throw new IllegalArgumentException("Item ids  must not be null"); //$NON-NLS-1$
        }
        // More than 2048 handles is rejected after the id check and before any type or property
        // checks.
        if (itemHandles.length > 2048) {
            String msg = "Item Handle array cannot exceed {0} elements."; //$NON-NLS-1$
            throw new IllegalArgumentException(NLS.bind(msg,Integer.valueOf(2048)));
        }
        
        //sameType does the same checks as sameHierarchy and handles all simples in the hierarchy of SimpleItem as well as checks for exact same types
        //for auditables
        if (isSameItemType(itemHandles)) {
            assertValidPropertyNames(itemHandles, properties);
        } 
        else {
        	//If handles are mixed types, then we cannot check the properties. Therefore the Field List must be COMPLETE
        	if (properties != IRepositoryItemService.COMPLETE) {
        		throw new IllegalArgumentException("Item Handles must be of the same item type or in the same hierarchy");
        	}
        }
        
        // Unmanaged handles are rejected only after the property checks.
        for (IItemHandle itemHandle : itemHandles) {
            if (itemHandle.isUnmanaged())
                throw new IllegalArgumentException("fetchItems must be used to retrieve Auditables or Simple Items"); //$NON-NLS-1$
        }
        
        //@TODO  There are consequences to this line.  The most restrictive "simpleContent" will end up getting used in all simple things. 
        final String[] expandedProperties = ItemUtil.expandPropertiesForStateExtensions(getCommonItemType(itemHandles), properties);
        
        // The read-only transaction returns the IFetchResult from doFetchItems; it is null only
        // when the partial-property fetch returned no list.
        Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doFetchItems(itemHandles, expandedProperties, txMediator);
            }

        });
        return (IFetchResult)finalResult;
	}
	

    // If all handles share one type, that type is returned. Otherwise the result is the registered
    // item type of the EClass behind the first handle's table map. Example: two types mapped to
    // one table resolve to the type named after that table's item class.
    private IItemType getCommonItemType(final IItemHandle[] itemHandles) {
        Set distinctTypes = new HashSet(3);
        IItemType firstType = itemHandles[0].getItemType();
        for(int i = 0; i < itemHandles.length; i++){
            distinctTypes.add(itemHandles[i].getItemType());
        }
        
        if (distinctTypes.size() == 1)
            return itemHandles[0].getItemType(); 
        
        return baseType(firstType);  
    }
    
    // items is parallel to itemHandles. A null slot is retried in the common configuration when a
    // mediator is supplied, the server is configuration-aware and the type is storable there. If
    // it is still missing, it goes to the not-found list, unless the handle is configuration-aware
    // and the context has no configuration, which throws instead.
    private IFetchResult buildFetchResult(IItemHandle[] itemHandles, Item[] items, String[] properties, final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
    	IFetchResult result = RepositoryFactory.eINSTANCE.createFetchResult();
        for(int i = 0; i < itemHandles.length; i++){
        	if (items[i] == null) {
        		// Passing a null mediator, as doFetchStates does, turns off the
        		// common-configuration retry, so missing slots go straight to the not-found checks
        		// in the else branch.
        		if (txMediator != null && SimpleServerDescription.INSTANCE.isConfigurationAware() &&
        				itemHandles[i].getItemType().isStoreableInCommonConfiguration()) {
        			items[i] = doFetchItemInCommonConfiguration((ItemHandle) itemHandles[i], properties, txMediator);
        			if (items[i] == null) {
        				if (itemHandles[i].isConfigurationAware() && TeamServiceContext.getCurrent().getConfiguration() == null)
        					throw new InternalRepositoryException("Attempt to fetch config aware type with no configuration set");
        				result.getNotFoundItems().add(itemHandles[i]);
        			}
        			else {
        				result.getRetrievedItems().add(items[i]);
        			}
        		}
        		else {
        			// a config aware item cannot be looked up without a configuration set
        			if (itemHandles[i].isConfigurationAware() && TeamServiceContext.getCurrent().getConfiguration() == null)
        				throw new InternalRepositoryException("Attempt to fetch config aware type with no configuration set");
        			result.getNotFoundItems().add(itemHandles[i]);
        		}
        	}
        	else {
        		result.getRetrievedItems().add(items[i]);
        	}
        }
        return result;
	}
	
    private IFetchResult doFetchItems(IItemHandle[] itemHandles, String[] properties, final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        
        
        // COMPLETE, compared by reference, fetches by handle. Any other property array fetches by
        // id list under the common item type, so a partial fetch sends all ids through a single
        // type.
        if (properties == IRepositoryItemService.COMPLETE){
            List<IItemHandle> handleList = Arrays.<IItemHandle>asList(itemHandles);
            List<Item> items;
            try {
				items = txMediator.fetchItems(handleList);
    		}
    		catch (UnsetConfigurationException e) {
    			items = new ArrayList<Item>(handleList.size());
    			for (int i=0; i<handleList.size(); i++) {
    				items.add(null);
    			}
    		}
            return buildFetchResult(itemHandles, items.toArray(new Item[items.size()]), properties, txMediator);  
        }else{

            ItemType itemType = (ItemType)getCommonItemType(itemHandles);
            List itemIds = new ArrayList(itemHandles.length);
            for(int i = 0; i < itemHandles.length; i++){
                IItemHandle itemHandle = itemHandles[i];
                itemIds.add(itemHandle.getItemId());
            }
            List items;
            try {
				items = txMediator.fetchItems(itemType, itemIds, properties);
    		}
    		catch (UnsetConfigurationException e) {
    			items = new ArrayList<Item>(itemIds.size());
    			for (int i=0; i<itemIds.size(); i++) {
    				items.add(null);
    			}
    		}
            // A null list from the mediator is passed on as a null fetch result rather than as an
            // empty one.
            if (items == null)
                return null;
            
            return buildFetchResult(itemHandles, (Item[]) items.toArray(new Item[items.size()]), properties, txMediator);
        }
        
    }

    public IAuditable fetchState(IAuditableHandle auditableHandle, String[] properties)
            throws TeamRepositoryException {
		// Fetches one specific state. The handle needs both an item id and a state id, and there
		// is no common-configuration fallback; a missing state becomes ItemNotFoundException.
		if (auditableHandle == null) {
			throw new IllegalArgumentException("Item Handle must not be null"); //$NON-NLS-1$
		}
		
		if (!isValidStateHandle(auditableHandle)) {
			throw new IllegalArgumentException("Item id and State id must not be null"); //$NON-NLS-1$
		}
		
		assertValidPropertyNames(auditableHandle.getItemType(), properties);
		
		//TBD include parent item types-properties as well
		final String[] expandedProperties = ItemUtil.expandPropertiesForStateExtensions(auditableHandle.getItemType(), properties);
		
		Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
		    public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		        return doFetchAuditableState((AuditableHandle)auditableHandle, expandedProperties, txMediator);
		    }

		});
		return (IAuditable)finalResult;
	}
	
	private IAuditable doFetchAuditableState(AuditableHandle auditableHandle, String[] properties, final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        Auditable anAuditableState = (Auditable) txMediator.fetchState(auditableHandle, properties);
        
        // The mediator's null means the requested state is absent; it is reported with the handle
        // that was asked for.
        if (anAuditableState == null) {
			// We thought this auditable state existed, but it doesn't.
			throw new ItemNotFoundException(auditableHandle);
		}
        return anAuditableState;
	}

	/**
	 * Fetch the historical states.
	 * @param auditableHandle
	 * @return auditable array
	 * @throws TeamRepositoryException 
	 */
    public IAuditableHandle[] fetchAllStates(IAuditableHandle auditableHandle)
			throws TeamRepositoryException {
		if (auditableHandle == null) {
			throw new IllegalArgumentException("Auditable Handle must not be null"); //$NON-NLS-1$
		}

		if (!isValidItemHandle(auditableHandle)) {
			throw new IllegalArgumentException("Item Id must not be null"); //$NON-NLS-1$
		}

		// Read-only; a single item with no states at all becomes ItemNotFoundException inside
		// doFetchAllAuditableStates.
		Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		        return doFetchAllAuditableStates((AuditableHandle)auditableHandle, txMediator);
		    }

		});
	    return (IAuditableHandle[]) finalResult;
	}
	
    /**
     * Fetch the historical states for multiple auditable handles.
     * @param auditableHandles
     * @return auditable array
     * @throws TeamRepositoryException 
     */
    public IAuditableHandle[] fetchMultipleAllStates(IAuditableHandle[] auditableHandles)
            throws TeamRepositoryException {
        if (auditableHandles == null) {
            throw new IllegalArgumentException("Auditable Handles must not be null"); //$NON-NLS-1$
        }

        // Empty input returns an empty array before any validation. There is no 2048-element limit
        // on this path.
        if (auditableHandles.length == 0) {
            return new IAuditableHandle[0];
        }
        
        // Every handle must have exactly the same item type as the first (equals, not the
        // shared-table test used elsewhere), and each must have an item id.
        IItemType t = auditableHandles[0].getItemType();
        for (IAuditableHandle h :auditableHandles) {
            if (!isValidItemHandle(h)) {
                throw new IllegalArgumentException("Item Id must not be null"); //$NON-NLS-1$
            }
            if (!h.getItemType().equals(t)) {
                throw new IllegalArgumentException("Differing item types found in 'auditableHandles':  '" +  //$NON-NLS-1$
                        t.getName() + "' and '" +  //$NON-NLS-1$
                        h.getItemType().getName() + "'"); //$NON-NLS-1$
            }
        }

        // Unlike the single-handle variant, the mediator result is cast and returned as is, with
        // no ItemNotFoundException when it is empty.
        Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doFetchAllAuditableStates(ItemUtil.cast(auditableHandles, AuditableHandle[].class), txMediator);
            }

        });
        return (IAuditableHandle[]) finalResult;
    }

	/**
	 * Fetch all historical states that were modified after the provided time
	 * @param auditableHandle
	 * @param modifiedSince
	 * @return
	 * @throws TeamRepositoryException 
	 */

	public IAuditableHandle[] fetchStatesModifiedSince(IAuditableHandle auditableHandle,
			final Timestamp modifiedSince) throws TeamRepositoryException {
		if (auditableHandle == null) {
			throw new IllegalArgumentException("Auditable Handle must not be null"); //$NON-NLS-1$
		}
		// Both the handle and the timestamp are required; the timestamp is passed unchanged to the
		// mediator.
		if (modifiedSince == null) {
			throw new IllegalArgumentException("Modified Since must not be null"); //$NON-NLS-1$
		}
		if (!isValidItemHandle(auditableHandle)) {
			throw new IllegalArgumentException("Item Id must not be null"); //$NON-NLS-1$
		}
		
		// When no state changed after modifiedSince, callers get ItemNotFoundException from
		// doFetchModifiedAuditableStatesSince rather than an empty array.
		Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		        return doFetchModifiedAuditableStatesSince( (AuditableHandle)auditableHandle, modifiedSince, txMediator);
		    }

		});
    return (IAuditableHandle[]) finalResult;
	}

    private IAuditableHandle[] doFetchAllAuditableStates(AuditableHandle auditableHandle, final IRepositoryDataMediator txMediator)
            throws TeamRepositoryException {
		// A null or empty history means the item is unknown, so ItemNotFoundException is thrown
		// here rather than an empty array returned.
		IItemHandle[] historiedItems = txMediator.fetchAllStates(auditableHandle);
		if (historiedItems == null || historiedItems.length == 0)
			throw new ItemNotFoundException(auditableHandle);
		return convertToAuditableArray(historiedItems);
	}
	
    private IAuditableHandle[] doFetchAllAuditableStates(AuditableHandle[] auditableHandles, final IRepositoryDataMediator txMediator)
            throws TeamRepositoryException {
        // The multi-handle form has no emptiness check and returns the mediator's handles cast to
        // auditable handles.
        IItemHandle[] historiedItems = txMediator.fetchAllStates(auditableHandles);
        return ItemUtil.cast(historiedItems, IAuditableHandle[].class);
    }
	

	private IAuditableHandle[] doFetchModifiedAuditableStatesSince(AuditableHandle auditableHandle,
			Timestamp modifiedSince, final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		IItemHandle[] historiedItems = txMediator.fetchStatesModifiedSince(auditableHandle, modifiedSince);
		if (historiedItems == null || historiedItems.length == 0)
			throw new ItemNotFoundException(auditableHandle);
		return convertToAuditableArray(historiedItems);
	}
	
	private IAuditableHandle[] convertToAuditableArray(IItemHandle[] historiedItems) {
		// Casts the array type through ItemUtil; the handles are passed on without further checks.
		return ItemUtil.cast(historiedItems, IAuditableHandle[].class);
	}




    public IAuditable[] fetchStates(IAuditableHandle[] auditableHandles, String[] properties)
            throws TeamRepositoryException {
        
        // Results are matched by state id, so each slot holds the exact state asked for, or null.
        IFetchResult fetchResult = fetchStatesPermissionAware(auditableHandles, properties);
        IAuditable[] result = new IAuditable[auditableHandles.length];
        populateResultArray(fetchResult, auditableHandles, result, true);
        return result;
	}	
	


    public IFetchResult fetchStatesPermissionAware(final IAuditableHandle[] auditableHandles, String[] properties)
            throws TeamRepositoryException {
        // The result is created before the argument checks. The checks run in this order: null,
        // empty, the 2048 limit, item and state ids, same hierarchy, then property names.
        IFetchResult result = RepositoryFactory.eINSTANCE.createFetchResult();
        if (auditableHandles == null) {
			throw new IllegalArgumentException("Item State Handles must not be null"); //$NON-NLS-1$
		} 
		if (auditableHandles.length == 0) {
            return result;
        }

        if (auditableHandles.length > 2048) {
        	String msg = "Auditable State Handle array cannot exceed {0} elements."; //$NON-NLS-1$
            throw new IllegalArgumentException(NLS.bind(msg,Integer.valueOf(2048)));
        }
		
		if (!isValidStateHandles(auditableHandles)) {
			throw new IllegalArgumentException("Item ID and State ID must not be null"); //$NON-NLS-1$
		}
		
		// Unlike fetchItemsPermissionAware, mixed hierarchies are always rejected here, even with
		// COMPLETE properties.
		if (!isSameItemType(auditableHandles)) {
			throw new IllegalArgumentException("Item Handles must be of the same item type or in the same hierarchy");
		}
        
        assertValidPropertyNames(auditableHandles, properties);

		
		//@TODO  There are consequences to this line.  The most restrictive "simpleContent" will end up getting used in all simple things. 
		final String[] expandedProperties = ItemUtil.expandPropertiesForStateExtensions(getCommonItemType((IItemHandle[]) auditableHandles), properties);
		
		// Read-only; doFetchStates passes no mediator to buildFetchResult, so states are never
		// looked up in the common configuration.
		Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doFetchStates(auditableHandles, expandedProperties, txMediator);
		    }

		});
        return (IFetchResult)finalResult;

	}
	
	/**
	 * @param handle1
	 * @param handle2
	 * @return true if the argument are in the same item hierarchy 
	 */
	private boolean sameHierarchy(IItemHandle handle1, IItemHandle handle2) {
	    // Two types count as the same hierarchy when the mapping service reports that they share a
	    // database table.
	    return getMappingService().sharesTable(handle1.getItemType(), handle2.getItemType());
	}
	
    private EClass baseClass(IItemType itemType) {
        // The table map for an item type gives the EClass stored in that table, which baseType
        // turns back into a registered item type.
        ItemTableMap tblMap = getMappingService().getTableMapFor(itemType);
        return tblMap.getItemClass();
    }

	private IItemType baseType(IItemType itemType) {
	    EClass baseClass = baseClass(itemType);
        // The lookup uses the EClass name together with its package nsURI, which is how the item
        // type registry identifies types.
        return IItemType.IRegistry.INSTANCE.getItemType(baseClass.getName(), baseClass.getEPackage().getNsURI());
	}

	// Compares each handle only with the first, so a pass means every handle shares a table with
	// the first one. Null or empty input counts as the same type.
	private boolean isSameItemType(final IItemHandle[] itemStateHandles) {
        if(itemStateHandles == null || itemStateHandles.length == 0)
    		return true;
    	
        IItemHandle first = itemStateHandles[0];
        IItemHandle next = null;
        for(int i=1; i < itemStateHandles.length; i++){
            next = itemStateHandles[i];
            if (!sameHierarchy(first, next))
                return false;
        }
        return true;
	}
    
    private IFetchResult doFetchStates(IAuditableHandle[] auditableHandles, String[] properties, final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        List<IAuditableHandle> handles = Arrays.<IAuditableHandle>asList(auditableHandles);
        // Fetches states by handle list; a null list is passed on as a null result.
        List<Item> itemStates = txMediator.fetchStates(handles, properties);
        
        if (itemStates == null)
            return null;
        // The Auditable[] array type matches the state results, and the null mediator turns off
        // the common-configuration retry.
        return buildFetchResult(auditableHandles, (Item[])itemStates.toArray(new Auditable[itemStates.size()]), properties, null);
        
    }
    
	// Deprecated path that returns the mediator's raw list. It does no property-name validation or
	// state-extension expansion, builds no fetch result, and rejects simple items; each handle
	// needs an item id and a state id.
	@Deprecated
	public IItem[] fetchStates2(final IItemHandle[] itemStateHandles, final String[] properties) throws TeamRepositoryException{
		if (itemStateHandles == null) {
			throw new IllegalArgumentException("Item State Handles must not be null"); //$NON-NLS-1$ 
		}

		if (itemStateHandles.length == 0) {
		    return new IItem[0];
		}
        if (itemStateHandles.length > 2048) {
        	String msg = "Item State Handles array cannot exceed {0} elements."; //$NON-NLS-1$
            throw new IllegalArgumentException(NLS.bind(msg,Integer.valueOf(2048)));
        }
		
		for (int i = 0; i < itemStateHandles.length; i++) {
            IItemHandle handle = itemStateHandles[i];
            if (handle == null) {
                throw new IllegalArgumentException("Item State Handle must not be null"); //$NON-NLS-1$
            }
            if (handle.getItemId() == null) {
                throw new IllegalArgumentException("Item ID not be null: " + handle.toString()); //$NON-NLS-1$
            }
            if (handle.getStateId() == null) {
                throw new IllegalArgumentException("State ID not be null: " + handle.toString()); //$NON-NLS-1$
            }
            if (handle.isSimple()) {
                throw new IllegalArgumentException("SimpleItems not supported: " + handle.toString()); //$NON-NLS-1$
            }
        }

        final List<IItemHandle> handlesList = Arrays.<IItemHandle>asList(itemStateHandles);
        IRepositoryRunnable<List<Item>> block = new IRepositoryRunnable<List<Item>>() {
            public List<Item> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return txMediator.fetchStates(handlesList, properties);
            }
        };

        IInternalPrimitiveTransactionService svc = getInternalTransactionService();
        // Read-only; a null list becomes an empty array. The result's length follows the
        // mediator's list, not the input order.
        List<Item> itemsList = svc.runInTransaction(true, block);
        if (itemsList == null)
            return new IItem[0];

        Item[] results = new Item[itemsList.size()];
        results = itemsList.toArray(results);
        return results;
	     
	}

	// Argument and write-access checks run before the writable transaction opens; the JazzUsers
	// permission is asserted inside it by doDeleteItem.
	public void deleteItem(final IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException("Item to be deleted must not be null");  //$NON-NLS-1$
		}
		if (!isValidItemHandle(itemHandle)) {
			throw new IllegalArgumentException("Item ID must not be null"); //$NON-NLS-1$
		}
		if (!itemHandle.isAuditable() && !itemHandle.isSimple())
			throw new IllegalArgumentException("DeleteItem() must be used on an Auditable or a Simple Item"); //$NON-NLS-1$
		assertWriteAllowed(itemHandle);

		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
		    public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		        doDeleteItem(itemHandle, txMediator);
		        return null;
		    }
		});
	}

	private void doDeleteItem(IItemHandle itemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        assertPermission("JazzUsers"); //$NON-NLS-1$
        ContributorHandle authenticatedContributorHandle = (ContributorHandle) getAuthenticatedContributor();
		// In deferred mode the delete is recorded in the transaction through deleteItemInTxn;
		// otherwise it is dispatched by handle kind to the auditable or simple delete.
		if (enableDeferredMode) {
			txMediator.deleteItemInTxn(itemHandle, authenticatedContributorHandle);
			return;
		}
		if (itemHandle.isAuditable())
			txMediator.delete((AuditableHandle)itemHandle, authenticatedContributorHandle);
		else
			txMediator.delete((SimpleItemHandle)itemHandle, authenticatedContributorHandle);
	}

	public boolean itemExists(final IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException("Item Handle must not be null");	 //$NON-NLS-1$
		}
		if (!isValidItemHandle(itemHandle)) {
			throw new IllegalArgumentException("Item ID must not be null"); //$NON-NLS-1$
		}
	    // The runnable can only return an Object, so the handle itself stands for "exists" and
	    // null for "absent". If the current configuration is unset and the common configuration
	    // lookup does not find the item, the held UnsetConfigurationException is rethrown.
	    Object result = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
            	UnsetConfigurationException originalException = null;
            	try {
            		if (txMediator.itemExists(itemHandle)) {
            			return itemHandle;
            		}
            	}
            	catch (UnsetConfigurationException e) {
            		originalException = e;
            	}
    	     	if (SimpleServerDescription.INSTANCE.isConfigurationAware() &&
    	     			itemHandle.getItemType().isStoreableInCommonConfiguration()) {
    	    		Callable<Boolean> block = new Callable<Boolean>() {
    	        		public Boolean call() throws TeamRepositoryException {
    	        			return txMediator.itemExists(itemHandle);
    	        		}
    	        	};
    	         	// The Boolean from the callable is unboxed here; a true result from the common
    	         	// configuration counts as existing.
    	         	boolean itemExistsInCommonConfiguration = runWithActiveConfiguration(block, getCommonConfiguration());
    	        	if (itemExistsInCommonConfiguration) {
    	                return itemHandle;
    	        	}
        			
    	     	}
        		if (originalException != null)
        			throw originalException;
    			return null;
            }
	    });
	    if(result == null)
	        return false;
	    else
	        return true;
	}
	
	/**
	 * Saves the working copy in the current transaction.
	 * @param workingCopy
	 * @return a handle to the new state
	 * @throws TeamRepositoryException
	 */
	public IItemHandle saveItemInTxn(final IItem workingCopy) throws TeamRepositoryException {
	    
		if (workingCopy == null) {
			throw new IllegalArgumentException("Item must not be null"); //$NON-NLS-1$
		}

		if (!isValidItemHandle(workingCopy)) {
			throw new IllegalArgumentException("Item id must not be null"); //$NON-NLS-1$
		}
		
		if (!workingCopy.isWorkingCopy()) 
		    throw new IllegalArgumentException("Item to be saved must be a working copy");
		if (workingCopy.isRedactedCopy())
		    throw new IllegalArgumentException("Item to be saved must not have been redacted");
        // The context check, the write-access check and the capture of the authenticated
        // contributor all happen before the writable transaction opens.
        checkContext(workingCopy);

        assertWriteAllowed(workingCopy);

        final IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();
        Object result = getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
        	public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        		return doSaveItemInTxn(workingCopy, authenticatedContributorHandle, txMediator, false /*dontDeleteHistory*/);
        	}
        });
		// The runnable returns the new state's id; the returned handle combines it with the
		// working copy's type and item id.
		UUID stateId = (UUID)result;

		return workingCopy.getItemType().createItemHandle(workingCopy.getItemId(), stateId);
	}
	
    // Collects the ids of the authenticated contributor's identities and passes null when there
    // are none. ContextVerifier then checks the working copy's context against those ids, the
    // query service and the read-only context manager.
    private void checkContext(IItem workingCopy) throws TeamRepositoryException {
        IServerQueryService queryService = getQueryService();
        IInternalReadOnlyContextManagerService internalContextManagerService = getInternalReadOnlyContextManagerService();
        
        List<IContributorIdentity> authenticatedContributorIds = getAuthenticatedContributorIdentities();
        UUID[] ids = null;
        if (authenticatedContributorIds != null) {
            ids = new UUID[authenticatedContributorIds.size()];
            int i=0;
            for (IContributorIdentity id : authenticatedContributorIds) {
                ids[i++] = id.getId();
            }
        }
        ContextVerifier.INSTANCE.checkContext(workingCopy, ids, queryService, internalContextManagerService);
    }

    // The JazzUsers permission is asserted inside the transaction on every save, before the
    // mediator stores the item with the content service and the deleteHistory flag.
    private UUID doSaveItemInTxn(IItem item, IContributorHandle authenticatedContributorHandle, IRepositoryDataMediator txMediator, boolean deleteHistory) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		return txMediator.saveItemInTxn(item, authenticatedContributorHandle, getContentService(), deleteHistory);
	}

	// Unlike deleteItem, this does not restrict the handle to auditables or simple items, and it
	// always uses the mediator's in-transaction delete, whatever the deferred-mode setting.
	public void deleteItemInTxn(final IItemHandle itemHandle) throws TeamRepositoryException {
	    if (itemHandle == null) {
			throw new IllegalArgumentException("Handle must not be null"); //$NON-NLS-1$
		}

		if (!isValidItemHandle(itemHandle)) {
			throw new IllegalArgumentException("Item id must not be null"); //$NON-NLS-1$
		}
		
		assertWriteAllowed(itemHandle);
        final IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();

		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                doDeleteItemInTxn(itemHandle, authenticatedContributorHandle , txMediator);
                return null;
            }
        });
	}
			
	private void doDeleteItemInTxn(IItemHandle itemHandle, IContributorHandle authContributorHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$
		txMediator.deleteItemInTxn(itemHandle, authContributorHandle);
	}

	public IAuditable deleteHistory(final IAuditableHandle auditableHandle)
			throws TeamRepositoryException {
		if (auditableHandle == null) {
			throw new IllegalArgumentException("Handle must not be null"); //$NON-NLS-1$
		}

		if (!isValidItemHandle(auditableHandle)) {
			throw new IllegalArgumentException("Item id must not be null"); //$NON-NLS-1$
		}
		
		// Write access is checked before the transaction; the permission check, fetch, save and
		// history deletion all run inside one writable transaction.
		assertWriteAllowed(auditableHandle);
        return getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<IAuditable>() {
            public IAuditable  run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doDeleteHistory(auditableHandle, txMediator);
            }
        });
	}
	
	// Steps: fetch the current complete item (if it is missing, nothing is done and null is
	// returned); reject a handle whose state is not the current one; clear the predecessor on a
	// working copy; flush this handle's pending changes; save with clearHistory; then delete the
	// history behind the new state.
	private IAuditable doDeleteHistory(IAuditableHandle auditableHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		assertPermission("JazzUsers"); //$NON-NLS-1$

	    Auditable auditable;
	    try {
	        auditable = (Auditable) doFetchItem((ItemHandle) auditableHandle, IRepositoryItemService.COMPLETE, txMediator);
	    } catch (ItemNotFoundException e) {
	        // nothing to do
	        return null;
	    }

	    if (!isAuditableCurrent((AuditableHandle)auditableHandle, auditable))
	        throw new IllegalArgumentException(Messages.getServerString("RepositoryItemService.DeleteHistoryItemNotCurrent")); //$NON-NLS-1$
	    
	    // need to set predecessor to null but only on the working copy
	    auditable = (Auditable) auditable.getWorkingCopy();
        auditable.setPredecessor(null);
	    // Pending changes for this handle are executed first so the save and the history deletion
	    // that follow work on what the transaction has already written.
	    if (txMediator.hasPendingChanges(auditableHandle))
	        txMediator.executePendingChanges();   // get all the pending changes out before  doing this...
	    auditable = doSaveAuditable(auditable, txMediator, true/*clearHistory*/);

		// doSave... sets the authenticated contributor directly in the auditable object,
		// here it is passed as a handle
	    ContributorHandle authenticatedContributorHandle = (ContributorHandle) getAuthenticatedContributor();
	    txMediator.deleteHistory((AuditableHandle)auditable.getItemHandle(), authenticatedContributorHandle);
	    return auditable;
	}

    // A handle without a state id is always treated as current; otherwise its state id must equal
    // the fetched item's state id.
    private boolean isAuditableCurrent(AuditableHandle auditableHandle, IAuditable auditable) {
        UUID auditableStateId = auditableHandle.getStateId();
        if (auditableStateId == null)
            return true;    // always current ...
        
        if (!auditable.getStateId().equals(auditableStateId))
            return false;
        
        return true;
    }
	
	public List<IItemHandle> statesSavedInTxn() throws TeamRepositoryException {
	    // The transaction check runs before the permission check; the list of saved states is then
	    // read through a writable transaction call.
	    getTransactionService().checkValidTransaction(4);
	    
        assertPermission("JazzUsers"); //$NON-NLS-1$

        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator)
                    throws TeamRepositoryException {
                return txMediator.statesSavedInTxn();
            }
        };

        Object finalResult = getInternalTransactionService().runInTransaction(false, block);
        return (List)finalResult;
	}

    // Appends to the caller's lists without clearing them. A null filter accepts every delete and
    // the latest state of every save; an IItemType filter keeps only instances of that type; an
    // IQuery filter is handled by ItemsModifiedByTxnAndQueried; any other filter is rejected.
    public void itemsModifiedInTxn(Object filter, final List<IItemHandle> itemsSaved, final List<IItemHandle> itemsDeleted) throws TeamRepositoryException {
        
        assertPermission("JazzUsers"); //$NON-NLS-1$
        
        IRepositoryDataMediator.PendingChangesVisitor visitor;
        if (filter == null) {
            visitor = new IRepositoryDataMediator.PendingChangesVisitor() {
                
                public void acceptDelete(IItemHandle handle) {
                    IItemType type = handle.getItemType();
                    // Deleted handles are rebuilt with a null state id, so they name the item
                    // rather than any particular state.
                    IItemHandle deletedHandle = type.createItemHandle(handle.getItemId(), null);
                    itemsDeleted.add(deletedHandle);
                }
                
                public void acceptState(IItem state, boolean isLatest) {
                    // Only the latest saved state of an item is reported, so an item saved several
                    // times in one transaction appears once.
                    if (!isLatest)
                        return;
                    IItemHandle handle = state.getItemHandle();
                    itemsSaved.add(handle);
                }
            };
        }
        else if (filter instanceof IItemType) {
            final IItemType typeFilter = (IItemType) filter;
            visitor = new IRepositoryDataMediator.PendingChangesVisitor() {
                
                public void acceptDelete(IItemHandle handle) {
                    if (!ItemUtil.isInstanceOf(typeFilter, handle))
                        return;
                    IItemType type = handle.getItemType();
                    IItemHandle deletedHandle = type.createItemHandle(handle.getItemId(), null);
                    itemsDeleted.add(deletedHandle);
                }
                
                public void acceptState(IItem state, boolean isLatest) {
                    if (!isLatest)
                        return;
                    
                    // toss it if not of the correct type
                    if (!ItemUtil.isInstanceOf(typeFilter, state))
                        return;
                    
                    IItemHandle handle = state.getItemHandle();
                    itemsSaved.add(handle);
                }
            };
            
        }
        else if (filter instanceof IQuery) {
            visitor = new ItemsModifiedByTxnAndQueried((IQuery)filter, itemsSaved, itemsDeleted);
        }
        else {
            throw new IllegalArgumentException("filter must be an IItemType or an IQuery, or null");
        }
        
        final IRepositoryDataMediator.PendingChangesVisitor finalVisitor = visitor;
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator)
                    throws TeamRepositoryException {
                txMediator.visitPendingChanges(finalVisitor);
                return null;
            }
        };

        // Visiting pending changes only reads them, so a read-only transaction call is used.
        getInternalTransactionService().runInTransaction(true, block);
    }

    public void abortTxnIfModified(final IManagedItemHandle requiredItemState) throws TeamRepositoryException {
        // The transaction check comes first, so an invalid transaction fails before the handle is
        // examined. The handle must carry both an item id and a state id.
        getTransactionService().checkValidTransaction(4);
        
        if (requiredItemState == null) {
            throw new IllegalArgumentException("Handle must not be null"); //$NON-NLS-1$
        }
        
        if (!isValidStateHandle(requiredItemState)) {
            throw new IllegalArgumentException("itemId and stateId must not be null"); //$NON-NLS-1$
        }
        
        IRepositoryRunnable block = new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator)
                    throws TeamRepositoryException {
                txMediator.abortTxnIfModified(requiredItemState);
                return null;
            }
        };
        
        getInternalTransactionService().runInTransaction(false, block);

    }
	
	// The checks run in this order: non-null, item id, working copy, auditable or simple, new
	// items complete, not redacted, context, write access. Existing items may be saved from a
	// partial working copy.
	public IManagedItem saveItem(final IManagedItem itemWorkingCopy) throws TeamRepositoryException {
		if (itemWorkingCopy == null) {
			throw new IllegalArgumentException("Item must not be null"); //$NON-NLS-1$
		}
		if (!isValidItemHandle(itemWorkingCopy)) {
			throw new IllegalArgumentException("Item id must not be null"); //$NON-NLS-1$
		}
		if (!itemWorkingCopy.isWorkingCopy()) 
		    throw new IllegalArgumentException("Item to be saved must be a working copy");
		
		if (!itemWorkingCopy.isSimple() && !itemWorkingCopy.isAuditable()) 
			throw new IllegalArgumentException("saveItem() must be used on an Auditable or a Simple Item"); //$NON-NLS-1$
		if (itemWorkingCopy.isNewItem() && !itemWorkingCopy.isComplete())
		    throw new IllegalArgumentException("New item to be saved must be complete");
        if (itemWorkingCopy.isRedactedCopy())
            throw new IllegalArgumentException("Item to be saved must not have been redacted");
		checkContext(itemWorkingCopy);
        assertWriteAllowed(itemWorkingCopy);
		IManagedItem finalResult = getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<IManagedItem>() {
            public IManagedItem  run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doSaveItem(itemWorkingCopy, txMediator);
            }
        });
        return finalResult;

	}
	
    private IManagedItem doSaveItem(IItem workingCopy, final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // In deferred mode only the state id comes back from the save, so the new state is fetched
        // again with the same property set the working copy carried.
        if (enableDeferredMode) {
            final IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();
            UUID stateId = doSaveItemInTxn(workingCopy, authenticatedContributorHandle, txMediator, false /*dontDeleteHistory*/);
            IItemType type = workingCopy.getItemType();
            IItemHandle handle = type.createItemHandle(workingCopy.getItemId(), stateId);
            String[] propertiesToFetch = ItemFetchUtils.getFetchItemProperties(workingCopy);
            Item  item= txMediator.fetchItem((ItemHandle)handle, propertiesToFetch);      // saveItemInTxn() only returns the state id, so fetch the saved state
            return (IManagedItem)item;
        }
       
        IItem item = null;
        // In immediate mode the save is dispatched by kind: auditables go through successor
        // creation and simple items through create or update.
        if (workingCopy.isAuditable()) {
            item = doSaveAuditable( (Auditable)workingCopy, txMediator, false /*deleteHistory*/);
        } else {
            item = doSaveSimpleItem((SimpleItem) workingCopy, txMediator);
        }

        if (item != null) {
            // For a partial working copy the saved item is copied and every persistent feature the
            // working copy did not set is unset, so the caller gets back the same partial shape.
            // Example: a working copy that set only name and owner returns a state with just those
            // two set.
            if (!workingCopy.isComplete()) {
                // need to punch holes
                item = (IItem) EcoreUtil.copy((EObject) item);   // make the return value writeable
                
                EObject orig = (EObject) workingCopy;
                EObject newState = (EObject) item;
                for (Iterator iter = orig.eClass().getEAllStructuralFeatures().iterator(); iter.hasNext();) {
                    EStructuralFeature feature = (EStructuralFeature) iter.next();
                    if (ItemUtil.isPersistent(newState.eClass(), feature) && !orig.eIsSet(feature)) {
                        newState.eUnset(feature);
                    }
                }
            }
            
            // must ensure that the whole ball of wax has protection by the time we return - can't have
            // a scenario where we do a ondemand retrieval of something out of here and it doesn't have proper protection
            item.makeImmutable();       // make it really immutable
            item.protect();
        }
        return (IManagedItem)item;
    }

    // Clones the working copy, fixes helper ids, builds the full state, creates a successor with a
    // new state id and stamp, then applies any requested state id or modified time, clears
    // depth-zero reference ids, saves content, and finally creates or updates the auditable.
    private Auditable doSaveAuditable(Auditable auditableWorkingCopy, IRepositoryDataMediator txMediator, boolean clearHistory) throws TeamRepositoryException {
        assertPermission("JazzUsers"); //$NON-NLS-1$

        // The changes to helper ids and the later merging work on this clone, so the caller's
        // working copy is not touched.
        Auditable tempAuditableWorkingCopy = cloneAuditable(auditableWorkingCopy);
        // if creating a new state, set said new state as input to all Abstract*State helper objects
        // else make sure all input to all Abstract*State helper objects have same ID as this auditable
        ItemEmfUtils.setIdOfAllHelpers(tempAuditableWorkingCopy, auditableWorkingCopy.isNewItem());
        
        // tempAuditableWorkingCopy may not be in fully fleshed out state - fetch the full state and
        // produce a new item that is full with tempAuditableWorkingCopy's changes 
        Auditable fullItem = (Auditable) convertItemToFullState(tempAuditableWorkingCopy, txMediator);
        
        
        // The successor gets a fresh state id, the modifying contributor and the current
        // timestamp; the requested overrides below are applied after it, so they replace those
        // generated values.
        Auditable newState = createAuditableSuccessor(fullItem, tempAuditableWorkingCopy, clearHistory);
        
        UUID requestedStateId = auditableWorkingCopy.getRequestedStateId();
        if (requestedStateId != null)
                   newState.setStateId(requestedStateId);
        Timestamp requestedModified = auditableWorkingCopy.getRequestedModified();
        if (requestedModified != null)
                   newState.setModified(requestedModified);
        
        // clears the ids of all depth zero feature properties
        ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero((EObject) newState, null);
        
        
        // Content is saved before the mediator writes the item in both branches. New items also
        // get a null predecessor and use create instead of save.
        if (auditableWorkingCopy.isNewItem()) {
            newState.setPredecessor(null);
            getContentService().saveAllContent(newState, txMediator);
            txMediator.createAuditable(newState);
        } else {
            getContentService().saveAllContent(newState, txMediator);
            txMediator.saveAuditable(newState);
        }
        
        return newState;
    }

    // EcoreUtil.copy carries over the persistent features; the working-copy predecessors and the
    // working-copy and redacted flags are set on the clone explicitly.
    private Auditable cloneAuditable(Auditable auditable) {
        Auditable clonedAuditable = (Auditable)EcoreUtil.copy((EObject)auditable);
        // post-clone, need to copy over non-persistent properties, part
        // of clone for convenience
        clonedAuditable.setWorkingCopyMergePredecessor(auditable.getWorkingCopyMergePredecessor());
        clonedAuditable.setWorkingCopyPredecessor(auditable.getWorkingCopyPredecessor());
        clonedAuditable.setWorkingCopy(auditable.isWorkingCopy());
        clonedAuditable.setRedactedCopy(auditable.isRedactedCopy());

        return clonedAuditable;
    }

    // Complete items are returned as they are. Otherwise the complete base state is fetched (for
    // an auditable working copy, the state it was taken from) and every persistent feature the
    // partial state has set is copied over it. Example: a partial state with only description set
    // yields the full base state with the new description.
    private Item convertItemToFullState(Item partialState, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        if (partialState.isComplete())
            return partialState;
        
        // the predecessor here could be a partial state, create a handle to what gets fetched by a normal fetch
        ItemHandle baseState =  null;
        if(partialState instanceof Auditable && ((Auditable)partialState).isWorkingCopy()){
            baseState = ItemUtil.createItemHandle((ItemType)partialState.getItemType(), partialState.getItemId(), ((Auditable)partialState).getWorkingCopyPredecessor());
        } else{
            baseState = partialState;
        }
        
        Item fullBaseState = null;
        if (baseState.isAuditable()) { 
            fullBaseState = (Item) fetchState((IAuditableHandle)baseState, IRepositoryItemService.COMPLETE);
        }else{
            fullBaseState = (Item) fetchItem(baseState, IRepositoryItemService.COMPLETE);
        }
        
        // Both objects are copied, so neither the fetched base state nor the caller's partial item
        // is changed by the merge.
        EObject fullBaseStateEObject = EcoreUtil.copy((EObject) fullBaseState);
        EObject partialStateEObject = EcoreUtil.copy((EObject) partialState);

        
        // set up the predecessor state to the partial state before copying over the settings.  You never know
        // what the partial state will have (it might have a lot of the full/complete state when we think of it).
        if (fullBaseState.isSimple())
            ((SimpleItem)fullBaseStateEObject).setPredecessor(((SimpleItem)partialState).getPredecessor());
        
        // now set the data from partialState over top of fullBaseState
        for (Iterator iter = partialStateEObject.eClass().getEAllStructuralFeatures().iterator(); iter.hasNext();) {
            EStructuralFeature feature = (EStructuralFeature) iter.next();
            // set anything that is meaningfully set on the partial state
            // ignore any settings on feature that is not in full base state 
            if (ItemUtil.isPersistent(fullBaseStateEObject.eClass(), feature) && partialStateEObject.eIsSet(feature)) {
                fullBaseStateEObject.eSet(feature, partialStateEObject.eGet(feature));
            }
        }
        
        return (Item) fullBaseStateEObject;
    }

    // Normal saves make the working copy's predecessor the real predecessor and clear the
    // working-copy pointer. With clearHistory the real predecessor is null and the working-copy
    // pointer is kept. In both cases the merge predecessor moves from the working-copy field to
    // the persistent one.
    private Auditable createAuditableSuccessor(Auditable fullWorkingCopy, Auditable passedInWorkingCopy, boolean clearHistory) throws TeamRepositoryException {
        Auditable successorState = createItemSuccessor(fullWorkingCopy);

        successorState.setWorkingCopy(false);  // not a working copy 

        if (clearHistory) {
            successorState.setPredecessor(null);
            // even when clearing history, the working copy's predecessor pointer cannot be trashed
            successorState.setWorkingCopyPredecessor(passedInWorkingCopy.getWorkingCopyPredecessor());
        } else {
            // normal set up of predecessor/successor when we're making a new state
            successorState.setPredecessor(passedInWorkingCopy.getWorkingCopyPredecessor());
            successorState.setWorkingCopyPredecessor(null);
        }
        
        // merge predecessor is saved "in place"
        successorState.setMergePredecessor(passedInWorkingCopy.getWorkingCopyMergePredecessor());
        successorState.setWorkingCopyMergePredecessor(null);
        
        return successorState;
    }
    
    // when we clone the working copy, we get all the values of it in the
    // successor.  Must get to the working copy stuff just the way you want
    // for the successored copy
    private <I extends ManagedItem> I createItemSuccessor(I aItem) throws TeamRepositoryException {
        I successorState = (I) EcoreUtil.copy((EObject)aItem);
        populateBaseItemFields(successorState);
        return successorState;
    }

    private void populateBaseItemFields(ManagedItem aItem) throws TeamRepositoryException {
        // The contributor is read from the current context each time, so the same thread within
        // one transaction stamps the same contributor.
        final IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();
        populateBaseItemFields(aItem,authenticatedContributorHandle);
    }
    
    private void populateBaseItemFields(ManagedItem aItem, IContributorHandle authenticatedContributorHandle) throws TeamRepositoryException {
        // Every call generates a new random state id. The timestamp comes from ITimeService, not
        // from the local clock.
        aItem.setStateId(UUID.generate());
        aItem.setModifiedBy(authenticatedContributorHandle);
        Timestamp timestamp = getService(ITimeService.class).getCurrentTimestamp();
        aItem.setModified(timestamp);
        aItem.fixDerivedProperties();
        
    }

    // Works on a clone. A requested state id equal to the predecessor is rejected; for example,
    // asking for the same id the item currently has would fail. Items in their initial state are
    // created, all others updated.
    private SimpleItem doSaveSimpleItem(ISimpleItem item, final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
    	assertPermission("JazzUsers"); //$NON-NLS-1$
    	
        // clearing IDs internal to collection items of the Abstract*State helper objects based on if the 
        // AbstractSimpleItemState has State ID populated or not
        SimpleItem itemData = cloneSimpleItem((SimpleItem)item);
        ItemEmfUtils.setIdOfAllHelpers(itemData, item.isNewItem());
        
        // do some error checking
        UUID requestedStateId = item.getRequestedStateId();
        if (requestedStateId != null && requestedStateId.equals(itemData.getPredecessor()))
            throw new TeamRepositoryException ("You must request a different state id when saving a new state");

        Timestamp requestedModified = item.getRequestedModified();

        SimpleItem result;
        if (itemData.isInitialState())
            result =  doCreateSimpleItem(itemData, requestedStateId, requestedModified, txMediator); 
        else
            result = doUpdateSimpleItem(itemData, requestedStateId, requestedModified, txMediator);

        return result;
    }
    
    // Predecessor and the working-copy and redacted flags are set on the clone explicitly after
    // the EMF copy.
    private SimpleItem cloneSimpleItem(SimpleItem simpleItem) {
        SimpleItem clonedSimpleItem = (SimpleItem)EcoreUtil.copy((EObject)simpleItem);
        // post-clone, need to copy over non-persistent properties, part
        // of simpleItem for convenience
        clonedSimpleItem.setPredecessor(simpleItem.getPredecessor());
        clonedSimpleItem.setWorkingCopy(simpleItem.isWorkingCopy());
        clonedSimpleItem.setRedactedCopy(simpleItem.isRedactedCopy());
        return clonedSimpleItem;
    }

    // Changes the clone it receives in place: base fields first, then the requested state id and
    // modified time override them, then depth-zero reference ids are cleared before content and
    // item are saved.
    private SimpleItem doCreateSimpleItem(SimpleItem simpleItem, UUID requestedStateId, Timestamp requestedModified, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        populateBaseItemFields(simpleItem);
        simpleItem.setWorkingCopy(false);
        if (requestedStateId != null)
            simpleItem.setStateId(requestedStateId);
        if (requestedModified != null)
            simpleItem.setModified(requestedModified);
        
        // clears the ids of all depth zero feature properties
        ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero((EObject) simpleItem, null);

        getContentService().saveAllContent(simpleItem, txMediator);
        txMediator.createSimpleItem(simpleItem);
        return simpleItem;
    }


    // Fills in the full state first, then stamps base fields and requested overrides on it. The
    // mediator's updateSimpleItem result, rather than the local newState, is what the caller
    // receives.
    private SimpleItem doUpdateSimpleItem(SimpleItem simpleItem, UUID requestedStateId, Timestamp requestedModified, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        SimpleItem newState = (SimpleItem) convertItemToFullState(simpleItem, txMediator);
        populateBaseItemFields(newState);
        newState.setWorkingCopy(false);
        if (requestedStateId != null)
            newState.setStateId(requestedStateId);
        if (requestedModified != null)
            newState.setModified(requestedModified);

        
        // clears the ids of all depth zero feature properties
        ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero((EObject) newState, null);

        getContentService().saveAllContent(simpleItem, txMediator);
        newState = txMediator.updateSimpleItem(newState);
        return newState;
    }
    
    // Package-visible accessor for the internal content service that saves content and unclaims it
    // in removeContentFromItem.
    IInternalContentService getContentService() {
        return getService(IInternalContentService.class);
        
    }

    // Only the item id is required; a missing state id is acceptable here.
    private boolean isValidItemHandle(IItemHandle itemHandle) {
        if(itemHandle == null || itemHandle.getItemId() == null)
            return false;
        return true;
    }
    
    // The first null handle or missing item id makes the whole array invalid.
    private boolean isValidItemHandles(IItemHandle[] itemHandles) {
        for(int i = 0; i < itemHandles.length; i++){
            IItemHandle itemHandle = itemHandles[i];
            if(itemHandle == null || itemHandle.getItemId() == null)
                return false;
        }
        return true;
    }
    
    // State handles need both the item id and the state id.
    private boolean isValidStateHandle(IItemHandle handle) {
		if(handle == null || handle.getItemId() == null || handle.getStateId() == null)
			return false;
		return true;
	}
	
	private boolean isValidStateHandles(IAuditableHandle[] auditableHandles) {
		for(int i = 0; i < auditableHandles.length; i++){
			IAuditableHandle auditableHandle = auditableHandles[i];
			if(auditableHandle == null || auditableHandle.getItemId() == null || auditableHandle.getStateId() == null)
				return false;
		}
		return true;
	}


	// The reference check against COMPLETE skips the type computation; otherwise the names are
	// checked against the handles' common type.
	private void assertValidPropertyNames(IItemHandle[] handles, String[] properties) {
        if (properties == COMPLETE)
            return;
        
        IItemType commonType = getCommonItemType(handles);
        assertValidPropertyNames(commonType, properties);
    }


    private void assertValidPropertyNames(IItemType itemType, String[] properties) {
        if (properties == COMPLETE)
            return;
        
        // Each name must be among the fetch names valid for this type; the first invalid name
        // throws, naming both the property and the type.
        List validPropertyNames = ItemUtil.getValidFetchPropertyNames((ItemType) itemType); 
        for (int i = 0; i < properties.length; i++) {
        	if (!validPropertyNames.contains(properties[i])) {
            String message = NLS.bind("Invalid property name list. The property list includes the name \"{0}\" but that is not a valid property for the {1} item type.",
            		properties[i], ItemUtil.itemType2String(itemType));
        	throw new IllegalArgumentException(message);
        	}
        }
    }


    private void assertWriteAllowed(IItemHandle itemHandle)
            throws TeamRepositoryException {
        
        // Access rules are delegated to IRepositoryItemAccessValidationService, which throws when
        // writing is not allowed.
        getItemAccessValidationService().assertWrite(itemHandle);
    }


    // Returns an empty array when no records exist; otherwise one message per package whose
    // version differs, keyed by nsURI. Packages missing from either side produce no message here.
    public String[] validatePackages() throws TeamRepositoryException {
    	Map urisToPackages = getComponentPackages();
        
        Map<String, String> allErrors = new HashMap<String,String>(5);
        IItem[] serverVersionRecords = fetchAllServerVersionRecords();
        if (serverVersionRecords == null || serverVersionRecords.length == 0) {
            return allErrors.values().toArray(new String[allErrors.values().size()]);
        }
        
        Map<String, String> versionMismatchErrors = compareDatabaseAndServerVersions(urisToPackages, serverVersionRecords);
        allErrors.putAll(versionMismatchErrors);

        return allErrors.values().toArray(new String[allErrors.values().size()]);
    }

    private IItem[] fetchAllServerVersionRecords() throws TeamRepositoryException {
        IServerQueryService queryService = getQueryService();
        IItemQuery allServerVersionRecordsQuery = createAllServerVersionRecordsQuery();
        // The query yields handles only. The result is closed in finally even if toList fails, and
        // no records gives null rather than an empty array, so callers check for both.
        IItemQueryResult aResult = queryService.queryItems(allServerVersionRecordsQuery, IServerQueryService.EMPTY_PARAMETERS);
        
        List serverVersionRecordHandles;
        try {
            serverVersionRecordHandles = aResult.toList();
        } finally {
            aResult.close();
        }
        if (serverVersionRecordHandles == null || serverVersionRecordHandles.size() == 0)
            return null;
        
        final IItemHandle[] itemHandles = (IItemHandle[]) serverVersionRecordHandles.toArray(new IItemHandle[serverVersionRecordHandles.size()]);
        
        // The records are read through doFetchItems directly, so the public 2048-element limit and
        // handle validation do not apply; only retrieved items are returned and not-found ones are
        // left out.
        IFetchResult fetchResult = (IFetchResult)getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doFetchItems(itemHandles, IRepositoryItemService.COMPLETE, txMediator);
            }
        });

        return fetchResult.getRetrievedItems().toArray(new Item[0]);
    }

    // Like checkServerVersionRecords, it removes matched URIs from the map it is given. Records
    // whose package is not installed are ignored, and a version difference yields a message built
    // from the package id and the installed and database versions.
    private Map<String, String> compareDatabaseAndServerVersions(Map urisToPackages, IItem[] serverVersionRecords) {
        Map<String,String> errors = new HashMap<String,String>(5);

        ServerVersionRecord serverVersionRecord = null;
        for(int i =0; i < serverVersionRecords.length; i++){
            serverVersionRecord = (ServerVersionRecord)serverVersionRecords[i];
            EPackage ePackage = (EPackage)urisToPackages.remove(serverVersionRecord.getVerticalId());

            if (ePackage != null) {
                String loadedVersion = getModelVersion(ePackage);
                if (!loadedVersion.equals(serverVersionRecord.getVerticalVersion())) {
                    StringBuffer buffer = new StringBuffer();
                    String pattern = Messages.getServerString("RepositoryItemService.ComponentVersionMismatchInfo");
                    String message = NLS.bind(pattern, serverVersionRecord.getVerticalId(), new Object[] {loadedVersion, serverVersionRecord.getVerticalVersion()});
                    buffer.append(message);
                    errors.put(ePackage.getNsURI(), buffer.toString());
                }
            }
        }
        return errors;
    }


    /**
     * Depending on the setVersions map passed in this method can be any one of two things:
     * It can be updating the ServerVersionRecords with the setVersions map provided or,
     * It also can be the user upgrading from an old DB and needs to add all the version records into the DB
     * 
     */
    public void updateServerVersionRecords(Map<String, String> versions) throws TeamRepositoryException {
        // A null map means the full path: validate, then create records and run initializers. A
        // non-null map updates or creates only the records named in it.
        if (versions == null) {
            updateAllVersionRecordsAndInitDb();
        } else {
            updateSelectedVersionRecords(versions);
        }
    }

    
    private void updateAllVersionRecordsAndInitDb() throws TeamRepositoryException {
        //load all the packages of the components installed, this should be similar to the second part of startup
        Map urisToPackages = getComponentPackages();
        // false means the installed component versions do not match the database
        boolean samePackageVersions = doValidateInstalledComponents(urisToPackages);
        // Proceeds only when versions match or no records exist. By then the map holds only the
        // packages without a record, since validation removed the matched ones.
        if (samePackageVersions)
            doUpdateServerVersionRecordsAndInitializeComponents(urisToPackages);
        
        return;
    }


    private void updateSelectedVersionRecords(Map<String, String> versions) throws TeamRepositoryException {        
        
        IItem[] serverVersionRecords = fetchAllServerVersionRecords();

        // With no records at all this returns at once, so even keys for new packages create
        // nothing.
        if (serverVersionRecords == null || serverVersionRecords.length == 0)
            return;

        // The capacity of twice the record count plus one keeps the index from being resized while
        // it is filled.
        Map<String, ServerVersionRecord> verticalIds = new HashMap<String, ServerVersionRecord>(serverVersionRecords.length * 2 + 1);
        for (IItem item : serverVersionRecords) {
            ServerVersionRecord svr = (ServerVersionRecord)item;
            verticalIds.put(svr.getVerticalId(), svr);
        }

        for (Map.Entry<String, String> version : versions.entrySet()) {
            if ( verticalIds.containsKey(version.getKey())) {
                // we want to update an existing SVR
                String newVersion = version.getValue();
                // A null version for an existing record leaves that record unchanged.
                if (newVersion == null)
                    continue;
                ServerVersionRecord svr = verticalIds.get(version.getKey());
                ServerVersionRecord workingCopy = (ServerVersionRecord) svr.getWorkingCopy();
                workingCopy.setVerticalVersion(newVersion);
                // The record's working copy is saved through saveItem, so the public working-copy,
                // context, write-access and permission checks apply.
                saveItem(workingCopy);
            }
            else {
                // create an SVR for the new package
                EPackage ePackage = getService(IComponentService.class).getPackage(version.getKey());
                createServerVersionRecord(ePackage);
            }
        }
    }
        
    private void doUpdateServerVersionRecordsAndInitializeComponents(Map<String, EPackage> urisToPackages) throws TeamRepositoryException {
        List<String> installedPackages = getInstalledPackages();
        List<EPackage> packagesToInstall = new ArrayList<EPackage>(5);
        List<String> schemasNotPresentInDatabase = new ArrayList<String>(5);

        Set<Map.Entry<String, EPackage>> entries = urisToPackages.entrySet();
        for (Map.Entry<String,EPackage> entry : entries) {
            String packageURI = entry.getKey();
            // Packages whose schema is installed get records and initializers through
            // initNewRepository; the others are only logged as not installed.
            if (installedPackages.contains(packageURI)) {
                EPackage packageToInstall = entry.getValue();
                packagesToInstall.add(packageToInstall);
            } else {
                schemasNotPresentInDatabase.add(packageURI);
            }
        }
        
        if (packagesToInstall.size() != 0) {
            initNewRepository(packagesToInstall);
        }

        if (schemasNotPresentInDatabase.size() == 0)
            return;        

        logErrorForUninstalledComponents(schemasNotPresentInDatabase);
    }
    
    public void removeServerVersionRecord(String componentId) throws TeamRepositoryException {
        // Finds the record by exact vertical-id match; when there is none, nothing is deleted and
        // no exception is thrown.
        ServerVersionRecord recordToRemove = fetchServerVersionRecordForComponent(componentId);
        if (recordToRemove == null)
            return;

        // The record itself serves as the handle, so deleteItem's validation, write-access check
        // and permission check apply.
        deleteItem(recordToRemove);
    }
    
    public boolean isServerVersionRecordPresentForComponent(String componentId) throws TeamRepositoryException {
        ServerVersionRecord record = fetchServerVersionRecordForComponent(componentId);
        return record != null;
    }
    
    // A linear scan over all records that returns the first with an equal vertical id, or null.
    private ServerVersionRecord fetchServerVersionRecordForComponent(String componentId) throws TeamRepositoryException {
        IItem[] serverVersionRecords = fetchAllServerVersionRecords();
        if (serverVersionRecords == null || serverVersionRecords.length == 0)
            return null;

        for (IItem item : serverVersionRecords) {
            ServerVersionRecord versionRecord = (ServerVersionRecord)item;
            if (versionRecord.getVerticalId().equals(componentId))
                return versionRecord;
        }
        return null;
    }


    private IRepositoryItemAccessValidationService getItemAccessValidationService() {
        return getService(IRepositoryItemAccessValidationService.class);

    }
    
    /**
     * Update an existing state with a copy of a working copy
     *
     * @param originalState state to update
     * @param workingCopy working copy to copy over the state
     * @throws TeamRepositoryException
     */
    public void updateState(
            final IItem originalState,
            final IItem workingCopy
            ) throws TeamRepositoryException {
        if (originalState == null) {
            throw new IllegalArgumentException("originalState cannot be null");
        }
        if (workingCopy == null) {
            throw new IllegalArgumentException("workingCopy cannot be null");
        }
        if (!workingCopy.isWorkingCopy()) {
            throw new IllegalArgumentException("workingCopy must be a workingCopy");
        }
        
        if (workingCopy.isRedactedCopy())
            throw new IllegalArgumentException("Item to be updated must not have been redacted");
        
        // No context, write-access or permission check is made here. The mediator is cast to
        // IMigrationMediator, so a mediator that does not implement it fails with
        // ClassCastException.
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {

            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                ((IMigrationMediator)txMediator).updateState((Item)originalState, (Item)workingCopy);
                return null;
            }
        });
    }

    public IItemQueryResult fetchDeletedItems(final IItemType itemType, final Timestamp deletedAfter, final Timestamp deletedBefore) throws TeamRepositoryException {
        if (itemType == null) {
            throw new IllegalArgumentException("itemType cannot be null");
        }
        
        // At least one of the two bounds is needed; either one alone is accepted and passed to the
        // mediator as given.
        if (deletedAfter == null && deletedBefore == null) {
            throw new IllegalArgumentException("deletedAfter and deletedBefore cannot both be null");
        }
        
        IInternalPrimitiveTransactionService transactionService = getInternalTransactionService();
        // Calls are rejected when the current transaction type is 1, which the message describes
        // as the caller not being inside a transaction.
        if (1 == transactionService.currentTransactionType()) {
            throw new IllegalStateException("The caller of this method must be inside a transaction.");
        }

        IItemQueryResult finalResult = transactionService.runInTransaction(true, new IRepositoryRunnable<IItemQueryResult>() {
            public IItemQueryResult run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return txMediator.fetchDeletedItems(itemType, deletedAfter, deletedBefore);
            }
        });
        return finalResult;
    }

    private IJPIMappingService getJPIMappingService() {
    	return getService(IJPIMappingService.class);
    }
    
    public void activateJPIMappings() throws InternalRepositoryException {
    	// Activation starts the URL rewriter registry before giving the mapping service to the
    	// shared mediator dependencies; deactivateJPIMappings removes it and stops the registry in
    	// the reverse order.
    	RepositoryItemURLRewriterRegistry.INSTANCE.start();
    	MediatorDependencies mediatorDependencies = getComponentMetadataProviderManagerService().getMediatorDependencies();
    	mediatorDependencies.setJPIMappingService(getJPIMappingService());
    }

    public void deactivateJPIMappings() throws InternalRepositoryException {
    	MediatorDependencies mediatorDependencies = getComponentMetadataProviderManagerService().getMediatorDependencies();
    	mediatorDependencies.setJPIMappingService(null);
    	RepositoryItemURLRewriterRegistry.INSTANCE.stop();
    }

    public IManagedItem removeContentFromItem(final IManagedItem itemWorkingCopy, final IContent content)
            throws TeamRepositoryException {
        // Validation runs before the transaction. Unclaiming the content and saving the working
        // copy then happen in the same writable transaction, so both take effect or neither does.
        validateReadyToRemoveContent(itemWorkingCopy, content);

        IManagedItem finalResult = getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<IManagedItem>() {
            public IManagedItem  run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                getContentService().unclaimContent(content);
                return doSaveItem(itemWorkingCopy, txMediator);
            }
        });
        return finalResult;
    }

    // Repeats saveItem's checks, then requires that the working copy no longer holds the content
    // anywhere and that the content object has no EMF container.
    private void validateReadyToRemoveContent(IManagedItem  itemWorkingCopy, IContent content) throws TeamRepositoryException {
        if (!isValidItemHandle(itemWorkingCopy)) {
            throw new IllegalArgumentException("itemWorkingCopy must be valid");
        }
        
        if (content == null) {
            throw new IllegalArgumentException("content must not be null");
        }
        
        
        if (!itemWorkingCopy.isWorkingCopy()) 
            throw new IllegalArgumentException("Item to be saved must be a working copy");
        
        if (!itemWorkingCopy.isSimple() && !itemWorkingCopy.isAuditable()) 
            throw new IllegalArgumentException("saveItem() must be used on an Auditable or a Simple Item"); //$NON-NLS-1$
        
        if (itemWorkingCopy.isNewItem() && !itemWorkingCopy.isComplete())
            throw new IllegalArgumentException("New item to be saved must be complete");
        if (itemWorkingCopy.isRedactedCopy())
            throw new IllegalArgumentException("Item to be saved must not have been redacted");

        checkContext(itemWorkingCopy);
        assertWriteAllowed(itemWorkingCopy);
        
        EObject obj = (EObject) itemWorkingCopy;
        recursiveCheckForContent(obj, content);
        
        if ( ((ContentImpl) content).eContainer() != null)
            throw new IllegalArgumentException("The content must be based off of the working copy");
    }

    // Walks every structural feature, matching content by content id. List members that are
    // EObjects are searched recursively; single-valued features are checked only directly and not
    // descended into.
    private void recursiveCheckForContent(EObject obj, IContent content) {
        EClass cls = obj.eClass();
        for (EStructuralFeature feature : cls.getEAllStructuralFeatures()) {
            if (feature.isMany()) { 
                List manyVal = (List) obj.eGet(feature);
                for (Iterator<Object> listMember = manyVal.iterator(); listMember.hasNext(); ) {
                    Object objListMember = listMember.next();
                    if (objListMember instanceof IContent) {
                        IContent foundContent = (IContent) objListMember;
                        if (foundContent.getContentId().equals(content.getContentId())) {
                            throw new IllegalArgumentException("working copy cannot contain content");
                        }
                    } else if (objListMember instanceof EObject) {
                        EObject helperObj = (EObject) objListMember;
                        recursiveCheckForContent(helperObj, content);
                    }
                }
            } else {
                Object featureVal = obj.eGet(feature);
                if (featureVal instanceof IContent) {
                    IContent foundContent = (IContent) featureVal;
                    if (foundContent.getContentId().equals(content.getContentId())) {
                        throw new IllegalArgumentException("working copy cannot contain content");
                    }
                }
            }
        }
    }

    // Only a null handle is rejected before the write check; the permission assertion and the
    // mediator call run inside the writable transaction.
    public void deleteAllStates(final IConfigurationAwareItemHandle itemHandle) throws TeamRepositoryException {
        if (itemHandle == null) {
            throw new IllegalArgumentException("itemHandle must not be null");
        }
        assertWriteAllowed(itemHandle);
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                doDeleteAllStates(itemHandle, txMediator);
                return null;
            }
        });
    }

    private void doDeleteAllStates(IConfigurationAwareItemHandle itemHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        assertPermission("JazzUsers"); //$NON-NLS-1$
        ContributorHandle authenticatedContributorHandle = (ContributorHandle) getAuthenticatedContributor();
        txMediator.deleteAllStates(itemHandle, authenticatedContributorHandle);
    }

	@Override
	public List<ConfigurationAndTimestamp> getPredecessorConfigurations(
			final IConfigurationAwareItemHandle stateHandle,
			final IConfiguration configuration) throws TeamRepositoryException {
        // The handle must carry item and state ids and a configuration is required; the lookup
        // runs read-only.
        if (!isValidStateHandle(stateHandle)) {
            throw new IllegalArgumentException("stateHandle must not be null and must contain a stateId");
        }
        if (configuration == null) {
            throw new IllegalArgumentException("configuration must not be null");
        }
         
        return getInternalTransactionService().runInTransaction (
                true, new IRepositoryRunnable<List<ConfigurationAndTimestamp>>() {
                    public List<ConfigurationAndTimestamp> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                        return txMediator.getPredecessorConfigurations(stateHandle, configuration);
                    }
                });
        
	}

	@Override
	public void setPredecessorConfiguration(final IConfigurationAwareItemHandle itemHandle, final IConfigurationHandle predecessorConfiguration) throws TeamRepositoryException {
        // Only the item id is validated, and the permission is asserted before the writable
        // transaction that records the predecessor configuration.
        if (!isValidItemHandle(itemHandle)) {
            throw new IllegalArgumentException("itemHandle must not be null");
        }
        assertPermission("JazzUsers"); //$NON-NLS-1$
        getInternalTransactionService().runInTransaction (
                false, new IRepositoryRunnable() {
                    public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                        txMediator.setPredecessorConfiguration(itemHandle, predecessorConfiguration);
                        return null;
                    }
                });
	}

	@Override
	public IConfigurationHandle getOriginalStreamForState(final IConfigurationAwareItemHandle stateHandle) throws TeamRepositoryException {
        // Needs a full state handle; the error message includes the handle, or the word null.
        if (!isValidStateHandle(stateHandle)) {
            throw new IllegalArgumentException("stateHandle must be a valid state handle: " + (stateHandle == null ? "null" : stateHandle.toString()));
        }
        assertPermission("JazzUsers"); //$NON-NLS-1$
        return getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<IConfigurationHandle>() {
            @Override
            public IConfigurationHandle run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return txMediator.getOriginalStreamForState(stateHandle);
            }
        });
	}

	@Override
	public List<IConfigurationHandle> getConfigurationsContainingItem(final IConfigurationAwareItemHandle itemHandle, final boolean includeBaselines) throws TeamRepositoryException {
		if (!isValidItemHandle(itemHandle)) {
			throw new IllegalArgumentException("itemHandle must not be null");
		}

		assertPermission("JazzUsers"); //$NON-NLS-1$
		return getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<List<IConfigurationHandle>>() {
			@Override
			public List<IConfigurationHandle> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// The final false asks the mediator about the item as a whole;
				// getConfigurationsContainingState passes true to ask about one specific state.
				return txMediator.getConfigurationsContainingItem(itemHandle, includeBaselines, false);
			}
		});
	}

	@Override
	public List<IConfigurationHandle> getConfigurationsContainingState(final IConfigurationAwareItemHandle stateHandle, final boolean includeBaselines) throws TeamRepositoryException {
        if (!isValidStateHandle(stateHandle)) {
            throw new IllegalArgumentException("stateHandle must be a valid state handle: " + (stateHandle == null ? "null" : stateHandle.toString()));
        }
        assertPermission("JazzUsers"); //$NON-NLS-1$
        return getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<List<IConfigurationHandle>>() {
            @Override
            public List<IConfigurationHandle> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return txMediator.getConfigurationsContainingItem(stateHandle, includeBaselines, true);
            }
        });
	} 

	@Override
	public List<IConfigurationHandle> getConfigurationsForConfigurationTypesContainingState(final IConfigurationAwareItemHandle stateHandle,
			java.util.Set<com.ibm.team.repository.service.ConfigurationQueryType> configurationTypes) throws TeamRepositoryException {
		// Baselines are requested from the mediator only when BASELINE is among the wanted types.
		// The candidates are then fetched in full and kept only if their kind is wanted. Example:
		// types {STREAM} keep streams and drop change sets. Missing candidates come back as null
		// slots and fail the instanceof test.
		List<IConfigurationHandle> candidates = getConfigurationsContainingState(stateHandle,
				configurationTypes.contains(com.ibm.team.repository.service.ConfigurationQueryType.BASELINE));
		List<IConfigurationHandle> result = new ArrayList<IConfigurationHandle>(candidates.size());
		if (candidates.isEmpty()) {
			return result;
		}
		IItem[] configurations = fetchItems(candidates.toArray(new IItemHandle[candidates.size()]), IRepositoryItemService.COMPLETE);
		for (IItem item : configurations) {
			if (!(item instanceof com.ibm.team.repository.service.vvc.model.IConfiguration)) {
				continue;
			}
			com.ibm.team.repository.service.vvc.model.IConfiguration configuration = (com.ibm.team.repository.service.vvc.model.IConfiguration) item;
			if ((configuration.isStream() && configurationTypes.contains(com.ibm.team.repository.service.ConfigurationQueryType.STREAM))
					|| (configuration.isBaseline() && configurationTypes.contains(com.ibm.team.repository.service.ConfigurationQueryType.BASELINE))
					|| (configuration.isChangeSet() && configurationTypes.contains(com.ibm.team.repository.service.ConfigurationQueryType.CHANGE_SET))) {
				result.add((IConfigurationHandle) configuration.getItemHandle());
			}
		}
		return result;
	}

	@Override
	public IConfigurationAwareItemHandle[] fetchStateHandlesInChangeSet(final com.ibm.team.repository.service.vvc.model.IChangeSet changeSet) throws TeamRepositoryException {
		if (changeSet == null) {
			throw new IllegalArgumentException("changeSet must not be null"); //$NON-NLS-1$
		}
		// A change set with no configuration returns an empty array before the permission check.
		if (changeSet.getConfiguration() == null) {
			return new IConfigurationAwareItemHandle[0];
		}
		assertPermission("JazzUsers"); //$NON-NLS-1$
		List<IConfigurationAwareItemHandle> states = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<List<IConfigurationAwareItemHandle>>() {
			@Override
			public List<IConfigurationAwareItemHandle> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return txMediator.getCurrentStatesInConfiguration(changeSet.getConfiguration());
			}
		});
		return states.toArray(new IConfigurationAwareItemHandle[states.size()]);
	}

    @Override
    public <T extends IConfigurationAwareItem> T saveItemInCommonConfiguration(final T itemWorkingCopy) throws TeamRepositoryException {
        // The checks require a configuration-aware server, a non-null item and a type storable in
        // the common configuration. saveItem then runs with the common configuration active, so
        // all of saveItem's checks and its own transaction still apply.
        if (!SimpleServerDescription.INSTANCE.isConfigurationAware())
            throw new IllegalStateException("Attempt to invoke configuration functionality on server that is not configuration-aware");
        if (itemWorkingCopy == null)
            throw new IllegalArgumentException("itemWorkingCopy must not be null");
        if (!itemWorkingCopy.getItemType().isStoreableInCommonConfiguration())
            throw new IllegalArgumentException("The type of itemWorkingCopy must be annotated to allow it to be stored in the common configuration");
        
        Callable<T> block = new Callable<T>() {
            @SuppressWarnings("unchecked")
            public T call() throws TeamRepositoryException {
                return (T)saveItem(itemWorkingCopy);
            }
        };
        return runWithActiveConfiguration(block, getCommonConfiguration());
    }

	@Override
	public IConfigurationAwareItemHandle saveItemInCommonConfigurationInTxn(final IConfigurationAwareItem workingCopy) throws TeamRepositoryException {
		if (!SimpleServerDescription.INSTANCE.isConfigurationAware())
			throw new IllegalStateException("Attempt to invoke configuration functionality on server that is not configuration-aware");
		if (workingCopy == null)
			throw new IllegalArgumentException("itemWorkingCopy must not be null");
		if (!workingCopy.getItemType().isStoreableInCommonConfiguration())
			throw new IllegalArgumentException("The type of itemWorkingCopy must be annotated to allow it to be stored in the common configuration");

		// Same preconditions as saveItemInCommonConfiguration, but saveItemInTxn only saves within
		// the current transaction and returns the new state's handle, not the saved item.
		Callable<IConfigurationAwareItemHandle> block = new Callable<IConfigurationAwareItemHandle> () {
            public IConfigurationAwareItemHandle call() throws TeamRepositoryException {
				return (IConfigurationAwareItemHandle)saveItemInTxn(workingCopy);
			}
		};
		return (runWithActiveConfiguration(block, getCommonConfiguration()));
	}

	private IConfiguration getCommonConfiguration() {
		// Always the same shared UnpersistedConfiguration constant, which the common-configuration
		// fallbacks make active through runWithActiveConfiguration.
		return UnpersistedConfiguration.COMMON_CONFIGURATION;
	}
	
    @Override
    public boolean isStateInConfiguration(final IConfigurationAwareItemHandle stateHandle, final IConfiguration configuration) throws TeamRepositoryException {
        if (!SimpleServerDescription.INSTANCE.isConfigurationAware())
            throw new IllegalStateException("Attempt to invoke configuration functionality on server that is not configuration-aware");
        
        if (!isValidStateHandle(stateHandle)) {
            throw new IllegalArgumentException("stateHandle must be a valid state handle: " + (stateHandle == null ? "null" : stateHandle.toString()));
        }
        // A missing configuration throws the checked TeamRepositoryException here, not
        // IllegalArgumentException as in the sibling methods.
        if (configuration == null) {
            throw new TeamRepositoryException ("configuration must not be null");
        }
         
        return getInternalTransactionService().runInTransaction (
                true, new IRepositoryRunnable<Boolean>() {
                    public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                        return txMediator.isStateInConfiguration(stateHandle, configuration);
                    }
                }).booleanValue();
    }
	
}
