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

    private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", REPO_VVC_NS);
    private static final IItemType VERSION_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getVersion().getName(), REPO_VVC_NS);
    private static final EClass CHANGESET_ECLASS = ItemUtil.getEClass("ChangeSet", REPO_VVC_NS);

    private final JazzLog LOGGER=JazzLog.getLog(FoundationVVCConfigurationManager.class);
    
    private LocalConfigurationManagementParticipant localConfigurationParticipant;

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
}
