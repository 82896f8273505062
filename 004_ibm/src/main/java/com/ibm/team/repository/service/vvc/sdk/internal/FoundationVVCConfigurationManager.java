package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.cm.internal.IDeliveredChangeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.vvc.ConfigurationManagementService;
import com.ibm.team.repository.service.internal.vvc.ConfigurationUpdateLockManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.Delta;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.LocalConfigurationManagementParticipant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.emf.ecore.EClass;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.vvc.ChangeSetDependencyTaskInput;
import com.ibm.team.repository.service.internal.vvc.LocalComponentParticipantRegistry;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.vvc.ILocalComponentParticipant;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.emf.ecore.EObject;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.util.ItemHandleSet;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchive;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.HashSet;
import java.util.Stack;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.vvc.IVersionInfo2;
import java.util.Iterator;
import java.util.LinkedHashSet;
import org.eclipse.core.runtime.NullProgressMonitor;
import com.ibm.team.repository.common.ThreePartRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import java.nio.charset.Charset;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.service.internal.vvc.DeliveredChangeUpdatesTaskInput;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.vvc.VersionInfo2;
import java.sql.SQLException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.ImmutableConfigurationException;
import com.ibm.team.repository.service.vvc.InvalidMappingUpdateException;
import java.util.function.Predicate;
import org.apache.commons.lang.StringUtils;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.VersionQueryModelImpl;
import com.ibm.team.repository.service.vvc.VersionInfo;
import java.util.Date;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliveredChangeQueryModel;
import java.util.LinkedList;
import com.ibm.team.repository.service.internal.QueryService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange;
import java.util.Comparator;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IDefaultQueryResult;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.vvc.TopLevelConfigurations;
import org.apache.commons.lang.ObjectUtils;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.cm.internal.DeliveredChangeService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliverSessionQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliverSessionVersionInfoQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BasePLEEnabledProjectAreaIdQueryModel;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The optional repairHistoricVersionMode423843 boolean defaults to false and can change without a
 * restart, so code that reads it should read it on each use rather than cache it.
 */
/** 
 * This service provides an API to maintain configuration information. The API supports CRUD
 * operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions.
 * See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link>
 * and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.
 */
/**
 * FoundationVVCConfigurationManager: This class provides an implementation for IInternalConfigurationManagementService
 * and ILocalConfigurationManagementService
 * <p>
 */
@Service(
        requiredServices={
                ICounterService.class,
                IRepositoryItemService.class,
                IServerQueryService.class,
                ITransactionService.class,
                IInternalTransactionService.class,
                IContributorService.class,
                IServerDescriptionService.class,
                IItemCleanupService.class,
                IJPIMappingService.class,
                IConfigurationManagementService.class,
                IComponentMetadataProviderManagerService.class,
                IDeliveredChangeService.class,
                IInternalRepositoryItemService.class
        },
        configProperties={
                @ConfigProperty(
                        name="repairHistoricVersionMode423843",
                        type="BOOLEAN",
                        defaultValue="false",
                        required=false,
                        accessPolicy=AccessPolicy.RESTRICTED,
                        updatePolicy=UpdatePolicy.NO_RESTART_REQUIRED,
                        displayableName="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
                        description="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description"
                )
        }
)
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {
    public final static String REPO_VVC_NS = "com.ibm.team.vvc";
    public final static String REPO_VVC_COMPONENT = "com.ibm.team.repository.vvc";
    // Messages are looked up through ConfigurationManagementService's class, so message keys
    // resolve against that class's bundle rather than this one's.
    private static final Messages MESSAGES= Messages.getMessages(ConfigurationManagementService.class);

    public static final String LOCAL_CONFIGMGMT_SERVICE_GROUP= "local config mgmt service";
    public static final String LOCAL_CONFIGMGMT_SERVICE_FACET_TIME= "Elapsed time (in ms)";

	/** The eClass of the Version item, needed to create item handles */
    // Resolved once and reused to build version handles from stored item ids.
    private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", REPO_VVC_NS);
    // Item type of Version in the "com.ibm.team.vvc" namespace, used to build handles from bare
    // version ids when fixing flags.
    private static final IItemType VERSION_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getVersion().getName(), REPO_VVC_NS);
    // Resolved once per class; every change set handle this class builds directly from a UUID uses
    // this EClass.
    private static final EClass CHANGESET_ECLASS = ItemUtil.getEClass("ChangeSet", REPO_VVC_NS);

    private final JazzLog LOGGER=JazzLog.getLog(FoundationVVCConfigurationManager.class);
    
    private LocalConfigurationManagementParticipant localConfigurationParticipant;

    //caches
    private LocalConfigMgmtCacheManager cacheManager; 

    private ConfigurationUpdateLockManager lockManager;

    final private HashMap<String, IRangeCounter> externalCounters;
    final private Map<String, IRangeCounter> internalCounters;
    final private Map<String, IRangeCounter> privateCounters;

    // Backslash used as the escape character in LIKE patterns, so literal wildcard characters in a
    // search value must be prefixed with it.
    private static final char LIKE_ESCAPE_CHAR = '\\';
    
   /**
     * default constructor for the service 
     */
    public FoundationVVCConfigurationManager() {
        super();
        externalCounters = new HashMap<String, IRangeCounter>();
        internalCounters = new HashMap<String, IRangeCounter>();
        privateCounters = new HashMap<String, IRangeCounter>(4);
        localConfigurationParticipant = null;
        lockManager = new ConfigurationUpdateLockManager();
    }
    
	// The level check avoids the cost of String.format when debug logging is off; the same holds
	// for the other log helpers below.
	private final void debug(String formatString, Object... formatData) {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(String.format(formatString, formatData));
	}

	private final void debug(Throwable t, String formatString, Object... args) {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(String.format(formatString, args), t);
	}

	private final void error(String formatString, Object... formatData) {
		if (LOGGER.isErrorEnabled())
			LOGGER.error(String.format(formatString, formatData));
	}

	private final void error(Throwable t, String formatString, Object... args) {
		if (LOGGER.isErrorEnabled())
			LOGGER.error(String.format(formatString, args), t);
	}

    @Override
    protected void activate() {
    	// The cache manager needs the required services, which are only available once the service
    	// is activated, so it is built here rather than in the constructor; cacheManager stays
    	// null until activate runs, and getRepairVersions hands that field on as is.
    	cacheManager = new LocalConfigMgmtCacheManager(getRepositoryItemService(), getServerQueryService(), getInternalTransactionService(), getCounterService(), getJpiMappingService());
    	cacheManager.handleActivation();
    }
    
    // Starts as null rather than false, which leaves room to tell "not yet determined" apart from
    // an explicit false.
    private AtomicReference<Boolean> testMode = new AtomicReference<Boolean>(null);

    private static final int DEFAULT_MAX_RETRIES = 5;

    /*
     * Get ITransactionService.
     */
    private ITransactionService getTransactionService() {
        return (ITransactionService) getService(ITransactionService.class);
    }
    
    /**
     * Get IInternalTransactionService
     */
    private IInternalTransactionService getInternalTransactionService() {
    	return (IInternalTransactionService) getService(IInternalTransactionService.class);
    }

    private IJPIMappingService getJpiMappingService() {
        return (IJPIMappingService) getService(IJPIMappingService.class);
    }

    private IServerQueryService getServerQueryService() {
        return (IServerQueryService) getService(IServerQueryService.class);
    }

    private IContributorService getContributorService() {
        return (IContributorService) getService(IContributorService.class);
    }
    
    private IRepositoryItemService getRepositoryItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }

    private IInternalRepositoryItemService getInternalRepositoryItemService() {
        return (IInternalRepositoryItemService) getService(IInternalRepositoryItemService.class);
    }
    
    private ICounterService getCounterService() {
        return (ICounterService) getService(ICounterService.class);
    }
    
    private IConfigurationManagementService getConfigurationManagementService() {
        return (IConfigurationManagementService) getService(IConfigurationManagementService.class);
    }

    // A new table is built on every call and bound to the given mediator, which is cast to
    // IRdbRepositoryDataMediator; passing a mediator of any other kind fails with a
    // ClassCastException.
    private LocalVersioningTable getVersionTable(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        return new LocalVersioningTable((IRdbRepositoryDataMediator) txMediator,(IComponentMetadataProviderManagerService) getService(IComponentMetadataProviderManagerService.class), (IJPIMappingService) getService(IJPIMappingService.class), LOGGER);        
    }
    
    // A new RepairVersions is created per call and shares this service's cache manager.
    private RepairVersions getRepairVersions(){
        return new RepairVersions(getInternalTransactionService(), (IComponentMetadataProviderManagerService) getService(IComponentMetadataProviderManagerService.class), 
        		(IJPIMappingService) getService(IJPIMappingService.class), getRepositoryItemService(), getServerQueryService(), cacheManager);        
    }

    // Returns a wall-clock start time in milliseconds, to be passed back to one of the update
    // counter methods when the timed work ends.
    private final long startCounter() {
        return System. currentTimeMillis();
    }

    // Times a public ILocalConfigurationManagementService method. The counter is created lazily on
    // the first call for a method name and cached by that name; the plain HashMap is read and
    // written without locking, so two first calls racing on the same name can each create a
    // counter.
    private final void updateExternalCounter(String methodName, long start) {
        long end = System. currentTimeMillis();
        IRangeCounter counter = externalCounters.get(methodName);
        ICounterService cs = getCounterService();
        if (counter == null) {
            counter = addCounter(externalCounters, cs, LOCAL_CONFIGMGMT_SERVICE_GROUP, ILocalConfigurationManagementService.class, methodName);
        }
        // The elapsed time is wall-clock milliseconds from startCounter, so a system clock
        // adjustment between the two readings can give a negative or inflated sample.
        cs.updateCounter(counter, end - start);
    }

    // Same as updateExternalCounter, but the counter is registered under
    // IInternalConfigurationManagementService and cached in internalCounters, so a method name
    // shared with the external map still gets a separate counter.
    private final void updateInternalCounter(String methodName, long start) {
        long end = System. currentTimeMillis();
        IRangeCounter counter = internalCounters.get(methodName);
        ICounterService cs = getCounterService();
        if (counter == null) {
            counter = addCounter(internalCounters, cs, LOCAL_CONFIGMGMT_SERVICE_GROUP, IInternalConfigurationManagementService.class, methodName);
        }
        cs.updateCounter(counter, end - start);
    }

    // Same pattern for private helpers; counters are named after this class. The map is presized
    // to 4, which only affects initial capacity, not how many methods can be tracked.
    private final void updatePrivateCounter(String methodName, long start) {
        long end = System. currentTimeMillis();
        IRangeCounter counter = privateCounters.get(methodName);
        ICounterService cs = getCounterService();
        if (counter == null) {
            counter = addCounter(privateCounters, cs, LOCAL_CONFIGMGMT_SERVICE_GROUP, FoundationVVCConfigurationManager.class, methodName);
        }
        cs.updateCounter(counter, end - start);
    }

    // The counter name is the simple class name plus the method name, for example
    // "ILocalConfigurationManagementService.getVersion", while the map key is the method name
    // alone; each map therefore has to stay tied to a single class or names would collide.
    private final IRangeCounter addCounter(Map<String, IRangeCounter> counters, ICounterService cs, String group, Class<?> clazz, String methodName) {
        String name = clazz.getSimpleName() + "." + methodName;
        IRangeCounter counter = cs.createRangeCounter(group, name, LOCAL_CONFIGMGMT_SERVICE_FACET_TIME);
        counters.put(methodName, counter);
        return counter;
    }

    /**
     * Like handleParentUpdateForChangeSetCommit, but passes the id of the delivery session's source configuration
     * @param session the delivery session, or null if not running as part of one
     */
    private UnReferencedVersionsToConsider handleParentUpdateForChangeSetDelivery(ChangeSet changeSet,
            Configuration parentConfig, 
            Configuration subTotalConfig, 
            boolean isHistorical, Set<String> modifiedConcepts, 
            DeliverSession session, Collection<Delta> deltasToVerify) throws TeamRepositoryException {
        
        // When no delivery session is given, null is passed on as the expected origin state id;
        // otherwise the session's source configuration is resolved by handle and its id is used,
        // so a lookup failure surfaces as a TeamRepositoryException before any parent update
        // starts.
        String expectOriginBaselineSetStateId = session == null ? null : getConfigurationByHandle(session.getSource()).getId();
        // Every argument except the origin state id is forwarded unchanged, so this method must
        // keep the same contract as handleParentUpdateForChangeSetCommit for changeSet,
        // configurations, modifiedConcepts and deltasToVerify.
        return this.handleParentUpdateForChangeSetCommit(changeSet, parentConfig, subTotalConfig, isHistorical, modifiedConcepts, deltasToVerify, expectOriginBaselineSetStateId);
    }

	
	// The change set's versions become the current versions of the parent configuration. The
	// previous current versions lose their current flag, and the change set is marked committed.
	// Its configuration is then deleted and the caches are updated. Change events and dependency
	// computation are queued, and the returned value describes the time range to check for
	// unreferenced versions.
	private UnReferencedVersionsToConsider handleParentUpdateForChangeSetCommit(
			ChangeSet changeSet,
			Configuration parentConfig,
			Configuration changeSetConfiguration,
			boolean isHistorical, // repair historic data, so don't generate timestamps
			Set<String> conceptsToIgnore, // concepts whose versions in the change set are left out of the commit
			Collection<Delta> deltas,
			String sourceConfig
	) throws TeamRepositoryException {
		// When deltas is null, this map stays null and no merge predecessor is recorded.
		HashMap<String, IVersionInfo> mostCurrentVersionOfConceptInChangeSets = null;
		if (deltas != null) {
			mostCurrentVersionOfConceptInChangeSets = new HashMap<String, IVersionInfo>(deltas.size());
			for (Delta delta : deltas){
				mostCurrentVersionOfConceptInChangeSets.put(delta.concept, delta.sourceVersion);
			}
		}
		
		Map<String, VersionInfoInternal> currentExplicitVersionsInChangeSet = 
			  cacheManager.getConceptToConfigVersionCache().getActiveConceptsAndVersions(changeSetConfiguration);
			 		
		List<IItemHandle> ignoredVersionHandles = null;
		if (conceptsToIgnore != null && !conceptsToIgnore.isEmpty()) {
			ignoredVersionHandles = new ArrayList<IItemHandle>();
			for (String conceptToIgnore : conceptsToIgnore) {
				// Ignored concepts are removed before the parent lookup, so they are neither
				// looked up, committed nor made current in the parent.
				VersionInfoInternal ignoredVersionInfo = currentExplicitVersionsInChangeSet.remove(conceptToIgnore);
				if (ignoredVersionInfo != null) {
					ignoredVersionHandles.add(ItemUtil.createItemHandle(VERSION_ECLASS,ignoredVersionInfo.itemId, null));
				}
			}
		}
		
		Map<String, VersionInfoInternal> currentAllVersionsInParentConfigHierarchy = null;
		// When the change set has no versions left, the lookup in the parent hierarchy is skipped.
		if (currentExplicitVersionsInChangeSet.keySet().isEmpty()) {
			// nothing to look up in the parent hierarchy
			currentAllVersionsInParentConfigHierarchy = Collections.emptyMap();
		} else {
		    // These are the current versions in the parent hierarchy of the concepts the change
		    // set touches.
		    currentAllVersionsInParentConfigHierarchy = cacheManager.getInternalCurrentVersionsForConcepts(
		    		  parentConfig.getId(),
		    		  currentExplicitVersionsInChangeSet.keySet(),
		    		  true,false,true);
		}
		
		// earliest creation time among the change set and the versions it replaces
		Timestamp oldestTime = changeSet.getCreationTime();
		// one timestamp for the whole commit
		Timestamp now = getNextTimestamp();
		
		// new current versions of the parent configuration, applied to the cache at the end
		ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig =
			new ConcurrentHashMap<String, VersionInfoInternal>();
		
		// collect the handles of the change set's versions and of the versions they replace
		// in the parent hierarchy, so both can be fetched in bulk
		List<IItemHandle> currentVersionsToFetch = new ArrayList<IItemHandle>();
		List<IItemHandle> previousVersionsToFetch = new ArrayList<IItemHandle>();
		List<String> concepts = new ArrayList<String>();
		// Stands in for a parent version that does not exist, so index i of the current and
		// previous arrays always refers to the same concept. Its random id is not expected to
		// match any stored version.
		ItemHandle dummy = ItemUtil.createItemHandle(VERSION_ECLASS,UUID.generate(), null);
		for (Map.Entry<String, VersionInfoInternal> addedVersionEntry: currentExplicitVersionsInChangeSet.entrySet()) {
			String concept = addedVersionEntry.getKey();
			
			VersionInfoInternal versionInfo = addedVersionEntry.getValue();
			if (concept == null) {
				error("The concept URL received in handleParentUpdateForChangeSetCommit is null"); //$NON-NLS-1$ 
				continue;
			}
			if (versionInfo == null || versionInfo.getVersion() == null || versionInfo.getStorage() == null) {
				error("The added version info received in handleParentUpdateForChangeSetCommit is null"); //$NON-NLS-1$ 
				continue;
			}
			// The concept is recorded only after the null checks pass, so concepts.get(chunkStart
			// + i) lines up with entry i of the chunk being fetched.
			concepts.add(concept);
			
			VersionInfoInternal currentVersionForConceptInParentHierarchy = 
				currentAllVersionsInParentConfigHierarchy.get(concept);
			
			
			if (currentVersionForConceptInParentHierarchy != null) {
				ItemHandle itemHandle =  ItemUtil.createItemHandle(VERSION_ECLASS, currentVersionForConceptInParentHierarchy.itemId, null);
				previousVersionsToFetch.add(itemHandle);
			} else {
				previousVersionsToFetch.add(dummy); // placeholder that keeps both lists aligned
			}
			currentVersionsToFetch.add(ItemUtil.createItemHandle(VERSION_ECLASS, versionInfo.itemId, null));
		}
		
		// Fragment the set into smaller chunks of 2048 versions at a time.
		IItemHandle[] allCurrents = (IItemHandle[]) currentVersionsToFetch.toArray(new IItemHandle[currentVersionsToFetch.size()]);
		IItemHandle[] allPrevious = (IItemHandle[]) previousVersionsToFetch.toArray(new IItemHandle[previousVersionsToFetch.size()]);
		int offset=0;
		IItemHandle[] currents = null;
		IItemHandle[] previous = null;
		// Fetches run in chunks of at most 2048 handles. For example, 5000 versions are fetched as
		// 0-2048, 2048-4096 and 4096-5000. With no versions at all, one pass runs on empty arrays
		// and the loop then ends because offset equals the length.
		do {
			// This is the start of the chunk before offset moves, and it maps local index i back
			// to the concept list.
			int chunkStart = offset;
			int end = offset+2048;
			// everything fits in one pass, so use the arrays as they are
			if (offset==0 && end >= allCurrents.length) {
				currents = allCurrents;
				previous = allPrevious;
				offset = allCurrents.length;
			} else {
				// The last chunk is clamped to the array length so copyOfRange does not pad it
				// with nulls.
				if (end >= allCurrents.length)
					end = allCurrents.length;
				currents = Arrays.copyOfRange(allCurrents,offset,end);
				previous = Arrays.copyOfRange(allPrevious,offset,end);
				offset = end;
			}
		
			IItem[] currentItems = getRepositoryItemService().fetchItems(currents, IRepositoryItemService.COMPLETE);
			IItem[] previousitems = getRepositoryItemService().fetchItems(previous, IRepositoryItemService.COMPLETE);
			for (int i =0;i<currentItems.length ; i++) {
				Version changeSetCurrentVersion = (Version) currentItems[i]; 
				Version previousVersion = (Version) previousitems[i];
				if (changeSetCurrentVersion == null) {
					String concept = concepts.get(chunkStart+i);
					VersionInfoInternal versionInfo = currentExplicitVersionsInChangeSet.get(concept);
					
					error("Cannot retrieve the current version as part of handleParentUpdateForChangeSetCommit for concept: %s version: %s and changeset: %s",  //$NON-NLS-1$
							concept, versionInfo.itemId, changeSet.getId());
					continue;
				}
				VersionHandle previousVersionHandle = previousVersion; // may be null

				// track the oldest version that is replaced
				if (previousVersion != null && previousVersion.isCurrent()) {
					Timestamp oldVersionTimestamp = previousVersion.getCreationTime();
					if (oldVersionTimestamp != null && oldVersionTimestamp.before(oldestTime)) {
						oldestTime = oldVersionTimestamp;
					}
					
					// if the old version was in the parent configuration, it is no longer current there
					UUID uuidOfConfigForPreviousVersion = (previousVersion.getConfiguration() != null) ? previousVersion.getConfiguration().getItemId(): null;
					// A previous version inherited from an ancestor configuration is left
					// untouched. Only one stored in the parent configuration itself loses its
					// current flag.
					if (uuidOfConfigForPreviousVersion != null && uuidOfConfigForPreviousVersion.equals(parentConfig.getItemId())) {
						previousVersion = (Version) previousVersion.getWorkingCopy();
						previousVersion.setCurrent(false);
						// The saved handle replaces the fetched one, so the new version links to
						// the updated previous version.
						previousVersionHandle = saveVersionInTxn(previousVersion);
					}
				}

				changeSetCurrentVersion = (Version)changeSetCurrentVersion.getWorkingCopy();
				changeSetCurrentVersion.setConfiguration(parentConfig);
				changeSetCurrentVersion.setCurrent(true);
				// Historical repair keeps the version's existing creation time.
				if (!isHistorical) {
					changeSetCurrentVersion.setCreationTime(now);
				}
				
				// When the parent has no version of this concept and deltas were given, the
				// version current in the source configuration is recorded as the merge
				// predecessor.
				if (previousVersionHandle == null && mostCurrentVersionOfConceptInChangeSets != null){
					String concept = changeSetCurrentVersion.getConcept();
					IVersionInfo currentVersionInfoInSourceStream = mostCurrentVersionOfConceptInChangeSets.get(concept);
					Version currentVersionInSourceStream = getVersionItem(sourceConfig, concept, currentVersionInfoInSourceStream.getVersion());
					VersionHandle currentVersionHandleInSourceStream = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, currentVersionInSourceStream.getItemId(), null);
					changeSetCurrentVersion.setPreviousMergeVersion(currentVersionHandleInSourceStream);
				}
				
				if (previousVersionHandle != null) { // omit copying null back to null
					changeSetCurrentVersion.setPreviousVersion(previousVersionHandle);
				}
				
				VersionHandle newCurrentVersionHandle = saveVersionInTxn(changeSetCurrentVersion);
				// remember the new current version for the parent configuration's cache
		                localUpdatesInConfig.put(
		                  changeSetCurrentVersion.getConcept(),
		                  new VersionInfoInternal(changeSetCurrentVersion.getVersion(),changeSetCurrentVersion.getStorage(),
		                		  changeSetCurrentVersion.getCreationTime(), newCurrentVersionHandle.getItemId(),
		                		  changeSetCurrentVersion.isInternal(),changeSetCurrentVersion.isIgnored() ));
					
			}
		} while (offset<allCurrents.length);
		
		// update the original change set to show that it is committed
		changeSet = (ChangeSet)changeSet.getWorkingCopy();
		changeSet.setState(ChangeSetState.COMMITTED_LITERAL);
		if (!isHistorical) {
			changeSet.setCommitted(now);
		}
		changeSet = (ChangeSet)getRepositoryItemService().saveItem(changeSet);

		// detach the ignored versions from the change set and mark them unreferenced
		if (ignoredVersionHandles != null && !ignoredVersionHandles.isEmpty()) {
			IItem[] ignoredVersionItems = fetchItems(ignoredVersionHandles.toArray(new IItemHandle[ignoredVersionHandles.size()]), 
					IRepositoryItemService.COMPLETE);
			for (IItem ignoredVersionItem : ignoredVersionItems) {
				if (ignoredVersionItem != null) { // skip versions that could not be fetched
					Version ignoredVersion = (Version)ignoredVersionItem.getWorkingCopy();
					// Clearing the change set reference means the ignored version no longer
					// belongs to the committed change set.
					ignoredVersion.setChangeSet(null);
					ignoredVersion.setUnreferenced(true);
					saveVersionInTxn(ignoredVersion);
				}
			}
		}
	
		// The change set's own configuration is deleted only after its versions have been moved to
		// the parent configuration.
		getRepositoryItemService().deleteItem(changeSetConfiguration);
		
		// replace change set in the cache
		cacheManager.handleReplaceChangeSet(changeSet);
		
		// notify cache manager if need be
		if (!localUpdatesInConfig.isEmpty()) {
			// The parent's cache is updated only when at least one version was committed.
			// Otherwise the call is skipped.
			cacheManager.handleCacheUpdates(parentConfig, localUpdatesInConfig);
		}
		// The change set configuration is dropped from the cache after the parent's entries have
		// been updated.
		cacheManager.handleRemoveConfiguration(changeSetConfiguration);
		
		// The time range runs from the oldest replaced version, or from the change set's creation
		// if that is earlier, to the change set's creation time.
		UnReferencedVersionsToConsider update =
			new UnReferencedVersionsToConsider(oldestTime,changeSet.getCreationTime(),parentConfig, changeSet);
		// The change event is built in a task queued after the outermost transaction, so it runs
		// outside this commit.
		getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", //$NON-NLS-1$
				"CreateChangeEventForConfigUpdatesAsyncTask", new EObject[] { update }); //$NON-NLS-1$ 
		
		List<String> changesets = Collections.singletonList(changeSet.getId());
		
		// During migration, dependencies are computed right away. Otherwise they are queued to run
		// after the outermost transaction.
		if (isMigrationInProgress()) {
			// during migration the change set dependencies are computed synchronously
			// in the same transaction
			computeChangeSetDependencies(changesets);
		} else {
			// otherwise they are computed in a post-outermost-transaction async task
			ChangeSetDependencyTaskInput taskInput = new ChangeSetDependencyTaskInput(changesets);
			getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", //$NON-NLS-1$
					"ChangeSetDependencyUpdatesAsyncTask", new EObject[] { taskInput }); //$NON-NLS-1$
		}
		return update;
	}
	

	// Creates the component together with its root stream in one transaction.
	@Override
	public ComponentConfigurationPair createComponentAndRootStream(
            final String title,
            final String description,
            final UUID associatedContext,
            Map<String, Object> customAppProperties)
    	throws TeamRepositoryException
    {
		// The counter is updated in finally, so failed calls are measured too.
		long start = startCounter();
	    try {
            return createComponentWithOptionalRootStream(
            		title, description, associatedContext, true, customAppProperties);
        } finally {
			updateExternalCounter("createComponentAndRootStream", start); //$NON-NLS-1$
		}
    }
	
	
	
	public String createComponent(
            final String title,
            final String description,
            final UUID associatedContext)
    	throws TeamRepositoryException
    {
		long start = startCounter();
        try {
            // An empty property map is passed, and no root stream is requested, so only the
            // component id is returned.
            return createComponentWithOptionalRootStream(
            		title, description, associatedContext, false, new HashMap<String, Object>())
            			.component.getId();
        } finally {
			updateExternalCounter("createComponent", start); //$NON-NLS-1$
		}
    }

	private ComponentConfigurationPair createComponentWithOptionalRootStream(
            final String componentTitle,
            final String componentDescription,
            final UUID associatedContext,
            final boolean createRootStream,
            final Map<String, Object> customAppProperties
            ) throws TeamRepositoryException
    {
		// Component creation, root stream creation and the queued executor all happen inside one
		// transaction, so listeners are told only if it succeeds.
		ComponentConfigurationPair pair = runInTransaction(DEFAULT_MAX_RETRIES, true, false,
			new ITransactionRunnable<ComponentConfigurationPair>() {
				public ComponentConfigurationPair run()
				throws TeamRepositoryException {
				// Create the component
						
						String componentId = getPublicRepositoryURL() +
						"cm/component/{itemId}"; //$NON-NLS-1$
						IComponent newComponent = getConfigurationManagementService()
						.createComponentWithCustomProperties(componentId,
						componentTitle, componentDescription, 
						associatedContext, customAppProperties);

		
		// Now create the root stream
		IConfiguration rootStream = null;
		// hands the created root stream, if any, to the post-transaction executor
		final Vector<IConfiguration> rootStreamHandoff = new Vector<IConfiguration>(1);
		// createComponent passes false, so in that case there is no root stream and the
		// participants receive null.
		if (createRootStream) { // not true if called from createComponent()
			Configuration unsavedRootStream = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			unsavedRootStream.setId(makeStreamUri(unsavedRootStream));
			String configDescription = componentDescription;
			String rootStreamName = 
				MESSAGES.getClientString("FoundationVVCConfigurationManager.InitialStreamNameForComponentX", new Object[] {componentTitle});  //$NON-NLS-1$
			rootStream =
				internalCreateConfigurationForParentOrComponent(
						unsavedRootStream,
						null,
						newComponent,
						CONFIG_TYPE_STREAM,
						rootStreamName,
						configDescription);
			
			rootStreamHandoff.add(rootStream); // make available to post-txn sync executor
		}// if create root stream
		
		// Queue post-transaction executor to alert any listeners
		// of the component
		getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(
			new IPostOutermostTransactionSyncExecutor() {
				public void transactionFailed() {
					// Do nothing
				}
				// A read-only transaction created nothing, so there is nothing to announce.
				public void transactionSucceeded(boolean wasReadOnly_) {
					if(wasReadOnly_) {
						return;
					}

					if (associatedContext != null) {
						// The context's cache entry is dropped so that later lookups see the new
						// component.
						cacheManager.invalidateContextCache(associatedContext);
					}
					
					// Call on local service participants
					
					IConfiguration rootStreamCopy = (rootStreamHandoff.isEmpty()) ? null : rootStreamHandoff.get(0);
					TeamRepositoryException lastException = null;
					// Every participant is called even after one fails. Only the last failure is
					// kept.
					for (ILocalComponentParticipant participant : LocalComponentParticipantRegistry.INSTANCE.getParticipants()) {
						try {
							participant.componentWasCreatedPostOutermostTransaction(newComponent, rootStreamCopy, customAppProperties);
						} catch (TeamRepositoryException e) {
							lastException = e;
						}
					}
					
					// report the last participant failure to the caller as an unchecked exception
					if (lastException != null) {
						// The last failure is wrapped because this callback cannot throw a checked
						// exception. Earlier failures are lost.
						throw new RuntimeException(lastException);						
					}
				}
			}
		);

		// Return the component
		return new ComponentConfigurationPair(newComponent, rootStream);

	}}
		);
		return pair;
    }	
	
	// Creates a baseline of the given stream and returns its public id.
	public String createBaseline(String streamId, String title, String description) throws TeamRepositoryException
	{
		long start = startCounter();
        try {
		    // The arguments are checked before anything is created, so invalid input leaves no
		    // trace in the repository.
		    if (streamId == null) {
		        throw new TeamRepositoryException("streamId is null");
		    }
		    if (title == null) {
		        throw new TeamRepositoryException("title is null");
		    }
	
		    // The stream must belong to a component. A null result is rejected here.
		    String componentId = getComponent(streamId);
		    if (componentId == null) {
		        throw new TeamRepositoryException("streamId is not associated with a valid component");
		    }
	
		    debug("Creating baseline using parent stream : %s, title: %s, description: %s", streamId, title, description);
	
		    final Configuration baseline = (Configuration)IConfiguration.ITEM_TYPE.createItem();
		    // The id is built from the new item's UUID before the transaction, so the returned id
		    // matches the stored baseline even if the transaction is retried.
		    String baselineId = getPublicRepositoryURL() +
		        "cm/baseline/" + //$NON-NLS-1$
		        baseline.getItemId().getUuidValue();
		    baseline.setId(baselineId);
	
		    runInTransaction(DEFAULT_MAX_RETRIES, false, false, 
		    		new ITransactionRunnable<Void>() {
		    	public Void run() throws TeamRepositoryException {
		    		// The baseline is created under the given stream as its parent, with no
		    		// component argument.
		    		internalCreateConfiguration(baseline,
		    				streamId, null, CONFIG_TYPE_BASELINE, title, description);	
		    		return null;
		    	}
		    });
	
		    return baselineId;
        } finally {
			updateExternalCounter("createBaseline", start); //$NON-NLS-1$
		}
	}

	// Selects which versions of a configuration a referenced-flag update applies to.
	// Scopes accepted by setUnReferencedFlag; restore passes currentVersions.
    public enum UnReferencedActionScope {allVersions, currentVersions, nonCurrentVersions, specifiedVersions}

    // Kinds of configuration that checkConfiguration can require; the combined constants accept
    // either of the named kinds.
    // Kinds of configuration that a lookup can require; a request may be for one kind or an
    // allowed combination.
    // StreamOrBaseline, ChangeSet and StreamOrChangeSetMutable are combined selectors spanning
    // several of the concrete kinds listed before them.
    enum Type {
        Stream,
        Baseline,
        ChangeSetMutable,
        ChangeSetImmutable,         // Immutable changeset
        StreamOrBaseline,           // Stream or Baseline,  not including mutable ChangeSet
        ChangeSet,                  // Immutable ChangeSet or Mutable ChangeSet
        StreamOrChangeSetMutable;   // Stream or Mutable Changeset
    }

	// Migration-only; the baseline name must be unique within the component of the parent stream,
	// and the returned id is the public repository URL followed by cm/baseline/ and the new item's
	// UUID.
	public String createHistoricalBaseline(final String parentStreamId, final String title, final String description, final Timestamp creationTime, final IContributorHandle creator, final boolean isArchived) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			if (!isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			}
			if (title == null) {
				throw new TeamRepositoryException("title is null");
			}
			if (parentStreamId == null) {
				throw new TeamRepositoryException("parentStreamId is null");
			}
			if (creationTime == null) {
				throw new TeamRepositoryException("creation time is null");
			}
			if(creator == null) {
				throw new TeamRepositoryException("creator is null");
			}

	    	String componentId = getComponent(parentStreamId);
	    	if (componentId == null) {
				throw new TeamRepositoryException("parentStreamId is not associated with a valid component");
			}

	    	if (!isBaselineNameUnique(title, componentId)) {
				throw new TeamRepositoryException("Baseline with name already exists: " + title);
			}

			debug("Creating baseline using parent stream : %s, title: %s, description: %s", parentStreamId, title, description);

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();

			// The id is computed before the transaction so that it can be returned after the
			// runnable, which itself returns nothing.
			String baselineId = getPublicRepositoryURL() + "cm/baseline/" + configuration.getItemId().getUuidValue();
			configuration.setId(baselineId);
			configuration.setArchived(isArchived);
			configuration.setCreationTime(creationTime);
			configuration.setCreator(creator);

			// The arguments DEFAULT_MAX_RETRIES, false, false are passed unchanged by every creation
			// path in this class.
			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, parentStreamId, null, CONFIG_TYPE_BASELINE, title, description);
					return null;
				}
			});
			return baselineId;
        } finally {
        	updateExternalCounter("createHistoricalBaseline", start);
        }
	}

	// Unlike createHistoricalRootStream, this path does not check that the stream name is unique
	// before creating the stream.
	public String createRootStream(final String componentId, final String title, final String description) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			if (title == null) {
				throw new TeamRepositoryException("title is null");
			}
			if (componentId == null) {
				throw new TeamRepositoryException("componentId is null");
			}

			debug("Creating root stream using parent component : %s, title: %s, description: %s", componentId, title, description);

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();

			String streamUri = makeStreamUri(configuration);
			configuration.setId(streamUri);

			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, null, componentId, CONFIG_TYPE_STREAM, title, description);
					return null;
				}
			});
			return streamUri;
        } finally {
        	updateExternalCounter("createRootStream", start);
        }
	}

	// Stream ids have the form public repository URL + "cm/stream/" + item UUID, so the id is
	// fixed as soon as the item exists and before it is saved.
	private String makeStreamUri(IConfiguration configuration) {
		return getPublicRepositoryURL() + "cm/stream/" + configuration.getItemId().getUuidValue();
	}

	// Migration-only; unlike the other historical methods, a null creator or creationTime is not
	// rejected here and is stored as given.
	public String createHistoricalRootStream(final String parentComponentId, final String title, final String description, final IContributorHandle creator, final Timestamp creationTime) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			if (!isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			}
			if (title == null) {
				throw new TeamRepositoryException("Title is null");
			}
			if (parentComponentId == null) {
				throw new TeamRepositoryException("parentComponentId is null");
			}
	    	if (!isStreamNameUnique(title, parentComponentId)) {
				throw new TeamRepositoryException("Stream with name already exists: " + title);
			}

			debug("Creating root stream using parent component : %s, title: %s, description: %s", parentComponentId, title, description);

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			String stream = makeStreamUri(configuration);
			configuration.setId(stream);
			configuration.setCreator(creator);
			configuration.setCreationTime(creationTime);

			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, null, parentComponentId, CONFIG_TYPE_STREAM, title, description);				
					return null;
				}
			});
			return stream;
        } finally {
        	updateExternalCounter("createHistoricalRootStream", start);
        }
	}

	// Migration-only; the stream name must be unique within the component that owns the parent
	// baseline.
	public String createHistoricalStreamFromBaseline(final String parentBaselineId, final String title, final String description, final Timestamp creationTime, final IContributorHandle creator, final boolean isArchived) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			if (!isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			}
			if (title == null) {
				throw new TeamRepositoryException("title is null");
			}
			if (parentBaselineId == null) {
				throw new TeamRepositoryException("parentBaselineId is null");
			}

			String componentId = getComponent(parentBaselineId);
			if (componentId == null) {
				throw new TeamRepositoryException("Parent baseline is not associated with a valid component");
			}

			if (!isStreamNameUnique(title, componentId)) {
				throw new TeamRepositoryException("Stream with name already exists: " + title);
			}

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			String stream = makeStreamUri(configuration);
			configuration.setId(stream);
			configuration.setArchived(isArchived);
			configuration.setCreationTime(creationTime);
			configuration.setCreator(creator);

			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, parentBaselineId, null, CONFIG_TYPE_STREAM, title, description);				
					return null;
				}
			});
			return stream;
        } finally {
        	updateExternalCounter("createHistoricalStreamFromBaseline", start);
        }
    }

	// The component lookup rejects a baseline that has no component before any item is created; no
	// name uniqueness check is made here.
	public String createStreamFromBaseline(final String baselineId, final String title, final String description) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			if (title == null) {
				throw new TeamRepositoryException("title is null");
			}
			if (baselineId == null) {
				throw new TeamRepositoryException("baselineId is null");
			}

			String componentId = getComponent(baselineId);
			if (componentId == null) {
				throw new TeamRepositoryException("Parent baseline is not associated with a valid component");
			}

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			String stream = makeStreamUri(configuration);
			configuration.setId(stream);

			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, baselineId, null, CONFIG_TYPE_STREAM, title, description);
					return null;
				}
			});
			return stream;
        } finally {
        	updateExternalCounter("createStreamFromBaseline", start);
        }
	}

	public String createChangeSet(final String streamId, String title, String description) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			final ChangeSet changeSet = internalCreateChangeSet(streamId, title, description, null, null);
			return changeSet.getId();
        } finally {
        	updateExternalCounter("createChangeSet", start);
        }
	}

	@Override
	public ChangeSet internalCreateChangeSet(final String streamId, final String title, final String description, final Timestamp creationTime, final IContributorHandle changesetCreator) throws TeamRepositoryException {
		if (title == null) {
			throw new TeamRepositoryException("title is null");
		}
		if (streamId == null) {
			throw new TeamRepositoryException("streamId is null");
		}

		Configuration configuration = (Configuration)
				IConfiguration.ITEM_TYPE.createItem();
		
		// The ChangeSet item reuses this configuration's id, so a change set's configuration and
		// its ChangeSet record share one URI built from the configuration's UUID.
		final Configuration changeSetConfiguration = configuration;
		String changeSetId = getPublicRepositoryURL() + "cm/changeset/" + configuration.getItemId().getUuidValue();
		changeSetConfiguration.setId(changeSetId);

		// The configuration and the ChangeSet item are created in one transaction, so a failure
		// while saving the ChangeSet also discards the configuration created just before it.
		return runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<ChangeSet>() {
			@Override
			public ChangeSet run() throws TeamRepositoryException {
				internalCreateConfiguration(changeSetConfiguration, streamId, null, CONFIG_TYPE_CHANGE_SET, title, description);
				// The parent stream is read only after internalCreateConfiguration has run, so an
				// invalid streamId may be rejected by either call.
				Configuration stream = getConfigurationFromCache(streamId, "stream", true, Boolean.valueOf(false), Type.Stream);
				
				ChangeSet changeSet = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
				changeSet.setId(changeSetConfiguration.getId());
				if(creationTime != null) {
					changeSet.setCreationTime(creationTime);
				}
				if(changesetCreator != null) {
					changeSet.setCreator(changesetCreator);
				}
				internalPopulateAndSaveChangeSet(changeSet, stream, title, true, ChangeSetState.OPEN_LITERAL);
				
				return changeSet;
			}
		});
	}

	// Migration-only variant that keeps the supplied creation time and creator, both required to
	// be non-null, on the configuration and on the ChangeSet item.
	public String createHistoricalChangeSet(final String parentStreamId, final String title, final String description, final Timestamp creationTime, final IContributorHandle creator, final boolean isArchived) throws TeamRepositoryException {
		final long start = startCounter();
        try {
			if (!isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			}
			if (creationTime == null) {
				throw new TeamRepositoryException("creation time is null");
			}
			if (creator == null) {
				throw new TeamRepositoryException("Creator is null");
			}
			if (title == null) {
				throw new TeamRepositoryException("title is null");
			}
			if (parentStreamId == null) {
				throw new TeamRepositoryException("parentStreamId cannot be null");
			}

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();

			final String changeSet = getPublicRepositoryURL() + "cm/changeset/" + configuration.getItemId().getUuidValue();
			configuration.setId(changeSet);
			configuration.setCreator(creator);
			configuration.setCreationTime(creationTime);
			configuration.setArchived(isArchived);

			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, parentStreamId, null, CONFIG_TYPE_CHANGE_SET, title, description);					

					// The parent is looked up after the configuration has been created; if it is
					// missing, the exception rolls back the whole transaction, including that
					// configuration.
					Configuration targetConfiguration = cacheManager.getConfigurationFromCache(parentStreamId);
					if (targetConfiguration == null) {
						throw new TeamRepositoryException("Parent stream does not exist: " + parentStreamId);
					}

					ChangeSet changeset = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
					changeset.setId(configuration.getId());

					changeset.setCreationTime(creationTime);
					changeset.setCreator(creator);
					internalPopulateAndSaveChangeSet(changeset, targetConfiguration, title, true, ChangeSetState.OPEN_LITERAL);
					return null;
				}
			});
			return changeSet;
        } finally {
        	updateExternalCounter("createHistoricalChangeSet", start);
        }
	}



    // Fills the fields shared by all change set creation paths and saves the item in the current
    // transaction. Creation time and creator set by the caller are kept; only when they are null
    // are the next server timestamp and the authenticated contributor used.
    private IChangeSetHandle internalPopulateAndSaveChangeSet(
            ChangeSet workingCopy,
			Configuration targetConfiguration,
            String title,
            boolean userCreated,
            ChangeSetState state) throws TeamRepositoryException {

        workingCopy.setName(title);
        workingCopy.setContextId(IContext.PUBLIC);
        workingCopy.setParentStream(targetConfiguration);
        workingCopy.setUserCreated(userCreated);

        if (workingCopy.getCreationTime() == null) {
            workingCopy.setCreationTime(getNextTimestamp());
        }
        if (workingCopy.getCreator() == null) {
            workingCopy.setCreator(getAuthenticatedContributor());
        }
        // Every newly saved change set starts with dependencies marked as not computed.
        workingCopy.setDependenciesComputed(false);
        workingCopy.setState(state);

        return (IChangeSetHandle) getRepositoryItemService().saveItemInTxn(workingCopy);
    }

    // Compares the raw type value 2; the same numbering is used by isImmutableChangeSet (3) and
    // isImmutable (1 or 3), so all three must change together if the type values change.
    private final boolean isOpenChangeSet(Configuration configuration) {
        if (configuration.getType().getValue() == 2) {
            return true;
        }
        return false;
    }
    
    private final boolean isImmutableChangeSet(Configuration configuration) {
        if (configuration.getType().getValue() == 3) {
            return true;
        }
        return false;
    }
    
    // Treats type values 1 and 3 as immutable, while 2, the value isOpenChangeSet checks, is not.
    private final boolean isImmutable(Configuration configuration) {
    	int type = configuration.getType().getValue();
    	if (type == 1 || type == 3) {
    		return true;
    	}
    	return false;
    }

    // Sets or clears the unreferenced flag on the versions of a configuration chosen by scope, and
    // detaches versions of the given concepts from their change set. Saves use saveItemInTxn, so
    // the caller must already be inside a transaction.
    private void setUnReferencedFlag(Configuration configId,
                                     UnReferencedActionScope scope,
                                     boolean isReferenceable,
                                     Collection<String> versionsToBeSet,
                                     Collection<String> conceptsToDeleteFromChangeSet) throws TeamRepositoryException {
    	IItemQueryResult queryResult = null;

    	// specifiedVersions reads the same full set as allVersions; the narrowing to the requested
    	// versions happens in the loop through versionsToBeSet.
    	if (scope == UnReferencedActionScope.allVersions || scope == UnReferencedActionScope.specifiedVersions) {
    		queryResult = getServerQueryService().queryItems(getItemQueryAllVersionsByConfiguration(), new Object[]{configId});
    	}
    	else if (scope == UnReferencedActionScope.nonCurrentVersions) {
    		queryResult = getServerQueryService().queryItems(getItemQueryNonCurrentVersionsByConfiguration(), new Object[]{configId});
    	}
    	else if (scope == UnReferencedActionScope.currentVersions) {
    		queryResult = getServerQueryService().queryItems(getItemQueryCurrentVersionsByConfiguration(), new Object[]{configId});
    	}

    	// Every scope other than the three query branches, currently only a null scope, falls
    	// through here and leaves all versions unchanged.
    	if (queryResult == null) {
    		return;
    	}
    	
    	boolean checkVersionsCollection = (versionsToBeSet != null && !versionsToBeSet.isEmpty());
    	
    	boolean hasDeleteConcepts = conceptsToDeleteFromChangeSet != null && !conceptsToDeleteFromChangeSet.isEmpty();
    		
    	try {
    		
    		while (queryResult.hasNext()) {
    			// Handles are drained in pages of at most 2048 so that each fetchItems call loads
    			// a bounded number of full Version items rather than the whole result at once.
    			IItemHandle[] versionHandles = queryResult.nextHandles(2048);
    			Version next;

    			for (IItem version : getRepositoryItemService().fetchItems(versionHandles, IRepositoryItemService.COMPLETE)) {
    				next = (Version) version;
    				// A null or empty versionsToBeSet means no filtering, so every version
    				// returned by the query is considered; a non-empty collection limits the work
    				// to versions whose version value it contains.
    				if (checkVersionsCollection && !versionsToBeSet.contains(next.getVersion())) {
                        continue;
					}
    				// The XOR is true when the stored flag differs from the requested state: with
    				// isReferenceable true, a version already referenced (isUnreferenced false)
    				// gives true ^ true = false, so it is left alone; a version marked
    				// unreferenced gives true ^ false = true and is rewritten.
    				boolean changeReferenceFlag = ((isReferenceable) ^ (!next.isUnreferenced()));
    				// Clearing the change set is independent of the reference flag, so a version
    				// may be saved for either reason or both, but it is saved at most once per
    				// pass.
    				boolean delete = hasDeleteConcepts && conceptsToDeleteFromChangeSet.contains(next.getConcept());
					if (changeReferenceFlag || delete) {
						// Stored items are modified only through a working copy; the fetched
						// instance is replaced so that the setters and the save below act on the
						// copy.
						next = (Version) next.getWorkingCopy();
					    if(delete){
					        next.setChangeSet(null);	
					    }
					    if(changeReferenceFlag){
					        next.setUnreferenced(!isReferenceable);
					    }
						
						getRepositoryItemService().saveItemInTxn(next);
					}
    			}
    		}
    	}
    	finally {
    		// Closing in finally releases the query result even when a fetch or save throws part
    		// way through, in which case earlier saves may already have been made in the caller's
    		// transaction.
    		queryResult.close();
    	}
    }

    /**
     * Return query for all versions by configuration
     */
    private IItemQuery getItemQueryAllVersionsByConfiguration() {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        query.filter(model.configuration()._eq(query.newItemHandleArg()));

        return query;
    }
    
    /**
     * Return query for all current versions by configuration
     */
    private IItemQuery getItemQueryCurrentVersionsByConfiguration() {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        query.filter(model.configuration()._eq(query.newItemHandleArg())._and(model.current()._isTrue()));

        return query;
    }

    /**
     * Return query for all non-current versions by configuration
     */
    private IItemQuery getItemQueryNonCurrentVersionsByConfiguration() {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        query.filter(model.configuration()._eq(query.newItemHandleArg())._and(model.current()._isFalse()));

        return query;
    }

	// Archives the component and every configuration archived with it, marking all their versions
	// unreferenced. A null id is rejected and an unknown id throws ItemNotFoundException before
	// any transaction starts.
	public void archiveComponent(final String componentId, final boolean force) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (componentId == null) {
				throw new IllegalArgumentException("componentId must not be null");
			}

			final Component component = getInternalComponent(componentId);
			if (component == null) {
				throw new ItemNotFoundException("componentId does not exist: " + componentId);
			}

			// Retries up to five times; archiving, the referenced-flag updates on versions and the
			// cache updates all happen inside the one transaction.
			runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					getConfigurationManagementService().archiveComponent(component, force);

					List<IItemHandle> savedImplicitArchiveHandles = new ArrayList<IItemHandle>(1);
					List<IItemHandle> deletedImplicitArchiveHandles = new ArrayList<IItemHandle>(1);
					getRepositoryItemService().itemsModifiedInTxn(
							ConfigurationManagementService.IMPLICIT_ARCHIVE_ITEM_TYPE,
							savedImplicitArchiveHandles, deletedImplicitArchiveHandles);

					// Only the first implicit archive saved in this transaction is examined; its
					// listed configurations are those the component archive took down with it.
					if (!savedImplicitArchiveHandles.isEmpty()) {
						ImplicitArchive implicitArchive = (ImplicitArchive) getRepositoryItemService().fetchItem(
								savedImplicitArchiveHandles.get(0), IRepositoryItemService.COMPLETE);
						List<IConfigurationHandle> implicitlyArchivedConfigurationHandles =
								implicitArchive.getImplicitlyArchivedItems();

						for (IConfigurationHandle implicitlyArchivedConfigurationHandle :
							implicitlyArchivedConfigurationHandles) {
							Configuration configuration =
									(Configuration) getRepositoryItemService().fetchItem(
											implicitlyArchivedConfigurationHandle,
											IRepositoryItemService.COMPLETE);
							//In case if some other transaction has changed the state of the archived configurations we need to check for them
							if (configuration.isArchived()) {
								setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null, null);
								cacheManager.handleReplaceConfiguration(configuration);
							}
						}
					}

					// invalidate the bloom filter cache of the component
					cacheManager.invalidateBloomFilterCache(component);

					return null;
				}
			});
		} finally {
			// Timing is recorded whether the call succeeds or throws.
			updateExternalCounter("archiveComponent", start);
		}

	}

	// Returns the ids of the configurations restored along with the component; empty when none
	// were implicitly archived or all were archived again meanwhile.
	public String[] restoreComponent(final String componentId) throws TeamRepositoryException {
		long start = startCounter();
		try {

			if (componentId == null) {
				throw new IllegalArgumentException("componentId must not be null");
			}
			final Component component = getInternalComponent(componentId);
			if (component == null) {
				throw new ItemNotFoundException("componentId does not exist: " + componentId);
			}

			// Same retry and transaction settings as archiveComponent.
			return runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<String[]>() {
				@Override
				public String[] run() throws TeamRepositoryException {
					Set<String> configurationIds = new HashSet<String>();
					// The implicitly archived configurations must be read before unarchiving,
					// because the list is not available from the component after it is restored.
					IConfigurationHandle[] implicitlyArchivedConfigurationHandles = getConfigurationManagementService()
							.getImplicitlyArchivedConfigurations(component);
					getConfigurationManagementService().unarchiveComponent(component);

					if (implicitlyArchivedConfigurationHandles.length != 0) {
						for (IConfigurationHandle implicitlyArchivedConfigurationHandle :
							implicitlyArchivedConfigurationHandles) {
							Configuration configuration =
									(Configuration) getRepositoryItemService().fetchItem(
											implicitlyArchivedConfigurationHandle,
											IRepositoryItemService.COMPLETE);
							//In case if some other transaction has changed the state of the archived configurations we need to check for them
							if (!configuration.isArchived()) {
								setUnReferencedFlag(configuration, UnReferencedActionScope.currentVersions, true, null, null);
								restoreAllBaselineVersionsInConfiguration(configuration);
								configurationIds.add(configuration.getId());
								cacheManager.handleReplaceConfiguration(configuration);
								// invalidate the bloom filter cache of the component
								cacheManager.invalidateBloomFilterCache(configuration.getComponent());
							}
						}
					}
					return configurationIds.toArray(new String[configurationIds.size()]);
				}
			});
		} finally {
			updateExternalCounter("restoreComponent", start);
		}
	}

	public void archiveConfiguration(final String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			// This method signals a null id with TeamRepositoryException, unlike the component
			// methods.
			if (configurationId == null) {
				throw new TeamRepositoryException("configurationId is null");
			}

			runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					// Archive the configuration
					Configuration configuration = getConfigurationFromCache(configurationId, "configuration", true, null, null);
					configuration = (Configuration) getConfigurationManagementService().archiveConfiguration(configuration);
					setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null, null);
					cacheManager.handleReplaceConfiguration(configuration);
					return null;
				}
			});
		} finally {
			updateExternalCounter("archiveConfiguration", start);
		}
	}

	// Archives the configuration and all of its baseline and stream descendants.
	public void archiveConfigurationRecursive(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new TeamRepositoryException("configurationId is null");
			}

			Stack<Configuration> configurationsToArchive = new Stack<Configuration>();
			Stack<String> configurationsToProcess = new Stack<String>();
			configurationsToProcess.push(configurationId);

			// Depth-first walk over baseline and stream children, collecting every configuration
			// before any is archived; a change set configuration anywhere in the tree aborts the
			// whole call before anything changes.
			while (!configurationsToProcess.isEmpty()) {
				String currentConfigurationId = configurationsToProcess.pop();

				// Retrieve additional information from configuration
				Configuration configuration = getConfigurationFromCache(currentConfigurationId, "configuration", true,
						null, null);

				if (configuration.isChangeSet()) {
					throw new TeamRepositoryException("Configuration must not be a change set configuration: "
							+ currentConfigurationId);
				}

				configurationsToArchive.push(configuration);

				List<String> children = getChildren2(currentConfigurationId, true, ConfigurationType.BASELINE_LITERAL,
						ConfigurationType.STREAM_LITERAL);

				for (String child : children) {
					configurationsToProcess.push(child);
				}

			}

			// Archives in reverse discovery order, so descendants are archived before their
			// ancestors; each configuration gets its own transaction, so a failure part way leaves
			// the ones already popped archived.
			while (!configurationsToArchive.isEmpty()) {
				runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
					@Override
					public Void run() throws TeamRepositoryException {

						// Archive the configuration
						Configuration configuration = configurationsToArchive.pop();
						configuration = (Configuration) getConfigurationManagementService().archiveConfiguration(
								configuration);
						setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null, null);
						cacheManager.handleReplaceConfiguration(configuration);
						return null;
					}
				});
			}
		} finally {
			updateExternalCounter("archiveConfigurationRecursive", start);
		}
	}

	public boolean canUpdateConfiguration(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new TeamRepositoryException("configurationId is null");
			}

			// Reads from the cache only; an unknown configuration id returns false rather than
			// throwing.
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			// A configuration is updatable only when it exists, is not archived and is not
			// immutable.
			return configuration != null && !configuration.isArchived() && !isImmutable(configuration);
		} finally {
			updateExternalCounter("canUpdateConfiguration", start);
		}
	}

	private Version getVersionItem(String configurationId, String concept, String version) throws TeamRepositoryException {

		VersionInfoInternal internalVersion = cacheManager.getCurrentVersionForConcept(configurationId, concept);
		if (internalVersion != null && internalVersion.itemId != null) {
			VersionHandle versionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS,
					internalVersion.itemId, null);
			// Walks from the configuration's current version back through previousVersion links,
			// fetching one item per step, until a version string equals the requested one. Returns
			// null when the concept has no current version in the configuration or no ancestor
			// matches.
			do {
				Version suspectedVersionItem = (Version) getRepositoryItemService().fetchItem(versionHandle,
						IRepositoryItemService.COMPLETE);
				String suspectedVersion = suspectedVersionItem.getVersion();
				if (suspectedVersion != null && suspectedVersion.equals(version)) {
					return suspectedVersionItem;
				}
				versionHandle = suspectedVersionItem.getPreviousVersion();
			} while (versionHandle != null);
		}
		return null;
	}

	private Version getVersionItem(String configurationUri, String concept, Timestamp historicalCreated) throws TeamRepositoryException {

		Map<String, VersionInfoInternal> conceptToCurrentVersionMapping = cacheManager.getInternalCurrentVersionsForConcepts(configurationUri, Arrays.asList(concept), false, false, true);

		VersionInfoInternal versionInfoInternal = conceptToCurrentVersionMapping.get(concept);
		if (versionInfoInternal != null && versionInfoInternal.itemId != null) {
			VersionHandle versionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS,
					versionInfoInternal.itemId, null);
			// Walks the predecessor chain from the current version, returning the first entry
			// whose creation time equals historicalCreated exactly; a timestamp differing by any
			// fraction never matches. Entries whose version string is null are skipped even when
			// their time matches. historicalCreated must not be null.
			do {
				Version suspectedVersionItem = (Version) getRepositoryItemService().fetchItem(versionHandle,
						IRepositoryItemService.COMPLETE);
				String suspectedVersion = suspectedVersionItem.getVersion();
				if (suspectedVersion != null && historicalCreated.equals(suspectedVersionItem.getCreationTime())) {
					return suspectedVersionItem;
				}
				versionHandle = suspectedVersionItem.getPreviousVersion();
			} while (versionHandle != null);
		}
		return null;
	}

	public List<IVersionHistoryEntry> getVersionHistoryInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException {
		long start = startCounter();
		try {

			VersionInfoInternal internalVersion = cacheManager.getCurrentVersionForConcept(configurationId, conceptUri);
			if (internalVersion != null && internalVersion.itemId != null) {
				// Fetch all versions
				List<Version> versions = new ArrayList<Version>();
				Map<UUID, ChangeSet> changeSets = new HashMap<UUID, ChangeSet>();
				Set<IContributorHandle> contributorHandles = new ItemHandleSet();

				VersionHandle versionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS,
						internalVersion.itemId, null);
				// Collects the full history newest first, starting at the current version and
				// following previousVersion until it is null; change sets are keyed by version
				// item id so each entry can find its own later.
				do {
					Version version = (Version) getRepositoryItemService().fetchItem(versionHandle,
							IRepositoryItemService.COMPLETE);
					versions.add(version);
					if (version.getCreator() != null) {
						contributorHandles.add(version.getCreator());
					}

					ChangeSet changeSet = cacheManager.getChangeSetFromCache(version.getChangeSet());
					if (changeSet != null) {
						changeSets.put(version.getItemId(), changeSet);
						if (changeSet.getCreator() != null) {
							contributorHandles.add(changeSet.getCreator());
						}
						if (changeSet.getModifiedBy() != null) {
							contributorHandles.add(changeSet.getModifiedBy());
						}
					}

					versionHandle = version.getPreviousVersion();
				} while (versionHandle != null);

				// Fetch all contributors
				Map<UUID, IContributor> contributors = buildContributorMap(contributorHandles);

				List<IVersionHistoryEntry> versionHistory = new ArrayList<IVersionHistoryEntry>(
						versions.size());
				for (Version version : versions) {
					String userId = null;
					if (version.getCreator() != null) {
						IContributor contributor = contributors.get(version.getCreator()
								.getItemId());
						// A creator handle whose contributor item did not come back leaves the
						// user id null instead of failing.
						if (contributor != null) {
							userId = contributor.getUserId();
						}
					}
					ChangeSetInfo changeSetInfo = null;
					if (version.getChangeSet() != null) {
						ChangeSet changeSet = changeSets.get(version.getItemId());
						// The change set may be absent from the cache even though the version
						// refers to one; getChangeSetInfo then receives null.
						changeSetInfo = getChangeSetInfo(changeSet, contributors);
					}
					versionHistory.add(new VersionHistoryEntry(version.getVersion(), userId, version
							.getCreationTime(), changeSetInfo));
				}
				return versionHistory;
			}
			// A concept with no current version in the configuration yields an empty, immutable
			// list rather than null.
			return Collections.emptyList();
		} finally {
			updateExternalCounter("getVersionHistoryInConfiguration", start);
		}
	}

	// Maps contributor item id to contributor so change set and version creators can be resolved
	// without further fetches. An empty handle set gives an empty map.
	private Map<UUID, IContributor> buildContributorMap(Set<IContributorHandle> contributorHandles) throws TeamRepositoryException {
		IItem[] contributorItems = LocalConfigMgmtCommonUtil.fetchItems(getRepositoryItemService(),
				contributorHandles.toArray(new IContributorHandle[contributorHandles.size()]),
				IRepositoryItemService.COMPLETE);
		Map<UUID, IContributor> contributors = new HashMap<UUID, IContributor>(contributorItems.length);
		for (IItem contributorItem : contributorItems) {
			IContributor contributor = (IContributor) contributorItem;
			contributors.put(contributor.getItemId(), contributor);
		}
		return contributors;
	}

	// The resulting map is keyed by change set id, so two change sets with the same id keep only
	// the last one's info.
	@Override
	public Map<String, ChangeSetInfo> getChangeSetInfosFromChangeSets(Collection<ChangeSet> changeSets) throws TeamRepositoryException {
		long start = startCounter();
		try {
			Set<IContributorHandle> contributorHandles = new ItemHandleSet();
			for (ChangeSet changeSet : changeSets) {
				if (changeSet.getCreator() != null) {
					contributorHandles.add(changeSet.getCreator());
				}
				if (changeSet.getModifiedBy() != null) {
					contributorHandles.add(changeSet.getModifiedBy());
				}
			}
			Map<UUID, IContributor> contributors = buildContributorMap(contributorHandles);
			Map<String, ChangeSetInfo> infos = new HashMap<String, ChangeSetInfo>(changeSets.size());
			for (ChangeSet changeSet : changeSets) {
				infos.put(changeSet.getId(), getChangeSetInfo(changeSet, contributors));
			}
			return infos;
		} finally {
			updateInternalCounter("getChangeSetInfosFromChangeSets", start);
		}
	}

	// Creator and modifier resolve to null when absent from the map. Stream and component ids stay
	// null when the parent stream or its component is not in the cache.
	private ChangeSetInfo getChangeSetInfo(ChangeSet changeSet, Map<UUID, IContributor> contributors)
			throws TeamRepositoryException {
		IContributor creator = null;
		IContributor modifiedBy = null;
		if (changeSet.getCreator() != null) {
			creator = contributors.get(changeSet.getCreator().getItemId());
		}
		if (changeSet.getModifiedBy() != null) {
			modifiedBy = contributors.get(changeSet.getModifiedBy().getItemId());
		}

		String parentStreamId = null;
		String componentId = null;
		Configuration parentStream = cacheManager.getConfigurationFromCache(changeSet.getParentStream());
		if (parentStream != null) {
			parentStreamId = parentStream.getId();
			Component component = cacheManager.getComponentFromCache(parentStream.getComponent());
			if (component != null) {
				componentId = component.getId();
			}
		}

		return new ChangeSetInfo(changeSet, creator, modifiedBy, parentStreamId, componentId);
	}

	public boolean isVersionInConfiguration(String configurationId, String conceptUri, String versionUri)
			throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			if (versionUri == null) {
				throw new IllegalArgumentException("versionUri must not be null");
			}
			if (conceptUri == null) {
				throw new IllegalArgumentException("conceptUri must not be null");
			}

			// Check if the version uri is in the given configuration
			ArrayList<String> conceptList = new ArrayList<String>(1);
			conceptList.add(conceptUri);
			// Compares against the current version only: a version that is an ancestor of the
			// current one in this configuration returns false.
			Map<String, VersionInfoInternal> versions = cacheManager.getInternalCurrentVersionsForConcepts(
					configurationId, conceptList, true, true, false);
			VersionInfoInternal versionStorage = versions.get(conceptUri);
			// Also false when the concept has no entry in the configuration.
			return versionStorage != null && versionStorage.version.equals(versionUri);
		} finally {
			updateExternalCounter("isVersionInConfiguration", start);
		}
	}


    @Override
    public boolean isVersionExplicitInConfiguration(String configurationId,
    		String conceptUri,
            String versionUri) throws TeamRepositoryException {
        // Each public method times itself and records the count in finally, so failed calls are
        // counted too.
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
            if (versionUri == null)
                throw new IllegalArgumentException("versionUri must not be null"); //$NON-NLS-1$
            if (conceptUri == null)
                throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$

            // Configurations are resolved through the cache manager, not a fresh query; a missing
            // id is reported as a TeamRepositoryException.
            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null)
                throw new TeamRepositoryException("Configuration not found in repository: "+configurationId); //$NON-NLS-1$
            
            // Looks only at the explicit mapping for this concept in this configuration. If there
            // is no mapping the answer is false, even when the concept may resolve to that version
            // some other way.
            VersionInfoInternal versionStorage=
            	cacheManager.getConceptToConfigVersionCache().getVersionInfoInternal(conceptUri, configuration);
            boolean status=false;
            if (versionStorage!=null)
            	status=versionStorage.version.equals(versionUri);
            return status;
        } finally {
            updateExternalCounter("isVersionExplicitInConfiguration", start); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isConceptInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
            if (conceptUri == null)
                throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$

            ArrayList<String> conceptList = new ArrayList<String> (1);
            conceptList.add(conceptUri);
            // The three flags differ from the explicit variant, which passes false, false, false.
            // Here lookup goes beyond explicit mappings before it says whether the concept is
            // present.
            Map<String, VersionInfoInternal> result = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptList, true, true, false);
            VersionInfoInternal versionStorage = result.get(conceptUri);
            return versionStorage != null;
        } finally {
            updateExternalCounter("isConceptInConfiguration", start); //$NON-NLS-1$
        }
    }

    @Override
    public String getVersionInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
            if (conceptUri == null)
                throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$

            ArrayList<String> conceptList = new ArrayList<String> (1);
            conceptList.add(conceptUri);
            // Reuses the bulk lookup with a one-element list; null is returned when the concept
            // has no version in the configuration.
            Map<String, IVersionInfo> result = getVersionsInConfiguration(configurationId, conceptList);
            String versionURL = null;
            IVersionInfo versionStorage = result.get(conceptUri);
            if (versionStorage != null)
                versionURL = versionStorage.getVersion();

            return versionURL;
        } finally {
            updateExternalCounter("getVersionInConfiguration", start); //$NON-NLS-1$
        }
    }

    @Override
    public Map<String, IVersionInfo> getVersionsInConfiguration(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException {
        long start = startCounter();
    	try {
    	    if (configurationId == null)
                throw new TeamRepositoryException("Configuration must not be null"); // $NON-NLS-1$
            // An empty concept list is an error here, not an empty result map.
            if (conceptUris == null || conceptUris.size() <= 0)
                throw new TeamRepositoryException("Concept list must not be null or empty"); // $NON-NLS-1$

            // Checked up front so an unknown id fails with a clear message; a committed change set
            // id no longer resolves.
            if (cacheManager.getConfigurationFromCache(configurationId) == null)
                throw new TeamRepositoryException("Configuration was not found for configurationId: \'"+configurationId + "\'." +  // $NON-NLS-1$ //$NON-NLS-2$
                        " If this configurationId belongs to a changeset, it may have already been committed.");  // $NON-NLS-1$
    	    return cacheManager.getExternalCurrentVersionsForConcepts(configurationId, conceptUris, true, true, false);
    	} finally {
    		updateExternalCounter("getVersionsInConfiguration", start); //$NON-NLS-1$
    	}
    }

    @Override
	public Map<String, IVersionInfo> getVersionsInConfigurationExplicitly(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException {
    	long start = startCounter();
    	try {
    	    if (configurationId == null)
                throw new TeamRepositoryException("Configuration must not be null"); // $NON-NLS-1$
            if (conceptUris == null || conceptUris.size() <= 0)
                throw new TeamRepositoryException("Concept list must not be null or empty"); // $NON-NLS-1$
    	    // Same as getVersionsInConfiguration but with all three flags false and no existence
    	    // check on the configuration. The counter name is shared with that method.
    	    return cacheManager.getExternalCurrentVersionsForConcepts(configurationId, conceptUris, false, false, false);
    	} finally {
    		updateExternalCounter("getVersionsInConfiguration", start); //$NON-NLS-1$
    	}
    }

    @Override
    public Collection<String> getConfigurationDependencies(String configurationId, boolean recursive) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$

            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null)
                throw new ItemNotFoundException("Configuration not found in repository: "+configurationId); //$NON-NLS-1$

            Collection<Configuration> dependencies = this.cacheManager.getDependents(configuration, recursive);
            List<String> dependencyIds = new ArrayList<String>(dependencies.size());
            // The raw cast lets each Configuration be passed as a ConfigurationHandle to the cache
            // lookup. It only works while Configuration implements ConfigurationHandle.
            for (ConfigurationHandle dependencyHandle : (Collection<ConfigurationHandle>) (Collection) dependencies) {
                dependencyIds.add(this.cacheManager.getConfigurationFromCache(dependencyHandle).getId());
            }
            return dependencyIds;
        } finally {
            updateExternalCounter("getConfigurationDependencies", start); //$NON-NLS-1$
        }
    }

    @Override
    public Collection<String> getDependencies(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            // Always recursive; both this method and getConfigurationDependencies update their own
            // counters.
            return getConfigurationDependencies(configurationId, true);
        } finally {
            updateExternalCounter("getDependencies", start); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isConfigurationArchived(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$

            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null)
                throw new ItemNotFoundException("Configuration not found in repository: "+configurationId); //$NON-NLS-1$

            return configuration.isArchived();
        } finally {
            updateExternalCounter("isConfigurationArchived", start); //$NON-NLS-1$
        }
    }

    @Override
    public String getConfigurationType(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$

            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null)
                throw new ItemNotFoundException("Configuration not found in repository: "+configurationId); //$NON-NLS-1$

            return configuration.getType().getLiteral();
        } finally {
            updateExternalCounter("getConfigurationType", start); //$NON-NLS-1$
        }
    }

    @Override
    public Collection<String> getExplicitConceptsInConfiguration(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null)
                throw new ItemNotFoundException("Configuration not found in repository: "+configurationId); //$NON-NLS-1$
            // Explicit concepts are listed only for live, non-baseline configurations; archived or
            // baseline configurations are rejected.
            if (configuration.isArchived() || configuration.isBaseline())
                throw new TeamRepositoryException("Invalid Configuration type: Configuration cannot be a baseline or archived");  //$NON-NLS-1$

            // get active mapping table entries
            Map<String, VersionInfoInternal> result = cacheManager.getConceptToConfigVersionCache().
                                                            getActiveConceptsAndVersions(configuration);

            // Starts at capacity 1 and grows as needed; the order follows the map returned by the
            // cache.
            ArrayList<String> concepts = new ArrayList<String> (1);
            for (Map.Entry<String, VersionInfoInternal> entry : result.entrySet())
                concepts.add(entry.getKey());

            return concepts;
        } finally {
            updateExternalCounter("getExplicitConceptsInConfiguration", start); //$NON-NLS-1$
        }
    }

    @Override
    public String getParent(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            String result = null;
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$

            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            // An unknown configuration or a missing parent yields null instead of an exception,
            // unlike the other getters.
            if (configuration != null) {
                Configuration parent = this.cacheManager.getConfigurationFromCache(configuration.getFullParent());
                result = (parent != null ? parent.getId() : null);
            }

            return result;
        } finally {
            updateExternalCounter("getParent", start); //$NON-NLS-1$
        }
    }

    @Override
    public Collection<String> getAllConfigurationsForComponent(String componentId, boolean includeStreams, boolean includeBaselines,
            boolean includeChangeSets) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (componentId == null)
                throw new TeamRepositoryException("ComponentId must not be null"); //$NON-NLS-1$
            // With every kind excluded no query can match, so an empty set is returned without
            // touching the cache or the query service.
            if (!includeStreams && !includeBaselines && !includeChangeSets)
                return Collections.emptySet();
            Component component = cacheManager.getComponentFromCache(componentId);
            // LinkedHashSet keeps query order while dropping repeated ids; the query is also
            // marked distinct.
            Collection<String> configIds = new LinkedHashSet<String>(100);
            
            BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
            IPredicate filter = model.component()._eq(query.newItemHandleArg());
            
            // Runs only when at least one kind is excluded; with all three included the filter
            // stays on component alone. Streams are type 0, baselines type 1, change sets types 2
            // or 3, and the requested types are OR'd into one clause, so streams plus change sets
            // gives type=0 OR (type=2 OR type=3).
            if (!includeStreams || !includeBaselines || !includeChangeSets) {
                // only include the explicitly requested streams, baselines, etc.
                IPredicate tmp = null;
                if (includeStreams)
                    tmp = model.type()._eq(0);
                if (includeBaselines) {
                    IPredicate b = model.type()._eq(1);
                    if (tmp == null)
                        tmp = b;
                    else
                        tmp = tmp._or(b);
                }
                if (includeChangeSets) {
                    IPredicate cs = model.type()._eq(2)._or(model.type()._eq(3));
                    if (tmp == null)
                        tmp = cs;
                    else
                        tmp = tmp._or(cs);
                }
                filter = filter._and(tmp);
            }
            query.filter(filter);
            query.distinct();

            IItemQueryResult queryResult = getServerQueryService().queryItems(query, new Object[] { component });
            try {
                while (queryResult.hasNext()) {
                    // Handles are fetched in pages of at most 2048, so a component with 5000
                    // configurations takes three fetches: 2048, 2048 and 904.
                    IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
                    IItem[] allConfigurations;
                    allConfigurations = getRepositoryItemService().fetchItems(configurationHandles, IRepositoryItemService.COMPLETE);
                    for (IItem configurationItem : allConfigurations) {
                        Configuration configuration = (Configuration)configurationItem;
                        // Fetched entries can be null, presumably for items that could not be
                        // read, and are skipped rather than failing the whole listing.
                        if (configuration != null) {
                            configIds.add(configuration.getId());
                        }
                    }
                }
            } finally {
                // The query result is closed in finally so it is released even when a fetch throws
                // partway through paging.
                queryResult.close();
            }
            return configIds;
        } finally {
            updateExternalCounter("getAllConfigurationsForComponent", start); //$NON-NLS-1$
        }
    }

    @Override
    public Collection<String> getAllConfigurations() throws TeamRepositoryException {
        long start = startCounter();
        try {
            Collection<String> configIds = new LinkedHashSet<String>(1000);

            IItemQueryResult queryResult = getServerQueryService().queryItems(getItemQueryAllConfigurations(), new Object[0]);
            try {
                while (queryResult.hasNext()) {
                    IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
                    IItem[] allConfigurations;
                    allConfigurations = getRepositoryItemService().fetchItems(configurationHandles, IRepositoryItemService.COMPLETE);
                    for (IItem configurationItem : allConfigurations) {
                        Configuration configuration = (Configuration)configurationItem;
                        if (configuration != null) {
                            configIds.add(configuration.getId());
                        }
                    }
                }
            } finally {
                queryResult.close();
            }
            return configIds;
        } finally {
            updateExternalCounter("getAllConfigurations", start); //$NON-NLS-1$
        }
    }

    private IItemQuery getItemQueryAllConfigurations() {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        return (IItemQuery) IItemQuery.FACTORY.newInstance(model);
    }

    @Override
    public Map<String, IVersionInfo2> getNewMappingsSince(final String configurationId, final long sinceTimestamp) throws TeamRepositoryException {
    	long start = startCounter();
        try {
            if (configurationId == null)
                throw new TeamRepositoryException("configurationId must not be null"); // $NON-NLS-1$

            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null)
                throw new TeamRepositoryException("Configuration not found in repository: "+configurationId); // $NON-NLS-1$

            // Immutable configurations are rejected because they never gain mappings after
            // creation.
            if (isImmutable(configuration))
                throw new TeamRepositoryException("This configuration is immutable and will not have new mappings: "+configurationId);

            return queryForRecentVersions(configuration, sinceTimestamp);
    	} finally {
    		updateExternalCounter("getNewMappingsSince", start); //$NON-NLS-1$
    	}
    }

    @Override
	public boolean doesConfigurationExist(String configId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			// A null id is passed straight to the cache lookup; the result is true only when the
			// cache returns a configuration.
			return this.cacheManager.getConfigurationFromCache(configId) != null;
    	} finally {
    		updateExternalCounter("doesConfigurationExist", start); //$NON-NLS-1$
    	}
	}

    @Override
    public void restoreConfiguration(final String configurationId) throws TeamRepositoryException {
        long start=startCounter();
    	try{
            if (configurationId == null)
                throw new TeamRepositoryException("configurationId is null");
            // The whole restore runs in one transaction; the leading arguments are passed as they
            // stand to runInTransaction.
            runInTransaction(DEFAULT_MAX_RETRIES,true,false,new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException {
                    Configuration configuration = getConfigurationFromCache(configurationId,"configuration",true,null,null);
                    // Restore is refused while the owning component is archived, before anything
                    // is unarchived.
                    ensureComponentIsNotArchived(configuration);
                    configuration=(Configuration)getConfigurationManagementService().unarchiveConfiguration(configuration);
                    // Clears the unreferenced flag on the current versions of the restored
                    // configuration only; baseline versions are handled in the next step.
                    setUnReferencedFlag(configuration,UnReferencedActionScope.currentVersions,true,null,null);
                    // Must follow unarchiving so the baselines are looked up on the live
                    // configuration.
                    restoreAllBaselineVersionsInConfiguration(configuration);
                    // The cache is refreshed only after all version flags change, so readers of
                    // the cache see the restored state.
                    cacheManager.handleReplaceConfiguration(configuration);
                    // The component's bloom filter is dropped because restored versions change
                    // which concepts the component holds.
                    cacheManager.invalidateBloomFilterCache(configuration.getComponent());
                    return null;
                }
            });
       } finally {
           updateExternalCounter("restoreConfiguration",start);
       }
   }

   // Collects the baselines to repair: the configuration itself if it is a baseline or aggregate
   // baseline, or the baselines found in it if it is a stream or aggregate stream. Any other type,
   // such as a change set, is left untouched.
   private void restoreAllBaselineVersionsInConfiguration(final Configuration configuration) throws TeamRepositoryException
   {
       debug("restoreBaselineVersionsInConfiguration %s",configuration.getItemId());

       Set<Configuration>set=new HashSet();
       if (configuration.isBaselineOrAggregateBaseline())
       {
           set.add(configuration);
       }
       else
       if (configuration.isStreamOrAggregateStream())
       {
           Collection<Configuration>cc= getBaselinesInConfiguration(configuration,false);
           set.addAll(cc);
       }
       else
       {
           return;
       }
       Iterator<Configuration>it=set.iterator();
       while (it.hasNext())
       {
           final Configuration baseline=it.next();
           ((IInternalTransactionService)this.getService(IInternalTransactionService.class)).runInTransaction(
                false, new IRepositoryRunnable<Void>() {
                        @Override
                        public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                            // clear the unreferenced flag on versions of the baseline that were wrongly marked
                            LocalVersioningTable table=getVersionTable(txMediator);
                            Set<UUID>versionIds=table.getIncorrectUnreferencedVersionsInConfiguration(baseline,new NullProgressMonitor());
                            for (UUID versionId : versionIds)
                            {
                                IItemHandle versionHandle=VERSION_ITEM_TYPE.createItemHandle(versionId,null);
                                Version version=(Version)getRepositoryItemService().fetchItem(versionHandle,RepositoryItemService.COMPLETE);
                                // Re-checks the flag on the fetched item and saves only versions
                                // still marked unreferenced, so a version already cleared is not
                                // saved again.
                                if (version.isUnreferenced())
                                {
                                    // Changes go to a working copy because the fetched item is not
                                    // edited directly; the copy is what gets saved.
                                    Version oldVersion=(Version)version.getWorkingCopy();
                                    oldVersion.setUnreferenced(false);
                                    getRepositoryItemService().saveItemInTxn(oldVersion);
                                    debug("version --> %s restored",version.getItemId());
                                }
                            }
                            return null;
                        }
           });
       }
   }
    
    /**
     * Get the baselines and rollup baselines whose parent is the given configuration
     * 
     * @param handle
     * @param includeArchived
     * @return empty if no baselines found
     * @throws TeamRepositoryException
     */
    private Set<Configuration> getBaselinesInConfiguration(IConfigurationHandle handle, boolean includeArchived) throws TeamRepositoryException
    {
        Set<Configuration> baselines = new HashSet<Configuration>();

        BaseConfigurationQueryModel.ConfigurationQueryModel configurationModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(configurationModel);
        // Results are collected into a HashSet, so the ascending creation-time order does not
        // survive into the returned set.
        query.distinct();
        query.orderByAsc(configurationModel.creationTime());
        // Selects configurations of type 1 or 5 under the given parent; _or is applied to the type
        // check before _and, so the parent filter covers both types.
        IPredicate predicate =           configurationModel.parent()._eq(query.newItemHandleArg())._and(configurationModel.type()._eq(1)
                                           ._or(configurationModel.type()._eq(5)));
        if (!includeArchived) {
            predicate = predicate._and(configurationModel.archived()._isFalse());
        }
        query.filter(predicate);
        populateItems(query, baselines, new Object[] {handle});
        return baselines;
    }

    // Configurations without a component pass; otherwise the component is fetched and an archived
    // one raises a three-part error naming it.
    private void ensureComponentIsNotArchived(Configuration configuration) throws TeamRepositoryException, ThreePartRepositoryException {
        IComponentHandle componentHandle = configuration.getComponent();
        if (componentHandle == null) {
            return;
        }
        IComponent component = (IComponent) getRepositoryItemService().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
        if (component.isArchived()) {
            throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR,
                                                   MESSAGES.getClientString("FoundationVVCConfigurationManager_ComponentOfConfigIsArchived"))
                .setExplanation(MESSAGES.getClientString("FoundationVVCConfigurationManager_ComponentOfConfigIsArchived$explanation"))
                .setUserAction(MESSAGES.getClientString("FoundationVVCConfigurationManager_ComponentOfConfigIsArchived$useraction",component.getName()));
        }
    }
    
	// Delegates with no change-set creation time or creator, and records the elapsed time under
	// the same counter name as the full variant.
	public void updateConfigurationHistorical(String configurationId, String updateTitle,
			                                Map<String, MigrationVersionInfo> versionAdditions, ConceptFilters conceptFilter)
			                                		throws TeamRepositoryException
			                                	{
		long start = startCounter();
		try {			
			updateConfigurationHistorical2(configurationId, updateTitle, versionAdditions, conceptFilter, null, null);
		} finally {
			updateExternalCounter("updateConfigurationHistorical", start);
		}
	}
      
	// Only callable while migration is in progress; the checks run in order so a null id or map
	// fails before the migration-mode check.
	public void updateConfigurationHistorical2(
			String configurationId,
			String updateTitle,
			Map<String, MigrationVersionInfo> versionAdditions,
			ConceptFilters conceptFilter, 
			Timestamp changeSetCreationTime,
			IContributorHandle changesetCreator
	) throws TeamRepositoryException {
		
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new TeamRepositoryException("configurationId must not be null");
			}
			if (versionAdditions == null) {
				throw new TeamRepositoryException("either addedVersions or removedVersions must not be null");
			}
			
			debug("Update historical configuration data: %s, updateTitle: %s, versionAdditions: %d",
	                configurationId, updateTitle, versionAdditions.size());

			if (!isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			}
			
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
	        if (configuration == null) {
	            throw new ItemNotFoundException("Configuration not found: " + configurationId);
	        }

	        // The map is copied into a map of IVersionInfo so the migration entries can be passed
	        // where the general version type is expected; no concepts are removed.
	        Map<String, IVersionInfo> versions = new HashMap<String, IVersionInfo>();
        	versions.putAll(versionAdditions);
        	
	        internalUpdateConfiguration(
	    		configurationId, 
	    		versions, 
	    		null, 
	    		conceptFilter, 
	    		updateTitle, 
	    		changeSetCreationTime,
	    		changesetCreator);

        } finally {
			updateExternalCounter("updateConfigurationHistorical", start);
	    }
	}

	// Only callable in repair-historic-version mode, enabled by the
	// repairHistoricVersionMode423843 property, which takes effect without restart.
	public void updateHistoricalVersion(String configurationUri, String concept, Timestamp historicalCreated, String newVersion, String newStorage) throws TeamRepositoryException {
		long start = startCounter();
		try {
            if (configurationUri == null) {
                throw new TeamRepositoryException("configurationId must not be null");
            }
            if (concept == null) {
                throw new TeamRepositoryException("concept must not be null");
            }
            if (historicalCreated == null) {
                throw new TeamRepositoryException("historical version created timestamp must not be null");
            }

            debug("Updating historical version... created: %s, configId: %s, concept: %s. New version: %s, new storage: %s",
            		historicalCreated.toString(), configurationUri, concept, newVersion, newStorage);

            if (!inRepairHistoricVersionMode()) {
                throw new TeamRepositoryException("This API should be invoked only during repair historic version mode.");
            }

            Configuration configuration = cacheManager.getConfigurationFromCache(configurationUri);
            if (configuration == null) {
                throw new ItemNotFoundException("Configuration not found: " + configurationUri);
            }

            Version historicalVersionItem = getVersionItem(configurationUri, concept, historicalCreated);
            // The old storage is read before the working copy changes it, because cache
            // invalidation below must target the storage the caches were keyed by.
            String historicalStorage = historicalVersionItem.getStorage();
            Version updatedHistoricalVersionItem = (Version)historicalVersionItem.getWorkingCopy();
            updatedHistoricalVersionItem.setVersion(newVersion);
            updatedHistoricalVersionItem.setStorage(newStorage);

            // The lock is taken per concept and configuration and is always released in finally,
            // even if the update or invalidation throws.
            final ConfigurationUpdateLockManager.ConceptConfigTuple key = lockManager.acquireLock(concept, configuration.getId());
            try {
                getInternalRepositoryItemService().updateState(historicalVersionItem, updatedHistoricalVersionItem);
                cacheManager.invalidateCachesForConceptAndStorage(concept, historicalStorage);
                // The bloom filter cache is per component, so it is dropped for the
                // configuration's component after the version row changes.
                cacheManager.invalidateBloomFilterCache(configuration.getComponent());
            } finally {
                lockManager.releaseLock(key);
            }
		} finally {
			updateExternalCounter("updateHistoricalVersion", start);
        }
	}

    public String updateConfiguration(String configurationId,
                                    String updateTitle,
                                    Map<String, IVersionInfo> addedVersions,
                                    Collection<String> removedConcepts,
                                    ConceptFilters conceptFilter)
                                    throws TeamRepositoryException{

        long start = startCounter();
        try {
            debug("Update configuration: %s, updateTitle: %s", configurationId, updateTitle);
            
            if (configurationId == null) {
                throw new TeamRepositoryException("configurationId must not be null");
            }
            // At least one of addedVersions or removedConcepts must be given; both may be
            // non-null.
            if ((addedVersions == null) && (removedConcepts == null)) {
                throw new TeamRepositoryException("either addedVersions or removedVersions must not be null");
            }
    
            Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null) {
                throw new ItemNotFoundException("Configuration not found: " + configurationId);
            }
   
            return internalUpdateConfiguration(configurationId, addedVersions, removedConcepts, conceptFilter, updateTitle);
        } finally {
            updateExternalCounter("updateConfiguration", start);
        }
    }

    public boolean isStreamNameUnique(String streamName, String parentComponentId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (streamName == null) {
                throw new TeamRepositoryException("streamName is null");
            }
            if (parentComponentId == null) {
                throw new TeamRepositoryException("parentComponentId is null");
            }
            boolean result = false;
            Component component = cacheManager.getComponentFromCache(parentComponentId);
            if (component == null) {
                throw new ItemNotFoundException("Component does not exist:" + parentComponentId);
            }
            // Type 0 is the stream type; uniqueness is checked only within the given component.
            result = isConfigurationUnique(streamName, 0, component);
            return result;
        } finally {
            updateExternalCounter("isStreamNameUnique", start);
        }
    }

    public boolean isComponentNameUnique(String title) throws TeamRepositoryException {
        long start = startCounter();
        try {
            // ANY matches components in every project area, so this checks the name across the
            // whole repository.
            return internalIsComponentNameUnique(title, ANY);
        } finally {
            updateExternalCounter("isComponentNameUnique", start);
        }
    }
    
    public boolean isComponentNameUniqueInProjectArea(String title, UUID projectArea) throws TeamRepositoryException {
        long start = startCounter();
        try {
            return internalIsComponentNameUnique(title, projectArea);
        } finally {
            updateExternalCounter("isComponentNameUnique", start);
        }
    }               

    private boolean internalIsComponentNameUnique(String title, UUID projectArea) throws TeamRepositoryException {
        if (title == null) {
            throw new TeamRepositoryException("title must not be null");
        }

        BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

        IPredicate filter = null;
        Object[] parameters = null;
        
        // null: components without a project area; ANY: components in any project area
        if (projectArea == null) {
	        filter = model.projectAreaId()._isNull()
				        ._and(model.name()._eq(query.newStringArg()));
	        parameters = new Object[] { title };
        } else if (projectArea.equals(ANY)) {
	        filter =  model.name()._eq(query.newStringArg());
	        parameters = new Object[] { title};
        } else { 
        	filter = model.projectAreaId()._eq(query.newUUIDArg()) 
		        		._and(model.name()._eq(query.newStringArg()));
        	parameters = new Object[] { projectArea, title };
        }
        
        query.filter(filter);
        query.select(new ISelectionElement[]{model.id()});
        // One hit is enough to show the name is taken, so the query stops after a single row; the
        // result is closed in finally.
        query.setResultLimit(1);
        IDataQueryResult queryResult = getServerQueryService().queryData(query, parameters);
        try {
            return ! queryResult.hasNext();
        } finally {
            queryResult.close();
        }
    }

    public boolean isBaselineNameUnique(String baselineName, String parentComponentId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (baselineName == null) {
                throw new TeamRepositoryException("streamName is null");
            }
            if (parentComponentId == null) {
                throw new TeamRepositoryException("parentComponentId is null");
            }
            Component component = cacheManager.getComponentFromCache(parentComponentId);
            if (component == null) {
                throw new ItemNotFoundException("Component does not exist:" + parentComponentId);
            }
            // Type 1 is the baseline type; the null-name message still reads "streamName".
            return isConfigurationUnique(baselineName, 1, component);
        } finally {
            updateExternalCounter("isBaselineNameUnique", start);
        }
    }

    private boolean isConfigurationUnique(String name, int configType, IComponentHandle component) throws TeamRepositoryException {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        IPredicate filter = model.name()._eq(query.newStringArg())
                                    ._and(model.type()._eq(query.newEnumArg()))
                                    ._and(model.component()._eq(query.newItemHandleArg()));
        query.filter(filter);
        query.select(new ISelectionElement[]{model.id()});
        query.setResultLimit(1);
        // The parameter order must match the argument order in the filter: name, type, component.
        IDataQueryResult result = getServerQueryService().queryData(query, new Object[]{name, configType, component});
        try {
            return ! result.hasNext();
        } finally {
            result.close();
        }
    }

	private void internalCreateConfiguration(Configuration newConfiguration,
			String parentConfigurationId, String componentId, String configurationTypeString, 
			String title, String description) throws TeamRepositoryException {
		IComponentHandle componentHandle = null;
		// A null component id is allowed here; the later method then requires a parent
		// configuration instead.
		if (componentId != null) {
			componentHandle = cacheManager.getComponentFromCache(componentId);
			if (componentHandle == null) {
				throw new ItemNotFoundException(
						"component does not exist: " + componentId);
			}
		}
		internalCreateConfigurationForParentOrComponent(newConfiguration,
				parentConfigurationId, componentHandle, configurationTypeString,
				title,description);
	}

	private Configuration internalCreateConfigurationForParentOrComponent(Configuration newConfiguration, String parentConfigurationId,
			                                    IComponentHandle component, String configurationTypeString, String title, String description)
			                                        throws TeamRepositoryException
			                        {
		
		if (newConfiguration == null) {
			throw new TeamRepositoryException("newConfiguration is null");
		}
		if (configurationTypeString == null) {
			throw new TeamRepositoryException("configurationTypeString may not be null");
		}
		ConfigurationType configurationType = ConfigurationType.get(
				configurationTypeString);
		if (configurationType == null) {
			throw new TeamRepositoryException(
					"Illegal value for configurationTypeString:  " + configurationTypeString);
		}
		
		// Type 3 configurations can never be created through this path.
		if (configurationType.getValue() == 3){
			throw new TeamRepositoryException(
					"May not create a configuration of type " + configurationType.getLiteral());
		}

		// Together with the next check: a configuration without a parent needs a component and
		// must be of type 0.
		if (parentConfigurationId == null && component == null) {
			throw new TeamRepositoryException("parentConfigurationId may be null only if component id is not null.");
		}
		if (parentConfigurationId == null
				&& configurationType.getValue() != 0) {
			throw new TeamRepositoryException("parentConfigurationId may be null "
							+ "only if configurationType is CONFIG_TYPE_WORKSPACE");
		}
		// Duplicate ids are rejected before anything is saved, so a failed create leaves the cache
		// and repository unchanged.
		if (cacheManager.getConfigurationFromCache(newConfiguration.getId())!= null) {
			throw new TeamRepositoryException("configurationId already exists: "	+ newConfiguration.getId());
		}
		if (title == null) {
			throw new TeamRepositoryException("title is null");
		}

		// The limit is on UTF-8 bytes, not characters: a 100-character title of 3-byte characters
		// is 300 bytes and is rejected, while 250 ASCII characters pass.
		if(title.getBytes(Charset.forName("utf-8")).length > 250L){
			throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR,
											   MESSAGES.getClientString("FoundationVVCConfigurationManager.ChangeSetNameTooLong",
											   250L));
		}
		
		// The timestamp is drawn before validation of the parent finishes, and is used only when
		// the caller did not preset a creation time.
		Timestamp creationTimestamp = getNextTimestamp();

		Configuration parent = null;
		if (parentConfigurationId != null) {
			parent = cacheManager.getConfigurationFromCache(parentConfigurationId);
			if (configurationType.getValue() == 0
					&& !parent.isBaseline()) {
				throw new TeamRepositoryException(
						"Streams can only inherit from baselines");
			}
			if (configurationType.getValue() == 1
					&& !parent.isStream()) {
				throw new TeamRepositoryException(
						"Baselines can only inherit from streams");
			}			
			if (configurationType.getValue() == 2
					&& !parent.isStream()) {
				throw new TeamRepositoryException(
						"Change sets can only inherit from streams");
			}
			// A child of an archived parent is allowed only if it is itself marked archived.
			if (parent.isArchived() && !newConfiguration.isArchived()) {
				throw new TeamRepositoryException				
					("Cannot create a new configuration with an archived parent");
			}
		}

		// This branch may reassign parent to the full parent's configuration (or null) while
		// copying dependents, and the later check before initiateDeliveredChangeUpdates sees that
		// reassigned value, not the original parent.
		if (parent != null) {
			newConfiguration.setParent(parent);
			newConfiguration.setComponent(parent.getComponent());
			if (configurationType.getValue() == 1) {
				//for a new baseline get a copy of the parent's dependents
				List<Configuration> parentDependents = parent.getDependents();
				if (parentDependents != null && !parentDependents.isEmpty())
					newConfiguration.getDependents().addAll(parentDependents);
				else {
					//otherwise fall back to the dependents of the parent's full parent
					parent = cacheManager.getConfigurationFromCache(parent.getFullParent());
					if (parent != null) {
						parentDependents = parent.getDependents();
						if (parentDependents != null && !parentDependents.isEmpty())
							newConfiguration.getDependents().addAll(parentDependents);
					}
				}
			}
			else if (configurationType.getValue() == 0) {
				//a new stream takes the context of the stream its parent baseline came from
				Configuration parentStream = 
						cacheManager.getConfigurationFromCache(parent.getParent());
				newConfiguration.setContext(parentStream.getContext());
			}
		}
		else {
			newConfiguration.setComponent(component);
		}

		// The context id is always set to public, after any context copied from the parent stream
		// above.
		newConfiguration.setContextId(IContext.PUBLIC);


		if (newConfiguration.getCreationTime() == null){
			newConfiguration.setCreationTime(creationTimestamp);
		}
		if (newConfiguration.getCreator() == null){
			newConfiguration.setCreator(getAuthenticatedContributor());
		}
		newConfiguration.setType(configurationType);
        // Only streams and baselines get a uniquified title; change sets and other types keep the
        // title as given.
        if (newConfiguration.isStream() || newConfiguration.isBaseline()) {
            title = getUniqueTitle(title, newConfiguration.getType(), newConfiguration.getComponent());
        }
		newConfiguration.setName(title);
		if (description != null) {
			newConfiguration.setDescription(description);
		}
		//By Definition a baseline is immutable
		if (configurationType.getValue() == 1) {
			newConfiguration.setImmutable(true);
		}
		// The cache is refreshed from the saved item, but the method returns the unsaved
		// newConfiguration instance.
		Configuration updatedConfig = (Configuration)getRepositoryItemService().saveItem(newConfiguration);
		cacheManager.handleReplaceConfiguration(updatedConfig);
		// Delivered-change updates run only for a stream created with a parent; a stream created
		// from a component alone skips them.
		if (updatedConfig.isStream()  && parent != null)
			initiateDeliveredChangeUpdates(updatedConfig, parent);
		return newConfiguration;
	}
    
    // Escapes the LIKE wildcards and the escape character itself with a backslash
    private static String escapeLike(String value) {
            StringBuilder buf = new StringBuilder(value.length());
            for (int i=0; i<value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '_':
                    case '\\':
                    case '%':
                        buf.append('\\');
                }
                buf.append(c);
            }
            return buf.toString();
    }

		// Returns the trimmed title when no configuration of this type in this component has that
		// name; otherwise returns "title (n)" with the smallest free n >= 1, or "(n)" for a blank
		// title. All three arguments must be non-null.
		@Override
		public String getUniqueTitle(String title, ConfigurationType type, IComponentHandle component)
				throws TeamRepositoryException {
			final long start = startCounter();
			try {
				if (title == null)
					throw new IllegalArgumentException("title is null");
				if (type == null)
					throw new IllegalArgumentException("type is null");
				if (component == null)
					throw new IllegalArgumentException("component is null");
		
				// Both the uniqueness check and the suffix search use the trimmed title, so "  A "
				// and "A" are treated as the same name.
				title = title.trim();
				if (isConfigurationUnique(title, type.getValue(), component)) 
					return title;
		
				// Try to find a suffix that does not match any configuration in the component
				StringBuilder builder = new StringBuilder();
				Pattern pattern = null;
				if (title.length() > 0) {
					// Check for existing suffix in title (server-side)
					builder.append('%');
					for (int i = 0; i < title.length(); i++) {
						char c = title.charAt(i);
						// '%' and '_' are LIKE wildcards; they are prefixed with the escape
						// character '\\' that is passed to _like below, so a title such as
						// "50%_off" matches only literally.
						if (c == '%' || c == '_') builder.append('\\'); // escape char
						builder.append(c);
					}
					// Pattern.quote keeps regex metacharacters in the title literal. Surrounding
					// blanks and blanks inside the parentheses are allowed, so "Main ( 3 )" counts
					// as suffix 3.
					pattern = Pattern.compile(new StringBuilder(" *").append(Pattern.quote(title)).append(" *\\(( *\\d+ *)\\) *").toString());
				} else {
					// No title: only look for parenthesized numbers
					pattern = Pattern.compile(" *\\(( *\\d+ *)\\) *");
				}
		
				// The LIKE pattern ends in "%(%)" so the query returns only names containing a
				// parenthesized part after the (escaped) title; the regex then keeps only names
				// that are exactly title plus a number in parentheses. For title "Main" the
				// pattern is "%Main%(%)", which also matches "Old Main (x)", but the regex rejects
				// that name.
				builder.append("%(%)");
				String like = builder.toString();
		
				int candidate = 1;
		
				final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
				final IDataQuery query = IDataQuery.FACTORY
						.newInstance(model);
				final IPredicate filter = model.component()._eq(
						query.newItemHandleArg())._and(
								model.type()._eq(query.newEnumArg()))._and(
										model.name()._like(query.newStringArg(), '\\'));
				query.filter(filter);
				query.select(new ISelectionElement[]{ model.name() });		
		
				Set<Integer> suffixValueSet = null;
				final IDataQueryResult result = getServerQueryService().queryData(query,
						new Object[] { component, type, like });
				// The result is closed in finally so the query cursor is released even when
				// parsing a name throws.
				try {
		            while (result.hasNext()) {
						final String name = result.nextDataRow().getString(0);
						final Matcher matcher = pattern.matcher(name);
		                if (matcher.matches()) {
							// The captured group may contain blanks around the number
							final int suffixValue = Integer.parseInt(matcher.group(1).trim());
							// Only remember suffixes that could collide with a candidate
							if (suffixValue >= candidate) { 
								if (suffixValueSet == null)
									suffixValueSet = new HashSet<Integer>();
								suffixValueSet.add(suffixValue);
							}
		                }
		            }
				} finally {
		            result.close();
		        }
				
		        // If candidate is in suffixValueSet, find next candidate until a gap is found
		        if (suffixValueSet != null) {
		            // Gap search over the sorted suffixes. With existing suffixes {1, 2, 4},
		            // candidate goes 1 -> 2 -> 3, then 4 > 3 stops the loop and 3 is used. With
		            // {2, 3}, the first value 2 is already above 1, so 1 is returned.
		            final List<Integer> existingList = new ArrayList<Integer>(suffixValueSet);
		            Collections.sort(existingList);
		            for (Integer existing : existingList) {
		                if (existing > candidate) {
		                    break; // We found a "gap", candidate is final
		                }
		                candidate += 1;
		            }
		            
		        }
			
		        // A blank title yields only the bare number, for example "(1)", rather than a
		        // leading space.
		        if (title.length() == 0) { // no title
		            return String.format("(%d)", candidate);
		        } else { // needs title+number
		            return String.format("%s (%d)", title, candidate);
		        }
		    } finally {
				updateInternalCounter("getUniqueTitle", start);
			}
		}
		
		// Records a DELIVERED session from the parent baseline into a newly created stream, then
		// queues the asynchronous task that builds the delivered change records. The asserts
		// require the stream's parent to be exactly this baseline.
		private void initiateDeliveredChangeUpdates(Configuration newStream, Configuration parentBaseline) throws TeamRepositoryException {		
			assert newStream != null;
			assert newStream.isStream();
			assert parentBaseline != null;
			assert parentBaseline.isBaseline();
			assert newStream.getParent().getItemId().equals(parentBaseline.getItemId());
			DeliverSession deliverSession = (DeliverSession)DeliverSessionHandle.ITEM_TYPE.createItem();
			// The session time is copied from the stream, so the delivery is dated to stream
			// creation rather than to the current time.
			deliverSession.setCreationTime(newStream.getCreationTime());
			// Use the public context
			deliverSession.setContextId(IContext.PUBLIC);
			deliverSession.setType(DeliverOperationType.DELIVER_LITERAL);
			// Use this baseline as a source
			deliverSession.setSource(parentBaseline);
			// Use this stream as the target
			deliverSession.setTarget(newStream);
			// Record stream title
			deliverSession.setTitle(newStream.getName());
			deliverSession.setState(DeliverSessionState.DELIVERED_LITERAL);
			// The session must be saved before its handle is taken for the task input; the task
			// runs after the outermost transaction, so it sees the committed session.
			getRepositoryItemService().saveItem(deliverSession);
		
			// Queue an asynchronous task that creates the delivered change records after the outermost transaction.
			DeliveredChangeUpdatesTaskInput deliverInput = new DeliveredChangeUpdatesTaskInput((DeliverSessionHandle)deliverSession.getItemHandle());
			
			getInternalTransactionService().queuePostOutermostTransactionTask(
				"com.ibm.team.repository.vvc",		
				"DeliveredChangeUpdatesAsyncTask", 
				new EObject[]{deliverInput});	
		}
		
	public String getConfigurationTitle(String configurationId) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (configurationId == null)
				throw new IllegalArgumentException("configurationId must not be null");
			
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new ItemNotFoundException("configurationId does not exist: " + configurationId);
			}
			return configuration.getName();
		} finally {
			updateExternalCounter("getConfigurationTitle",start);
		}
	}

	public String getComponent(String configurationId) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (configurationId == null) {
				throw new TeamRepositoryException ("configurationId is null");
			}
			
			// The lookup below is done from the component handle, so a configuration whose
			// component was removed ends in ItemNotFoundException instead of a null id.
			Configuration iConfiguration = getConfigurationFromCache(configurationId, "configuration", true, null, null);			
			IComponentHandle component = (IComponentHandle) iConfiguration.getComponent();
			if(component == null)
				throw new TeamRepositoryException("configuration has no component: " + iConfiguration);
			Component iComponent = cacheManager.getComponentFromCache(component);
			if (iComponent == null ) {
				throw new ItemNotFoundException("component does not exist: "  + component); //$NON-NLS-1$
			}
			return iComponent.getId();
		} finally {
			updateExternalCounter("getComponent",start);
		}
	}
		
	// Returns null when no component has this id, and throws if more than one matches, since ids
	// are expected to be unique.
	@Override
	public Component getInternalComponent(String componentId) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (componentId == null)
				throw new IllegalArgumentException("componentId must not be null");
			
			IComponentHandle handle = null;
			final BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
			final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			query.filter(model.id()._eq(query.newStringArg()));
			IItemQueryResult result = getServerQueryService().queryItems(query, new String[]{componentId});
			try {
				if (result.hasNext()) {
					handle = (IComponentHandle) result.nextHandle();
				}
				// A second row means the id is ambiguous; this check fails the call rather than
				// picking one row arbitrarily.
				if (result.hasNext()) {
					throw new TeamRepositoryException("Too many components found for " + componentId);
				}
			} finally {
				result.close();
			}
			return handle == null ? null : (Component)getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		} finally {
			updateInternalCounter("getInternalComponent",start);
		}
	}
	
	// An empty project-area list means "all components", but only on a unit test server; on any
	// other server it returns an empty list. inProjectAreas must not be null.
	@Override
	public List<IComponentHandle> queryComponents(List<UUID> inProjectAreas,
			String partialName, boolean isArchived, ComponentOrderBy orderBy, OrderByDirection direction)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			final BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
			final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			final List<Object> args = new ArrayList<Object>(3);
			IPredicate filter = model.archived()._eq(query.newBooleanArg());
			args.add(isArchived);
	
			if (partialName != null) {
				filter = filter._and(model.name()._ignoreCaseLike(query.newStringArg(), '\\'));
				// The partial name is escaped and wrapped in '%', so it matches as a
				// case-insensitive substring.
				String likeName = new StringBuilder().append('%').append(escapeLike(partialName)).append('%').toString();
				args.add(likeName);
			}
			if (inProjectAreas.isEmpty()) {
				// Don't let non-test servers see *all* the components at once
				if (!isUnitTestServer()) {
					return Collections.emptyList();
				}
			} else if (inProjectAreas.size() == 1) {
				filter = filter._and(model.projectAreaId()._eq(query.newUUIDArg()));
				args.add(inProjectAreas.get(0));
			} else {
				UUID[] projectArray = inProjectAreas.toArray(new UUID[inProjectAreas.size()]);
				// Several project areas are passed as literal values inside the predicate, so they
				// are not added to args; the args order must still follow the order in which
				// argument placeholders were created.
				filter = filter._and(model.projectAreaId()._in(projectArray));
			}
			
			// direction is dereferenced only when orderBy is set, so it may be null only if
			// orderBy is null.
			if (orderBy != null) {
				switch (orderBy) {
				case NAME:
					direction.orderByUsingLocale(query, model.name())	;
					break;
				case MODIFIED:
					direction.orderBy(query, model.modified());
					break;
				default:
					throw new IllegalArgumentException();
				}
			}
	
			query.filter(filter);	
			
			IItemQueryResult queryResult = getServerQueryService().queryItems(query, args.toArray());
			IItemHandle[] items = queryResult.toHandleArray();
			List<IComponentHandle> components = new ArrayList<IComponentHandle>(items.length);
			for (IItemHandle item : items) {
				components.add((IComponentHandle)item);
			}
			return components;
		} finally {
			updateInternalCounter("queryComponents",start);
		}
	}

	// The system property is read once and cached; a later change to it has no effect. A race here
	// at most causes the same value to be read twice.
	private boolean isUnitTestServer() {
		Boolean value = testMode.get();
		if (value == null) {
			value = Boolean.getBoolean("com.ibm.team.repository.testMode");
			testMode.set(value);
		}
		return value;
	}

	@Override
	public List<IComponent> fetchComponents(Collection<? extends IComponentHandle> handles) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			IItemHandle[] handleArray = (IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]);
			IItem[] items = getRepositoryItemService().fetchItems(handleArray, 
					IRepositoryItemService.COMPLETE);
			List<IComponent> components = new ArrayList<IComponent>(items.length);
			for (IItem item : items) {
				components.add((IComponent)item);
			}
			return components;
		} finally {
			updateInternalCounter("fetchComponents",start);
		}
	}

	// A null projectArea applies no project-area filter, so every component with the given
	// archived state is returned.
	public List<IComponent> fetchComponents(UUID projectArea, String partialName, final boolean isArchived) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			final BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
			final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			final List<Object> args = new ArrayList<Object>(3);
			IPredicate filter = model.archived()._eq(query.newBooleanArg());
			args.add(isArchived);
	
			if (partialName != null) {
				filter = filter._and(model.name()._ignoreCaseLike(query.newStringArg(), '\\'));
				String likeName = new StringBuilder().append('%').append(escapeLike(partialName)).append('%').toString();
				args.add(likeName);
			}		
			
			if (projectArea != null) {
				filter = filter._and(model.projectAreaId()._eq(query.newUUIDArg()));
				args.add(projectArea);
			}
			
			query.filter(filter);	
			
			IItemQueryResult queryResult = getServerQueryService().queryItems(query, args.toArray());
			IItem[] items = getRepositoryItemService().fetchItems(queryResult.toHandleArray(), 
					IRepositoryItemService.COMPLETE);
			List<IComponent> components = new ArrayList<IComponent>(items.length);
			for (IItem item : items) {
				components.add((IComponent)item);
			}
			return components;
		} finally {
			updateInternalCounter("queryComponents",start);
		}		
	}

	public UUID getAssociatedContext(String componentId) throws TeamRepositoryException {
		final long start = startCounter();
		try { 
			if(componentId == null) {
				throw new TeamRepositoryException("componentId is null");
			}
			Component iComponent = cacheManager.getComponentFromCache(componentId);
			if(iComponent == null) {
				throw new ItemNotFoundException ("No component associated with the componentId: "+ componentId);
			}
			return iComponent.getProjectAreaId();
		} finally {
			updateExternalCounter("getAssociatedContext",start);			
		}
	}
	
	// The component is read before the transaction and used as the base for the working copy.
	// Cache entries are invalidated only after a successful, non-read-only commit, so a
	// rolled-back change leaves the caches as they were.
	public void setAssociatedContext(String componentId, final UUID associatedContext)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (componentId == null) {
				throw new TeamRepositoryException("componentId is null");
			}
			final Component component = getInternalComponent(componentId);
			if (component == null)
				throw new ItemNotFoundException("Component does not exist: " + componentId);
			final UUID oldAssociatedContext = component.getProjectAreaId();
			debug("Changing context of component %s from %s to %s", component, oldAssociatedContext, associatedContext);
			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					Component workingCopy = (Component)component.getWorkingCopy();
					workingCopy.setProjectAreaId(associatedContext);
					getRepositoryItemService().saveItem(workingCopy);
					// When both the old and the new context are null, no context cache can hold
					// this component, so no invalidation is queued.
					if (associatedContext != null || oldAssociatedContext != null) {
						getInternalTransactionService(). queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() {
							public void transactionFailed() {
							}
							public void transactionSucceeded(boolean wasReadOnly) {
								if (!wasReadOnly) {
									if (oldAssociatedContext != null) 
										cacheManager.invalidateContextCache(oldAssociatedContext);
									if (associatedContext != null) {
										cacheManager.invalidateContextCache(associatedContext);
									}
									cacheManager.invalidateComponent(component);
								}
							}
						});
					}
					return null;
				}
			});
		} finally {
			updateExternalCounter("setAssociatedContext",start);
		}
	}

	
	public IComponent getComponentByUri(String componentUri) throws TeamRepositoryException {
		if (componentUri == null)
			throw new IllegalArgumentException("componentUri must not be null");
			
		IComponent component = getInternalComponent(componentUri);
		if (component == null)
			throw new ItemNotFoundException(componentUri);
		return component; 
	}
	
			
	// A null context lists components that have no project area. Note that this can return null
	// rather than an empty collection when none exist.
	public Collection<String> getAllComponents(UUID associatedContext) throws TeamRepositoryException {
		final long start = startCounter();
		try { 
			Collection<String> components=null;
			if(associatedContext != null) {
				components = cacheManager.getComponentsFromCache(associatedContext); 
			} else {
				components =  getAllComponentsWithoutContext();
			}
			return components;
		} finally {			
			updateExternalCounter("getAllComponents",start);
		}
	}

	private Collection<String> getAllComponentsWithoutContext() throws TeamRepositoryException {		
		final BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT  ;
		final IDataQuery query = IDataQuery.FACTORY.newInstance(model);		
		query.filter(model.projectAreaId()._isNull());
		query.select(model.id());		
		Collection<String> components = new ArrayList<String> ();
		IDataQueryResult queryResult = getServerQueryService().queryData(query, new Object[0]) ;							
		try {
			while(queryResult.hasNext()){
				IDataRow row = queryResult.nextDataRow();
				String componentId = row.getString(0);
				components.add(componentId) ;		
			}
		} finally {
			queryResult.close();
		}
		// An empty result is reported as null, not as an empty collection.
		return components.size() == 0 ? null : (Collection<String>) components;
	}

	// Only one participant is kept; registering again replaces the previous one.
	public void registerParticipant(LocalConfigurationManagementParticipant participant) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (participant == null)
				throw new TeamRepositoryException("Illegal value for participant: null");
			localConfigurationParticipant = participant;
		} finally {
			updateExternalCounter("registerParticipant", start);
		}
	}
	@Override
	public LocalConfigurationManagementParticipant getParticipant() throws TeamRepositoryException {
		final long start = startCounter();
		try {
			return this.localConfigurationParticipant;
		} finally {
			updateInternalCounter("getParticipant", start);
		}
	}

	
    // The filter matches current versions of one configuration created at or after the given time.
    // The argument order must be configuration handle, then timestamp, and the selection order
    // fixes the column indices read at 110 to 116: 0 concept, 1 version, 2 storage, 3 change set
    // id, 4 deleted.
    private IDataQuery getDataQueryVersionsByConfigurationAndModified() {
		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		query.filter(
				model.configuration()._eq(query.newItemHandleArg())
				  ._and(model.creationTime()._gtOrEq(query.newDateTimeArg()))
				  ._and(model.current()._isTrue()));
		query.select(new ISelectionElement[] {
			model.concept(),
			model.version(),
			model.storage(),
			model.changeSet().id(),
			model.deleted()
		});
		return query;
	}
    
    private Map<String, IVersionInfo2> queryForRecentVersions(Configuration configuration, long sinceTimestamp) throws TeamRepositoryException {
		Timestamp since = new Timestamp(sinceTimestamp);
    	IDataQueryResult result = getServerQueryService().queryData(getDataQueryVersionsByConfigurationAndModified(), new Object[] { configuration.getItemHandle(), since });
    	try {
    		Map<String, IVersionInfo2> conceptMap = new HashMap<String, IVersionInfo2>();
    		while (result.hasNext()) {
    			IDataRow row = result.nextDataRow();
    			boolean deleted = row.getBoolean(4);
    			if (LOGGER.isDebugEnabled()) {
    				debug("VersionsByConfigurationAndModified - concept: %s | version: %s | storage: %s | changeSet: %s | isDeleted: %s", row.getString(0), row.getString(1), row.getString(2), row.getString(3), deleted); //$NON-NLS-1$
    			}
    			// Versions marked as delete are "invalid"
    			VersionInfo2 versionInfo = new VersionInfo2(deleted ? null : row.getString(1), deleted ? null : row.getString(2), row.getString(3));
    			// Rows are keyed by concept. If a concept appears in more than one row, the last
    			// row read replaces the earlier ones.
    			conceptMap.put(row.getString(0), versionInfo);
    		}
    		return conceptMap;
    	} finally {
    		// Close the result even when reading a row fails.
    		result.close();
    	}
    }


	// The changeSetId array is an output parameter. Its first slot receives the id of the change
	// set used, so it must have length of at least one.
	private IChangeSetHandle handleChangeSet(Configuration configuration, String title, Timestamp creationTime, String[] changeSetId, IContributorHandle creator) throws TeamRepositoryException {
		IChangeSetHandle changeSetHandle = null;
		// A change set configuration must already have its change set in the cache. Any other
		// configuration gets a new implicit change set, saved as committed.
		if (configuration.isChangeSet()) {
			ChangeSet changeSet = cacheManager.getChangeSetFromCache(configuration.getId());
			if (changeSet == null) {
				throw new TeamRepositoryException("There is no explicit changeset associated with this change set configuration: " + configuration.getId());
			}
			changeSetHandle = (IChangeSetHandle) changeSet.getItemHandle();
			changeSetId[0] = changeSet.getId();
		} else {
			String changeSetTitle = null;
			if (title == null) {
				// With no title, the title is built from the creation time, so creationTime must
				// not be null on this path.
				changeSetTitle = new StringBuilder().append("Implicit changeset generated by system ").append(creationTime.toString()).toString(); //$NON-NLS-1$
			} else {
				changeSetTitle = title;
			}			
			ChangeSet changeSet = (ChangeSet)ChangeSet.ITEM_TYPE.createItem();
			// The id has the form <public repository URL>cm/changeset/<item uuid>, so it is unique
			// per created item.
			String id = new StringBuilder().append(getPublicRepositoryURL()).append("cm/changeset/").append(changeSet.getItemId().getUuidValue()).toString(); //$NON-NLS-1$
			changeSet.setId(id);
			changeSetId[0] = changeSet.getId();
			changeSet.setCreationTime(creationTime);
			// With a null creator, the creator field is left unset.
			if(creator != null) {
				changeSet.setCreator(creator);
			}
			changeSetHandle = internalPopulateAndSaveChangeSet(changeSet, configuration, changeSetTitle, false, ChangeSetState.COMMITTED_LITERAL);
		}
		return changeSetHandle;
	}

	private Timestamp handleNewVersions(Configuration configuration, Timestamp creationTime, Map<String, IVersionInfo> addedVersions, ConceptFilters conceptFilter, Map<String, Version> previousMergeVersions, Map<String, VersionInfoInternal> currentVersions, ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig, IChangeSetHandle changeSetHandle, Timestamp oldestTime) throws TeamRepositoryException {
		// With nothing to add, the given oldest time is returned unchanged and no locks are taken.
		if (addedVersions == null || addedVersions.isEmpty()) {
			return oldestTime;
		}

		Timestamp resultOldestTime = oldestTime;
		// acquire lock for version update to be done
		Map<String, ConfigurationUpdateLockManager.ConceptConfigTuple> locks = lockManager.acquireLocks(addedVersions.keySet(), configuration.getId());
		try {
			Map<String, VersionInfoInternal> latestCurrentVersions = Collections.emptyMap();
			if (!addedVersions.isEmpty()) {
			    // The size is only an initial capacity hint. The set and map grow as needed.
			    Set<String> concepts = new HashSet<String>(addedVersions.size() / 2);			
			    for (String concept : addedVersions.keySet()) {
			        if (localUpdatesInConfig.get(concept) == null) {
			            concepts.add(concept);
			        }
			    }
			    if (!concepts.isEmpty()) {
			        // Null cache values are dropped below, so a missing key in
			        // latestCurrentVersions means no known current version for that concept.
			        Map<String, VersionInfoInternal> tempCurrentVersions = cacheManager.getInternalCurrentVersionsForConcepts(configuration.getId(), concepts, true, false, true);
			        if (!tempCurrentVersions.isEmpty()) {
			            latestCurrentVersions = new HashMap<String, VersionInfoInternal>(tempCurrentVersions.size() / 2);
			            for (Map.Entry<String, VersionInfoInternal> currentVersionEntry : tempCurrentVersions.entrySet()) {
			                VersionInfoInternal versionInfo = currentVersionEntry.getValue();
			                if (versionInfo != null) {
			                    latestCurrentVersions.put(currentVersionEntry.getKey(), versionInfo);
			                }
			            }
			        }
			    }
			}
			// set newly added versions in current configuration version item
			for (Map.Entry<String, IVersionInfo> addedVersionEntry : addedVersions.entrySet()) {

				String concept = addedVersionEntry.getKey();
				IVersionInfo versionInfo = addedVersionEntry.getValue();
				if (concept == null) {
					error("The added concept URL received in update configuration is null"); //$NON-NLS-1$
					continue;
				}
				// Entries with a null version or storage are logged and skipped rather than
				// failing the whole update.
				if (versionInfo == null || versionInfo.getVersion() == null || versionInfo.getStorage() == null) {
					error("The added version info received in update configuration is null"); //$NON-NLS-1$
					continue;
				}

				// for change set configuration versions, do not update a concept if it's already updated to the same active version
				VersionInfoInternal currentVersionForConcept = currentVersions.get(concept);
				// In a change set configuration, an unchanged version is skipped only if the
				// concept-to-configuration cache also holds an entry. Without that entry, a new
				// version is still written.
				if (configuration.isChangeSet() && currentVersionForConcept != null && currentVersionForConcept.version.equals(versionInfo.getVersion())) {
					VersionInfoInternal versionInfoInternal = cacheManager.getConceptToConfigVersionCache().getVersionInfoInternal(concept, configuration);
					if (versionInfoInternal != null) {
						if (LOGGER.isDebugEnabled()) {
							debug(" The concept %s is already up to date", concept); //$NON-NLS-1$
							debug(" The current active version is %s", currentVersionForConcept.getVersion()); //$NON-NLS-1$
						}
						continue;
					}
				}

		        // create a version for this change set for this concept
		        Version version = (Version)VERSION_ITEM_TYPE.createItem();
		        version.setContextId(IContext.PUBLIC);
				version.setConfiguration(configuration);
				version.setConcept(concept);
				version.setCurrent(true);
				version.setInternal(false); // just init to false
				version.setIgnored(false); // just init to false
		        // Migrated versions keep their own creation time, creator, unreferenced flag and
		        // deleted state. A deleted migrated version stores the deleted marker instead of
		        // the given version and storage.
		        if (versionInfo instanceof MigrationVersionInfo) {
		        	MigrationVersionInfo imvi = (MigrationVersionInfo)versionInfo;
		        	version.setCreationTime(imvi.getCreationTime());
		        	version.setCreator(imvi.getCreator());
		        	// The unreferenced value, set by a migration.
		        	version.setUnreferenced(imvi.isUnreferenced());
		        	boolean deleted = imvi.isDeleted();
		        	version.setDeleted(deleted);
		        	if (deleted) {
		        		version.setVersion(LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion());
		        		version.setStorage(LocalConfigMgmtCacheManager.DELETED_MARKER.getStorage());
		        	} else {
		        		version.setVersion(versionInfo.getVersion());
		        		version.setStorage(versionInfo.getStorage());
		        	}
		        } else {
		        	version.setVersion(versionInfo.getVersion());
		        	version.setStorage(versionInfo.getStorage());
		        	// Non-migrated versions are stamped with this update's time and the
		        	// authenticated contributor, and are never deleted.
		        	version.setCreationTime(creationTime);
		        	version.setCreator(getAuthenticatedContributor());
		        	version.setDeleted(false);
		        }
		        // The internal and ignored flags stay false unless a filter is given.
		        if (conceptFilter != null) {
		        	version.setInternal(conceptFilter.isConceptInternal(concept));
		        	version.setIgnored(conceptFilter.isConceptIgnored(concept));
		        }
		        // Internal versions are never attached to a change set, even when a handle exists.
		        if (!version.isInternal() && changeSetHandle != null) {
		        	// internal versions get no owning changeset
		        	version.setChangeSet(changeSetHandle);
		        }

		        VersionHandle newVersionHandle = null;
		        
		        try {

			        // A concept already updated earlier in this configuration takes its previous
			        // version from localUpdatesInConfig. Only concepts without such an entry were
			        // looked up in the cache at 172, so the two sources never overlap.
			        VersionInfoInternal prevVersion = localUpdatesInConfig.get(concept);
					if (prevVersion != null) {
		        		currentVersionForConcept = prevVersion;
		        	} else {
			        	currentVersionForConcept = latestCurrentVersions.get(concept);
			        }
		        	Version prevMergeVersion = previousMergeVersions == null ? null : previousMergeVersions.get(concept);
		        	resultOldestTime = handlePreviousVersion(currentVersionForConcept, prevMergeVersion, version, configuration, resultOldestTime);
			        
					newVersionHandle = saveVersion(version);
		        } finally {
		        	// Remove the lock from the map before releasing it. The outer finally then
		        	// releases only the locks not yet handed back, so no lock is released twice,
		        	// and locks for concepts skipped or not yet reached are still freed if an
		        	// exception stops the loop.
		        	ConfigurationUpdateLockManager.ConceptConfigTuple lock = locks.remove(concept);
		        	lockManager.releaseLock(lock);
		        }

	        	// saveVersion either returns a handle or throws, so newVersionHandle is non-null
	        	// here. Recording the saved version lets later concepts and later calls in this
	        	// update treat it as the previous version.
	        	localUpdatesInConfig.put(version.getConcept(),
						new VersionInfoInternal(version.getVersion(), version.getStorage(), version.getCreationTime(), newVersionHandle.getItemId(), version.isInternal(), version.isIgnored()));
			}
		} finally {
			lockManager.releaseLocks(locks.values());
		}
		
		return resultOldestTime;
	}

	private Version saveVersion(Version version) throws TeamRepositoryException {
		// The current uuid is set before every save, both here and in saveVersionInTxn.
		version.setCurrentUuid();
		try {
			return (Version) getRepositoryItemService().saveItem(version);
		} catch (InternalRepositoryException exception) {
			Throwable cause = exception.getCause();
			// The database allows only one current version per concept and configuration. When two
			// updates create a current version for the same concept at once, the loser gets an
			// integrity violation, which is reported as StaleDataException so the caller can treat
			// it as a concurrent change instead of an internal failure.
			if (isSQLIntegrityConstraintViolationException(cause) ) {
				// concurrent creations of current=true caused an error by the database 'only one true value for concept per configuration'
				throw new StaleDataException(cause);
			}
			// Any other repository failure is rethrown unchanged.
			throw exception;
		}
	}

	private boolean isSQLIntegrityConstraintViolationException(Throwable exception) {
		if (exception instanceof SQLException) {
			// What counts as an integrity violation depends on the database vendor, so the active
			// database provider decides.
			IDbProvider dbProvider = ((IComponentMetadataProviderManagerService)getService(IComponentMetadataProviderManagerService.class)).getDbProvider();
			return dbProvider.isIntegrityConstraintViolationException((SQLException)exception);
		}
		return false;
	}
	
	// Unlike saveVersion, a constraint violation is not translated here.
	private VersionHandle saveVersionInTxn(Version version) throws TeamRepositoryException {
		version.setCurrentUuid();
		return (VersionHandle) getRepositoryItemService().saveItemInTxn(version);
	}

	
	private Timestamp handleRemovedConcepts(Configuration configuration, Timestamp creationTime, Collection<String> removedConcepts,
			ConceptFilters conceptFilter, Map<String, Version> previousMergeVersions, Map<String, VersionInfoInternal> currentVersions, 
			ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig, IChangeSetHandle changeSetHandle, Timestamp oldestTime) throws TeamRepositoryException {
		// With nothing to remove, the given oldest time is returned unchanged.
		if (removedConcepts == null || removedConcepts.isEmpty()) {
			return oldestTime;
		}
		Timestamp resultOldestTime = oldestTime;
		// prepare current configuration version delete items
		for (String removedConcept : removedConcepts) {
			if (removedConcept == null) {
				error("The removed concept URL received in update configuration is null"); //$NON-NLS-1$
				continue;
			}
			// for change set configuration versions, do not update a concept if it's already a ghost version
			VersionInfoInternal currentVersionForConcept = currentVersions.get(removedConcept);
			// In a change set configuration, a concept whose current version is already the
			// deleted marker is not deleted again, but only when the concept-to-configuration
			// cache holds an entry for it.
			if (configuration.isChangeSet() && LocalConfigMgmtCacheManager.DELETED_MARKER.equals(currentVersionForConcept) ) {
				VersionInfoInternal versionInfoInternal = cacheManager.getConceptToConfigVersionCache().getVersionInfoInternal(removedConcept, configuration);
				if (versionInfoInternal != null) { // cache value updated?
					continue;
				}
			}
	        // create a version for this change set for this concept
	        Version version = (Version)VERSION_ITEM_TYPE.createItem();
	        version.setContextId(IContext.PUBLIC);
			version.setConfiguration(configuration);
			version.setConcept(removedConcept);
			// A removal is stored as a new current version carrying the deleted marker's version
			// and storage with deleted set to true, not as a deletion of the item.
			version.setVersion(LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion());
			version.setStorage(LocalConfigMgmtCacheManager.DELETED_MARKER.getStorage());
			version.setCurrent(true);
			version.setDeleted(true);
			version.setCreationTime(creationTime);
			version.setCreator(getAuthenticatedContributor());
			version.setInternal(false); // just init to false
			version.setIgnored(false); // just init to false
	        if (conceptFilter != null) {
	        	version.setInternal(conceptFilter.isConceptInternal(removedConcept));
	        	version.setIgnored(conceptFilter.isConceptIgnored(removedConcept));
	        }
	        if (!version.isInternal() && changeSetHandle != null) {
	        	// internal versions get no owning changeset
	        	version.setChangeSet(changeSetHandle);
	        }
	        
	        VersionHandle newVersionHandle = null;
			// For removals, each concept is locked on its own, and its current version is read
			// from the cache while the lock is held, not from currentVersions.
			ConfigurationUpdateLockManager.ConceptConfigTuple key = lockManager.acquireLock(removedConcept, configuration.getId());
			try {
				currentVersionForConcept = cacheManager.getCurrentVersionForConcept(configuration.getId(), removedConcept);
				Version prevMergeVersion = previousMergeVersions == null ? null : previousMergeVersions.get(removedConcept);
		        resultOldestTime = handlePreviousVersion(currentVersionForConcept, prevMergeVersion, version, configuration, resultOldestTime);
				
				newVersionHandle = saveVersion(version);
			} finally {
				lockManager.releaseLock(key);
			}
			
        	// Record the removal so that later updates in this configuration see the deleted
        	// marker as the previous version.
        	localUpdatesInConfig.put(version.getConcept(),
					new VersionInfoInternal(version.getVersion(), version.getStorage(),
							version.getCreationTime(), newVersionHandle.getItemId(), version.isInternal(), version.isIgnored()));					
		}		
		return resultOldestTime;
	}

	@Override
	public String internalUpdateConfiguration(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts, ConceptFilters conceptFilter, String title) throws TeamRepositoryException {
		// The counter is updated even when the update throws.
		long start=startCounter();
		try {
			return internalUpdateConfiguration(configurationId, addedVersions, removedConcepts, conceptFilter, title, null, null);
		}finally {
			updateInternalCounter("internalUpdateConfiguration",start);	 //$NON-NLS-1$
		}
	}

	// The change set creation time and creator are passed as null from the public overload.
	private String internalUpdateConfiguration(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts, ConceptFilters conceptFilter, String title, Timestamp changeSetCreationTime, IContributorHandle changeSetCreator) throws TeamRepositoryException {
		UnReferencedVersionsToConsider result = internalUpdateThatReturnsBackgroundJobData(configurationId, addedVersions, removedConcepts, conceptFilter, null, title, false, changeSetCreationTime, changeSetCreator);
		// With no update result, no change set id is returned.
		return result != null ? result.changeSetId : null;
	}

	@Override
	public UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts, 
			ConceptFilters conceptFilter, Map<String, Version> previousMergeVersions, String title, boolean isUpdateDuringDelivery) throws TeamRepositoryException {
		long start=startCounter();
		try {
			return internalUpdateThatReturnsBackgroundJobData(configurationId, addedVersions, removedConcepts, conceptFilter, previousMergeVersions, title, isUpdateDuringDelivery, null, null);
		}finally {
			updateInternalCounter("internalUpdateThatReturnsBackgroundJobData",start);	 //$NON-NLS-1$
		}
	}

    /**
     * Coordinates repeatable execution of a task as a transaction with a bounded number of retries.
     */
    private <T> T runInTransaction(int maxRetries, boolean retryOnStaleData, boolean isReadOnlyTransaction, ITransactionRunnable<T> taskRunner) throws TeamRepositoryException {
        // Coordinates running a task as a transaction, retrying it a bounded number of times.
        // maxRetries counts retries, not attempts: with maxRetries 5 the task runs at most 6
        // times. Only StaleDataException (when retryOnStaleData is set) and
        // RetryableDatabaseException are retried; any other exception propagates on the first
        // failure.
        if (maxRetries < 0)
            throw new IllegalArgumentException("maxRetries must be at least 0");

        // Starts at -1 so that the first attempt is not counted as a retry.
        int numberOfRetries = -1;

        while (true) {
            try {
                return getTransactionService().runInTransaction(isReadOnlyTransaction, taskRunner);
            } catch (StaleDataException e) {
                // When stale data is not retryable the counter is not advanced, so the logged
                // count adds 1 to report attempts made.
                if (retryOnStaleData) {
                    numberOfRetries++;
                    rethrowIfMaxRetriesReached(numberOfRetries, maxRetries, e);
                }
                else {
                    debug("Rethrowing after %d retries: %s", numberOfRetries + 1, e);
                    throw e;
                }
            } catch (RetryableDatabaseException e) {
                numberOfRetries++;
                rethrowIfMaxRetriesReached(numberOfRetries, maxRetries, e);
            } catch (UncheckedRepositoryException uce) {
                // The runnable can only raise checked repository errors wrapped in this unchecked
                // type. The cause is unwrapped so that a retryable database error is retried like
                // a direct one, and any other cause is rethrown as the checked exception.
                TeamRepositoryException teamRepositoryException = uce.getCause();
                if (teamRepositoryException == null) {
                    throw new TeamRepositoryException("UncheckedRepositoryException has no cause", uce);
                }
                if (teamRepositoryException instanceof RetryableDatabaseException) {
                    numberOfRetries++;
                    rethrowIfMaxRetriesReached(numberOfRetries, maxRetries, teamRepositoryException);
                } else {
                    debug("Rethrowing non-retryable after %d retries: %s", numberOfRetries + 1, teamRepositoryException);
                    throw teamRepositoryException;
                }
            }
        }
    }

    // Rethrows t once numberOfRetries has reached maxRetries; otherwise it only logs and returns,
    // so the caller's loop runs another attempt.
    private <T extends Exception> void rethrowIfMaxRetriesReached(int numberOfRetries, int maxRetries, T t) throws T {
        if (numberOfRetries < maxRetries) {
            debug("Retrying after %d retries: %s", numberOfRetries, t);
        } else {
            debug("Rethrowing after %d retries: %s", numberOfRetries, t);
            throw t;
        }
    }

    // Applies added versions and removed concepts to a configuration in one retried transaction,
    // and returns the data needed by the background change-event task. Returns null when nothing
    // was applied, which includes the case where both inputs are empty. At least one of
    // addedVersions or removedConcepts must be non-null.
    private UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(final String configurationId, final Map<String, IVersionInfo> addedVersions,
            final Collection<String> removedConcepts, final ConceptFilters conceptFilter, final Map<String, Version> previousMergeVersions,
            final String title, final boolean isUpdateDuringDelivery, final Timestamp changesetCreationTime, final IContributorHandle changesetCreator) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new TeamRepositoryException("configurationId must not be null");
            if (addedVersions == null && removedConcepts == null)
                throw new TeamRepositoryException("either addedVersions or removedVersions must not be null");

            /**
             * We need to return a value from the transactional block, so use an array to pass back the values.
             */
            final UnReferencedVersionsToConsider[] params = new UnReferencedVersionsToConsider[1];
            final String[] changeSetId = new String[1];
            // BEGIN TRANSACTIONAL BLOCK
            runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
                public Void run() throws TeamRepositoryException {

                    // Archived configurations are rejected unless a migration is running.
                    // Baselines are always rejected. Completed change sets are rejected unless the
                    // update is part of a delivery.
                    Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);

                    // Allow the configuration if archived and migration in progress
                    if (configuration == null) {
                        throw new ItemNotFoundException("Configuration not found: " + configurationId);
                    } else if ((isMigrationInProgress()) && configuration.isArchived()) {
                        LOGGER.warn("Allow updating Archived configuration: " + configuration.getId() + " during Migration.");
                    } else if (configuration.isArchived()) {
                        throw new TeamRepositoryException("Configuration cannot be updated because it is archived: " + configurationId);
                    }

                    if (configuration.isBaseline()) {
                        throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable (baseline)");
                    }

                    if (isImmutableChangeSet(configuration) && !isUpdateDuringDelivery) {
                        throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable (completed change set)");
                    }

                    // we check if one of recently added versions removes a concept.  throw exception in case!
                    Set<String> allConcepts = new LinkedHashSet<String>(1);
                    if (addedVersions != null && !addedVersions.isEmpty()) {
                        allConcepts.addAll(addedVersions.keySet());
                    }
                    // The removed concepts are copied into a set, so duplicates collapse and the
                    // caller's collection is never modified.
                    Collection<String> removedConceptsWithoutAddedVersions = removedConcepts == null ? null : new HashSet<String>(removedConcepts);
                    if (removedConceptsWithoutAddedVersions != null && !removedConceptsWithoutAddedVersions.isEmpty()) {
                        List<String> removedConceptsToIgnore = new ArrayList<String>();
                        for (String removedConcept : removedConceptsWithoutAddedVersions) {
                            // A concept that is both added and removed makes the whole update
                            // fail. Every conflicting concept is listed in the message instead of
                            // just the first one.
                            if (allConcepts.contains(removedConcept)) {
                                removedConceptsToIgnore.add(removedConcept);
                            }
                        }
                        if (!removedConceptsToIgnore.isEmpty()) {
                            throw new IllegalArgumentException("Cannot add and remove the same concept in the same config update. \n[" + StringUtils.join(removedConceptsToIgnore, ", ")
                                    + "]");
                        } else {
                            allConcepts.addAll(removedConceptsWithoutAddedVersions);
                        }
                    }

                    // With no concepts to touch, the method returns before a change set is created
                    // or any task is queued.
                    if (allConcepts.isEmpty()) {
                        return null;
                    }

                    // Collects the updates made in this configuration for the cache.
                    ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig = new ConcurrentHashMap<String, VersionInfoInternal>();
                    
                    // A single timestamp is used for every version created in this update and for
                    // the change set when no explicit creation time is given. It also seeds
                    // oldestTime.
                    Timestamp creationTime = getNextTimestamp();
                    boolean needsChangeSet = true;
                    // An update touching only internal concepts is recorded without a change set.
                    // An update that mixes internal and external concepts is refused, so a change
                    // set never covers only part of an update.
                    if (conceptFilter != null && conceptFilter.numberOfInternalConcepts() != 0) {
                        // External changes can not co-occur with an internal change
                        if (!conceptFilter.areAllConceptsInternal(allConcepts)) {
                            throw new InvalidMappingUpdateException("Can not mix and match internal and non-internal artifacts during update");
                        } else {
                            needsChangeSet = false;
                        }
                    }
                    IChangeSetHandle changeSetHandle = needsChangeSet ? handleChangeSet(configuration, title, changesetCreationTime != null ? changesetCreationTime : creationTime, changeSetId,
                            changesetCreator) : null;
                    // oldestTime can only move earlier than creationTime. Each handler returns the
                    // earliest creation time among the previous versions it replaced.
                    Timestamp oldestTime = creationTime;
                    Map<String, VersionInfoInternal> currentVersions = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, allConcepts, true, false, true);
                    
                    // handle removed concepts
                    oldestTime = handleRemovedConcepts(configuration, creationTime, removedConceptsWithoutAddedVersions, conceptFilter, previousMergeVersions, currentVersions, localUpdatesInConfig, changeSetHandle, oldestTime); 
                    // create and save the new version's state
                    oldestTime = handleNewVersions(configuration, creationTime, addedVersions, conceptFilter, previousMergeVersions, currentVersions, localUpdatesInConfig, changeSetHandle, oldestTime);
                    
                    if (addedVersions != null || removedConceptsWithoutAddedVersions != null) {
                        // The cache is only updated when versions actually changed in this
                        // configuration.
                        if (!localUpdatesInConfig.isEmpty()) {
                            cacheManager.handleCacheUpdates(configuration, localUpdatesInConfig);
                        }

                        UnReferencedVersionsToConsider update = new UnReferencedVersionsToConsider(oldestTime, creationTime, configuration, changeSetHandle, changeSetId[0]);

                        params[0] = update;

                        // The event task is queued to run after the outermost transaction commits,
                        // so it only sees committed data and is dropped if the transaction rolls
                        // back.
                        getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", "CreateChangeEventForConfigUpdatesAsyncTask", new EObject[] {update});

                        // For a stream, compute the change set dependencies of the new change set.
                        // Outside of migration the task is queued to run after the outermost transaction.
                        if (configuration.isStream() && changeSetId[0] != null) {
                            List<String> changeSetIds = new ArrayList<String>(1);
                            changeSetIds.add(changeSetId[0]);
                            // during migration the dependencies are computed inline
                            if (isMigrationInProgress()) {
                                computeChangeSetDependencies(changeSetIds);
                            } else {
                                ChangeSetDependencyTaskInput taskInput = new ChangeSetDependencyTaskInput(changeSetIds);
                                getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", "ChangeSetDependencyUpdatesAsyncTask",
                                        new EObject[] { taskInput });
                            }
                        }
                    }

                    return null;
                }
            });
            // Holds null when the update returned early because there were no concepts.
            return params[0];
        }
        finally {
            updatePrivateCounter("internalUpdateThatReturnsBackgroundJobData", start);
        }
    }
    
    // Links newVersion to the version it replaces and, if that version belongs to the same
    // configuration, marks it as no longer current. Returns oldestTime, moved earlier if the
    // replaced version is older. Does nothing when oldVersionInfo is null.
    private Timestamp handlePreviousVersion(VersionInfoInternal oldVersionInfo, 
            Version mergedVersion, Version newVersion, Configuration newVersionConfiguration, Timestamp oldestTime) throws TeamRepositoryException {
        // we may need to deactivate the previous version
        if (oldVersionInfo != null) {
            boolean gotStaleDataException = false;
            VersionHandle oldVersionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, oldVersionInfo.itemId, null);
            Version oldVersion = null;
            // The loop refetches the old version before each save attempt. It makes at most two
            // attempts: a second stale-data failure is rethrown to the caller.
            while (true) {
                oldVersion = (Version) getRepositoryItemService().fetchItem(oldVersionHandle, IRepositoryItemService.COMPLETE);

                // If the previous version belongs to another configuration, leave it alone.
                final UUID oldVersionConfigItemId = oldVersion.getConfiguration().getItemId();
                // A previous version from another configuration stays current. It is only recorded
                // as the previous version, and the merge version is set alongside it when one is
                // given.
                boolean currentVersionEqualsNewVersionOrBubbleUpExists = oldVersionConfigItemId.equals(newVersionConfiguration.getItemId());
                if (!currentVersionEqualsNewVersionOrBubbleUpExists) {
                    newVersion.setPreviousVersion(oldVersion);
                    if (mergedVersion != null) {
                        newVersion.setPreviousMergeVersion(mergedVersion);
                    }
                    break;
                }

                Timestamp oldVersionTimestamp = oldVersion.getCreationTime();
                if (oldVersionTimestamp != null && oldVersionTimestamp.before(oldestTime))
                    oldestTime = oldVersionTimestamp;

                try {
                    // If the version is already non-current, another writer has replaced it. This
                    // throws immediately with the flag set, so the catch below rethrows it instead
                    // of retrying.
                    if (!oldVersion.isCurrent()) {
                        gotStaleDataException = true;
                        throw new StaleDataException("Save attempt failed for the version: " + oldVersion.getItemId());
                    }
                    // The fetched item must not be changed directly; the flag is cleared on a
                    // working copy before saving.
                    oldVersion = (Version) oldVersion.getWorkingCopy();
                    oldVersion.setCurrent(false);
                    oldVersionHandle = saveVersion(oldVersion);
                    // Re-wire the previousVersion
                    if (isOpenChangeSet(newVersionConfiguration)) {
                        newVersion.setPreviousVersion(oldVersion.getPreviousVersion());
                    } else {
                        newVersion.setPreviousVersion(oldVersionHandle);
                    }
                    debug("Saved version state: %s", oldVersion);
                    break;
                } catch (StaleDataException e) {
                    if (gotStaleDataException)
                        throw e;
                    debug("Save attempt failed for version state: %s", oldVersion);

                    // We retry in case the object has been changed.
                    gotStaleDataException = true;
                }
            }
        }
        return oldestTime;
    }

    @Override
    public IQueryFilterExecutor getQueryFilterExecutor(Collection<String> configIds) throws TeamRepositoryException {
        // Equivalent to the version-URI variant with no predicate.
        return getQueryFilterExecutorWithVersionUri(configIds, null);
    }

    @Override
    public IQueryFilterExecutor getQueryFilterExecutorWithVersionUri(Collection<String> configIds, Predicate<String> isVersionUri) throws TeamRepositoryException {
        long start = startCounter();
        try {
            return cacheManager.getQueryFilterExecutor(configIds, isVersionUri);
        }
        finally {
            updateInternalCounter("getQueryFilterExecutor", start);
        }
    }

	// Adds dependencyId to the dependents of configurationId. Outside migration the target must be
	// a stream; during migration a baseline is accepted too. Both ids must be non-null and both
	// configurations must exist and be non-archived.
	public void addDependency(final String configurationId, final String dependencyId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId is null");
            if (dependencyId == null)
                throw new IllegalArgumentException("dependencyId is null");

            runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
                public Void run() throws TeamRepositoryException {
                    
                    Configuration configuration;
                    if(isMigrationInProgress()){
                        configuration = getConfigurationFromRepository(configurationId, "configuration", true, false, Type.StreamOrBaseline);
                    }else{
                        configuration = getConfigurationFromRepository(configurationId, "configuration", true, false, Type.Stream);
                    }
                    Configuration dependency = getConfigurationFromRepository(dependencyId, "dependency", true, false, null);
                    // The fetched configuration must not be modified directly; changes go on a
                    // working copy, and the saved result replaces the cached entry.
                    configuration = (Configuration) configuration.getWorkingCopy();
                    configuration.getDependents().add(dependency);
                    configuration = (Configuration) getRepositoryItemService().saveItem(configuration);
                    cacheManager.handleReplaceConfiguration(configuration);
                    return null;
                }
            });

        }
        finally {
            updateExternalCounter("addDependency", start);
        }
    }

    // Removes every dependents entry whose item id matches the dependency's item id. The
    // configuration is saved even when no entry matched. The same type rules as addDependency
    // apply.
    public void removeDependency(final String configurationId, final String dependencyId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId is null");
            if (dependencyId == null)
                throw new IllegalArgumentException("dependencyId is null");

            runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {

                public Void run() throws TeamRepositoryException {
                    Configuration configuration;
                    if(isMigrationInProgress()){
                        configuration = getConfigurationFromRepository(configurationId, "configuration", true, false, Type.StreamOrBaseline);
                    }else{
                        configuration = getConfigurationFromRepository(configurationId, "configuration", true, false, Type.Stream);
                    }
                    Configuration dependency = getConfigurationFromRepository(dependencyId, "dependency", true, false, null);
                    configuration = (Configuration) configuration.getWorkingCopy();
                    List<ConfigurationHandle> dependents = configuration.getDependents();
                    Iterator<ConfigurationHandle> dependentsIterator = dependents.iterator();
                    while (dependentsIterator.hasNext()) {
                        ConfigurationHandle dependent = dependentsIterator.next();
                        if (dependent.getItemId().equals(dependency.getItemId())) {
                            dependentsIterator.remove();
                        }
                    }
                    Configuration updatedConfig = (Configuration) getRepositoryItemService().saveItem(configuration);
                    cacheManager.handleReplaceConfiguration(updatedConfig);
                    return null;
                }
            });
        }
        finally {
            updateExternalCounter("removeDependency", start);
        }
    }

    // Reads from the repository, bypassing the cache. When the configuration does not exist,
    // mustExist decides between throwing and returning null. A found configuration is validated
    // against archivedState and type.
    private Configuration getConfigurationFromRepository(String configurationId, String name, boolean mustExist, Boolean archivedState, Type type) throws TeamRepositoryException {
        Configuration configuration = getConfiguration(configurationId);
        if (configuration == null) {
            if (mustExist)
                throw new ItemNotFoundException(name + " not found: " + configurationId);
            return null;
        }
        checkConfiguration(configuration, name, archivedState, type);
        return configuration;
    }

    @Override
    public Configuration getConfigurationFromCache(String configurationId, String name, boolean mustExist, Boolean archivedState, Type type) throws TeamRepositoryException {
        // Unlike the repository lookup, a null id is rejected here with an exception that includes
        // the caller-supplied name.
        if (configurationId == null)
            throw new TeamRepositoryException(name + " is null");
        Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
        if (configuration == null) {
            if (mustExist)
                throw new ItemNotFoundException(name + " not found: " + configurationId);
            return null;
        }
        checkConfiguration(configuration, name, archivedState, type);
        return configuration;
    }

    // Same contract as the id-based lookup, but keyed by a handle.
    private Configuration getConfigurationFromCache(IConfigurationHandle configurationHandle, String name, boolean mustExist, Boolean archivedState, Type type)
            throws TeamRepositoryException {
        Configuration configuration = cacheManager.getConfigurationFromCache(configurationHandle);
        if (configuration == null) {
            if (mustExist)
                throw new ItemNotFoundException(name + " not found: " + configurationHandle);
            return null;
        }
        checkConfiguration(configuration, name, archivedState, type);
        return configuration;
    }
	

	  // Validates a configuration against an expected archived state and kind. A null
	  // archivedState or a null type skips that check; name is used only in error messages.
	  private void checkConfiguration(Configuration configuration, String name, Boolean archivedState, Type type) throws TeamRepositoryException {
			if (archivedState != null) {
				if (archivedState) {
					if (!configuration.isArchived())
						throw new TeamRepositoryException(name + " is not archived: " + configuration);
				} else {
					
			        // An archived configuration is still accepted while a migration is running, so
			        // migration code can reach archived items.
			        if (configuration.isArchived() && !isMigrationInProgress())
						throw new TeamRepositoryException(name + " is archived: " + configuration);
				}
			}
			if (type != null) {
				switch (type) {
				case ChangeSetMutable:
					if (!configuration.isChangeSet())
						throw new TeamRepositoryException(name + " is not a change set: " + configuration);
					if (isImmutable(configuration))
						throw new TeamRepositoryException(name + " is immutable: " + configuration);
					break;
				case ChangeSetImmutable:
					if (!configuration.isChangeSet())
						throw new TeamRepositoryException(name + " is not a change set: " + configuration);
					if (!isImmutable(configuration))
						throw new TeamRepositoryException(name + " is mutable: " + configuration);
					break;
				case Stream:
					if (!configuration.isStream())
						throw new TeamRepositoryException(name + " is not a stream: " + configuration);
					break;
				case Baseline:
					if (!configuration.isBaseline())
						throw new TeamRepositoryException(name + " is not a baseline: " + configuration);
					break;
				case ChangeSet:
					if (!configuration.isChangeSet())
						throw new TeamRepositoryException(name + " is not a change set: " + configuration);
					break;
				case StreamOrBaseline:
					if (!(configuration.isStream() || configuration.isBaseline()))
						throw new TeamRepositoryException(name + " is not a stream or a baseline: " + configuration);
					break;
				case StreamOrChangeSetMutable:
					// Unlike the other cases this one throws ImmutableConfigurationException,
					// letting callers tell a closed configuration apart from a general failure.
					if (!(configuration.isStream() || isOpenChangeSet(configuration)) )
						throw new ImmutableConfigurationException(name + " is not a stream or an open change set: " + configuration);
					break;
			}}
		}

	@Override
	public Configuration getConfiguration(String configurationId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {

		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null");
		IConfigurationHandle configHandle = null;
        BaseConfigurationQueryModel.ConfigurationQueryModel configurationQueryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(configurationQueryModel); 
        query.filter(configurationQueryModel.id()._eq(query.newStringArg()));
        IItemQueryResult result= getServerQueryService().queryItems(query, new String[] {configurationId});
        try {
            if (result.hasNext())
                configHandle = (IConfigurationHandle) result.nextHandle();
            // A second match means the id is not unique; the query result is still closed by the
            // finally block.
            if (result.hasNext())
                throw new TeamRepositoryException("Too many configurations found for " + configurationId);
        } finally {
                result.close();
        }
		Configuration configuration = null;
		if (configHandle != null) 
			configuration = getConfigurationByHandle(configHandle);
		return configuration;
		} finally {
			updateInternalCounter("getConfiguration", startTime);
		}
	}

	@Override
	public Configuration getConfigurationByHandle(IConfigurationHandle configHandle) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			Configuration configuration = null;
			if (configHandle != null)
				configuration = cacheManager.getConfigurationFromCache(configHandle);
			return configuration;
		} finally {
			updateInternalCounter("getConfigurationByHandle", startTime);
		}
	}

	@Override
	public Component getComponentFromCache(IComponentHandle componentHandle, String name, boolean mustExist,
				Boolean archivedState) throws TeamRepositoryException {
		if (componentHandle == null) 
			throw new IllegalArgumentException(name + " must not be null");
		Component component = cacheManager.getComponentFromCache(componentHandle);
		checkComponent(component, componentHandle, name, mustExist, archivedState);
		return component;
	}

	@Override
	public Component getComponentFromCacheByUri(String componentId, String name, boolean mustExist, Boolean archivedState)
			throws TeamRepositoryException {
		if (componentId == null) 
			throw new IllegalArgumentException(name + " must not be null");
		

		Component component = cacheManager.getComponentFromCache(componentId);
		checkComponent(component, componentId, name, mustExist, archivedState);
		return component;
	}

	// A missing component throws only when mustExist is true; otherwise null passes through
	// without the archived check.
	private void checkComponent(Component component, Object componentIdentifier, String name, boolean mustExist,
			Boolean archivedState) throws ItemNotFoundException, TeamRepositoryException {
		if (component == null) {
			if (mustExist)
				throw new ItemNotFoundException(name + " does not exist: " + componentIdentifier);
		} else {
			if (archivedState != null) {
				if (archivedState) {
					if (!component.isArchived())
						throw new TeamRepositoryException(name + " is not archived: " + component);
				} else {
					
                    // As with configurations, archived components are tolerated while a migration
                    // is in progress.
                    if (component.isArchived() && !isMigrationInProgress())
						throw new TeamRepositoryException(name + " is archived: " + component);
				}
			}
		}
	}

	// True only when the id names a change set (mutable or immutable) that has at least one
	// current, non-internal version. An unknown id returns false; a null id throws.
	public boolean canCommitChangeSet(String changeSetId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			if (changeSetId == null)
				throw new TeamRepositoryException("changeSetId is null");
			final Configuration configuration = cacheManager.getConfigurationFromCache(changeSetId);
			if (configuration == null)
				return false;
			ConfigurationType type = configuration.getType();
			if (!ConfigurationType.CHANGE_SET_LITERAL.equals(type) && !ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL.equals(type))
				return false;
	        BaseVersionQueryModel.VersionQueryModel versionModel = BaseVersionQueryModel.VersionQueryModel.ROOT;
	        
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(versionModel); 
			IPredicate typePredicate = versionModel.configuration()._eq(query.newItemHandleArg());
			typePredicate = typePredicate._and(versionModel.current()._isTrue());
	    	typePredicate = typePredicate._and(versionModel.internal()._isFalse());
	    	query.filter(typePredicate);
	    	query.distinct();
	    	// Existence is all that matters, so one row is enough.
	    	query.setResultLimit(1);
	    	IItemQueryResult result = getServerQueryService().queryItems(query, new Object[] { configuration });
	    	
			try {
				return result.hasNext();
			} finally {
				result.close();
			}
		} finally {
			updateExternalCounter("canCommitChangeSet", startTime);
		}
	}

	@Override
	public Map<String, VersionInfoInternal> getVersions(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException {
		long startTime = startCounter();
		try {

		if (configurationId == null)
			throw new TeamRepositoryException("Configuration must not be null");
		// An empty concept list is rejected just like null.
		if (conceptUris == null || conceptUris.size() <= 0)
			throw new TeamRepositoryException("Concept list must not be null or empty");
		return cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptUris, true, false, true);
		} finally {
			updateInternalCounter("getVersions", startTime);
		}
	}
	
	@Override
	public void deleteConfiguration(String configurationId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			deleteConfiguration(configurationId, null);
		} finally {
			updateInternalCounter("deleteConfiguration", startTime);
		}
	}
	
	private void deleteConfiguration(String configurationId, Collection<String> conceptsToRemoveFromChangeSet) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null");
		final Configuration configuration = getConfiguration(configurationId);
		if (configuration == null)
			throw new ItemNotFoundException("Configuration does not exist in repository: " + configurationId);
		// Only change sets, mutable or immutable, may be deleted; streams and baselines are
		// refused.
		if (!configuration.isChangeSet())
			throw new TeamRepositoryException("Invalid configuration type. Cannot delete configurations other than changeset or immutable changeset: " + configurationId);

		// The item deletion, the unreferenced-flag update on every version and the cache removal
		// all run in one transaction, so the cache is only changed when the repository delete also
		// goes through.
		runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
					IRepositoryItemService repositoryItemService = getRepositoryItemService();
					repositoryItemService.deleteItem(configuration);
					Configuration beforeConfig = configuration;
					// Passes null concepts from the public delete; the scope allVersions marks
					// every version of the deleted configuration.
					setUnReferencedFlag(beforeConfig, UnReferencedActionScope.allVersions, false, null, conceptsToRemoveFromChangeSet);
					cacheManager.handleRemoveConfiguration(configuration);
					return null;
				}
		});

		} finally {
			updatePrivateCounter("deleteConfiguration", startTime);
		}

	}
	@Override
	public void deleteOrphanedMappingsForConfiguration(final UUID configuration) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
	        BaseConfigurationQueryModel.ConfigurationQueryModel configurationQueryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(configurationQueryModel); 
			query.filter(configurationQueryModel.itemId()._eq(query.newUUIDArg()));
			query.distinct();
			query.setResultLimit(1);
			IItemQueryResult queryItems = getServerQueryService().queryItems(query, new Object[] { configuration });
			// mappings are only orphaned when the configuration item itself no longer exists
			try {
				if (queryItems.hasNext()) {
					return;
				}
			} finally {
				queryItems.close();
			}
			
			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
				public Void run() throws TeamRepositoryException {
					// The mapping lookup runs inside the transaction so the handles deleted are
					// the ones current at deletion time.
					Set<IItemHandle> mappingsForConfiguration = getMappingsForConfiguration(configuration);
					IRepositoryItemService repositoryItemService = getRepositoryItemService();
					for (IItemHandle iItemHandle : mappingsForConfiguration) {
						repositoryItemService.deleteItemInTxn(iItemHandle);
					}
					return null;
				}
			});
		} finally {
			updateInternalCounter("deleteOrphanedMappingsForConfiguration", startTime);
		}
	}
	
    @Override
    public Set<IItemHandle> getMappingsForConfiguration(final UUID configurationItemId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
	
			BaseVersionQueryModel.VersionQueryModel versionQueryModel = VersionQueryModelImpl.ROOT;
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(versionQueryModel);
			IPredicate versionPredicate = versionQueryModel.configuration()._eq(query.newItemHandleArg());
			query.filter(versionPredicate);
			query.distinct();
			Set<IItemHandle> internalVersionHandles = new HashSet<IItemHandle>();
			IItemQueryResult results = getServerQueryService().queryItems(query, new Object[] { configurationItemId });
			try {
				while (results.hasNext()) {
					// Handles are fetched in batches of 2048; the set removes any duplicates
					// across batches.
					IItemHandle[] versionHandles = results.nextHandles(2048);
					internalVersionHandles.addAll(Arrays.asList(versionHandles));
				}
				return internalVersionHandles;
			} finally {
				results.close();
			}
		} finally {
			updateInternalCounter("getMappingsForConfiguration", startTime);
		}
	}
	

	// Marks an open change set as completed and makes its configuration an immutable change set.
	public void completeChangeSet(final String changeSetId) throws TeamRepositoryException {

		long startTime = startCounter();
		try {
			if (changeSetId == null)
				throw new TeamRepositoryException("changeSetId is null");

			// Runs in a transaction so the change set state and the configuration type are saved
			// together; if either save throws, neither change should persist. The change set is
			// fetched inside the transaction so the open-state check sees the value being updated.
			runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
				public Void run() throws TeamRepositoryException {
						ChangeSet changeSet = getInternalChangeSet(changeSetId);
						if (changeSet == null)
							throw new ItemNotFoundException("Change set does not exist: " + changeSetId);
						// Only an open change set can be completed; calling this again on a
						// completed one fails here instead of silently succeeding.
						if (changeSet.getState() != ChangeSetState.OPEN_LITERAL)
							throw new TeamRepositoryException("Change set is not open: " + changeSet);
						changeSet = (ChangeSet) changeSet.getWorkingCopy();
						changeSet.setState(ChangeSetState.COMPLETED_LITERAL);
						changeSet = (ChangeSet) getRepositoryItemService().saveItem(changeSet);
						// The cache is refreshed with the saved item, not the working copy, so
						// later cache reads see the stored state.
						cacheManager.handleReplaceChangeSet(changeSet);
						// The configuration must still be a mutable change set at this point; an
						// already immutable one makes this call throw, which aborts the state
						// change saved just above.
						Configuration configuration = getConfigurationFromCache(changeSetId,
								"change set configuration", true, false, Type.ChangeSetMutable);
						configuration = (Configuration) configuration.getWorkingCopy();
						// Switching the type to the immutable literal is what later makes
						// checkConfiguration reject this configuration for ChangeSetMutable and
						// accept it for ChangeSetImmutable.
						configuration.setType(ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL);
						configuration = (Configuration) getRepositoryItemService().saveItem(configuration);
						cacheManager.handleReplaceConfiguration(configuration);
						return null;
					}
			});

		} finally {
			updateExternalCounter("completeChangeSet", startTime);
		}
	}

	
	// Deletes a change set that has not been committed, together with its configuration.
	public void discardChangeSet(final String changeSetId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			if (changeSetId == null)
				throw new TeamRepositoryException("changeSetId is null");

			runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
				public Void run() throws TeamRepositoryException {
						ChangeSet changeSet = getInternalChangeSet(changeSetId); 

						if (changeSet == null)
							throw new ItemNotFoundException("changeSetId not found: " + changeSetId);

						// Open and completed change sets may be discarded; only committed ones are
						// refused.
						if (changeSet.getState() == ChangeSetState.COMMITTED_LITERAL)
							throw new TeamRepositoryException("Committed changesets cannot be discarded: "
									+ changeSetId);

						// The change set item is removed first, then its configuration, so both
						// deletions happen in the same transaction.
						getRepositoryItemService().deleteItem(changeSet);
						cacheManager.handleRemoveChangeSet(changeSet);
						// The public overload is used, so the configuration must exist and be a
						// change set type or the whole discard fails.
						deleteConfiguration(changeSetId);
						return null;
					}
			});

		} finally {
			updateExternalCounter("discardChangeSet", startTime);
		}
	}

	@Override
	public void computeChangeSetDependencies(final Collection<String> changeSetIds) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			if(changeSetIds == null){
				throw new TeamRepositoryException("changeSetIds cannot be null or empty");
			}
			if(changeSetIds.isEmpty()){
				return;
			}
			List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true, false);
			if(changeSetHandles.isEmpty()){
				return;
			}
			for(IChangeSetHandle changeSetHandle : changeSetHandles) {
				Set<IChangeSetHandle> dependencyHandles = calculateDependencies(changeSetHandle);
				final ChangeSet changeSet = (ChangeSet) getRepositoryItemService().fetchItem(changeSetHandle, IRepositoryItemService.COMPLETE);
				if(changeSet == null){
					error("Changeset does not exist. Cannot update the dependencies: %s", changeSetHandle);
				}
				// Skips change sets whose dependencies are already stored, so the dependents list
				// is written at most once per change set by this method.
				if(changeSet.isDependenciesComputed()){
					continue;
				}
				final ChangeSet changeSetWorkingCopy = (ChangeSet) changeSet.getWorkingCopy();
				changeSetWorkingCopy.getDependents().addAll(dependencyHandles);
				changeSetWorkingCopy.setDependenciesComputed(true);
				// Carries the modified stamp of the fetched copy so that a concurrent save in
				// between makes this save fail with StaleDataException instead of overwriting it.
				changeSetWorkingCopy.setRequestedModified(changeSet.getModified());
				try {
					runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {

						@Override
						public Void run() throws TeamRepositoryException {
							final ChangeSet updatedChangeSet = (ChangeSet) getRepositoryItemService().saveItem(changeSetWorkingCopy);
							// The cache is updated inside the transaction with the saved item, so
							// it holds the new modified stamp and the computed flag.
							cacheManager.handleReplaceChangeSet(updatedChangeSet);
							return null;
						}
					});
				} catch(StaleDataException e){
					debug(e, "I lost the race saving dependencies for change set %s", changeSetWorkingCopy);
				} catch(TeamRepositoryException e){
					error(e, "Changeset dependencies could not be saved for change set %s", changeSetWorkingCopy);
					throw e;
				}
			}
		} finally {
			updateInternalCounter("computeChangeSetDependencies", startTime);
		}
	}

	// Returns the change sets of the non-ignored previous versions of the given change set's
	// versions. Ignored previous versions are looked through: their own previous versions are
	// followed until a non-ignored one is reached, so an ignored version never becomes a
	// dependency itself. Internal versions and internal previous versions are excluded at every
	// step.
	private Set<IChangeSetHandle> calculateDependencies(IChangeSetHandle changeSet) throws TeamRepositoryException {
		List<VersionHandle> ignoredVersions = null;
		Set<IChangeSetHandle> dependencies = new ItemHandleSet();

		final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;

		long startTime = startCounter();
		try {
			final IDataQuery query = IDataQuery.FACTORY.newInstance(model);
			final IPredicate predicate = model.changeSet()._eq(query.newItemHandleArg())
					._and(model.internal()._isFalse())
					._and(model.previousVersion()._isNull()._not())
					._and(model.previousVersion().internal()._isFalse());
			query.filter(predicate);

			// Select the change set, ignored flag and ID of each distinct
			// previous version
			query.distinct();
			query.select(model.previousVersion().changeSet().itemId(),
					model.previousVersion().ignored(),
					model.previousVersion().itemId());

			ignoredVersions = new ArrayList<VersionHandle>();

			// Get the previous versions of the change set
			IDataQueryResult result = getServerQueryService().queryData(query, new Object[] {changeSet});
			try {
				while(result.hasNext()) {
					IDataRow row = result.nextDataRow();
					// Column indexes follow the select order: 0 is the previous version's change
					// set ID, 1 its ignored flag, 2 its own item ID.
					boolean ignored = row.getBoolean(1);
					if(ignored) {
						// Remember ignored versions. They will be included in a
						// future query.
						UUID uuid = row.getUUID(2);
						VersionHandle versionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, uuid, null);
						ignoredVersions.add(versionHandle);
					} else {
						// The change set of a non-ignored previous version is a
						// dependency.
						UUID uuid = row.getUUID(0);
						IChangeSetHandle changeSetHandle = (IChangeSetHandle) ItemUtil.createItemHandle(CHANGESET_ECLASS, uuid, null);
						dependencies.add(changeSetHandle);
					}
				}
			} finally {
				result.close();
			}
		} finally {
			updateInternalCounter("calculateDependencies (direct)", startTime);
		}

		// The direct and indirect phases are timed under separate counters, so their costs can be
		// told apart.
		debug("Found %d direct dependencies, %d ignored versions for change set %s", //$NON-NLS-1$
				dependencies.size(),
				ignoredVersions.size(),
				changeSet);

		// Examine ignored versions iteratively
		startTime = startCounter();
		int iterations = 0;
		try {
			// Each pass queries the previous versions of the ignored versions found in the last
			// pass. The loop ends only when a pass finds no further ignored previous versions. For
			// example, a chain A (ignored) then B (ignored) then C takes two passes and adds only
			// C's change set.
			while(!ignoredVersions.isEmpty()) {

				final IDataQuery query = IDataQuery.FACTORY.newInstance(model);
				final LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(model.itemId(), query, ignoredVersions);
				final IPredicate predicate = inHandleList.predicate
						._and(model.internal()._isFalse())
						._and(model.previousVersion()._isNull()._not())
						._and(model.previousVersion().internal()._isFalse());
				query.filter(predicate);

				// Select the change set, ignored flag and ID of each distinct
				// previous version
				query.distinct();
				query.select(model.previousVersion().changeSet().itemId(),
						model.previousVersion().ignored(),
						model.previousVersion().itemId());

				// Discard the examined versions; the results refill the list
				ignoredVersions.clear();

				// Get the previous versions of the listed ignored versions
				IDataQueryResult result = getServerQueryService().queryData(query, inHandleList.values.toArray());
				try {
					while(result.hasNext()) {
						IDataRow row = result.nextDataRow();
						boolean ignored = row.getBoolean(1);
						if(ignored) {
							// Remember ignored versions. They will be included in a
							// future query.
							UUID uuid = row.getUUID(2);
							VersionHandle versionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, uuid, null);
							ignoredVersions.add(versionHandle);
						} else {
							// The change set of a non-ignored previous version is a
							// dependency.
							UUID uuid = row.getUUID(0);
							IChangeSetHandle changeSetHandle = (IChangeSetHandle) ItemUtil.createItemHandle(CHANGESET_ECLASS, uuid, null);
							dependencies.add(changeSetHandle);
						}
					}
				} finally {
					result.close();
				}

				debug("Found %d total dependencies, %d ignored versions in iteration %d for change set %s", //$NON-NLS-1$
						dependencies.size(),
						ignoredVersions.size(),
						iterations,
						changeSet);
				iterations++;
			}
		} finally {
			updateInternalCounter("calculateDependencies (indirect)", startTime);
		}

		debug("Found %d total dependencies after %d iterations for change set %s", //$NON-NLS-1$
				dependencies.size(),
				iterations,
				changeSet);

		return dependencies;
	}

	public void commitHistoricalChangeSet(String changeSetId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			internalCommitThatReturnsBackgroundJobData(changeSetId, true, null);
		} finally {
			updateExternalCounter("commitHistoricalChangeSet", startTime);
		}
	}
	
	public void commitChangeSet(String changeSetId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			internalCommitThatReturnsBackgroundJobData(changeSetId, false, null);
		} finally {
			updateExternalCounter("commitChangeSet", startTime);
		}
	}
	
	@Override
	public void commitChangeSetDuringDelivery (String changeSetId, Set<String> conceptsToIgnore,
			DeliverSession deliverSession,
			Collection<Delta> deltas)
					throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			internalDeliverThatReturnsBackgroundJobData(changeSetId, false, conceptsToIgnore, deliverSession, deltas);				
		} finally {
			updateInternalCounter("commitChangeSetDuringDelivery", startTime);
		}
	}

	@Override
	public UnReferencedVersionsToConsider internalDeliverThatReturnsBackgroundJobData(String changeSetId, boolean isHistorical,
			Set<String> conceptsToIgnore, DeliverSession deliverSession,
			Collection<Delta> deltas)
					throws TeamRepositoryException {
    	// Delivery and plain commit share one implementation; the delivery session and deltas are
    	// what set them apart.
    	return internalCommitThatReturnsBackgroundJobData(changeSetId, isHistorical, conceptsToIgnore, deliverSession, deltas);				
	}
	

	@Override
	public UnReferencedVersionsToConsider internalCommitThatReturnsBackgroundJobData(String changeSetId, boolean isHistorical, Set<String> conceptsToIgnore)
			throws TeamRepositoryException {
		// A null delivery session and null deltas mark a commit that is not part of a delivery.
		return internalCommitThatReturnsBackgroundJobData(changeSetId, isHistorical, conceptsToIgnore, null, null);				
	}

	private UnReferencedVersionsToConsider internalCommitThatReturnsBackgroundJobData(String changeSetId, boolean isHistorical, Set<String> conceptsToIgnore,
			DeliverSession deliverSession,
			Collection<Delta> deltas)
					throws TeamRepositoryException {
		long startTime = startCounter();

		try {
			if (changeSetId == null) {
				throw new TeamRepositoryException("changeSetId is null");
			}

			// Historical commits are accepted only while the server reports migration in progress;
			// otherwise the call fails before anything is read or written.
			if (isHistorical && !isMigrationInProgress()) {
				throw new TeamRepositoryException(
						"This API should be invoked during migration only. Server is not in migration mode");
			}

			// The change set's configuration is read before the transaction. The change set item
			// itself is read again inside the transaction, so the committed-state check is made on
			// the data the update runs against.
			final Configuration configuration = getConfigurationFromCache(changeSetId, "change set configuration", true, false, null);
			UnReferencedVersionsToConsider update = runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<UnReferencedVersionsToConsider>() {

				@Override
				public UnReferencedVersionsToConsider run() throws TeamRepositoryException {
					ChangeSet changeSet = getInternalChangeSet(changeSetId);
					if (changeSet == null) {
						throw new ItemNotFoundException("Change set does not exist: " + changeSetId);
					}
					else if (changeSet.getState() == ChangeSetState.COMMITTED_LITERAL) {
						throw new TeamRepositoryException("Change set is already committed: " + changeSet);
					}

					final Configuration parentConfiguration = getConfigurationFromCache(changeSet.getParentStream(),
							"change set parent configuration", true, false, Type.Stream);
					
					return handleParentUpdateForChangeSetDelivery(changeSet, parentConfiguration, configuration, isHistorical, conceptsToIgnore, deliverSession, deltas);
				}
			});
			return update;
		} finally {
			updatePrivateCounter("internalCommitThatReturnsBackgroundJobData", startTime);
		}
	}
	
	public String reverseChangeSets(String streamId, Collection<String> changeSetIds, String title) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			Configuration stream = getConfigurationFromCache(streamId, "streamId", true, false, Type.Stream);
			Set<String> validatedChangeSetIds = validateChangeSetIds(stream, changeSetIds);
			Set<String> dependers = getDirectDependers(stream, validatedChangeSetIds);

			// Expands the selection's dependers level by level. Every change set that depends,
			// directly or transitively, on a selected one must itself be selected, otherwise the
			// reversal is refused before anything is created.
			while (!dependers.isEmpty()) {
				for (String depender : dependers) {
					if (!validatedChangeSetIds.contains(depender)) {
						throw new TeamRepositoryException("Missing depender: " + depender);
					}
				}
				dependers = getDirectDependers(stream, dependers);
			}

			// For each concept touched by the selected change sets, this holds the version it had
			// before them. A null entry or null version means the concept did not exist before.
			Map<String, VersionInfoInternal> previousVersions = getPreviousVersions(validatedChangeSetIds);

			// Without a title, the current date and time become the title of the reversal change
			// set.
			if (title == null) {
				title = new Date().toString();
			}
			// A new change set is created on the stream to carry the reversal; the selected change
			// sets themselves are left unchanged.
			ChangeSet changeSet = internalCreateChangeSet(streamId, title, null, null, null);
			Map<String, VersionInfoInternal> currentVersions = cacheManager.getInternalCurrentVersionsForConcepts(streamId, previousVersions.keySet(), true, false, true);

            Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
            Set<String> removedConcepts = new HashSet<String>();
            Set<String> ignoredConcepts = new HashSet<String>();

			// Compares each concept's earlier version with the stream's current version. No
			// earlier version but a current one means the concept is removed. An earlier version
			// that differs from the current one, or has no current one, is restored. If both
			// match, nothing is written for that concept.
			for (Map.Entry<String, VersionInfoInternal> previousEntry : previousVersions.entrySet()) {
				String concept = previousEntry.getKey();
				VersionInfoInternal previousVersion = previousEntry.getValue();
				VersionInfoInternal currentVersion = currentVersions.get(concept);
				if (previousVersion == null || previousVersion.version == null) {
					if (currentVersion != null && currentVersion.version != null) {
						removedConcepts.add(concept);
					}
				} else if (currentVersion == null || currentVersion.version == null || !currentVersion.version.equals(previousVersion.version)) {
					addedVersions.put(concept, new VersionInfo(previousVersion.version, previousVersion.storage));
					// A restored version that was ignored keeps that state through the concept
					// filter passed with the update.
					if (previousVersion.ignored) {
						ignoredConcepts.add(concept);
					}
				}
			}

			ConceptFilters conceptFilter = new ConceptFilters(ignoredConcepts, null);
			String changeSetId = internalUpdateConfiguration(changeSet.getId(), addedVersions, removedConcepts, conceptFilter, null);
             
			assert changeSet.getId().equals(changeSetId);
			return changeSetId;
		} finally {
			updateExternalCounter("reverseChangeSets", startTime);
		}
	}
	
	public Collection<String> getDependingChangeSets(String streamId, Collection<String> changeSetIds, boolean recursive) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			Configuration stream = this.getConfigurationFromCache(streamId, "streamId", true, false, Type.Stream);
			Set<String> validatedChangeSetIds = validateChangeSetIds(stream, changeSetIds);
			Set<String> dependers = getDirectDependers(stream, validatedChangeSetIds);
			if (recursive) {
				// With recursive set, dependers are followed to the end of the chain and gathered
				// into one set. Change sets that are part of the input are never reported as
				// dependers.
				for (Set<String> directDependers = dependers; !directDependers.isEmpty(); directDependers = getDirectDependers(stream, directDependers)) {
					for (String directDepender : directDependers) {
						if (!validatedChangeSetIds.contains(directDepender)) {
							dependers.add(directDepender);
						}
					}
				}
			}
			return dependers;
		} finally {
			updateExternalCounter("getDependingChangeSets", startTime);
		}
	}

	// Requires a non-empty collection, no null IDs, change sets that exist, all targeting the
	// given stream, and no duplicates. The first violation throws; nothing is partly accepted.
	private Set<String> validateChangeSetIds(Configuration stream, Collection<String> changeSetIds) throws TeamRepositoryException {
		assert stream != null && stream.isStream();
		if (changeSetIds == null || changeSetIds.isEmpty()) {
			throw new TeamRepositoryException("changeSetIds is null or empty");
		}

		Set<String> validatedChangeSetIds = new HashSet<String>(changeSetIds.size());
		for (String changeSetId : changeSetIds) {
			if (changeSetId == null) {
				throw new TeamRepositoryException("changeSetIds contains null");
			}
			ChangeSet changeSet = cacheManager.getChangeSetFromCache(changeSetId);
			if (changeSet == null) {
				throw new ItemNotFoundException("changeSetIds contains a non-existent change set ID: " + changeSetId);
			}
			// Compares item IDs only, so the stream item is not fetched again.
			if (!changeSet.getParentStream().getItemId().equals(stream.getItemId())) {
				throw new TeamRepositoryException("changeSetIds contains the ID of a change set that does not target the stream: " + changeSet);
			}
			// Duplicates are detected on the change set's own ID from the cache, not on the string
			// passed in.
			if (!validatedChangeSetIds.add(changeSet.getId())) {
				throw new TeamRepositoryException("changeSetIds contains a duplicate: " + changeSetId);
			}
		}

		return validatedChangeSetIds;
	}

    /**
     * Finds the change sets in the given stream that depend on any of the given change sets, excluding the given change sets themselves.
     *
     * @param stream
     *            the stream the dependers must belong to
     * @param changeSetIds
     *            the change sets whose dependers are wanted
     * @return ids of the depending change sets
     * @throws TeamRepositoryException
     */
    private Set<String> getDirectDependers(final Configuration stream, final Set<String> changeSetIds) throws TeamRepositoryException {
        final BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
        final IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        final LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inStringList(model.dependents().id(), query, changeSetIds);
        // Only dependers whose parent stream is the given stream count; dependers in other streams
        // are ignored.
        final IPredicate predicate = inHandleList.predicate._and(model.parentStream()._eq(stream));
        query.filter(predicate);
        query.select(new ISelectionElement[] { model.id() });
        // Distinct is needed because one change set that depends on several inputs would otherwise
        // come back once per matched dependency.
        query.distinct();
        final IDataQueryResult result = getServerQueryService().queryData(query, inHandleList.values.toArray());
        try {
            // With no rows this returns the shared immutable empty set, so callers must not add to
            // the result.
            if (!result.hasNext()) {
                return Collections.emptySet();
            }
            final Set<String> dependers = new HashSet<String>();
            while (result.hasNext()) {
                final IDataRow row = result.nextDataRow();
                final String depender = row.getString(0);
                // The query matches any change set that depends on one of the inputs, and inputs
                // can depend on each other, so inputs are dropped here to return only outside
                // dependers.
                if (!changeSetIds.contains(depender)) {
                    dependers.add(depender);
                }
            }
            return dependers;
        } finally {
            result.close();
        }
    }

    /**
     * Get the previous versions of the concepts changed in the given committed change sets. For each concept the predecessor of its earliest version is returned.
     *
     * @param changeSetIds
     *            the change sets of which to get the previous versions.
     * @return concept -> previous version info.
     * @throws TeamRepositoryException
     */
    private Map<String, VersionInfoInternal> getPreviousVersions(final Collection<String> changeSetIds) throws TeamRepositoryException {
        // The true flag limits the lookup to committed change sets. If none of the ids qualify,
        // the method returns an empty map without querying.
        final List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true, null);

        if (changeSetHandles.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<String, VersionInfoInternal> versions = new HashMap<String, VersionInfoInternal>();

        final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        final IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        final LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(model.changeSet().itemId(), query, changeSetHandles);
        // Internal versions are excluded from this query and from the other version queries in
        // this class.
        final IPredicate filter = inHandleList.predicate._and(model.internal()._isFalse());
        query.filter(filter);

        query.distinct();
        // sort by creation date to have the first version of each concept
        // at the top
        query.orderByAsc(model.creationTime());
        query.select(new ISelectionElement[] { model.concept(), model.previousVersion().version(), model.previousVersion().storage(), model.previousVersion().creationTime(),
                model.previousVersion().itemId(), model.previousVersion().internal(), model.previousVersion().ignored() });

        // Execute the query
        final IDataQueryResult result = getServerQueryService().queryData(query, inHandleList.values.toArray());
        try {
            // Iterate over the result set
            while (result.hasNext()) {
                final IDataRow row = result.nextDataRow();
                final String concept = row.getString(0);
                // Later rows for a concept already seen are skipped, so this check is what keeps
                // the earliest version's predecessor.
                if (!versions.containsKey(concept)) {
                    final String version = row.getString(1);
                    final String storage = row.getString(2);
                    final Timestamp creationTime = row.getTimestamp(3);
                    final UUID uuid = row.getUUID(4);
                    final boolean internal = row.getBoolean(5);
                    final boolean ignored = row.getBoolean(6);
                    // The internal and ignored flags come from the predecessor's own columns, and
                    // the entry has no further predecessor or merge links.
                    versions.put(concept, new VersionInfoInternal(version, storage, creationTime, uuid, null, null, internal, ignored));
                }
            }
            return versions;
        } finally {
            result.close();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getInternalChangeSets(java.util.Collection)
     */
    @Override
    public Map<String, ChangeSet> getInternalChangeSets(final Collection<String> changeSetIds) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            // Null and empty input are rejected with IllegalArgumentException, while
            // getVersionsInChangeSet uses TeamRepositoryException for the same cases.
            if (changeSetIds == null)
                throw new IllegalArgumentException("changeSetIds must not be null");

            if (changeSetIds.isEmpty())
                throw new IllegalArgumentException("changeSetIds must not be empty");

            final Map<String, ChangeSet> results = new HashMap<String, ChangeSet>(1);
            final BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;

            final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
            final LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(model.id(), query, changeSetIds);
            query.filter(inStringList.predicate);

            final IItemQueryResult queryResult = getServerQueryService().queryItems(query, inStringList.values.toArray());
            try {

                while (queryResult.hasNext()) {
                    // Handles are fetched in blocks of at most 2048, so each fetchItems call stays
                    // bounded. For example, 5000 matches need three fetches: 2048, 2048 and 904.
                    final IItemHandle[] changeSetHandles = queryResult.nextHandles(2048);
                    final IItem[] allChangeSets = getRepositoryItemService().fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);
                    for (final IItem changeSetItem : allChangeSets) {
                        final ChangeSet changeSet = (ChangeSet) changeSetItem;
                        // The map is keyed by change set id. Ids with no match are simply absent,
                        // and duplicate input ids produce one entry.
                        results.put(changeSet.getId(), changeSet);
                    }
                }
            } finally {
                queryResult.close();
            }
            return results;
        } finally {
            updateInternalCounter("getInternalChangeSets", start);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getInternalChangeSet(java.lang.String)
     */
    @Override
    public ChangeSet getInternalChangeSet(final String changeSetId) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            if (changeSetId == null)
                throw new IllegalArgumentException("changeSetId must not be null");
            ChangeSetHandle result = null;
            final BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;

            final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
            query.filter(model.id()._eq(query.newStringArg()));
            final IItemQueryResult queryResult = getServerQueryService().queryItems(query, new String[] { changeSetId });
            try {
                if (queryResult.hasNext()) {
                    result = (ChangeSetHandle) queryResult.nextHandle();
                }
                // Finding a second row for one id is an error, so a caller never silently gets an
                // arbitrary one of several matches.
                if (queryResult.hasNext()) {
                    throw new TeamRepositoryException("Too many changesets found for " + changeSetId);
                }
            } finally {
                queryResult.close();
            }
            // The item is fetched only after the result set is closed, and an unknown id returns
            // null rather than throwing.
            return result != null ? (ChangeSet) getRepositoryItemService().fetchItem(result, IRepositoryItemService.COMPLETE) : null;
        } finally {
            updateInternalCounter("getInternalChangeSet", start);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getVersionsInChangeSet(java.util.Collection,boolean,boolean)
     */
    @Override
    public Map<String, VersionInfoInternal> getVersionsInChangeSet(final Collection<String> changeSetIds, final boolean includeInitialParentVersions, final boolean includeCommittedChangeSetsOnly)
            throws TeamRepositoryException {
        final long start = startCounter();
        try {
            // Unlike getAllVersionsForAllConceptsInChangeSets, null or empty input throws here
            // instead of returning an empty map.
            if (changeSetIds == null || changeSetIds.isEmpty()) {
                throw new TeamRepositoryException("changeSetIds cannot be null or empty");
            }
            final Map<String, VersionInfoInternal> mappings = new HashMap<String, VersionInfoInternal>(1);
            final List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, includeCommittedChangeSetsOnly, null);
            // If no handle qualifies (for example, only uncommitted change sets while
            // committed-only was requested), an empty map is returned without running the version
            // query.
            if (changeSetHandles.isEmpty()) {
                return mappings;
            }

            // Query to retrieve the versions
            final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
            final IDataQuery versionQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
            final LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(model.changeSet().itemId(), versionQuery, changeSetHandles);
            IPredicate filter = inHandleList.predicate._and(model.internal()._isFalse());
            final BaseConfigurationQueryModel.ConfigurationQueryModel configModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
            // This keeps only versions whose configuration item still exists. The sibling methods
            // apply no such check.
            final IPredicate exists = model._exists(configModel, configModel.itemId(), model.configuration().itemId(), null);
            filter = filter._and(exists);
            versionQuery.filter(filter);

            // 1) distinct needs to be called otherwise one
            // joined element will return a dataRow for each
            // joined element found
            versionQuery.distinct();
            // 2) sort descending by creationtime so we will
            // get the latest version of each concept a top
            versionQuery.orderByDsc(model.creationTime());
            // 3) Optionally return the 'initial'
            // predecessor information as well.
            if (!includeInitialParentVersions) {
                versionQuery.select(new ISelectionElement[] { model.concept(), model.version(), model.storage(), model.creationTime(), model.itemId(), model.internal(), model.ignored() });
            } else {
                versionQuery.select(new ISelectionElement[] { model.concept(), model.version(), model.storage(), model.creationTime(), model.itemId(), model.internal(), model.ignored(),
                        model.previousVersion().version(), model.previousVersion().storage(), model.previousVersion().creationTime(), model.previousVersion().itemId(),
                        model.previousMergeVersion().version(), model.previousMergeVersion().storage(), model.previousMergeVersion().creationTime(), model.previousMergeVersion().itemId() });
            }
            final IDataQueryResult versionQueryResult = getServerQueryService().queryData(versionQuery, inHandleList.values.toArray());
            try {
                // 4) Iterate over the result set
                while (versionQueryResult.hasNext()) {
                    final IDataRow row = versionQueryResult.nextDataRow();
                    final String concept = row.getString(0);
                    // Rows are newest first, so the first row per concept is its latest version,
                    // and later rows for that concept are ignored.
                    if (!mappings.containsKey(concept)) {
                        final String version = row.getString(1);
                        final String storage = row.getString(2);
                        final Timestamp creationTime = row.getTimestamp(3);
                        final UUID uuid = row.getUUID(4);
                        final boolean internal = row.getBoolean(5);
                        final boolean ignored = row.getBoolean(6);
                        VersionInfoInternal previousVersionData = null;
                        VersionInfoInternal previousMergeVersionData = null;
                        if (includeInitialParentVersions) {
                            final String previousVersion = row.getString(7);
                            final String previousStorage = row.getString(8);
                            final Timestamp previousCreationTime = row.getTimestamp(9);
                            final UUID previousUuid = row.getUUID(10);
                            // A predecessor is recorded only when its item id is present.
                            // Otherwise the link stays null even if other columns hold values.
                            if (previousUuid != null) {
                                // The predecessor entries take the internal and ignored flags of
                                // the current row, not their own columns, because those columns
                                // are not selected.
                                previousVersionData = new VersionInfoInternal(previousVersion, previousStorage, previousCreationTime, previousUuid, internal, ignored);
                            }
                            final String previousMergeVersion = row.getString(11);
                            final String previousMergeStorage = row.getString(12);
                            final Timestamp previousMergeCreationTime = row.getTimestamp(13);
                            final UUID previousMergeUuid = row.getUUID(14);
                            if (previousMergeUuid != null) {
                                previousMergeVersionData = new VersionInfoInternal(previousMergeVersion, previousMergeStorage, previousMergeCreationTime, previousMergeUuid, internal, ignored);
                            }
                        }
                        mappings.put(concept, new VersionInfoInternal(version, storage, creationTime, uuid, previousVersionData, previousMergeVersionData, internal, ignored));
                    }
                }
                return mappings;
            } finally {
                versionQueryResult.close();
            }
        } finally {
            updateInternalCounter("getVersionsInChangeSet", start);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getAllVersionsForAllConceptsInChangeSets(java.util.Collection, boolean, boolean)
     */
    @Override
    public Map<String, List<VersionInfoInternal>> getAllVersionsForAllConceptsInChangeSets(final Collection<String> changeSetIds, final boolean includeInitialParentVersions,
            final boolean includeCommittedChangeSetsOnly) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            final Map<String, List<VersionInfoInternal>> mappings = new HashMap<String, List<VersionInfoInternal>>(1);
            // Null or empty input yields an empty map here rather than an exception.
            if (changeSetIds == null || changeSetIds.isEmpty()) {
                return mappings;
            }
            final List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, includeCommittedChangeSetsOnly, null);
            if (changeSetHandles.isEmpty()) {
                return mappings;
            }

            final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
            final IDataQuery versionQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
            final LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(model.changeSet().itemId(), versionQuery, changeSetHandles);
            // This filter has no configuration-exists clause, unlike getVersionsInChangeSet, so
            // versions in any configuration are listed.
            IPredicate filter = inHandleList.predicate._and(model.internal()._isFalse());

            versionQuery.filter(filter);
            versionQuery.distinct();
            // Each concept's list keeps the newest-first order of the rows, because entries are
            // appended as they are read.
            versionQuery.orderByDsc(model.creationTime());
            if (!includeInitialParentVersions) {
                versionQuery.select(new ISelectionElement[] { model.concept(), model.version(), model.storage(), model.creationTime(), model.itemId(), model.internal(), model.ignored() });
            } else {
                versionQuery.select(new ISelectionElement[] { model.concept(), model.version(), model.storage(), model.creationTime(), model.itemId(), model.internal(), model.ignored(),
                        model.previousVersion().version(), model.previousVersion().storage(), model.previousVersion().creationTime(), model.previousVersion().itemId(),
                        model.previousMergeVersion().version(), model.previousMergeVersion().storage(), model.previousMergeVersion().creationTime(), model.previousMergeVersion().itemId() });
            }
            final IDataQueryResult versionQueryResult = getServerQueryService().queryData(versionQuery, inHandleList.values.toArray());
            try {
                // Iterate over the result set
                while (versionQueryResult.hasNext()) {
                    final IDataRow row = versionQueryResult.nextDataRow();
                    final String concept = row.getString(0);
                    final String version = row.getString(1);
                    final String storage = row.getString(2);
                    final Timestamp creationTime = row.getTimestamp(3);
                    final UUID uuid = row.getUUID(4);
                    final boolean internal = row.getBoolean(5);
                    final boolean ignored = row.getBoolean(6);
                    VersionInfoInternal previousVersionData = null;
                    VersionInfoInternal previousMergeVersionData = null;
                    if (includeInitialParentVersions) {
                        final String previousVersion = row.getString(7);
                        final String previousStorage = row.getString(8);
                        final Timestamp previousCreationTime = row.getTimestamp(9);
                        final UUID previousUuid = row.getUUID(10);
                        if (previousUuid != null) {
                            previousVersionData = new VersionInfoInternal(previousVersion, previousStorage, previousCreationTime, previousUuid, internal, ignored);
                        }
                        final String previousMergeVersion = row.getString(11);
                        final String previousMergeStorage = row.getString(12);
                        final Timestamp previousMergeCreationTime = row.getTimestamp(13);
                        final UUID previousMergeUuid = row.getUUID(14);
                        if (previousMergeUuid != null) {
                            previousMergeVersionData = new VersionInfoInternal(previousMergeVersion, previousMergeStorage, previousMergeCreationTime, previousMergeUuid, internal, ignored);
                        }
                    }
                    final VersionInfoInternal versionInfoInternal = new VersionInfoInternal(version, storage, creationTime, uuid, previousVersionData, previousMergeVersionData, internal, ignored);
                    // Every row is kept, so a concept maps to all of its non-internal versions in
                    // the given change sets, not only the latest.
                    if (mappings.containsKey(concept)) {
                        final List<VersionInfoInternal> versions = mappings.get(concept);
                        versions.add(versionInfoInternal);
                    } else {
                        final List<VersionInfoInternal> versions = new ArrayList<VersionInfoInternal>(1);
                        versions.add(versionInfoInternal);
                        mappings.put(concept, versions);
                    }
                }
                return mappings;
            } finally {
                versionQueryResult.close();
            }
        } finally {
            updateInternalCounter("getAllVersionsForAllConceptsInChangeSets", start);
        }
    }

    public Map<String, List<IVersionInfo2>> getAllVersionsInChangeSets(final Collection<String> concepts, final Collection<String> changeSetIds) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            // A null concept collection is allowed and passed to the helper as is, but an empty
            // one is rejected.
            if (concepts != null && concepts.isEmpty()) {
                throw new TeamRepositoryException("concepts is empty");
            }
            if (changeSetIds == null || changeSetIds.isEmpty()) {
                throw new TeamRepositoryException("changeSetIds is null or empty");
            }
            final Map<String, List<IVersionInfo2>> map = new HashMap<String, List<IVersionInfo2>>();
            // for large number of conceptIds we process in smaller blocks
            if (concepts != null && concepts.size() > 1000) {
                // process in batches
                final Set<String> batch = new HashSet<String>(1000);
                int remainingConcepts = concepts.size();
                final Iterator<String> iterator = concepts.iterator();
                while (remainingConcepts > 0) {
                    batch.clear();
                    // The counter counts iterator steps, not distinct values. Because the batch is
                    // a set, a duplicate concept shrinks the batch, but every element is still
                    // consumed exactly once.
                    for (; remainingConcepts > 0 && batch.size() < 1000; remainingConcepts--) {
                        batch.add(iterator.next());
                    }
                    addAllVersionsInChangeSetsBatch(map, batch, changeSetIds);
                }
                // The batched path returns the shared map, while the single-batch path returns
                // whatever the helper returns.
                return map;
            } else {
                // process all in one batch
                return addAllVersionsInChangeSetsBatch(map, concepts, changeSetIds);
            }
        } finally {
            // This public method records an external counter, while the internal methods above
            // record internal ones.
            updateExternalCounter("getAllVersionsInChangeSets", start);
        }
    }

    // Marks which side of the ancestor search reached a version first.
	// The two ids are fixed when the pair is created. The Version fields start as null until a
	// caller fills them in.
    private enum LineageColor {RED, BLUE};

    // The ids are fixed when the pair is made. The Version objects are filled in only for pairs
    // that go on to the graph walk.
    private static class VersionPair{
        public final UUID versionId1, versionId2;
        public Version version1, version2; // Filled in once the versions have been fetched
        public VersionPair(UUID versionId1, UUID versionId2) {
            this.versionId1 = versionId1;
            this.versionId2 = versionId2;
        }
    }

    // Internal versions are always excluded from the result.
    private Map<String, List<IVersionInfo2>> addAllVersionsInChangeSetsBatch(Map<String, List<IVersionInfo2>> map,
            Collection<String> concepts, Collection<String> changeSetIds) throws TeamRepositoryException {
        // The concept list, when given, holds 1 to 1000 entries because it goes into a single IN
        // clause. A null list means that every concept is read.
        assert (concepts == null || concepts.size() > 0 && concepts.size() <= 1000);
        assert (changeSetIds != null && !changeSetIds.isEmpty());

        final BaseVersionQueryModel.VersionQueryModel version = BaseVersionQueryModel.VersionQueryModel.ROOT;

        IDataQuery queryAllVersions = (IDataQuery) IDataQuery.FACTORY
                .newInstance(version);

        // inStringList gives both the predicate and the list of argument values. Those values must
        // be passed to queryData in the same order as the arguments of the query.
        final LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inStringList(
                version.changeSet().id(), queryAllVersions, changeSetIds);

        if (concepts == null) {
            queryAllVersions.filter(inHandleList.predicate._and(version.internal()._isFalse()));
        }
        else {
            final String[] conceptsArray  = concepts.toArray(new String[concepts.size()]);

            queryAllVersions.filter(inHandleList.predicate // ChangeSetId IN [...]
                ._and(version.concept()._in(conceptsArray))
                ._and(version.internal()._isFalse()));
        }

        // Ordered from newest to oldest by creation time, so each per-concept list added to the
        // map starts with the most recent version.
        queryAllVersions.distinct();

        queryAllVersions.orderByDsc(version.creationTime());

        // The column order here fixes the indexes read below: 0 is the concept, 1 the version, 2
        // the storage and 3 the change set id.
        queryAllVersions.select(new ISelectionElement[] { version.concept(),
                version.version(), version.storage(), version.changeSet().id() });

        final IDataQueryResult queryResult = getServerQueryService().queryData(
                queryAllVersions,
                inHandleList.values.toArray());

        try {
            while (queryResult.hasNext()) {
                final IDataRow dataRecord = queryResult.nextDataRow();

                final String concept     = dataRecord.getString(0);
                final String versionId   = dataRecord.getString(1);
                final String version2      = dataRecord.getString(2);
                final String changeSetId = dataRecord.getString(3);

                final IVersionInfo2 versionInfo = new VersionInfo2(versionId, version2, changeSetId);

                // Entries are added to the map the caller passed in, which is also the return
                // value. Rows for a concept already in the map are appended to its existing list.
                List<IVersionInfo2> list = map.get(concept);

                if (list == null) {
                    list = new ArrayList<IVersionInfo2>();

                    map.put(concept, list);
                }

                list.add(versionInfo);
            }

            return map;
        }
        finally {
            // The result is closed in every case, including when reading a row throws.
            queryResult.close();
        }
    }

    /**
     * Returns a list of all streams that the given change set has ever been delivered to.
     * 
     * @param changeSetId The item id of the change set for which to get the list of streams.
     * @return A possibly empty collection of Stream Item IDs.  
     */
    public Collection<String> getAllStreamsChangeSetWasDeliveredTo(String changeSetId) throws TeamRepositoryException {
        if (changeSetId == null) {
            throw new IllegalArgumentException("changeSetId must not be null");
        }

        // The change set is looked up through the cache, so an unknown id is reported as not found
        // before any delivery query is run.
        ChangeSet changeSet = cacheManager.getChangeSetFromCache(changeSetId);
        if (changeSet == null) {
            throw new ItemNotFoundException("Configuration not found in repository: " + changeSetId); //$NON-NLS-1$
        } 


        // Create the Query and QueryModel and create a buffer for the target arguments.
        BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel deliveredChangeQueryModel = BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY
                .newInstance(deliveredChangeQueryModel);

        // The argument values must follow the order in which newItemHandleArg placeholders are
        // added to the query. Here there is only one.
        List<Object> targetQueryParameters = new LinkedList<Object>();

        IPredicate filter = deliveredChangeQueryModel.changeSet()._eq(query.newItemHandleArg());

        query.filter(filter);

        targetQueryParameters.add(changeSet.getItemHandle());

        // Perform the query
        query.orderByAsc(deliveredChangeQueryModel.creationTime());
        
        query.select(new ISelectionElement[] { deliveredChangeQueryModel.targetStream().id() });
        
        IDataQueryResult dataRecordResult = getServerQueryService().queryData(query, targetQueryParameters.toArray());

        // Convert results into a list.
        try {
            ArrayList<String> allStreams = new ArrayList<String>();
            while (dataRecordResult.hasNext()) {
                IDataRow dataRecord = dataRecordResult.nextDataRow();
                allStreams.add(dataRecord.getString(0));
            }
            return allStreams;
        } finally {
            dataRecordResult.close();
        }
    }  

    // Finds, in one query, all information required to compute common ancestors for all concepts.
    private Map<UUID, VersionInfoInternalIncomplete> getAllVersionsOfConcepts(Collection<String> concepts) throws TeamRepositoryException {
        // Keyed by version item id so the ancestor walk can follow the previous and merge ids with
        // a single map lookup per step.
        Map<UUID, VersionInfoInternalIncomplete> results = new HashMap<UUID, VersionInfoInternalIncomplete>();

        String[] conceptsArray = concepts.toArray(new String[concepts.size()]);

        // Query Construct
        BaseVersionQueryModel.VersionQueryModel versionQM = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(versionQM);

        IPredicate filter = versionQM.concept()._in(conceptsArray);
        query.filter(filter);

        query.select(new ISelectionElement[] {versionQM.version(),
                versionQM.storage(),
                versionQM.creationTime(),
                versionQM.itemId(),
                versionQM.internal(),
                versionQM.ignored(),
                versionQM.previousVersion().itemId(),
                versionQM.previousMergeVersion().itemId()
        });

        // Versions from every stream and baseline are needed, since a common ancestor may live in
        // a configuration other than those of the two versions being compared.
        query.setQueryAgainstAllStreamsAndBaselines(true);
        query.distinct();

        IDataQueryResult queryResult = getServerQueryService().queryData(query, IServerQueryService.EMPTY_PARAMETERS);

        // Process the results
        try {
            while (queryResult.hasNext()) {
                IDataRow dataRecord = queryResult.nextDataRow();

                String version =  dataRecord.getString(0);
                String storage = dataRecord.getString(1);
                Timestamp creationTime = dataRecord.getTimestamp(2);
                UUID itemId =  dataRecord.getUUID(3);
                boolean internal = dataRecord.getBoolean(4);
                boolean ignored = dataRecord.getBoolean(5);
                UUID prevVersionId = dataRecord.getUUID(6);
                UUID prevMergeVersionId = dataRecord.getUUID(7);

                // distinct() can still return one item id more than once, so only the first row
                // for each id is kept.
                if (results.containsKey(itemId)) { 
                    continue;
                }
                
                // The concrete type keeps the ids of the previous versions.
                VersionInfoInternalIncomplete viiTemp =
                    new VersionInfoInternalIncomplete(
                            version,
                            storage,
                            creationTime,
                            itemId,
                            internal,
                            ignored,
                            prevVersionId,
                            prevMergeVersionId);

                results.put(itemId, viiTemp);
            }

            return results;
        }
        finally {
            queryResult.close();
        }

    }


    // Returns the nearest version reachable from both sides through previous and previous-merge
    // links, or null if none is found. Both versions in the pair must already be filled in.
    private VersionInfo getCommonAncestor(Map<UUID, VersionInfoInternalIncomplete> allVersions, VersionPair versionsToCompare) throws TeamRepositoryException { 
        Map<UUID, LineageColor> visitedLog = new HashMap<UUID, LineageColor>();

        Version redVersion = versionsToCompare.version1;
        Version blueVersion = versionsToCompare.version2;

        // Determine Red lineage:
        visitedLog.put(redVersion.getItemId(), LineageColor.RED);

        // The two starting versions are tagged before any parents are read, so a version that is
        // an ancestor of the other side is found as soon as the other side's walk reaches it.
        if (visitedLog.get(blueVersion.getItemId()) == LineageColor.RED) // Both sides are the same version.
            return (VersionInfo) allVersions.get(blueVersion.getItemId());
        else  
            visitedLog.put(blueVersion.getItemId(), LineageColor.BLUE);

        List<VersionInfoInternalIncomplete> redCurrentDepth = new ArrayList<VersionInfoInternalIncomplete>();
        List<VersionInfoInternalIncomplete> redNextDepth = new ArrayList<VersionInfoInternalIncomplete>();

        // The direct parents of both starting versions are fetched one by one, because the walk
        // reads prior ids from VersionInfoInternalIncomplete, while the starting points are full
        // Version items.
        if (redVersion.getPreviousVersion() != null){
            Version prevForRed = (Version) getRepositoryItemService().fetchItem(redVersion.getPreviousVersion(), IRepositoryItemService.COMPLETE);
            redCurrentDepth.add(new VersionInfoInternalIncomplete(prevForRed));
        }
        if (redVersion.getPreviousMergeVersion() != null) {
            Version prevMergeForRed = (Version) getRepositoryItemService().fetchItem(redVersion.getPreviousMergeVersion(), IRepositoryItemService.COMPLETE);  
            redCurrentDepth.add(new VersionInfoInternalIncomplete(prevMergeForRed));
        }

        List<VersionInfoInternalIncomplete> blueCurrentDepth = new ArrayList<VersionInfoInternalIncomplete>();
        List<VersionInfoInternalIncomplete> blueNextDepth = new ArrayList<VersionInfoInternalIncomplete>();

        if (blueVersion.getPreviousVersion() != null){
            Version prevForBlue = (Version) getRepositoryItemService().fetchItem(blueVersion.getPreviousVersion(), IRepositoryItemService.COMPLETE);  
            blueCurrentDepth.add(new VersionInfoInternalIncomplete(prevForBlue));
        }
        if (blueVersion.getPreviousMergeVersion() != null)  {
            Version prevMergeForBlue = (Version) getRepositoryItemService().fetchItem(blueVersion.getPreviousMergeVersion(), IRepositoryItemService.COMPLETE);
            blueCurrentDepth.add(new VersionInfoInternalIncomplete(prevMergeForBlue));
        }


        // Breadth-first search from both sides at once, one depth per round. Each id visited is
        // tagged with the colour of the side that reached it first, and the first node one side
        // reaches that the other side has already tagged is returned. Red runs before blue in each
        // round, so on a tie within the same depth the red side finds the meeting point.
        while (true) {
            // First the red dudes:
            for (VersionInfoInternalIncomplete redCurrent : redCurrentDepth) {
                UUID redCurrentId = redCurrent.getItemId();

                LineageColor existingColor = visitedLog.get(redCurrentId);

                if (existingColor == LineageColor.RED) // visited.
                    continue;
                if (existingColor == LineageColor.BLUE)
                {
                    return (VersionInfo) allVersions.get(redCurrentId);
                }
                else {
                    // New Un-visited, setup next depth:
                    visitedLog.put(redCurrentId, LineageColor.RED);

                    // Parents beyond the first depth come from the preloaded map, not from further
                    // fetches. A parent id that the concept query did not return gives a null
                    // entry here.
                    VersionInfoInternalIncomplete redCurrentVersion = allVersions.get(redCurrentId);

                    if (redCurrentVersion.getPrevVersionId() != null) {
                        redNextDepth.add(allVersions.get(redCurrentVersion.getPrevVersionId()));
                    }

                    if (redCurrentVersion.getPrevMergeVersionId() != null) {
                        redNextDepth.add(allVersions.get(redCurrentVersion.getPrevMergeVersionId()));
                    }
                }
            }

            // Now the blue dudes:
            for (VersionInfoInternalIncomplete blueCurrent : blueCurrentDepth) {
                UUID blueCurrentId = blueCurrent.getItemId();

                LineageColor existingColor = visitedLog.get(blueCurrentId);

                if (existingColor == LineageColor.RED) {
                    return (VersionInfo) allVersions.get(blueCurrentId);
                }
                if (existingColor == LineageColor.BLUE) // visited - but do nothing.
                    continue;
                else { 
                    visitedLog.put(blueCurrentId, LineageColor.BLUE);

                    VersionInfoInternalIncomplete blueCurrentVersion = allVersions.get(blueCurrentId);

                    if (blueCurrentVersion.getPrevVersionId() != null) {
                        blueNextDepth.add(allVersions.get(blueCurrentVersion.getPrevVersionId()));
                    }
                    if (blueCurrentVersion.getPrevMergeVersionId() != null) {
                        blueNextDepth.add(allVersions.get(blueCurrentVersion.getPrevMergeVersionId()));
                    }
                }
            }

            // If we've exhausted the red and blue lineages, then we're done:
            if (redNextDepth.size() == 0 && blueNextDepth.size() == 0) {
                // Both frontiers are empty, so the two lineages never met and null is returned;
                // the caller then leaves the concept out of the result.
                return null;
            }

            // The next depth is copied into the current list and then cleared, so the same two
            // list objects are reused each round instead of new lists being made.
            redCurrentDepth.clear();
            redCurrentDepth.addAll(redNextDepth);
            redNextDepth.clear();
            blueCurrentDepth.clear();
            blueCurrentDepth.addAll(blueNextDepth);
            blueNextDepth.clear();
        }
    }



    //
    // API methods implementations
    //

    @Override
    public Map<String, IVersionInfo> getCommonAncestors(Map<String, IInternalConfigurationManagementService.VersionInfoPair> infoPairs) throws TeamRepositoryException {
        // The counter is updated in the finally block, so time spent is recorded even when a call
        // throws.
        long start = startCounter();
        try {
            if (infoPairs == null)
                throw new TeamRepositoryException("infoPairs is null");

            // An empty input gives an immutable empty map. A non-empty input gives a new HashMap
            // that may have fewer entries than the input, since concepts with no common ancestor
            // are left out.
            if (infoPairs.isEmpty())
                return Collections.emptyMap();

            Map<String, IVersionInfo> result = new HashMap<String, IVersionInfo>();

            Map<String, VersionPair> versionPairs = new HashMap<String, VersionPair>();

            Map<UUID, VersionHandle> versionHandles = new HashMap<UUID, VersionHandle>();

            Iterator<Map.Entry<String, IInternalConfigurationManagementService.VersionInfoPair>> entryIterator = infoPairs.entrySet().iterator();
            Map.Entry<String, IInternalConfigurationManagementService.VersionInfoPair> entry;
            while (entryIterator.hasNext()) {
                entry = entryIterator.next();
                String concept = entry.getKey();
                if (concept == null)
                    throw new TeamRepositoryException("key (concept) is null");
                IInternalConfigurationManagementService.VersionInfoPair infoPair = entry.getValue();
                if (infoPair == null)
                    throw new TeamRepositoryException("value (VersionInfoPair) is null for concept " + concept);
                if (infoPair.info1 == null)
                    throw new TeamRepositoryException("info1 is null for concept " + concept);
                if (infoPair.info2 == null)
                    throw new TeamRepositoryException("info2 is null for concept " + concept);

                //identical versions share the same repository item
                if (infoPair.info1.itemId.equals(infoPair.info2.itemId)) {
                    result.put(concept, new VersionInfo(infoPair.info1.version, infoPair.info1.storage));
                } else {
                    versionPairs.put(concept, new VersionPair(infoPair.info1.itemId, infoPair.info2.itemId));
                    // The handle map is keyed by item id so a version shared by several concepts
                    // is fetched only once.
                    if (!versionHandles.containsKey(infoPair.info1.itemId)) {
                        versionHandles.put(infoPair.info1.itemId, 
                                (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, infoPair.info1.itemId, null));
                    }
                    if (!versionHandles.containsKey(infoPair.info2.itemId)) {
                        versionHandles.put(infoPair.info2.itemId, 
                                (VersionHandle)ItemUtil.createItemHandle(VERSION_ECLASS, infoPair.info2.itemId, null)); 
                    }
                }
            }

            //still missing pairs
            if (!versionPairs.isEmpty()) {

                Map<UUID, Version> versionMap = new HashMap<UUID, Version>(versionHandles.size());
                IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE
                        .createFetchItemsIterator(
                                getRepositoryItemService(),
                                versionHandles.values().toArray(new VersionHandle[versionHandles.size()]),
                                IRepositoryItemService.COMPLETE);
                while (iterator.hasNext()) {
                    Version version = (Version) iterator.next();
                    versionMap.put(version.getItemId(), version);
                }
                // The handles are no longer needed once the versions are in versionMap.
                versionHandles = null;
                //versions in the same configuration: the older one is the common ancestor
                Iterator<Map.Entry<String, VersionPair>> pairIterator = versionPairs.entrySet().iterator();
                Map.Entry<String, VersionPair> pairEntry;
                while (pairIterator.hasNext()) {
                    pairEntry = pairIterator.next();
                    VersionPair pair = pairEntry.getValue();
                    Version v1 = versionMap.get(pair.versionId1);
                    Version v2 = versionMap.get(pair.versionId2);
                    // Two versions in the same configuration lie on one line of history, so the
                    // older of the two is taken as their common ancestor without walking the
                    // graph. The creation times decide; on equal times v2 is chosen because
                    // before() is false.
                    if (v1.getConfiguration().getItemId().equals(v2.getConfiguration().getItemId())) {
                        String concept = pairEntry.getKey();
                        Version v = v1.getCreationTime().before(v2.getCreationTime()) ? v1 : v2;
                        result.put(concept, new VersionInfo(v.getVersion(), v.getStorage()));
                        // Removing the resolved pair leaves only the pairs from different
                        // configurations for the costlier graph walk below.
                        pairIterator.remove();
                    } else {
                        pair.version1 = v1;
                        pair.version2 = v2;
                    }
                }

                if (!versionPairs.isEmpty()) {

                    List<String> concepts = new ArrayList<String>(versionPairs.keySet());

                    // A single query loads every version of all remaining concepts, so the graph
                    // walks for the concepts do not each have to query.
                    Map<UUID, VersionInfoInternalIncomplete> allVersions = getAllVersionsOfConcepts(concepts);

                    for( Map.Entry<String, VersionPair> pairs : versionPairs.entrySet()) {
                        String concept = pairs.getKey();
                        VersionPair versionsToCompare = pairs.getValue();

                        VersionInfo commonAncestor = getCommonAncestor(allVersions, versionsToCompare);
                        if(commonAncestor != null) {
                            result.put(concept, commonAncestor);
                        }
                    }
                }
            }

            return result;
        } finally {
            updateInternalCounter("getCommonAncestors", start);
        }    	
    }

    // Returns handles of the change sets matching the given ids. When onlyCommitted is true, it
    // returns only committed ones. A null dependenciesComputed means that flag does not filter;
    // true or false requires that value.
    private List<IChangeSetHandle> getChangeSetHandles(Collection<String> changeSetIds, boolean onlyCommitted,  Boolean dependenciesComputed) 
            throws TeamRepositoryException {
        if (changeSetIds == null || changeSetIds.isEmpty())
            throw new TeamRepositoryException("changeSetIds cannot be null or empty");

        BaseChangeSetQueryModel.ChangeSetQueryModel changeSetQueryModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
        IItemQuery changeSetQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(changeSetQueryModel);
        LocalConfigMgmtCommonUtil.InClauseObject changeSetIdsClause = LocalConfigMgmtCommonUtil.inStringList(changeSetQueryModel.id(), changeSetQuery, changeSetIds);

        IPredicate filter = changeSetIdsClause.predicate;

        if (onlyCommitted) {
            // committed state
            changeSetIdsClause.values.add(Integer.valueOf(2));

            filter = filter._and(
                    changeSetQueryModel.state()._eq(changeSetQuery.newEnumArg()));
        }

        if (dependenciesComputed != null) {
            if (dependenciesComputed) {
                filter =  filter._and(
                        changeSetQueryModel.dependenciesComputed()._isTrue());
            } else {
                filter =  filter._and(
                        changeSetQueryModel.dependenciesComputed()._isFalse());
            }
        }

        changeSetQuery.filter(filter);
        changeSetQuery.distinct();

        List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();

        // Ids that match no change set, or match one that a filter rejects, are left out without
        // any error, so the list may be shorter than the input.
        IItemQueryResult queryResult = getServerQueryService().queryItems(changeSetQuery, changeSetIdsClause.values.toArray());

        try {
            while (queryResult.hasNext()) {
                IChangeSetHandle handle = (IChangeSetHandle)queryResult.nextHandle();                
                changeSetHandles.add(handle);
            }

            return changeSetHandles;
        } finally {
            queryResult.close();
        }
    }

    @Override
    public ChangeSet[] getChangeSetforVersionMapping(String configurationId, String versionUrl) throws TeamRepositoryException {
                final long startCounter = startCounter();
                try {        	
                	final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
                	final IDataQuery versionQuery = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
                    final IPredicate predicate = model.version()._eq(versionUrl)._and(model.configuration().id()._eq(configurationId));
                    versionQuery.filter(predicate);
                    versionQuery.select(new ISelectionElement[] { model.changeSet().itemId() });
                    // Rows are ordered by creation time, so the returned change sets are listed
                    // from oldest mapping to newest.
                    versionQuery.orderByAsc(model.creationTime());
                    
                    final IServerQueryService sqs = getServerQueryService();
                    final IDataQueryResult queryResult = sqs.queryData(versionQuery, QueryService.EMPTY_PARAMETERS);
                    
                    try {
                        // A version URL with no rows in the configuration is an error, not an
                        // empty array.
                        if (!queryResult.hasNext()) {
                            throw new TeamRepositoryException("Unable to find Version");
                        }

                        final List<ChangeSetHandle> handles = new ArrayList<ChangeSetHandle>();
                        while (queryResult.hasNext()) {
                            final IDataRow data = queryResult.nextDataRow();
                            // the change set item id is the only selected column
                            final UUID changeSetUuid = data.getUUID(0);
                            final ChangeSetHandle changeSetHandle = (ChangeSetHandle) ItemUtil.createItemHandle(CHANGESET_ECLASS, changeSetUuid, null);
                            handles.add(changeSetHandle);
                        }
                        
                        // A null property list is passed to the shared fetch helper. The result is
                        // cast element by element, so each fetched item must be a ChangeSet.
                        final IItem[] fetchItems = this.fetchItems(handles.toArray(new IItemHandle[handles.size()]),null); 
                        final ChangeSet[] result = new ChangeSet[fetchItems.length];                        
                        int i = -1;
                        
                        for (IItem changeSetItem : fetchItems) {
                            ++i;
                            result[i] = (ChangeSet) changeSetItem; 
                        }
                        
                        return result;
                    } finally {
                        // The query result is closed on every path, including the not-found
                        // exception thrown above.
                        queryResult.close();
                    }
        
                } finally {
                    updateInternalCounter("getChangeSetforVersionMapping", startCounter);
                }
    }

    @Override
    public Map<String, Collection<ChangeSet>> getAllChangeSetDependencies(
            Collection<String> changeSetIds, boolean recursive)
            throws TeamRepositoryException {
        long startCounter = startCounter();
        try {
            return internalGetAllChangeSetDependencies(null, changeSetIds, recursive);
        } finally {
            updateInternalCounter("getAllChangeSetDependencies", startCounter);
        }
    }

    @Override
    public Map<String, Collection<ChangeSet>> getAllChangeSetDependenciesNotInStream(String streamId,
        Collection<String> changeSetIds, boolean recursive)
    throws TeamRepositoryException {
        long startCounter = startCounter();

        try {
            return internalGetAllChangeSetDependencies(streamId, changeSetIds, recursive);
        } finally {
            updateInternalCounter("getAllChangeSetDependenciesNotInStream", startCounter);
        }
    }

    /**
     * Returns the UUIDs of all change sets delivered to <code>stream</code>, including effective ones.
     * 
     * @param stream - a stream
     * @return the IDs of the change sets delivered to <code>stream</code>
     * @throws TeamRepositoryException
     */
    private List<UUID> getChangeSetsDeliveredToSpecifiedStream(Configuration stream)
    throws TeamRepositoryException {
        // This assertion is only checked when assertions are enabled. The caller in this class has
        // already checked isStream.
        assert(stream.isStream());

        IDeliveredChangeService deliveredService = getService(IDeliveredChangeService.class);
        // Effective change sets are included, so the result covers more than direct deliveries.
        Collection<IChangeSetHandle> changeSetHandles = deliveredService.getChangeSetsIn(stream, /* includeEffective */ true);
        List<UUID>changeSetUuids = new ArrayList<UUID>(changeSetHandles.size());

        for (IChangeSetHandle changeSetHandle: changeSetHandles) {
            changeSetUuids.add(changeSetHandle.getItemId());
        }
        return changeSetUuids;
    }

    private List<ChangeSet> fetchChangeSets(Collection<IChangeSetHandle> changeSetHandles, Map<UUID, ChangeSet> changeSetsAlreadyFetched) throws TeamRepositoryException {    
        if (changeSetHandles.isEmpty()) {
            return Collections.emptyList();
        }
        
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>(changeSetHandles.size());
        
        Collection<IChangeSetHandle> changeSetHandlesToFetch = null;
        
        // The cache is optional. When it is null, every handle is fetched and nothing is recorded.
        if (changeSetsAlreadyFetched != null) {
            for (IChangeSetHandle changeSetHandle: changeSetHandles) {
                // we already fetched the change set, use it
                ChangeSet changeSet = changeSetsAlreadyFetched.get(changeSetHandle.getItemId()); 
                if (changeSet == null) {
                    if (changeSetHandlesToFetch == null) {
                        changeSetHandlesToFetch = new ArrayList<IChangeSetHandle>();
                    }
                    changeSetHandlesToFetch.add(changeSetHandle);
                } else {
                    changeSets.add(changeSet);
                }
            }
        } else {
            changeSetHandlesToFetch = changeSetHandles;
        }
        
        if (changeSetHandlesToFetch != null) {
            debug("fetching %d change sets", changeSetHandlesToFetch.size());
            final IItem[] changeSetItems = fetchItems(changeSetHandlesToFetch.toArray(new IChangeSetHandle[changeSetHandlesToFetch.size()]), IRepositoryItemService.COMPLETE); 
            for (IItem changeSetItem : changeSetItems) {
                // Items the repository cannot return come back as null and are skipped. The result
                // can therefore be shorter than the input, and the cached entries come before the
                // fetched ones, so input order is not kept.
                if (changeSetItem != null) {
                    ChangeSet changeSet = (ChangeSet) changeSetItem;
                    debug(" fetched %s: %s", changeSet.getItemId(), changeSet.getName());
                    changeSets.add(changeSet);
                    
                    if(changeSetsAlreadyFetched != null) {
                        // Recording each fetched change set lets later calls in the same
                        // dependency walk take it from the map instead of fetching it again.
                        changeSetsAlreadyFetched.put(changeSet.getItemId(), changeSet);
                    }
                }
            }
        }
        return changeSets;
    }
        
    
    /**
     * Returns all change set dependencies of a list of change sets.
     * @param streamId - the stream to filter out. Any change set delivered to the stream
     *                   should NOT be returned as part of the result. Set to <code>null</code> if no filtering is desired
     * @param changeSetIds - IDs of the top-level change sets
     * @param recursive - <code>true</code> if the entire dependency graph should be returned
     * @return mapping of top-level change set ID to all of its dependencies
     * @throws TeamRepositoryException
     */
    private Map<String, Collection<ChangeSet>> internalGetAllChangeSetDependencies(String streamId, Collection<String> changeSetIds, boolean recursive) throws TeamRepositoryException {
        if (changeSetIds == null || changeSetIds.isEmpty()) {
            throw new TeamRepositoryException("changeSetIds cannot be null or empty");
        }
        
        debug("internalGetAllChangeSetDependencies: stream %s, %d changeSetIds", streamId, changeSetIds.size());

        // Converting to a set removes duplicate IDs, so each top-level change set is processed
        // once. For example, the input [a, a, b] becomes 2 entries.
        if (!(changeSetIds instanceof Set)) {
            changeSetIds = new HashSet<String>(changeSetIds);
        }
        
        // first compute the dependencies for all the change sets
        computeChangeSetDependencies(changeSetIds);
        
        // only retrieve committed change sets
        List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true, true);
        if (changeSetHandles.isEmpty()) {
            return Collections.emptyMap();
        }
                
        debug(" processing %d unique top-level change sets", changeSetHandles.size());
        
        final Map<UUID, ChangeSet> changeSetsFetched = new HashMap<UUID, ChangeSet>();
        
        List<ChangeSet> changeSets = fetchChangeSets(changeSetHandles, changeSetsFetched);
        
        // sort change sets by creation time
        Collections.sort(changeSets, new Comparator<ChangeSet>() {

            @Override
            public int compare(ChangeSet changeSet1, ChangeSet changeSet2) {
                return changeSet1.getCreationTime().compareTo(changeSet2.getCreationTime());
            }
        });
        
        // filter out change sets delivered to the stream
        Set<UUID> streamChangeSetIds = null;
        if (streamId != null) {
            // The stream is looked up only in the cache. A missing entry is reported the same way
            // as a configuration that is not a stream.
            Configuration stream = cacheManager.getConfigurationFromCache(streamId);
            if (stream == null || !stream.isStream()) {
                throw new TeamRepositoryException("Specified configuration is not a valid stream: " + streamId); //$NON-NLS-1$
            }
            
            List<UUID>deliveredChangeSetsToStream = getChangeSetsDeliveredToSpecifiedStream(stream);
            
            // An empty delivered list leaves streamChangeSetIds null, which turns off the
            // filtering below.
            if (!deliveredChangeSetsToStream.isEmpty()) {
                streamChangeSetIds = new HashSet<UUID>(deliveredChangeSetsToStream);
            }
        }
        
        // map every change set to all of its dependencies
        Map<String, Collection<ChangeSet>> dependenciesMap = new HashMap<String, Collection<ChangeSet>>(changeSets.size());
        
        Set<UUID> changeSetsVisited = new HashSet<UUID>();
        Set<IChangeSetHandle> dependencyChangeSetHandles = new ItemHandleSet();
        
        for (ChangeSet changeSet: changeSets) {
            debug("  processing %s: %s", changeSet.getItemId(), changeSet.getName());
            // Both collections are shared across iterations to avoid reallocating them. They must
            // be cleared here, or one change set's walk would leak into the next change set's
            // result.
            changeSetsVisited.clear();
            changeSetsVisited.add(changeSet.getItemId());
            
            dependencyChangeSetHandles.clear();
            // The dependencies map is passed in so a top-level change set already processed
            // earlier in this loop can reuse its stored result. Because the change sets are sorted
            // by creation time, earlier-created change sets are finished first, and later ones
            // that depend on them hit that shortcut.
            getChangeSetDependencies(changeSet, dependencyChangeSetHandles, recursive, changeSetsVisited, changeSetsFetched, dependenciesMap);
            
            if (dependencyChangeSetHandles.isEmpty()) {
                // A change set with no dependencies still gets an entry, with an empty list. Later
                // lookups in getChangeSetDependencies then see a non-null value and do not walk it
                // again.
                dependenciesMap.put(changeSet.getId(), Collections.<ChangeSet>emptyList());
            } else {
                List<ChangeSet> allDependencies = fetchChangeSets(dependencyChangeSetHandles, changeSetsFetched);
                List<ChangeSet> dependencies = Collections.emptyList();
                
                for (IItem dependency : allDependencies) {
                    // Filtering happens after fetching, so change sets already delivered to the
                    // stream are still fetched and cached but left out of the result.
                    if (streamChangeSetIds != null &&  streamChangeSetIds.contains(dependency.getItemId())) {
                        continue;
                    }
                    
                    // The shared empty list is replaced only when the first kept dependency
                    // appears. If every dependency is filtered out, the entry is the immutable
                    // empty list.
                    if (dependencies.isEmpty()) {
                        dependencies = new ArrayList<ChangeSet>(1);
                    }
                    
                    dependencies.add((ChangeSet)dependency);
                }
                
                dependenciesMap.put(changeSet.getId(), dependencies); 
            }
        }
        return dependenciesMap;
    }
    
    private void getChangeSetDependencies(ChangeSet changeSet, Set<IChangeSetHandle>dependencyChangeSetHandles, boolean recursive, Set<UUID>changeSetsVisited,
        Map<UUID, ChangeSet>changeSetsFetched, Map<String, Collection<ChangeSet>>dependenciesMap) throws TeamRepositoryException {
        
        debug("   getting: %s: %s", changeSet.getItemId(), changeSet.getName());

        // see if we already computed the dependencies for this changeSet
        Collection<ChangeSet> dependenciesInMap = dependenciesMap.get(changeSet.getId());
        if (dependenciesInMap != null) {
            // The reused list holds what was stored for that change set, which may already have
            // had stream-delivered change sets removed. Those are dropped from the result anyway,
            // so the filtered list gives the same final answer.
            dependencyChangeSetHandles.addAll(dependenciesInMap);
            debug("     found existing dependencies (win!)");
            return;
        }        
        
        // Despite the name, these handles are treated as the change sets this one depends on, and
        // they are collected as its dependencies.
        List<IChangeSetHandle> dependencyHandles = changeSet.getDependents();
        if (dependencyHandles != null && !dependencyHandles.isEmpty()) {
            // see if we need to visit these dependencies
            Set<IChangeSetHandle>dependencyHandlesToVisit = new ItemHandleSet();
            for (IChangeSetHandle dependencyHandle: dependencyHandles) {
                UUID itemId = dependencyHandle.getItemId();
                
                // add dependency
                dependencyChangeSetHandles.add(dependencyHandle);

                // The visited set is reset for each top-level change set and seeded with its own
                // ID. A cycle back to the top-level change set, or to any change set already
                // walked, therefore ends the recursion instead of looping.
                if (!changeSetsVisited.contains(itemId)) {
                    // we haven't processed this one yet...
                    dependencyHandlesToVisit.add(dependencyHandle);
                }               
            }
            
            // When recursive is false, only the direct dependencies are collected and none of them
            // is fetched here.
            if (recursive && !dependencyHandlesToVisit.isEmpty()) {
                List<ChangeSet> dependenciesToVisit = fetchChangeSets(dependencyHandlesToVisit, changeSetsFetched);
                
                for (ChangeSet dependencyToVisit: dependenciesToVisit) {
                    debug("    visiting: %s: %s", dependencyToVisit.getItemId(), dependencyToVisit.getName());
                    // The change set is marked visited before recursing, so a cycle that leads
                    // back to it stops at the contains check.
                    changeSetsVisited.add(dependencyToVisit.getItemId());
                    
                    getChangeSetDependencies(dependencyToVisit, dependencyChangeSetHandles, recursive, changeSetsVisited, changeSetsFetched, dependenciesMap);
                }
            }
        }
    }

    @Override
    public Collection<ChangeSet> calculateDeltaChangeSetsBetweenStreams(
            String sourceId, String targetId) throws TeamRepositoryException {
        long startCounter = startCounter();
        try {
            // The source uses only change sets delivered directly to it, while the target includes
            // effective ones. The effective variant below sets both flags to true.
            return calculateDeltaChangeSets(sourceId, false, targetId, true);
        } finally {
            updateInternalCounter("calculateDeltaChangeSetsBetweenStreams", startCounter);
        }      
    }

    @Override
    public Collection<ChangeSet> calculateEffectiveDeltaChangeSetsBetweenStreams(
            String sourceId, String targetId) throws TeamRepositoryException {
        long startCounter = startCounter();
        try {
            return calculateDeltaChangeSets(sourceId, true, targetId, true);
        } finally {
            updateInternalCounter("calculateEffectiveDeltaChangeSetsBetweenStreams", startCounter);
        }      
    }
    
    private Collection<ChangeSet> calculateDeltaChangeSets(
            String sourceId, boolean sourceIncludeEffective, String targetId, boolean targetIncludeEffective) throws TeamRepositoryException {
        if (sourceId == null) {
            throw new TeamRepositoryException("sourceId is null");
        }
        if (targetId == null) {
            throw new TeamRepositoryException("targetId is null");
        }

        Configuration source = cacheManager.getConfigurationFromCache(sourceId);
        if (source == null) {
            throw new TeamRepositoryException("source does not exist: " + sourceId);                
        }
        // Both ends must be a stream or a baseline. The source is checked in full before the
        // target is looked up.
        if (!source.isStream() && !source.isBaseline()) {
            throw new TeamRepositoryException("source is not a stream or baseline: " + source);
        }
        Configuration target = cacheManager.getConfigurationFromCache(targetId);
        if (target == null) {
            throw new TeamRepositoryException("target does not exist: " + targetId);                
        }
        if (!target.isStream() && !target.isBaseline()) {
            throw new TeamRepositoryException("target is not a stream or baseline: " + target);
        }

        IDeliveredChangeService deliveredChangeSetService = getService(IDeliveredChangeService.class);
        Collection<IChangeSetHandle> changeSetHandles = deliveredChangeSetService.getChangeSetsDelta(source, sourceIncludeEffective, target, targetIncludeEffective);
        
        return fetchItems(changeSetHandles);
    
    }
    
    // Fetches all given items, using an iterator for larger collections
    private <I extends IItem, H extends IItemHandle> Collection<I> fetchItems(Collection<H> handles) throws TeamRepositoryException {
        List<I> items = new ArrayList<I>(handles.size());
        
        // Up to 2048 handles are fetched in one call. Larger collections go through the fetch
        // iterator, which pages the requests. For example, 5000 handles take the iterator path.
        final int MAX_BATCH = 2048;
        if (handles.size() <= MAX_BATCH) {      
            IItem[] fetchedItemsHolder = getRepositoryItemService().fetchItems(handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
            for (IItem item: fetchedItemsHolder) {
                @SuppressWarnings("unchecked")
                final I i = (I)item;
                items.add(i);
            }
        } else {
            IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(getRepositoryItemService(), handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
            while (iterator.hasNext()) {
                @SuppressWarnings("unchecked")
                final I i = (I)iterator.next();
                items.add(i);
            }
        }
        return items;
    }
    
    private IItem[] fetchItems(IItemHandle[] handles, String[] properties) throws TeamRepositoryException {
        return LocalConfigMgmtCommonUtil.fetchItems(getRepositoryItemService(), handles, properties);
    }
    
    private <I extends IItem, H extends IItemHandle> I fetchItem(H handle) throws TeamRepositoryException {
        return (I) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    @Override
    public void handleDeliverySessionUpdates(
            Collection<IChangeSetHandle> sourceChangeSetHandles,
            String targetStreamId) throws TeamRepositoryException {
        long startCounter = startCounter();
        try {

            if (sourceChangeSetHandles == null) {
                throw new TeamRepositoryException("Source changeset ids cannot be null"); //$NON-NLS-1$
            }

            if (targetStreamId == null) {
                throw new TeamRepositoryException("Target stream cannot be null"); //$NON-NLS-1$
            }

            final Configuration targetStream = getConfiguration(targetStreamId);
            if (targetStream == null || !targetStream.isStream()) {
                throw new TeamRepositoryException("Target configuration is not a valid stream: " + targetStreamId); //$NON-NLS-1$
            }
            
            // The timestamp is taken once, outside the transaction, so a retried run reuses the
            // same value and every delivered change in the session shares it.
            final Timestamp creationTime = getNextTimestamp();
            // The whole delivery is one transaction. A single source change set that is missing or
            // not committed rolls back every DeliveredChange saved so far.
            runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {

                @Override
                public Void run() throws TeamRepositoryException {
                    // if any change set is not found or not committed an exception
                    // is thrown and the entire transaction is rolled back
                    for (IChangeSetHandle sourceChangeSetHandle: sourceChangeSetHandles) {
                        ChangeSet sourceChangeSet = fetchItem(sourceChangeSetHandle);
                        // Only committed change sets can be delivered. Any other state fails the
                        // whole session.
                        if (sourceChangeSet == null || !sourceChangeSet.getState().equals(ChangeSetState.COMMITTED_LITERAL)) {
                            throw new TeamRepositoryException("Source changeset is not in a valid state: " + sourceChangeSetHandle); //$NON-NLS-1$
                        }

                        IItemType deliverChangeItemType = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getDeliveredChange().getName(), "com.ibm.team.vvc");
                        DeliveredChange deliverChangeWorkingCopy = (DeliveredChange)deliverChangeItemType.createItem();
                        deliverChangeWorkingCopy.setChangeSet(sourceChangeSet);
                        deliverChangeWorkingCopy.setTargetStream(targetStream);
                        deliverChangeWorkingCopy.setContextId(IContext.PUBLIC);

                        // all delivered changes of this session share one creation time
                        deliverChangeWorkingCopy.setCreationTime(creationTime);

                        getRepositoryItemService().saveItemInTxn(deliverChangeWorkingCopy);
                    }
                    return null;
                }                
                
            });
        } finally {
            updateInternalCounter("handleDeliverySessionUpdates", startCounter);
        }
    }
	public Collection<String> getChildren(String configurationId, boolean excludeArchived) throws TeamRepositoryException
    {
		long startTime = startCounter();
		try {
    		// no configuration types given, so children of every type are returned
    		return getChildrenCommon(configurationId, excludeArchived);
		} finally {
			updateExternalCounter("getChildren", startTime);
		}
    }

	public List<String> getChildren2(String configurationId, boolean excludeArchived, ConfigurationType... types)
			throws TeamRepositoryException {
		long startTime = startCounter();
		try {
	        return getChildrenCommon(configurationId, excludeArchived, types);
		} finally {
			updateExternalCounter("getChildren2", startTime);
		}
	}

	// Returns the ids of the direct children of a stream or baseline. An empty or null types array
	// means no type restriction. Throws ItemNotFoundException when the parent is not in the cache.
	private List<String> getChildrenCommon(String configurationId, boolean excludeArchived, ConfigurationType ... types) throws TeamRepositoryException
    {
		// argument checking and fetch the parent config just to double-check it exists and it can be a parent
		if(configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}

		Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
		}

		// Only streams and baselines can have children; any other configuration is rejected
		// instead of returning an empty list.
		if (!configuration.isBaseline() && !configuration.isStream()) {
			throw new TeamRepositoryException("Input configuration must be a stream or a baseline: " + configurationId);
		}

		// construct a query on the parent and the optional configuration types
		final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

		final List<Object> qParameters = new LinkedList<Object>();
		IPredicate qPredicate = model.parent()._eq(q.newItemHandleArg());
		qParameters.add(configuration.getItemHandle());

		// add the condition to exclude archived configurations
		if (excludeArchived) {
			qPredicate = qPredicate._and(model.archived()._isFalse());
		}

		if (types != null && types.length != 0) {
			final Set<ConfigurationType> typesSet = new HashSet<>(types.length);
			IPredicate typePredicate = null;
			for (ConfigurationType type : types) {
				// Null entries are ignored and duplicate types are added only once, so each
				// distinct type contributes one OR branch and one enum parameter.
				if (type != null && typesSet.add(type)) {
					final IPredicate p = model.type()._eq(q.newEnumArg());
					// Parameters must be added in the same order as their argument placeholders
					// are created in the predicate; the parent handle comes first, then one value
					// per distinct type.
					qParameters.add(type.getValue());
					if (typePredicate == null) {
						typePredicate = p;
					} else {
						typePredicate = typePredicate._or(p);
					}
				}
			}
			// If every given type was null, no type filter is applied and children of all types
			// are returned.
			if (typePredicate != null) {
				qPredicate = qPredicate._and(typePredicate);
			}
		}
		q.filter(qPredicate);
		// Children are returned oldest first, ordered by creation time.
		q.orderByAsc(model.creationTime());
		// we are only interested in the config IDs which are in one table
		q.select(model.id());

		// make the query and convert the results to a collection of config IDs
		IDataQueryResult r = getServerQueryService().queryData(q, qParameters.toArray());
		try {
			ArrayList<String> answer = new ArrayList<String>();
			while (r.hasNext()) {
				IDataRow row = r.nextDataRow();
				// the first (only) column is known to be the config ID
				answer.add(row.getString(0));
			}
			return answer;
		} finally {
			r.close();
		}
    }


	// Maps each found configuration id to its details. Ids that are not found, or whose details
	// fail with ItemNotFoundException, are left out of the map rather than reported as errors.
	public Map<String, IConfigurationDetails> getConfigurationDetails(Collection<String> configurationIds)
			throws TeamRepositoryException {
		long startTime = startCounter();
		try {
	        if (configurationIds == null)
	            throw new IllegalArgumentException("configurationIds must not be null");
	        if (configurationIds.isEmpty())
	            throw new IllegalArgumentException("configurationIds must not be empty");
	        // result map will be filled with config ID to details mapping
	        Map<String,IConfigurationDetails> result = new HashMap<String,IConfigurationDetails>(configurationIds.size());
			// Model objects
			final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
			// Construct query object
	        IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
			Collection<Configuration> configs = new ArrayList<Configuration>(configurationIds.size());
			LocalConfigMgmtCommonUtil.InClauseObject inIds = LocalConfigMgmtCommonUtil.inStringList(model.id(), q, configurationIds);
			q.filter(inIds.predicate);
			q.distinct();
			// create the query
			IItemQueryResult r = getServerQueryService().queryItems(q, inIds.values.toArray());
			try {
				while (r.hasNext()) {
					// Handles are fetched in batches of at most 2048 items to bound the size of
					// each fetch.
					IItemHandle[] handles = (IItemHandle[]) r.nextHandles(2048);
					IItem[] nextConfigs = getRepositoryItemService().fetchItems(handles, IRepositoryItemService.COMPLETE);
					for (IItem item : nextConfigs) {
						Configuration config = (Configuration) item;
						// Items that could not be fetched come back as null and are skipped, so
						// missing ids simply have no entry in the result map.
						if(config != null) {
							configs.add(config);
						}
					}
				}
			} finally {
				r.close();
			}
			// translate the raw config objects into the details which are required
			for (Configuration config : configs) {
				String parentId = null;
				String parentStream = null;
				String parentBaseline = null;
				Collection<String> dependencies = null;
				String component = null;
				String projectArea = null;
				String securityContext = null;
				Contributor creator = null;
				Contributor modifiedBy = null;
				try {
					IConfigurationHandle parentHandle = config.getParent();
					Configuration parent = null;
					if (parentHandle != null) {
						parent = cacheManager.getConfigurationFromCache(parentHandle);
						if (parent != null) {
							parentId = parent.getId();
							// For a stream, the parent is taken as its baseline and the
							// grandparent as its stream; for a baseline, the parent is its stream.
							if (config.isStream()) {
								// Initialize parent baseline with the one from parent.
								parentBaseline = parentId;
								Configuration grandParent = cacheManager.getConfigurationFromCache(parent.getParent());
								if (grandParent != null) {
									parentStream = grandParent.getId();
								}
							} else if (config.isBaseline()) {
								// Initialize parent stream with the one from parent.
								parentStream = parentId;
							}
						}
					}
					dependencies = getDependencies(config.getId());
					// resolve the component
					Component configComponent = cacheManager.getComponentFromCache(config.getComponent());
					if (configComponent != null) {
						component = configComponent.getId();
						if (configComponent.getProjectAreaId() != null) {
							projectArea = configComponent.getProjectAreaId().getUuidValue();
						}
					}
					Configuration sc = config;
					// Any non-stream that has a parent takes its security context from the parent;
					// a stream uses its own. When no context is set, the project area id is used
					// instead.
					if (!config.isStream() && parent != null) {
						sc = parent;
					}
					if (sc != null && sc.getContext() != null) {
						securityContext = sc.getContext().getUuidValue();
					}
					if (securityContext == null) {
						securityContext = projectArea;
					}
					// fetch the creator Contributor
					IContributorHandle creatorHandle = config.getCreator();
					if (creatorHandle != null) {
						creator = (Contributor) getRepositoryItemService().fetchItem(creatorHandle, IRepositoryItemService.COMPLETE);
					}
					// fetch the modifiedBy Contributor
					IContributorHandle modifiedByHandle = config.getModifiedBy();
					if (modifiedByHandle != null) {
						modifiedBy = (Contributor) getRepositoryItemService().fetchItem(modifiedByHandle, IRepositoryItemService.COMPLETE);
					}
					ConfigurationDetails details = new ConfigurationDetails(config, (IContributor) creator, parentId, parentStream, parentBaseline, component, projectArea, (IContributor) modifiedBy, dependencies, securityContext);
					result.put(config.getId(), details);
				} catch (ItemNotFoundException e) {
					// skip configurations that can no longer be found
					continue;
				}
			}
	        return result;
		} finally {
			updateExternalCounter("getConfigurationDetails", startTime);
		}
	}

	@Override
	public IDefaultQueryResult getUnreferencedStorageURLsSince(final long sinceTimestamp, final long untilTimestamp)
		throws TeamRepositoryException
	{
		long startTime = startCounter();
		try {
			// Checks that the current transaction state is valid before running the query in a
			// transaction of its own.
			getTransactionService().checkValidTransaction(6);
			final Timestamp since = new Timestamp(sinceTimestamp);
			final Timestamp until = new Timestamp(untilTimestamp);
			QueryFetchRows fetchRows = (QueryFetchRows) getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<QueryFetchRows>() {
				@Override
				public QueryFetchRows run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					// The false flag selects the variant of the unreferenced-storage lookup for
					// this method; the ByModifiedTime variant passes true.
					return getVersionTable(txMediator).getUnreferencedVersionStorageURLs(since, until,false);
				}
			});
			return getDataResult(fetchRows);
		} finally {
			updateInternalCounter("getUnreferencedStorageURLsSince", startTime);
		}
	}
	
	@Override
	public void removeUnreferencedStorageURLs(final Collection<String> storageURLs) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<Void>() {
				@Override
				public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					List<String> unreferencedVersionStorageURLs = getVersionTable(txMediator).getUnreferencedVersionStorageURLs(storageURLs);
					//Remove unreferenced storageURLs from the provided list.
					storageURLs.removeAll(unreferencedVersionStorageURLs);
					return null;
				}
			});
		} finally {
			// The counter is recorded under a different name from the method, so statistics for
			// this call appear under "filterUnreferencedStorageURLs".
			updateInternalCounter("filterUnreferencedStorageURLs", startTime);
		}
	}


	@Override
	public IDefaultQueryResult getUnreferencedStorageURLsByModifiedTimeSince(final long sinceTimestamp, final long untilTimestamp)
		throws TeamRepositoryException
	{
		long startTime = startCounter();
		try {
			getTransactionService().checkValidTransaction(6);
			final Timestamp since = new Timestamp(sinceTimestamp);
			final Timestamp until = new Timestamp(untilTimestamp);
			QueryFetchRows fetchRows = (QueryFetchRows) getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<QueryFetchRows>() {
				@Override
				public QueryFetchRows run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					return getVersionTable(txMediator).getUnreferencedVersionStorageURLs(since, until,true);
				}
			});
			return getDataResult(fetchRows);
		} finally {
			updateInternalCounter("getUnreferencedStorageURLsByModifiedTimeSince", startTime);
		}
	}

	// Wraps a row cursor as a forward-only result of storage URLs, converting each stored JPI with
	// the JPI mapping service as it is read. A null cursor is reported as missing data rather than
	// an empty result.
	private IDefaultQueryResult getDataResult(final QueryFetchRows fetchRows) throws TeamRepositoryException {
		final String QUERY_RESULT_CLOSED_MSG = "Query result has been closed.";
		final String NO_MORE_ELEMENTS_MSG = "No more elements available";
		final String DATA_NOT_FOUND = "Data not found";
		
		if(fetchRows == null)
			throw new TeamRepositoryException(DATA_NOT_FOUND);
		
		return new IDefaultQueryResult<String>() {

			boolean isClosed = false;
			
			public boolean hasNext() throws TeamRepositoryException {
				// The cursor is lazy: the first call moves it onto the first row, so hasFinished()
				// is meaningful only once hasStarted() is true. Without this an unstarted cursor
				// would look like it had rows or none at random.
				if(!fetchRows.hasStarted()){
					fetchRows.next();
				}
				return !fetchRows.hasFinished();
			}

			@Override
			public String next() throws TeamRepositoryException {

				// next() may be called without a preceding hasNext(), so it also starts the cursor
				// itself.
				if(!fetchRows.hasStarted()){
					fetchRows.next();
				}
				
				if(fetchRows.hasFinished()){
					throw new TeamRepositoryException(NO_MORE_ELEMENTS_MSG);
				}
				
				// Reads the storage JPI from column 0 of the current row; each query run by
				// getVersionTable's lookup selects the storage JPI as its first column.
				String storageJpi = (String) fetchRows.currentRow()[0];
				
				// Advances the cursor before converting the value, so the next hasNext() reflects
				// the row after the one being returned.
				fetchRows.next();
				return getJpiMappingService().jpiToUrl(storageJpi);	
			}

			public void close() throws TeamRepositoryException {
				fetchRows.closeResources();
				isClosed = true;
			}

		    // Drains the remaining rows from the current position, not from the start, and closes
		    // the result afterwards; a second call fails because the result is then closed.
		    public List toList() throws TeamRepositoryException {
				if(isClosed())
					throw new TeamRepositoryException(QUERY_RESULT_CLOSED_MSG);

		    	List<String> aList = new ArrayList<String>();
		    	while(hasNext())
		    		aList.add((String)next());
		    	
		    	close();
		    	return aList;
		    }
		    
		    public boolean isClosed()
		    {
		    	return this.isClosed;
		    }
		};
	}

	@Override
	public IDataQueryResult getReferencedStorageURLsByModifiedTimeSince(final long sinceTimestamp, final long untilTimestamp, String[] configIds)
		throws TeamRepositoryException
	{
		long startTime = startCounter();
		try {
			Timestamp since = new Timestamp(sinceTimestamp);
			Timestamp until = new Timestamp(untilTimestamp);
			
			// version predicate:
			final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
			// create query
			IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
			IPredicate predicate = null;
			Object[] params = null;
			// A null or empty configIds array means versions from all configurations are
			// considered.
			if (configIds != null && configIds.length > 0) {
				debug("getReferencedStorageURLsByModifiedTimeSince configIds: " + configIds.length + ", since: "+ since +", until: " + until);
				// With configuration ids the IN-list values come first, and since and until are
				// appended after them to match the order of the two date arguments created after
				// the IN predicate.
				LocalConfigMgmtCommonUtil.InClauseObject inIds = LocalConfigMgmtCommonUtil.inStringList(model.configuration().id(), q, Arrays.asList(configIds));
				// Both bounds are inclusive: versions modified exactly at since or at until are
				// included.
				predicate = inIds.predicate._and(model.unreferenced()._eq(false))
					._and(model.deleted()._eq(false))
					._and(model.modified()._gtOrEq(q.newDateTimeArg()))
					._and(model.modified()._ltOrEq(q.newDateTimeArg()));
				inIds.values.add(since);
				inIds.values.add(until);
				params = inIds.values.toArray();
			} else {
				debug("getReferencedStorageURLsByModifiedTimeSince since: "+ since +", until: " + until);

				predicate =  model.unreferenced()._eq(false)
					._and(model.deleted()._eq(false))
					._and(model.modified()._gtOrEq(q.newDateTimeArg()))
					._and(model.modified()._ltOrEq(q.newDateTimeArg()));
				params = new Timestamp[] { since, until };

			}
			q.filter(predicate);
			q.distinct();
			q.select(model.storage());
			return getServerQueryService().queryData(q, params);
		} finally {
			// The counter name differs slightly from the method name ("ModificationTime" instead
			// of "ModifiedTime").
			updateInternalCounter("getReferencedStorageURLsByModificationTimeSince", startTime);
	    }
	}
	
	@Override
	public IDataQueryResult getReferencedStorageURLs(String configurationId, String changesetId)
		throws TeamRepositoryException
	{
		long startTime = startCounter();
		try {
		    // create query
			final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
			IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
			IPredicate predicate = model.changeSet().id()._eq(q.newStringArg())
					._and(model.configuration().id()._eq(q.newStringArg()))
					// don't include unreferenced or deleted versions
					._and(model.deleted()._eq(false))
					._and(model.unreferenced()._eq(false))
					;
			q.filter(predicate);
			q.select(model.storage());
			q.distinct();
			// Parameter order follows the placeholders: the change set id first, then the
			// configuration id.
			return getServerQueryService().queryData(q, new Object[] { changesetId, configurationId });
		} finally {
			updateInternalCounter("getReferencedStorageURLs", startTime);
		}
	}
	
	// Groups the versions of the given concepts in one configuration by concept id. Each list is
	// newest first because of the descending creation-time order. Concepts with no versions get no
	// entry. The concepts argument must not be null, since its size is read.
	@Override
	public Map<String, List<Version>> internalGetAllVersionsInConfiguration(String configurationId, Collection<String> concepts)
			throws TeamRepositoryException {
		Configuration config = getConfigurationFromCache(configurationId, "configurationId", true, null, null);

		// create query
		final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

		// The configuration item is the first query parameter; the concept values from the IN
		// clause follow in the order they were added.
		IPredicate predicate = model.configuration()._eq(q.newItemHandleArg());
		final List<Object> values = new ArrayList<Object>(1 + concepts.size());
		values.add(config);

		LocalConfigMgmtCommonUtil.InClauseObject inIds = LocalConfigMgmtCommonUtil.inStringList(model.concept(), q, concepts);
		predicate = predicate._and(inIds.predicate);
		values.addAll(inIds.values);
		q.filter(predicate);
		q.orderByDsc(model.creationTime());
		Map<String, List<Version>> versions = new HashMap<String, List<Version>>(concepts.size());

		// make the query
		IItemQueryResult r = getServerQueryService().queryItems(q, values.toArray());
		try {
			while (r.hasNext()) {
				IItemHandle[] handles = (IItemHandle[]) r.nextHandles(2048);
				IItem[] items = LocalConfigMgmtCommonUtil.fetchItems(getRepositoryItemService(), handles, IRepositoryItemService.COMPLETE);
				for (IItem item : items) {
					Version version = (Version) item;
					String id = version.getConcept();
					List<Version> list = versions.get(id);
					if (list == null) {
						list = new ArrayList<Version>(1);
						versions.put(id, list);
					}
					list.add(version);
				}
			}
			return versions;
		} finally {
			r.close();
		}
	}

	@Override
	public Version fetchVersion(UUID versionItemId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			if (versionItemId == null) {
				throw new TeamRepositoryException("versionItemId is null");
			}

			// Builds a Version handle from the bare item id so the item can be fetched without
			// first querying for it.
			VersionHandle key = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, versionItemId, null);
			return (Version) fetchItem(key);
		} finally {
			updateInternalCounter("fetchVersion", startTime);
		}
	}
    
    @Override
    public Map<String, IVersionInfo> getVersionsWhichAreNotMarkedInternal(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException {
        long start = startCounter();
        try {
            Map<String, IVersionInfo> result = new HashMap<String, IVersionInfo>(1);
            // Each concept maps to its current version or to null. A version is only returned when
            // its stored item exists and is not marked internal; otherwise the concept still
            // appears in the result with a null value.
            Map<String, VersionInfoInternal> targetVersions = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptUris, true, false, false);                    
            for (Map.Entry<String, VersionInfoInternal> entry : targetVersions.entrySet()) {
                VersionInfoInternal version = entry.getValue();
                if (version != null) {
                    Version internalVersion = fetchVersion(version.itemId); //fetch item to make sure it is not internal
                    if (internalVersion != null && !internalVersion.isInternal()) {
                        result.put(entry.getKey(), version);
                    } else {
                        result.put(entry.getKey(), null);
                    }
                } else {
                    result.put(entry.getKey(), null);
                }
                
            }
            return result;
        } finally {
            updateInternalCounter("getVersionsWhichAreNotMarkedInternal", start);
        }
    }
    
    private IDataQuery getDataQueryTopLevelConfigurationsInSpace() {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        query.filter(model.component()._eq(query.newItemHandleArg())._and(model.parent()._isNull()));
        query.select(model.id());
        return query;
    }

    private IDataQuery getDataQueryTopLevelConfigurations() {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        query.filter(model.parent()._isNull());
        query.select(model.id());
        return query;
    }

	public Collection<String> getTopLevelConfigurations(String componentUri) throws TeamRepositoryException {
		return getTopLevelConfigurationsWithComponent(componentUri).getConfigurationIds();
	}
	
	 public TopLevelConfigurations getTopLevelConfigurationsWithComponent(String componentUri) throws TeamRepositoryException {
	        long start = startCounter();
	        try {
	            // A LinkedHashSet keeps the query's row order and drops duplicate ids.
	            Collection<String> configIds = new LinkedHashSet<String>(1);
	            
	            IDataQuery query = null;
	            IDataQueryResult queryResult = null;
	            Component configurationSpace;
	            // A null component URI lists top-level configurations, those with no parent,
	            // across all components; otherwise only those in that component. The returned
	            // space is then null.
	            if (componentUri != null) {
	                query = getDataQueryTopLevelConfigurationsInSpace();
	                configurationSpace = getInternalComponent(componentUri);
	                queryResult = getServerQueryService().queryData(query, new Object[]{configurationSpace.getItemHandle()});
	            } else {
	                configurationSpace = null;
	                query = getDataQueryTopLevelConfigurations();
	                queryResult = getServerQueryService().queryData(query, new Object[0]);
	            }
	            
	            // The result is closed even if reading a row fails, so the query resources are
	            // always released.
	            try {
	                while (queryResult.hasNext()) {
	                    String id = queryResult.nextDataRow().getString(0);
	                    configIds.add(id);
	                }
	            } finally {
	                queryResult.close();
	            }
	            return new TopLevelConfigurations(configurationSpace, configIds);
	        } finally {
	            updateExternalCounter("getTopLevelConfigurations", start);
	        }
	    }

    @Override
    public void updateConfigurationDuringDelivery(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts,
            ConceptFilters filter, Map<String, String> previousMergeVersions, String sourceConfiguration)
            throws TeamRepositoryException {
        long start = startCounter();
        try {
            // Every previous merge version id is resolved to its Version item in the source
            // configuration before the update runs, so an unresolvable id fails the delivery
            // before anything is changed.
            Map<String, Version> previousMergeVersionItems = new HashMap<String, Version>(previousMergeVersions.size());
            for (Map.Entry<String, String> entry : previousMergeVersions.entrySet()) {
                String concept = entry.getKey();
                String previousMergeVersion = entry.getValue();
                previousMergeVersionItems.put(concept, getVersionItem(sourceConfiguration, concept, previousMergeVersion));
            }
            
            internalUpdateThatReturnsBackgroundJobData(configurationId, addedVersions, removedConcepts, filter, previousMergeVersionItems, null, true);
        } finally {
            updateInternalCounter("updateConfigurationDuringDelivery", start);
        }
    }
   
    // This reads a server-wide repository property, not this service's configuration.
    private static boolean isMigrationInProgress() {
        return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository", false);
    }
    
    // A null property value, meaning unset, is treated as false.
    private boolean inRepairHistoricVersionMode() {
        Boolean repairHistoricVersionMode = getBooleanConfigProperty("repairHistoricVersionMode423843");        
        if (repairHistoricVersionMode != null && repairHistoricVersionMode) {
            return true;
        }
        return false;
    }

    @Override
    public Timestamp getNextTimestamp() {
        long start = startCounter();
        try {
            return ConfigurationManagementService.getNextTimestamp();
        } finally {
            updateInternalCounter("getNextTimestamp", start);
        }
    }
    
    @Override
    public void updateConfigurationNameAndDescription(final String configurationId, final String newName, final String newDescription) 
        throws TeamRepositoryException
    {
        long start = startCounter();
        try {
            // Each call below runs its work in a transaction through runInTransaction with
            // DEFAULT_MAX_RETRIES as the first argument, so a failed check throws inside the
            // transaction and nothing is saved.
            runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException {
                    Configuration configuration = getConfiguration(configurationId);
                    if (configuration == null) {
                        throw new ItemNotFoundException("Configuration not found: " + configurationId);
                    }
                    // At least one of the two values must be given. Both are then written as
                    // passed, so a null name or description clears that field on the saved
                    // configuration.
                    if (newName == null && newDescription == null) {
                        throw new TeamRepositoryException("Either new name or new description must not be null");
                    }
                    // A null new name never counts as the same name, so a description-only change
                    // still runs the uniqueness check below with a null name. Description equality
                    // is null-safe, so clearing a description compares correctly.
                    boolean sameName = newName != null && configuration.getName().equals(newName);
                    boolean sameDescription = ObjectUtils.equals(newDescription, configuration.getDescription());
                    if (sameName && sameDescription) {
                        throw new TeamRepositoryException("New name and description are the same as old name and description");
                    }
                    
                    // Check component-wide uniqueness for Streams and Baselines before applying the name change
                    if (!sameName) {
                        if (configuration.isStream()) {
                            String component = getComponent(configurationId);                           
                            if (!isStreamNameUnique(newName, component)) {
                                throw new TeamRepositoryException("Stream with name already exists: " + newName);
                            }
                        } else if (configuration.isBaseline()) {
                            String component = getComponent(configurationId);                           
                            if (!isBaselineNameUnique(newName, component)) {
                                throw new TeamRepositoryException("Baseline with name already exists: " + newName);
                            }
                        }
                    }
                    
                    Configuration configWorkingCopy = (Configuration) configuration.getWorkingCopy();
                    
                    configWorkingCopy.setName(newName);
                    configWorkingCopy.setDescription(newDescription);
                    
                    configuration = (Configuration) getRepositoryItemService().saveItem(configWorkingCopy);
                    // The cache is updated from the saved item, not the working copy, so later
                    // reads see the stored state.
                    cacheManager.handleReplaceConfiguration(configuration);
                    
                    // A change set configuration mirrors its name on the change set item, so the
                    // name is copied there too to keep the two in step. The new description is not
                    // copied.
                    if (configuration.isChangeSet()) {
                        ChangeSet changeSet = getChangeSetFromCache(configurationId);
                        if (changeSet != null) {
                            changeSet = (ChangeSet) changeSet.getWorkingCopy();
                            changeSet.setName(newName);
                            changeSet = (ChangeSet) getRepositoryItemService().saveItem(changeSet);
                            cacheManager.handleReplaceChangeSet(changeSet);
                        }
                    }
                    return null;
                }
            });     
        } finally {
            updateInternalCounter("updateConfigurationNameAndDescription", start);
        }
    }
    
    public void updateChangeSetName(final String changeSetId, final String newName) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (changeSetId == null) {
                throw new TeamRepositoryException("changeSetId is null");
            }
            if (newName == null) {
                throw new TeamRepositoryException("newName is null");
            }
            runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException {
                    ChangeSet changeSet = getInternalChangeSet(changeSetId);
                    if (changeSet == null) {
                        throw new ItemNotFoundException(changeSetId);
                    }
                    // Renaming to the current name is a no-op and saves nothing.
                    if (newName.equals(changeSet.getName())) {
                        return null;
                    }
                    
                    changeSet = (ChangeSet) changeSet.getWorkingCopy();
                    changeSet.setName(newName);
                    changeSet = (ChangeSet) getRepositoryItemService().saveItem(changeSet);
                    cacheManager.handleReplaceChangeSet(changeSet);
                    
                    // The change set's configuration is re-read with fetchItem before its working
                    // copy is made, so the save is based on the current stored item rather than
                    // the cached copy.
                    Configuration configuration = getConfigurationFromCache(changeSet.getId(), "change set configuration", false, Boolean.FALSE, Type.ChangeSet);
                    if (configuration != null) {
                        configuration = (Configuration) fetchItem(configuration).getWorkingCopy();
                        configuration.setName(newName);
                        configuration = (Configuration) getRepositoryItemService().saveItem(configuration);
                        cacheManager.handleReplaceConfiguration(configuration);
                    }
                    
                    return null;
                }
            });
        } finally {
            updateInternalCounter("updateChangeSetName", start);
        }
    }
    
    public void updateChangeSetMergedFromHistorical(final String sChangeSetId, final Long sChangeSetTimeOrder, 
            final Map<String, Long> mergedFromChangeSetIds, final boolean isBackPointerUpdateRequired) 
        throws TeamRepositoryException 
    { 
        long start = startCounter();
        try {
            // Historical merge records are only accepted while the repository migration flag is
            // set; outside that mode the call fails before any transaction starts.
            if (!isMigrationInProgress()) {
                throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
            }
            runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {                        
                @Override
                public Void run() throws TeamRepositoryException {
                    Map<String, ChangeSet> mergedFromChangeSets = getInternalChangeSets(mergedFromChangeSetIds.keySet());
                    List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
                    changeSets.addAll(mergedFromChangeSets.values());
                    
                    // This aliases the caller's map rather than copying it, so putting the source
                    // change set's time order into it below also changes the caller's map.
                    Map<String, Long> changeSetTimeOrderMapping = mergedFromChangeSetIds;
            
                    // The source change set is only added to the pairing set when the back pointer
                    // is written, so without that update it takes no part in the delivered
                    // changes. A missing source is logged, not thrown, and the merged-from change
                    // sets are still paired with each other.
                    if (isBackPointerUpdateRequired) {                                          
                        ChangeSet changeSet = getInternalChangeSet(sChangeSetId);
                        if (changeSet == null) {
                            LOGGER.error("changeSetId not found: " + sChangeSetId);
                        } else {
                            ChangeSet workingCopy = (ChangeSet) changeSet.getWorkingCopy();
                            workingCopy.getMergedFrom().addAll(changeSets);
                            ChangeSet savedChangeSet = (ChangeSet) getRepositoryItemService().saveItem(workingCopy);
                            cacheManager.handleReplaceChangeSet(savedChangeSet);
                            // The unsaved item read before the update is added here, not the saved
                            // copy; only its id and parent stream are read below.
                            changeSets.add(changeSet);
                            changeSetTimeOrderMapping.put(sChangeSetId, sChangeSetTimeOrder);
                        }
                    }
                    // Record a delivered change for every ordered pair of distinct change sets
                    if (changeSets.size() >= 2) {
                        
                        IItemType deliverChangeItemType = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getDeliveredChange().getName(), "com.ibm.team.vvc");
                        
                        for (ChangeSet sChangeSet : changeSets) {
                            for (ChangeSet tChangeSet : changeSets) {
                                if (tChangeSet.getId().equals(sChangeSet.getId())) {
                                    continue;
                                }
                                DeliveredChange deliverChangeWorkingCopy = (DeliveredChange)deliverChangeItemType.createItem();                        
                                // The timestamp comes from the target change set's time order, not
                                // the source's; a target id missing from the mapping yields a null
                                // Long and the unboxing throws, aborting the transaction.
                                deliverChangeWorkingCopy.setCreationTime(new Timestamp(changeSetTimeOrderMapping.get(tChangeSet.getId())));
                                                        
                                deliverChangeWorkingCopy.setChangeSet(sChangeSet);
                                deliverChangeWorkingCopy.setTargetStream(tChangeSet.getParentStream());
                                deliverChangeWorkingCopy.setContextId(IContext.PUBLIC);
                                getRepositoryItemService().saveItemInTxn(deliverChangeWorkingCopy);
                            }                            
                        }
                    }
                    return null;
                }
            });
        } finally {
            updateExternalCounter("updateChangeSetMergedFromHistorical", start);
        }
    }
    
    @Override
    public String getChangeSetTitle(String changeSetId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            return getChangeSetById(changeSetId).getName();
        } finally {
            updateInternalCounter("getChangeSetTitle", start);
        }
    }
    
    public Map<String, ChangeSetInfo> getChangeSetInfos(Collection<String> changeSetIds) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (changeSetIds == null) {
                throw new IllegalArgumentException("changeSetIds is null");
            }
            // An empty collection is rejected rather than returning an empty map.
            if (changeSetIds.isEmpty()) {
                throw new IllegalArgumentException("changeSetIds is empty");
            }
            List<ChangeSet> changeSets = new ArrayList<ChangeSet>(changeSetIds.size());
            // Every id must exist; one unknown id makes the whole call fail with
            // ItemNotFoundException.
            for (String changeSetId : changeSetIds) {
                changeSets.add(getChangeSetFromCache(changeSetId));
            }
            return getChangeSetInfosFromChangeSets(changeSets);
        } finally {
            updateExternalCounter("getChangeSetInfos", start);
        }
    }
    
    //No counters
    private final ChangeSet getChangeSetFromCache(String changeSetId) throws TeamRepositoryException {
        if (changeSetId == null) {
            throw new IllegalArgumentException("changeSetId is null");
        }
        ChangeSet changeSet = cacheManager.getChangeSetFromCache(changeSetId);
        if (changeSet == null) {
            throw new ItemNotFoundException("Change set does not exist: " + changeSetId);
        }
        
        return changeSet;
    }
    
    @Override
    public ChangeSet getChangeSetById(String changeSetId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            return getChangeSetFromCache(changeSetId);
        } finally {
            updateInternalCounter("getChangeSetById", start);
        }
    }
     
    @Override
    public ChangeSet getChangeSetByHandle(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (changeSetHandle == null) {
                throw new TeamRepositoryException("changeSetHandle is null");
            }
            // An unknown handle throws instead of returning null.
            ChangeSet changeSet = cacheManager.getChangeSetFromCache(changeSetHandle);
            if (changeSet == null) {
                throw new ItemNotFoundException("changeSetHandle does not exist: " + changeSetHandle);
            }
            return changeSet;
        } finally {
            updateInternalCounter("getChangeSetByHandle", start);
        }
    }
    
    // This applies only the user and state filters; the other three filters are passed as null.
    public List<String> getChangeSets(String configurationId, Collection<String> userIds, Collection<ChangeSetState> changeSetStates)
            throws TeamRepositoryException {
        return getChangeSetsWithFilters(configurationId, userIds, changeSetStates, null, null, null);
    }
    // lazily built mapping of ChangesetOrderBy ordinals to switch case numbers
    private static int[] $SWITCH_TABLE$com$ibm$team$repository$service$vvc$sdk$internal$IInternalConfigurationManagementService$ChangesetOrderBy;
    
    @Override
    public List<String> getChangeSetsWithFilters(String configurationId, Collection<String> userIds, Collection<ChangeSetState> changeSetState, ChangesetOrderBy orderBy, OrderByDirection orderByDirection, String changeSetName) throws TeamRepositoryException {
        
        long start = startCounter();
        try {
            if (configurationId == null) {
                throw new IllegalArgumentException("configurationId must not be null");
            }
            IConfigurationHandle configurationHandle =  cacheManager.getConfigurationFromCache(configurationId);
            Configuration configuration = (Configuration) configurationHandle;
            if (configuration == null) {
                throw new TeamRepositoryException("configurationId does not exist");
            }

            // A baseline has no change sets of its own, so the query runs against its parent
            // stream and is then narrowed to the change sets contained in the baseline.
            if (configuration.isBaseline()) {
                configurationHandle = configuration.getParent();
            }
            
            BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;

            IDataQuery query = IDataQuery.FACTORY.newInstance(changeSetModel);
            IPredicate basePredicate = changeSetModel.parentStream()._eq(configurationHandle);
            List<Object> queryParams = new ArrayList<Object>();
            
            if (configuration.isBaseline()){
                // This helper adds its own placeholders to the query and values to queryParams, so
                // it must run before any other argument is added to keep parameter order aligned.
                basePredicate = basePredicate._and(DeliveredChangeService.getPredicateChangeSetInBaseline(configuration,query,queryParams));
            }
            
            if (userIds != null && !userIds.isEmpty()) {

                List<IItemHandle> contributorHandles = new ArrayList<IItemHandle>(1);
                for (String userId : userIds) {
                    if (userId != null) {
                        IContributorHandle handle = getContributorService().fetchContributorByUserId(userId);
                        if (handle !=null){
                            contributorHandles.add(handle);
                        }
                    }
                }

                if (!contributorHandles.isEmpty()) {
                    // Only contributors that resolve are used; if none of the given user ids
                    // resolve, no creator filter is applied at all and change sets from every
                    // creator are returned.
                    LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(changeSetModel.creator().itemId(), query, contributorHandles);
                    basePredicate = basePredicate._and(inHandleList.predicate);
                    queryParams.addAll(inHandleList.values);
                }
            }

            IPredicate stateCheck = null;
            // Several states are combined with OR, so a change set matches if it is in any
            // requested state; with no states given only state 0 is returned.
            if (changeSetState != null && !changeSetState.isEmpty()) {
                int i = 0;
                for (ChangeSetState state : changeSetState) {
                    if (i == 0) {
                        stateCheck = changeSetModel.state()._eq(state.getValue());
                        i++;
                        continue;
                    }
                    stateCheck = stateCheck._or(changeSetModel.state()._eq(state.getValue()));
                }
            } else {
                //default state filter
                stateCheck = changeSetModel.state()._eq(0);
            }
            if (stateCheck != null) {
                basePredicate = basePredicate._and(stateCheck);
            }

            if (changeSetName != null) {
                // The string argument placeholder is created here and its value is appended to
                // queryParams below; placeholders and values must stay in the same order or
                // parameters bind to the wrong arguments.
                IPredicate changeSetNamePredicate = changeSetModel.name()._ignoreCaseLike(query.newStringArg(), '\\');
                basePredicate = basePredicate._and(changeSetNamePredicate);
                // The name filter is a case-insensitive substring match: the value is escaped with
                // backslash as the LIKE escape character and wrapped in percent signs, so a name
                // "a_b" becomes "%a\_b%" (assuming escapeLike escapes underscore) and matches only
                // a literal underscore.
                queryParams.add(new StringBuilder(String.valueOf('%')).append(escapeLike(changeSetName)).append('%').toString());
            }
            
            List<String> changeSets = new ArrayList<String>(1);
            query.filter(basePredicate);
            query.distinct();
            
            // Sorting needs both a field and a direction; if either is missing the result is
            // ordered by creation time, newest first.
            if (orderBy != null && orderByDirection != null) {

                // The switch goes through a lazily built table that maps ChangesetOrderBy ordinals
                // to case numbers 1 to 5, so the case labels are positions in that table, not enum
                // ordinals; any constant the table does not map falls through to ordering by
                // creation time.
                switch ($SWITCH_TABLE$com$ibm$team$repository$service$vvc$sdk$internal$IInternalConfigurationManagementService$ChangesetOrderBy()[orderBy.ordinal()]) {
                case 1: 
                    orderByDirection.orderByUsingLocale(query, changeSetModel.name());
                    break;
                case 2: 
                    orderByDirection.orderBy(query, changeSetModel.creator().name());
                    break;
                case 3: 
                    orderByDirection.orderBy(query, changeSetModel.creationTime());
                    break;
                case 4: 
                    orderByDirection.orderBy(query, changeSetModel.modified());
                    break;
                case 5: 
                    orderByDirection.orderBy(query, changeSetModel.committed());
                    break;
                default: 
                    orderByDirection.orderBy(query, changeSetModel.creationTime());
                    break;
                }
                
            } else {
                //default sorting
                IInternalConfigurationManagementService.OrderByDirection.DESCENDING.orderBy(query, changeSetModel.creationTime());
            }
            
            query.select(changeSetModel.id());
            
            IDataQueryResult queryResult = null;
            // An empty parameter list is replaced by the shared empty array rather than a new
            // zero-length array.
            queryResult = getServerQueryService().queryData(query,queryParams.isEmpty()? IQueryService.EMPTY_PARAMETERS : queryParams.toArray());
            // The result is closed in every case, including when reading a row fails.
            try {
                while (queryResult.hasNext()) {
                    IDataRow row = queryResult.nextDataRow();
                    String changeSetId = (String) row.getString(0);
                    changeSets.add(changeSetId);
                }
                return changeSets;
            } finally {
                queryResult.close();
            }

        } finally {
            updateExternalCounter("getChangeSets", start);
        }
    }
    
    // Reports whether any Version row refers to the concept URI; the limit of one row is enough
    // because only existence matters.
    public boolean doesMappingForConceptExist(String conceptUri) throws TeamRepositoryException {
        long start = startCounter();
        try {
            BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
            IDataQuery query = IDataQuery.FACTORY.newInstance(model);
            List<Object> queryParams = new ArrayList<Object>();
    
            IPredicate filter = model.concept()._eq(query.newStringArg());
            queryParams.add(conceptUri);
            query.filter(filter);
            query.distinct();
            query.setResultLimit(1);
            query.select(model.version());
            IDataQueryResult versionQueryResult;
    
            versionQueryResult = getServerQueryService().queryData(query, queryParams.toArray());
            
            try {
                return versionQueryResult.hasNext();
            } finally {
                versionQueryResult.close();
            }
        } finally {
            updateExternalCounter("doesMappingForConceptExist", start);
        }
    }
    
    /**
     * This method can only be called in migration mode, not in normal operation!
     * <p>
     * This method prepares database storage for historical migration. It removes all historical and component data as follows:
     * <li>Deletes all Version items.
     * <li>Deletes all DeliveredChange items.
     * <li>Deletes all DeliverSession items.
     * <li>Deletes all DeliverSessionVersionInfo items.
     * <li>Deletes all ChangeSet items.
     * <li>Deletes all Configuration items.
     * <li>Deletes all Component items.
     * <li>Deletes all PLEEnabledProjectAreaId items.
     * <li>All items with incomplete deletion are then deleted completely.
     * <p>
     * A {@link TeamRepositoryException} is thrown if invoked in
     * non-migration mode.
     */
    public void prepareStorageForHistoricalMigration() throws TeamRepositoryException {
        
        // This check runs before any deletion, so nothing is removed outside migration mode.
        if (!isMigrationInProgress()) {
            throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
        }
        
        // Deletion follows this list order, versions and delivery records before change sets,
        // configurations and components, so items that refer to others are removed first.
        List<? extends IItemQueryModel> models = Arrays.asList(
                BaseVersionQueryModel.VersionQueryModel.ROOT,
                BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel.ROOT,
                BaseDeliverSessionQueryModel.DeliverSessionQueryModel.ROOT,
                BaseDeliverSessionVersionInfoQueryModel.DeliverSessionVersionInfoQueryModel.ROOT,
                BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT,
                BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT,
                BaseComponentQueryModel.ComponentQueryModel.ROOT,
                BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel.ROOT
                );
        
        for (IItemQueryModel model : models) {

            IItemQuery query = IItemQuery.FACTORY.newInstance(model);
            
            IItemQueryResult queryResult = getServerQueryService().queryItems(query, new Object[0]);
            try {
                while (queryResult.hasNext()) {
                    // Handles are read in batches of up to 2048 so the whole result is never held
                    // in memory at once.
                    for (IItemHandle handle : queryResult.nextHandles(2048)) {
                        getRepositoryItemService().deleteItem(handle);
                    }
                }
            } finally {
                queryResult.close();
            }
        }
        
        // complete any partial deletions so all deleted items are completely gone
        ((IItemCleanupService) getService(IItemCleanupService.class)).completePartialItemDeletions();
    }
    
    // Sets the team area context of a stream; teamArea may be null, which stores no explicit
    // context so the project area of the stream's component applies. Only streams are accepted.
    public void setSecurityContext(final String streamId, final UUID teamArea) throws TeamRepositoryException {
        long start = startCounter();
        try {
            
            // Sanity checks
            if (streamId == null) {
                throw new IllegalArgumentException("streamId is null");
            }
    
            final Configuration configuration = cacheManager.getConfigurationFromCache(streamId);
            if (configuration == null) {
                throw new ItemNotFoundException("Configuration does not exist: " + streamId);
            }
    
            if (!configuration.isStream()) {
                throw new IllegalArgumentException("Configuration is not a stream: " + configuration);
            }
            
            // The save happens inside a transaction and the cache is refreshed from the saved
            // item, so the cache holds the new state only once it has been stored.
            runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException {
                    Configuration workingCopy = (Configuration) configuration.getWorkingCopy();
                    workingCopy.setContext(teamArea);
                    workingCopy =  (Configuration) getRepositoryItemService().saveItem(workingCopy);
                    cacheManager.handleReplaceConfiguration(workingCopy);
                    return null;
                }
            });

        } finally {
            updateExternalCounter("setSecurityContext", start);
        }
    }
    
    @Override
    public UUID getExplicitSecurityContext(String configurationId) throws TeamRepositoryException { 
        long start = startCounter();
        try {
            Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null) {
                throw new ItemNotFoundException("Configuration does not exist: " + configurationId);
            }
            return configuration.getContext();
        } finally {
            updateInternalCounter("getExplicitSecurityContext", start);
        }
    }
    
    // Resolves the security context in effect: baselines and change sets use their parent stream,
    // and a stream without an explicit context falls back to the project area of its component.
    public UUID getActiveSecurityContext(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null) {
                throw new IllegalArgumentException("configurationId is null");
            }
            Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null) {
                throw new ItemNotFoundException("Configuration does not exist: " + configurationId);
            }
    
            if (!configuration.isStream()) {
                Configuration parentConfiguration = cacheManager.getConfigurationFromCache(configuration.getParent());
                if (parentConfiguration == null) {
                    throw new TeamRepositoryException("Baseline or change set configuration has no parent: " + configuration);
                }
                if (!parentConfiguration.isStream()) {
                    throw new TeamRepositoryException("Baseline or change set configuration parent configuration is not a stream: " + parentConfiguration);
                }
                
                // operate on the parent stream from now on as our configuration is a baseline or change set
                configuration = parentConfiguration;
            }
            
            // find the context of the stream
            UUID context = configuration.getContext();
            if (context != null) {
                return context;
            }
            
            // no context on the stream, use the stream's component's project area UUID as active security context
            IComponentHandle componentHandle = configuration.getComponent();
            if (componentHandle == null) {
                throw new TeamRepositoryException("Configuration has no component: " + configuration);
            }
            Component component =  cacheManager.getComponentFromCache(componentHandle);
            if (component == null) {
                throw new TeamRepositoryException("Component does not exist: " + componentHandle);
            }
            
            return component.getProjectAreaId();
        } finally {
            updateExternalCounter("getActiveSecurityContext", start);
        }
    }
    
    // Finds ids of configurations of type 0 or 2 owned by a process area. With a team area,
    // streams whose context equals it; otherwise streams of the project area's components that
    // have no explicit context, so streams assigned to a team area are excluded. At least one
    // argument must be non-null.
    public Collection<String> findStreamsForProcessArea(UUID teamArea, UUID projectArea) throws TeamRepositoryException {
        long start = startCounter();
        try {
            BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
            IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(model);
            
            IPredicate predicate = model.type()._eq(0)._or(model.type()._eq(2));
            UUID processArea = null;
            if (teamArea == null) {
                if (projectArea == null) {
                    throw new IllegalArgumentException("teamArea and projectArea are null");
                }
                predicate = predicate._and(model.component().projectAreaId()._eq(dataQuery.newUUIDArg()))._and(model.context()._isNull());
                processArea = projectArea;
            } else {
                predicate = predicate._and(model.context()._eq(dataQuery.newUUIDArg()));
                processArea = teamArea;
            }
            
            dataQuery.filter(predicate);
            dataQuery.select(model.id());
            dataQuery.distinct();
            Collection<String> result = new HashSet<String>();
            // Both branches create exactly one UUID placeholder, so a single value is passed for
            // whichever area was chosen.
            IDataQueryResult queryData = getServerQueryService().queryData(dataQuery, new Object[] {processArea});
            try {
                while (queryData.hasNext()) {
                    IDataRow nextDataRow = queryData.nextDataRow();
                    result.add((String) nextDataRow.getString(0));
                }
            } finally {
                queryData.close();
            }
            return result;
        } finally {
            updateExternalCounter("findStreamsForProcessArea", start);
        }
    }
    
    @Override
    public Set<String> getChangeSetsDeliveredToStream(String streamId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (streamId == null) {
                throw new IllegalArgumentException("streamId is null");
            }
                
            Set<String> changeSetIds = new HashSet<String>();
        
            // Fetch the stream configuration
            Configuration stream = getConfigurationFromRepository(streamId, "streamId", true, null, Type.Stream);
            
            List<UUID> changeSetUuids = getChangeSetsDeliveredToSpecifiedStream(stream);
    
            if (changeSetUuids != null && changeSetUuids.size() > 0) {
                IItemHandle[] changeSetHandles = new IItemHandle[changeSetUuids.size()];
                // Handles are built straight from UUIDs with no state id, so the fetch reads the
                // current state of each change set.
                for (int i = 0; i < changeSetHandles.length; i++) {
                    changeSetHandles[i] = ItemUtil.createItemHandle(CHANGESET_ECLASS, changeSetUuids.get(i), null);
                }
                
                IItem[] changeSets = fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);
                for (IItem changeSet : changeSets) {
                    changeSetIds.add(((ChangeSet)changeSet).getId());
                }
            }
            
            // Return the empty or non-empty set of change set ids
            return changeSetIds;
        } finally {
            updateInternalCounter("getChangeSetsDeliveredToStream", start);
        }
    }
    
    @Override
    public boolean removeConceptsFromCache(String configurationId, List<String> conceptUris)
            throws TeamRepositoryException {

        Configuration config = cacheManager.getConfigurationFromCache(configurationId);
        if (config == null) {
            return false;
        }
        
        return cacheManager.getConceptToConfigVersionCache().removeConceptsFromCache(conceptUris);

    }
    
    
    @Override
    public ConceptsAndConfigurations getConceptsAndConfigurations() throws TeamRepositoryException {
        
        ConceptsAndConfigurations results = new ConceptsAndConfigurations();
        
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        query.distinct();
        query.orderByDsc(model.creationTime());
        query.select(new ISelectionElement[] {model.configuration().id(),model.concept(),model.version(),model.storage()});
        IDataQueryResult queryResult =  getServerQueryService().queryData(query, IServerQueryService.EMPTY_PARAMETERS);    
        try {
            if (queryResult.hasNext()) {
                do {
                    IDataRow dataRow = queryResult.nextDataRow();
                    String configId = (String) dataRow.getString(0);
                    String concept = (String) dataRow.getString(1);
                    String version = (String) dataRow.getString(2);
                    String storage = (String) dataRow.getString(3);
                    
                    // Rows arrive newest first, so for a concept with several versions the first
                    // info added is the most recent one.
                    results.addVersionInfo(concept, new VersionInfo(version,storage));
                    results.addConfiguration(configId);
                } while (queryResult.hasNext());
            }
        } finally {
            queryResult.close();
        }
        
        return results;
    }

	@Override
	public Integer repairMultipleVersionsMarkedAsCurrent() throws TeamRepositoryException {

		final long start = startCounter();
		try {
			final Set<String> configurationsModified = new HashSet<String>();

			IInternalTransactionService txService = getService(IInternalTransactionService.class);

			// The transaction is opened with false, which lets this repair write, unlike the
			// counting methods that pass true. Every configuration is handled inside this one
			// transaction.
			txService.runInTransaction(false, new IRepositoryRunnable<Void>() {
				@Override
				public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {

					LocalVersioningTable versionTable = getVersionTable(txMediator);

					List<UUID> configItems = versionTable.getConfigsWithMultipleVersionsAsCurrent();

					// When no configuration has more than one current version, the method returns
					// early and the result is 0.
					if (configItems.isEmpty()) {
						LOGGER.warn("No configurations found.");
						return null;
					}

					LOGGER.warn(String.format("Processing %s configurations", configItems.size()));

					for (UUID itemId : configItems) {

						IConfigurationHandle handle = (IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(itemId, null);
						Configuration configuration = null;
						try {
							configuration = (Configuration)getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
						} catch (ItemNotFoundException infe) {}

						Map<String, Integer> problems = versionTable.checkVersions(handle);

						if (problems.size() > 0) {
							Set<String> concepts = problems.keySet();

							// One string argument is created per concept, so the size passed here
							// must equal the length of the array handed to populateItems.
							// Otherwise the query parameters will not line up.
							IItemQuery versionQuery = getVersionQueryForConfiguration(handle, true, concepts.size());

							List<Version> versions = new ArrayList<Version>();

							populateItems(versionQuery, versions, concepts.toArray());

							if (versions.size() > 0) {

								//Stores concepts and their marked as current version
								Map<String, String> versionsMarkedAsCurrent = new HashMap<String, String>();
								Integer versionCounter = 0;

								for (Version version : versions) {
									String versionUri = versionsMarkedAsCurrent.get(version.getConcept());
									if (versionUri == null) {
										/* first version in the list, will be marked as current */
										versionsMarkedAsCurrent.put(version.getConcept(), version.getVersion());
									} else {
										/* mark any other tuple other than the first one as non-current */
										ConfigurationUpdateLockManager.ConceptConfigTuple key = configuration == null ? null : lockManager.acquireLock(version.getConcept(), configuration.getId());
										try {
											// The version is fetched again inside the lock. The
											// copy returned by the query may be stale, and a
											// version that is no longer current must not be saved
											// or counted.
											version = (Version)getRepositoryItemService().fetchItem(version.getItemHandle(), IRepositoryItemService.COMPLETE);

											if (version.isCurrent()) {
												// Versions are changed through a working copy and
												// then passed to saveVersion. The fetched item
												// itself is never modified.
												Version versionCopy = (Version)version.getWorkingCopy();
												versionCopy.setCurrent(false);
												saveVersion(versionCopy);
												versionCounter++;
												LOGGER.warn(String.format("Current version ItemId: %s | Concept: %s | Version: %s updated successfully.", version.getItemId(), version.getConcept(), version.getVersion()));
											}
										} finally {
											if (key != null) {
												lockManager.releaseLock(key);
											}
										}
									}
								}

								// The map is rebuilt for each configuration, so clearing it here
								// does not change the result.
								versionsMarkedAsCurrent.clear();
								LOGGER.warn(String.format("Updating %s current versions in configuration %s.", versionCounter, configuration == null ? handle : configuration.getId()));

								// The cache is dropped and the configuration is counted only when
								// at least one version was actually changed. A configuration with
								// zero updates, or one that could not be fetched, is left out of
								// the returned total.
								if (versionCounter > 0 && configuration != null) {
									cacheManager.handleRemoveConfiguration(configuration);
									configurationsModified.add(configuration.getId());
								}
							}
						}
					}

					return null;
				}

			});
			// Returns how many distinct configurations were repaired, not how many versions. The
			// set ignores repeats, so a configuration counts once however many versions changed.
			return configurationsModified.size();
		} finally {
			updateInternalCounter("repairMultipleVersionsMarkedAsCurrent", start);
		}
	}

	// Builds a query for the versions of one configuration. Results are ordered by concept and
	// then by creation time, both descending, and callers rely on that order.
	private IItemQuery getVersionQueryForConfiguration(IConfigurationHandle configurationHandle, boolean currentsVersionsOnly, int numberOfConcepts) {
		// With currentsVersionsOnly, only versions marked current are matched. numberOfConcepts
		// sets how many string arguments the caller must supply: 0 means no concept filter, 1 uses
		// an equality test, and 2 or more use an IN list.
		BaseVersionQueryModel.VersionQueryModel versionModel = BaseVersionQueryModel.VersionQueryModel.ROOT;

		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(versionModel);
		query.orderByDsc(versionModel.concept()).orderByDsc(versionModel.creationTime());

		IPredicate filter = versionModel.configuration().itemId()._eq(configurationHandle.getItemId());

		if (currentsVersionsOnly) {
			filter = filter._and(versionModel.current()._isTrue());
		}

		IPredicate cfilter = null;
		// For example, 3 concepts give concept IN (?, ?, ?). A count of zero or less adds no
		// concept filter, so every version of the configuration matches.
		if (numberOfConcepts == 1) {
			cfilter = versionModel.concept()._eq(query.newStringArg());
		} else if (numberOfConcepts > 1) {
			IStringInputArg[] concepts = new IStringInputArg[numberOfConcepts];
			for (int index = 0; index < numberOfConcepts; index++) {
				concepts[index] = query.newStringArg();
			}
			cfilter = versionModel.concept()._in(concepts);
		}

		if (cfilter != null) {
			filter = filter._and(cfilter);
		}

		query.filter(filter);

		return query;
	}

	@SuppressWarnings ({"rawtypes", "unchecked"})
	private <T> void populateItems(IItemQuery query, Collection<T> items, Object[] params) throws TeamRepositoryException {
		IItemQueryResult queryResult = getServerQueryService().queryItems(query, params);
		try {
			while (queryResult.hasNext()) {
				IItemHandle[] itemHandles = queryResult.nextHandles(2048);
				IItem fetchedItems[] = getRepositoryItemService().fetchItems(itemHandles, IRepositoryItemService.COMPLETE);

				for (IItem entry : fetchedItems) {
					T item = (T)entry;
					if (item != null)
						items.add(item);
				}
			}
		} finally {
			// The result is always closed, even when a fetch fails partway through.
			queryResult.close();
		}
	}

	@Override
	public List<UUID> getConfigsWithMultipleVersionsAsCurrent() throws TeamRepositoryException {
		final long start = startCounter();
		// The list is filled inside the read-only transaction and returned after it finishes. It
		// is empty when no configuration is affected.
		final List<UUID> configurationsAffected = new ArrayList<UUID>(1);
		try {
			IInternalTransactionService txService = getService(IInternalTransactionService.class);

			txService.runInTransaction(true, new IRepositoryRunnable<Void>() {
				@Override
				public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					LocalVersioningTable versionTable = getVersionTable(txMediator);
					List<UUID> configItems = versionTable.getConfigsWithMultipleVersionsAsCurrent();
					if (!configItems.isEmpty()) {
						configurationsAffected.addAll(configItems);
					}

					return null;
				}

			});

			return configurationsAffected;
		} finally {
			updateInternalCounter("getConfigsWithMultipleVersionsAsCurrent", start);
		}
	}

	@Override
	public void invalidateCacheForConcepts(Collection<String> concepts) {
		// Passing null as the storage argument means each concept is invalidated without naming a
		// storage.
		for (String concept : concepts) {
			cacheManager.invalidateCachesForConceptAndStorage(concept, null);
		}
	}

    /**
     * @param monitor monitor for reporting progress
     *
     * @return set of incorrectly unreferenced versions
     * @throws TeamRepositoryException
     */
    @Override
    public Set<UUID> getIncorrectUnreferencedVersions(IProgressMonitor monitor) throws TeamRepositoryException {
        return getRepairVersions().checkForIncorrectlyUnreferencedVersions(monitor);
    }

    /**
     * @param analyzeOnly If <b>true</b> it does not fix the versions, simply reports the affected versions.
     * @throws TeamRepositoryException
     */
    @Override
    public String[] repairIncorrectlyUnreferencedVersions(boolean analyzeOnly) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            return getRepairVersions().repairIncorrectlyUnreferencedVersions(analyzeOnly);
        } finally {
            updateInternalCounter("repairIncorrectlyUnreferencedVersions", start);
        }
    }

	@Override
	public List<UUID> getConfigsWithMultipleVersionsAtSameTimestamp() throws TeamRepositoryException {
		final long start = startCounter();
		try {
			return getRepairVersions().getConfigsWithMultipleVersionsAtSameTimestamp();
        } finally {
            updateInternalCounter("getConfigsWithMultipleVersionsAtSameTimestamp", start);
        }
	}

	@Override
	public int repairVersionsWithIdenticalTimestamps(boolean analyzeOnly) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			return getRepairVersions().repairVersionsWithIdenticalTimestamps(analyzeOnly);
        } finally {
            updateInternalCounter("repairVersionsWithIdenticalTimestamps", start);
        }
	}

	public long getNumOfActiveVersionMappings(final IConfigurationHandle configuration) throws TeamRepositoryException {
		// Single-element arrays are used so the anonymous runnable can write its result back to
		// this method.
		final long[] cnt = new long[1];

		IInternalTransactionService txService = getService(IInternalTransactionService.class);

		txService.runInTransaction(true, new IRepositoryRunnable<Void>() {
			@Override
			public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				LocalVersioningTable versionTable = getVersionTable(txMediator);
				// The flag false requests the active count. The total-count method below passes
				// true instead.
				cnt[0] = versionTable.getVersionCount(configuration, false);
				return null;
			}

		});

		return cnt[0];
	}

	public long getNumOfTotalVersionMappings(final IConfigurationHandle configuration) throws TeamRepositoryException {
		final long[] cnt = new long[1];

		IInternalTransactionService txService = getService(IInternalTransactionService.class);

		txService.runInTransaction(true, new IRepositoryRunnable<Void>() {
			@Override
			public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				LocalVersioningTable versionTable = getVersionTable(txMediator);
				cnt[0] = versionTable.getVersionCount(configuration, true);
				return null;
			}

		});

		return cnt[0];
	}

	public long getTotalVersionMappings() throws TeamRepositoryException {
		final long[] cnt = new long[1];

		IInternalTransactionService txService = getService(IInternalTransactionService.class);

		txService.runInTransaction(true, new IRepositoryRunnable<Void>() {
			@Override
			public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				LocalVersioningTable versionTable = getVersionTable(txMediator);
				cnt[0] = versionTable.getTotalVersionCount();
				return null;
			}

		});

		return cnt[0];
	}

	/**
	 *  VersionInfoInternal that also keeps the ids of the previous version and the previous merge version.
	 */
	@SuppressWarnings ("unused")
    private class VersionInfoInternalIncomplete extends VersionInfoInternal {

		private UUID	prevVersionId;
		private UUID	prevMergeVersionId;

		public VersionInfoInternalIncomplete(String version, String storage, Timestamp creationTime, UUID itemId, boolean internal, boolean ignored, UUID prevVersionId, UUID prevMergeVersionId) {
			super(version, storage, creationTime, itemId, internal, ignored);
			setPrevVersionId(prevVersionId);
			setPrevMergeVersionId(prevMergeVersionId);
		}

		// The previous and merge-previous ids are read from the fetched versions. If either fetch
		// throws a TeamRepositoryException, the exception is swallowed and the remaining ids stay
		// null, so callers must accept null ids.
		public VersionInfoInternalIncomplete(final Version version) {
			super(version.getVersion(), version.getStorage(), version.getCreationTime(), version.getItemId(), version.isInternal(), version.isIgnored());

			try {
				if (version.getPreviousVersion() != null) {
					Version prevVersion = (Version)getRepositoryItemService().fetchItem(version.getPreviousVersion(), IRepositoryItemService.COMPLETE);
					setPrevVersionId(prevVersion.getItemId());
				}

				if (version.getPreviousMergeVersion() != null) {
					Version prevMergeVersion = (Version)getRepositoryItemService().fetchItem(version.getPreviousMergeVersion(), IRepositoryItemService.COMPLETE);
					setPrevMergeVersionId(prevMergeVersion.getItemId());
				}
			} catch (TeamRepositoryException e) {
				// Ignore...
			}
		}

		/**
		 * @return prevVersionId
		 */
		public UUID getPrevVersionId() {
			return this.prevVersionId;
		}

		/**
		 * @param prevVersionId The prevVersionId to set.
		 */
		public void setPrevVersionId(UUID prevVersionId) {
			this.prevVersionId = prevVersionId;
		}

		/**
		 * @return prevMergeVersionId
		 */
		public UUID getPrevMergeVersionId() {
			return this.prevMergeVersionId;
		}

		/**
		 * @param prevMergeVersionId The prevMergeVersionId to set.
		 */
		public void setPrevMergeVersionId(UUID prevMergeVersionId) {
			this.prevMergeVersionId = prevMergeVersionId;
		}

		@Override
		public int hashCode() {
			// This override only delegates, so the two extra ids play no part in equality or
			// hashing.
			return super.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return super.equals(obj);
		}
	}
}
