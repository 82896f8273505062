package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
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
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.vvc.ChangeSetDependencyTaskInput;
import com.ibm.team.repository.service.internal.vvc.ConfigurationManagementService;
import com.ibm.team.repository.service.internal.vvc.ConfigurationUpdateLockManager;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.Delta;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.LocalConfigurationManagementParticipant;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.vvc.LocalComponentParticipantRegistry;
import com.ibm.team.repository.service.vvc.ILocalComponentParticipant;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import java.util.Vector;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.internal.vvc.ItemHandleSet;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchive;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel.VersionQueryModel;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.vvc.IVersionInfo2;
import java.util.LinkedHashSet;
import com.ibm.team.repository.common.ThreePartRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.service.internal.vvc.DeliveredChangeUpdatesTaskInput;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.vvc.VersionInfo2;
import java.sql.SQLException;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.ImmutableConfigurationException;
import com.ibm.team.repository.service.vvc.InvalidMappingUpdateException;
import java.util.Iterator;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.VersionQueryModelImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.vvc.VersionInfo;
import java.util.Date;
import static com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil.inHandleList;
import static com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil.inStringList;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil.InClauseObject;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel.ChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel.ConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel;
import java.util.LinkedList;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.QueryService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliveredChangeQueryModel;
import java.util.Comparator;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.TopLevelConfigurations;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliverSessionQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliverSessionVersionInfoQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BasePLEEnabledProjectAreaIdQueryModel;

@Service(
		 requiredServices={
		 ICounterService.class,
		 IInternalVVCConfigurationCacheService.class,
		 IVVCConfigurationCacheService.class,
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
				       description="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description")
		               })
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService,
    ILocalConfigurationManagementService
{
    /**
     * VVC namespace constants
     */
    public static final String REPO_VVC_NS = "com.ibm.team.vvc";
    /**
     * VVC component constants
     */
    public static final String REPO_VVC_COMPONENT = "com.ibm.team.repository.vvc";

    private static final Messages MESSAGES = Messages.getMessages(ConfigurationManagementService.class);

    public static final String LOCAL_CONFIGMGMT_SERVICE_GROUP = "local config mgmt service";
    public static final String LOCAL_CONFIGMGMT_SERVICE_FACET_TIME = "Elapsed time (in ms)";

    private static final EClass VERSION_ECLASS = ItemUtil.getEClass( "Version", REPO_VVC_NS );

    private static final IItemType VERSION_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(
        VvcmodelPackage.eINSTANCE.getVersion().getName(), REPO_VVC_NS);

    private static final EClass CHANGESET_ECLASS = ItemUtil.getEClass( "ChangeSet", REPO_VVC_NS );

    private static final Object TIMESTAMP_PROVIDER_KEY = new Object();

    private final JazzLog LOGGER = JazzLog.getLog(FoundationVVCConfigurationManager.class);

    private LocalConfigurationManagementParticipant localConfigurationParticipant;

    private LocalConfigMgmtCacheManager cacheManager;

    private ConfigurationUpdateLockManager lockManager;

    private final HashMap<String, IRangeCounter> externalCounters = new HashMap<String, IRangeCounter>();
    private final Map<String, IRangeCounter> internalCounters = new HashMap<String, IRangeCounter>();
    private final Map<String, IRangeCounter> privateCounters = new HashMap<String, IRangeCounter>(4);

    public FoundationVVCConfigurationManager()
    {
        super();
        this.localConfigurationParticipant = null;
        this.lockManager = new ConfigurationUpdateLockManager();
    }

    /**
     * @see LOGGER.debug( String )
     */
    private final void debug( String message, Object ... args )
    {
        // The level is checked first so that String.format is only run when the message will be
        // logged.
        if( this.LOGGER.isDebugEnabled() )
            this.LOGGER.debug( String.format( message, args ) );
    }

    /**
     * @see LOGGER.debug( String, Throwable )
     */
    private final void debug( Throwable t, String message, Object ... args )
    {
        if( this.LOGGER.isDebugEnabled() )
            this.LOGGER.debug( String.format( message, args ), t );
    }

    /**
     * @see LOGGER.error( String )
     */
    private final void error( String message, Object ... args )
    {
        if( this.LOGGER.isErrorEnabled() )
            this.LOGGER.error( String.format( message, args ) );
    }

    /**
     * @see LOGGER.error( String, Throwable )
     */
    private final void error( Throwable t, String message, Object ... args )
    {
        if( this.LOGGER.isErrorEnabled() )
            this.LOGGER.error( String.format( message, args ), t );
    }

    @Override
    protected void activate()
    {

        // The cache manager is built at activation because the services it needs are only
        // available once the service has been activated.
        this.cacheManager = new LocalConfigMgmtCacheManager( this.getRepositoryItemService(), this.getServerQueryService(),
            this.getInternalTransactionService(), getCounterService(), getJpiMappingService(),
            getService( IComponentMetadataProviderManagerService.class ) );
        this.cacheManager.handleActivation();

    }

    /**
     * This service always keeps its versions in the local versioning tables.
     */
    @Override
    public boolean isLocalVersioningEnabled()
    {
        return true;
    }

    private ITransactionService getTransactionService()
    {
        return getService( ITransactionService.class );
    }

    private IInternalTransactionService getInternalTransactionService()
    {
        return getService( IInternalTransactionService.class );
    }

    private IJPIMappingService getJpiMappingService()
    {
        return getService( IJPIMappingService.class );
    }

    private IServerQueryService getServerQueryService()
    {
        return getService( IServerQueryService.class );
    }

    private IContributorService getContributorService()
    {
        return getService( IContributorService.class );
    }

    private IRepositoryItemService getRepositoryItemService()
    {
        return getService( IRepositoryItemService.class );
    }

    private IInternalRepositoryItemService getInternalRepositoryItemService()
    {
        return getService( IInternalRepositoryItemService.class );
    }

    private ICounterService getCounterService()
    {
        return getService( ICounterService.class );
    }

    private IConfigurationManagementService getConfigurationManagementService()
    {
        return getService( IConfigurationManagementService.class );
    }

    private LocalVersioningTable getVersionTable( IRepositoryDataMediator txMediator ) throws TeamRepositoryException
    {
        return new LocalVersioningTable( (IRdbRepositoryDataMediator) txMediator,
            this.getService( IComponentMetadataProviderManagerService.class ), getService( IJPIMappingService.class ),
            this.LOGGER );
    }

    private static final char LIKE_ESCAPE_CHAR = '\\';

    private final long startCounter()
    {
        return System.currentTimeMillis();
    }

    // Counters are created lazily on first use for each name. The HashMap is not synchronized, so
    // two threads on first use could both create a counter for the same name, with the later one
    // replacing the earlier in the map.
    private final void updateExternalCounter( String counterName, long startTime )
    {
        final long endTime = System.currentTimeMillis();

        IRangeCounter counter = this.externalCounters.get( counterName );
        ICounterService counterService = getCounterService();
        if( counter == null )
        {
            counter = addCounter( this.externalCounters, counterService, LOCAL_CONFIGMGMT_SERVICE_GROUP,
                ILocalConfigurationManagementService.class, counterName );
        }
        counterService.updateCounter( counter, endTime - startTime );
    }

    private final void updateInternalCounter( String counterName, long startTime )
    {
        final long endTime = System.currentTimeMillis();

        IRangeCounter counter = this.internalCounters.get( counterName );
        ICounterService counterService = getCounterService();
        if( counter == null )
        {
            counter = addCounter( this.internalCounters, counterService, LOCAL_CONFIGMGMT_SERVICE_GROUP,
                IInternalConfigurationManagementService.class, counterName );
        }
        counterService.updateCounter( counter, endTime - startTime );
    }

    private final void updatePrivateCounter( String methodName, long startTime )
    {
        final long endTime = System.currentTimeMillis();

        IRangeCounter counter = this.privateCounters.get( methodName );
        ICounterService counterService = getCounterService();
        if( counter == null )
        {
            counter = addCounter( this.privateCounters, counterService, LOCAL_CONFIGMGMT_SERVICE_GROUP,
                FoundationVVCConfigurationManager.class, methodName );
        }
        counterService.updateCounter( counter, endTime - startTime );
    }

    /**
     * Encapsulates add counter logic.
     */
    private final IRangeCounter addCounter( Map<String, IRangeCounter> target, ICounterService counterService,
        String group, Class<?> type, String methodName )
    {
        /*
         * Create a method name that's external to service API.
         */
        StringBuilder sb = new StringBuilder( type.getSimpleName() );
        sb.append( "." );
        sb.append( methodName );
        String qualifiedMethodName = sb.toString();
        IRangeCounter counter =
            counterService.createRangeCounter( group, qualifiedMethodName, LOCAL_CONFIGMGMT_SERVICE_FACET_TIME );
        target.put( methodName, counter );
        return counter;
    }

    private UnReferencedVersionsToConsider handleParentUpdateForChangeSetDelivery( ChangeSet changeSet,
        Configuration parentConfig, Configuration changeSetConfig, boolean isHistoricalDelivery,
        Set<String> conceptsToIgnore, DeliverSession session, Collection<Delta> deltas ) throws
        TeamRepositoryException
    {
        // A null session means there is no source configuration, so the merge-version lookup in
        // the commit path gets a null source.
        String sourceConfigId = session == null ? null : getConfigurationByHandle( session.getSource() ).getId();
        return handleParentUpdateForChangeSetCommit( changeSet, parentConfig, changeSetConfig, isHistoricalDelivery,
            conceptsToIgnore, deltas,
            sourceConfigId );
    }

    private UnReferencedVersionsToConsider handleParentUpdateForChangeSetCommit( ChangeSet changeSet,
        Configuration parentConfig, Configuration changeSetConfig, boolean isHistoricalCommit,
        Set<String> conceptsToIgnore, Collection<Delta> deltas, String sourceConfig ) throws TeamRepositoryException
    {
        HashMap<String, IVersionInfo> mostCurrentVersionOfConceptInChangeSets = null;

        // A null deltas collection leaves the map null, which turns off previous-merge-version
        // linking later.
        if( deltas != null )
        {
            mostCurrentVersionOfConceptInChangeSets = new HashMap<String, IVersionInfo>( deltas.size() );
            for( Delta delta : deltas )
            {
                mostCurrentVersionOfConceptInChangeSets.put( delta.concept, delta.sourceVersion );
            }
        }

        /*
         * Get the cached concepts and versions of the change set configuration. Remove
         * from this map any concept that should be ignored.
         */
        Map<String, VersionInfoInternal> currentExplicitVersionsInChangeSet =
            this.cacheManager.getConceptToConfigVersionCache().getActiveConceptsAndVersions( changeSetConfig );
        List<IItemHandle> ignoredVersionHandles = new ArrayList<IItemHandle>();

        // Ignored concepts are removed from the cached map before anything else, so they are
        // neither looked up in the parent nor promoted. Their versions are collected here to be
        // unlinked after the change set is saved.
        if( conceptsToIgnore != null && conceptsToIgnore.isEmpty() == false )
        {
            for( String conceptToIgnore : conceptsToIgnore )
            {
                VersionInfoInternal versionInfo = currentExplicitVersionsInChangeSet.remove( conceptToIgnore );
                if( versionInfo != null )
                    ignoredVersionHandles.add( ItemUtil.createItemHandle( VERSION_ECLASS, versionInfo.itemId, null ) );
            }
        }

        Map<String, VersionInfoInternal> currentAllVersionsInParentConfigHierarchy = null;
        // With no remaining concepts the parent lookup is skipped and an empty map is used in its
        // place.
        if( currentExplicitVersionsInChangeSet.keySet().isEmpty() )
        {
            currentAllVersionsInParentConfigHierarchy = Collections.emptyMap();
        }
        else
        {
            // current versions in the parent hierarchy for the change set's concepts
            currentAllVersionsInParentConfigHierarchy =
                cacheManager.getInternalCurrentVersionsForConcepts( parentConfig.getId(),
                    currentExplicitVersionsInChangeSet.keySet(), true, false, true );
        }
        // oldestTime starts at the change set's creation time and can only move earlier, to the
        // oldest demoted previous version; together with the new time it bounds the range passed
        // to UnReferencedVersionsToConsider.
        Timestamp oldestTime = changeSet.getCreationTime();
        // One timestamp is shared by every promoted version and by the change set, so a
        // non-historical commit stamps them all with the same time.
        Timestamp now = getNextTimestamp();

        ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig =
            new ConcurrentHashMap<String, VersionInfoInternal>();

        /*
         * Build parallel lists of handles for the change set's versions and for the
         * parent's current versions of the same concepts, to be fetched below.
         */
        List<IItemHandle> currentVersionsToFetch = new ArrayList<IItemHandle>();
        List<IItemHandle> previousVersionsToFetch = new ArrayList<IItemHandle>();
        List<String> concepts = new ArrayList<String>();

        // Placeholder handle with a freshly generated id, used where the parent hierarchy has no
        // current version for a concept. It keeps previousVersionsToFetch aligned index for index
        // with currentVersionsToFetch and concepts, and its fetch is expected to yield null, which
        // later reads as "no previous version".
        ItemHandle dummy = ItemUtil.createItemHandle( VERSION_ECLASS, UUID.generate(), null );

        for( Map.Entry<String, VersionInfoInternal> addedVersionEntry : currentExplicitVersionsInChangeSet.entrySet() )
        {
            String concept = addedVersionEntry.getKey();
            concepts.add( concept );

            VersionInfoInternal versionInfo = addedVersionEntry.getValue();

            // Entries skipped here have already been added to concepts but not to the handle
            // lists, so concepts.get(batchStart + i) below only lines up with the fetched items
            // while nothing is skipped.
            if( concept == null )
            {
                error( "The concept URL received in handleParentUpdateForChangeSetCommit is null" );
                continue;
            }
            if( versionInfo == null || versionInfo.getVersion() == null || versionInfo.getStorage() == null )
            {
                error( "The added version info received in handleParentUpdateForChangeSetCommit is null" );
                continue;
            }

            // find the current version in the parent configuration hierarchy for that concept
            VersionInfoInternal currentVersionForConceptInParentHierarchy =
                currentAllVersionsInParentConfigHierarchy.get( concept );
            IItemHandle itemHandle;
            if( currentVersionForConceptInParentHierarchy != null )
            {
                itemHandle = ItemUtil.createItemHandle( VERSION_ECLASS,
                    currentVersionForConceptInParentHierarchy.itemId, null );

                previousVersionsToFetch.add( itemHandle );
            }
            else
                previousVersionsToFetch.add( dummy );

            IItemHandle handle = ItemUtil.createItemHandle( VERSION_ECLASS, versionInfo.itemId, null );

            currentVersionsToFetch.add( handle );
        }

        IItemHandle[] allCurrents = currentVersionsToFetch.toArray( new IItemHandle[currentVersionsToFetch.size()] );
        IItemHandle[] allPrevious = previousVersionsToFetch.toArray( new IItemHandle[previousVersionsToFetch.size()] );
        int offset = 0;

        // Fetch in batches. Both lists are built in the same loop, so they advance
        // in lock-step.

        do
        {
            int batchStart = offset;
            // Items are fetched in batches of 2048 handles. With 5000 versions the batches are
            // [0,2048), [2048,4096) and [4096,5000), and the same ranges are used for the previous
            // versions so index i matches in both.
            int end = offset + 2048;
            IItemHandle[] currents;
            IItemHandle[] previous;

            // Fast path: when everything fits in one batch the full arrays are used without
            // copying. With an empty change set this also runs once with empty arrays, so the
            // do/while still executes exactly one pass.
            if( offset == 0 && end >= allCurrents.length )
            {
                // Everything fits into a single batch.

                currents = allCurrents;
                previous = allPrevious;
                offset = allCurrents.length;
            }
            else
            {
                if( end >= allCurrents.length )
                    end = allCurrents.length;
                currents = Arrays.copyOfRange( allCurrents, offset, end );
                previous = Arrays.copyOfRange( allPrevious, offset, end );
                offset = end;
            }

            IItem[] currentItems = getRepositoryItemService().fetchItems( currents, IRepositoryItemService.COMPLETE );
            IItem[] previousitems = getRepositoryItemService().fetchItems( previous, IRepositoryItemService.COMPLETE );

            for( int i = 0; i < currentItems.length; ++i )
            {
                Version changeSetCurrentVersion = (Version) currentItems[i];
                Version previousVersion = (Version) previousitems[i];

                if( changeSetCurrentVersion == null )
                {
                    String concept = concepts.get( batchStart + i );
                    VersionInfoInternal versionInfo = currentExplicitVersionsInChangeSet.get( concept );
                    error( "Cannot retrieve the current version as part of "
                        + "handleParentUpdateForChangeSetCommit for concept: %s version: %s and changeset: %s",
                        concept, versionInfo.itemId, changeSet.getId() );
                }
                else
                {
                    VersionHandle previousVersionHandle = previousVersion;

                    // Only a previous version that is still current is demoted and can move
                    // oldestTime earlier. A null previous version (the placeholder) or a
                    // non-current one is linked unchanged through previousVersionHandle.
                    if( previousVersion != null && previousVersion.isCurrent() )
                    {
                        Timestamp oldVersionTimestamp = previousVersion.getCreationTime();

                        if( oldVersionTimestamp != null && oldVersionTimestamp.before( oldestTime ) )
                            oldestTime = oldVersionTimestamp;

                        UUID uuidOfConfigForPreviousVersion =
                            previousVersion.getConfiguration() != null ?
                                previousVersion.getConfiguration().getItemId()
                                : null;

                        // Demote the previous version if it belongs to the parent configuration.
                        if( uuidOfConfigForPreviousVersion != null
                            && uuidOfConfigForPreviousVersion.equals( parentConfig.getItemId() ) )
                        {
                            previousVersion = (Version) previousVersion.getWorkingCopy();
                            previousVersion.setCurrent( false );
                            previousVersionHandle = saveVersionInTxn( previousVersion );
                        }
                    }

                    // Now promote the changeSetCurrentVersion (the one that was the current
                    // item in the changeset) to be the current version (as we are committing
                    // it)

                    changeSetCurrentVersion = (Version) changeSetCurrentVersion.getWorkingCopy();
                    changeSetCurrentVersion.setConfiguration( parentConfig );
                    changeSetCurrentVersion.setCurrent( true );

                    // Historical commits keep their original creation time.
                    if( !isHistoricalCommit )
                    {
                        changeSetCurrentVersion.setCreationTime( now );
                    }
                    // With no previous version in the parent hierarchy, the merge source is looked
                    // up in the source configuration. This assumes every concept in the change set
                    // also appears in deltas; a missing concept would make
                    // currentVersionInfoInSourceStream null.
                    if( previousVersionHandle == null && mostCurrentVersionOfConceptInChangeSets != null )
                    {
                        String concept = changeSetCurrentVersion.getConcept();
                        IVersionInfo currentVersionInfoInSourceStream = mostCurrentVersionOfConceptInChangeSets.get( concept );
                        Version currentVersionInSourceStream =
                            getVersionItem( sourceConfig, concept, currentVersionInfoInSourceStream.getVersion() );
                        VersionHandle currentVersionHandleInSourceStream =
                            (VersionHandle) ItemUtil.createItemHandle( VERSION_ECLASS,
                                currentVersionInSourceStream.getItemId(), null );
                        changeSetCurrentVersion.setPreviousMergeVersion( currentVersionHandleInSourceStream );
                    }

                    if( previousVersionHandle != null )
                        changeSetCurrentVersion.setPreviousVersion( previousVersionHandle );

                    VersionHandle newCurrentVersionHandle = saveVersionInTxn( changeSetCurrentVersion );

                    localUpdatesInConfig.put( changeSetCurrentVersion.getConcept(), new VersionInfoInternal(
                        changeSetCurrentVersion.getVersion(), changeSetCurrentVersion.getStorage(),
                        changeSetCurrentVersion.getCreationTime(), newCurrentVersionHandle.getItemId(),
                        changeSetCurrentVersion.isInternal(), changeSetCurrentVersion.isIgnored() ) );
                }
            }
        }

        while( offset < allCurrents.length );

        // Now promote this changeSet to the committed state.

        changeSet = (ChangeSet) changeSet.getWorkingCopy();
        changeSet.setState( ChangeSetState.COMMITTED_LITERAL );

        // Historical commits keep their original creation time.
        if( !isHistoricalCommit )
        {
            changeSet.setCreationTime( now );
        }

        changeSet = getRepositoryItemService().saveItem( changeSet );

        // Unlink each ignored Version from the ChangeSet and mark it unreferenced.

        if( !ignoredVersionHandles.isEmpty() )
        {
            IItem[] ignoredVersionItems =
                fetchItems( ignoredVersionHandles.toArray( new IItemHandle[ignoredVersionHandles.size()] ),
                    IRepositoryItemService.COMPLETE );
            for( IItem ignoredVersionItem : ignoredVersionItems )
            {
                if( ignoredVersionItem != null )
                {
                    Version ignoredVersion = (Version) ignoredVersionItem.getWorkingCopy();
                    ignoredVersion.setChangeSet( null );
                    ignoredVersion.setUnreferenced( true );
                    saveVersionInTxn( ignoredVersion );
                }
            }
        }
        // The ChangeSet configuration is no longer required
        getRepositoryItemService().deleteItem( changeSetConfig );

        this.cacheManager.handleReplaceChangeSet( changeSet );

        // Cache updates are applied only for concepts that were actually promoted.
        if( !localUpdatesInConfig.isEmpty() )
            this.cacheManager.handleCacheUpdates( parentConfig, localUpdatesInConfig );
        this.cacheManager.handleRemoveConfiguration( changeSetConfig );

        UnReferencedVersionsToConsider update =
            new UnReferencedVersionsToConsider( oldestTime, changeSet.getCreationTime(), parentConfig, changeSet );

        // Change events are created in a task queued to run after the outermost transaction.
        getInternalTransactionService().queuePostOutermostTransactionTask( FoundationVVCConfigurationManager.REPO_VVC_COMPONENT,
            "CreateChangeEventForConfigUpdatesAsyncTask",
            new EObject[] { update } );

        List<String> changesets = Collections.singletonList( changeSet.getId() );
        // During migration, dependencies are computed inline in this transaction; otherwise the
        // work is queued as a post-transaction task.
        if( isMigrationInProgress() )
        {
            computeChangeSetDependencies( changesets );
        }
        else
        {
            ChangeSetDependencyTaskInput taskInput = new ChangeSetDependencyTaskInput( changesets );
            getInternalTransactionService().queuePostOutermostTransactionTask( REPO_VVC_COMPONENT,
                "ChangeSetDependencyUpdatesAsyncTask", new EObject[] { taskInput } );
        }
        return update;
    }

    private AtomicReference<Boolean> testMode = new AtomicReference<Boolean>( null );

    private static final int DEFAULT_MAX_RETRIES = 5;



	// Kinds of configuration expected by cache lookups; createChangeSet requires the parent to be
	// of kind Stream.
	static enum Type {
		Stream,
		Baseline,
		ChangeSetMutable,
		ChangeSetImmutable,
		StreamOrBaseline,
		ChangeSet,
		StreamOrChangeSetMutable
	}

	@Override
	public ComponentConfigurationPair createComponentAndRootStream(final String title, final String description, final UUID associatedContext,
			final Map<String, Object> customAppProperties) throws TeamRepositoryException {
		// Every public entry point starts a counter and reports it in finally, so the timing is
		// recorded even when validation throws.
		final long start = startCounter();
		try {
			return createComponentWithOptionalRootStream(title, description, associatedContext, true, customAppProperties);
		} finally {
			updateExternalCounter("createComponentAndRootStream", start);
		}
	}

	@Override
	public String createComponent(final String title, final String description, final UUID associatedContext) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			// An empty property map is passed so the participant callback never receives null
			// custom properties from this path.
			return createComponentWithOptionalRootStream(title, description, associatedContext, false, new HashMap<String, Object>()).component.getId();
		} finally {
			updateExternalCounter("createComponent", start);
		}
	}

	// Shared by createComponentAndRootStream and createComponent; the boolean decides whether a
	// root stream is created in the same transaction as the component.
	private ComponentConfigurationPair createComponentWithOptionalRootStream(final String componentTitle,
			final String componentDescription, final UUID associatedContext, final boolean createRootStream,
			final Map<String, Object> customAppProperties) throws TeamRepositoryException {
		// Runs with the same leading arguments DEFAULT_MAX_RETRIES, true, false on every call;
		// unlike the other create methods the second argument here is true.
		ComponentConfigurationPair pair = runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<ComponentConfigurationPair>() {

			@Override
			public ComponentConfigurationPair run() throws TeamRepositoryException {


				// The literal "{itemId}" placeholder is passed as is to
				// createComponentWithCustomProperties, unlike streams and baselines, whose URI is
				// built here from the item UUID.
				String componentId = getPublicRepositoryURL() + "cm/component/{itemId}";   //$NON-NLS-1$
				IComponent newComponent = getConfigurationManagementService().createComponentWithCustomProperties(componentId, componentTitle, componentDescription, associatedContext, customAppProperties);

				// Hands the root stream over to the post-transaction executor
				final Vector<IConfiguration> rootStreamHandoff = new Vector<IConfiguration>(1);
				IConfiguration rootStream = null;

				if (createRootStream) {
					Configuration unsavedRootStream = (Configuration) IConfiguration.ITEM_TYPE.createItem();
					// The id is set before the save so the stream URI is derived from this item's
					// own UUID, for example a public URL ending in "cm/stream/<uuid>".
					unsavedRootStream.setId(makeStreamUri(unsavedRootStream));

					// The root stream gets the component's description
					String configDescription = componentDescription;
					String rootStreamName = MESSAGES.getClientString("FoundationVVCConfigurationManager.InitialStreamNameForComponentX", componentTitle); //$NON-NLS-1$
					rootStream = internalCreateConfigurationForParentOrComponent(unsavedRootStream, null, newComponent, CONFIG_TYPE_STREAM, rootStreamName, configDescription);
					rootStreamHandoff.add(rootStream);
				}

				// The executor is queued inside the transaction but runs only after the outermost
				// transaction ends, so cache invalidation and participant callbacks never see a
				// component that was rolled back; transactionFailed does nothing.
				getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() {

					@Override
					public void transactionSucceeded(boolean wasReadOnly) {
						// A read-only outcome means nothing was written, so there is no cache to
						// invalidate and no participant to notify.
						if (wasReadOnly)
							return;

						// The component changed and possibly a stream was added
						// so handle context cache invalidation.

						if (associatedContext != null) {
							cacheManager.invalidateContextCache(associatedContext);
						}

						IConfiguration rootStreamCopy = rootStreamHandoff.isEmpty()
								? null
								: rootStreamHandoff.get(0);

						LocalComponentParticipantRegistry registry = LocalComponentParticipantRegistry.INSTANCE;
						TeamRepositoryException lastException = null;
						// Every participant is called even if an earlier one throws; only the last
						// TeamRepositoryException is kept, and it is rethrown unchecked after the
						// loop, so earlier failures are lost.
						for (ILocalComponentParticipant participant : registry.getParticipants()) {
							try {
								participant.componentWasCreatedPostOutermostTransaction(newComponent, rootStreamCopy, customAppProperties);
							} catch (TeamRepositoryException ex) {
								lastException = ex;
							}
						}
						if (lastException != null) {
							// Wrapped in RuntimeException because transactionSucceeded declares no
							// checked exception; by this point the transaction has already
							// committed, so the component and root stream stay saved.
							throw new RuntimeException(lastException);
						}
					}

					/**
					 * The transaction failed and rolled back
					 */
					@Override
					public void transactionFailed() {
					}
				});

				// rootStream is null when createRootStream is false, so callers of createComponent
				// read only the component.
				return new ComponentConfigurationPair(newComponent, rootStream);
			}

		});
		return pair;
	}

	@Override
	public String createBaseline(final String streamId, final String title, final String description)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (streamId == null)
				throw new TeamRepositoryException("streamId is null");
			if (title == null)
				throw new TeamRepositoryException("title is null");

			// Resolving the component first rejects a stream id that has no component before any
			// item is saved.
			String parentcomponentId = getComponent(streamId);
			if (parentcomponentId == null)
				throw new TeamRepositoryException("streamId is not associated with a valid component");

			debug("Creating baseline using parent stream : %s, title: %s, description: %s", //$NON-NLS-1$
					streamId, title, description);

			// The baseline item and its URI are made outside the transaction, so a retried run
			// reuses the same id and returns the same baselineId.
			final Configuration baseline = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			String baselineId = getPublicRepositoryURL() + "cm/baseline/" + baseline.getItemId().getUuidValue(); //$NON-NLS-1$
			baseline.setId(baselineId);

			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {

				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(baseline, streamId, null, CONFIG_TYPE_BASELINE, title, description);
					return null;
				}

			});

			return baselineId;
		} finally {
			updateExternalCounter("createBaseline", start);
		}
	}

	@Override
	public String createHistoricalBaseline(final String parentStreamId, final String title, final String description, final Timestamp creationTime,
	                                 final IContributorHandle creator, final boolean isArchived) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			// Historical creation is allowed only while migration is in progress, so back-dated
			// creation times and creators cannot be set on a live server.
			if (!isMigrationInProgress())
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			if (title == null)
				throw new TeamRepositoryException("title is null");
			if (parentStreamId == null)
				throw new TeamRepositoryException("parentStreamId is null");
			if (creationTime == null)
				throw new TeamRepositoryException("creation time is null");
			if (creator == null)
				throw new TeamRepositoryException("creator is null");

			final String componentId = getComponent(parentStreamId);
			if (componentId == null)
				throw new TeamRepositoryException("parentStreamId is not associated with a valid component");
			// Baseline titles must be unique within the component, checked before the transaction;
			// the non-historical createBaseline makes no such check.
			if (!isBaselineNameUnique(title, componentId))
				throw new TeamRepositoryException("Baseline with name already exists: " + title);

			debug("Creating baseline using parent stream : %s, title: %s, description: %s", parentStreamId, title, description);

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			String baselineId = getPublicRepositoryURL() + "cm/baseline/" + configuration.getItemId().getUuidValue(); //$NON-NLS-1$
			configuration.setId(baselineId);
			// Archived state, creation time and creator are set on the item before
			// internalCreateConfiguration so the saved baseline carries the migrated values.
			configuration.setArchived(isArchived);
			configuration.setCreationTime(creationTime);
			configuration.setCreator(creator);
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

	@Override
	public String createRootStream(final String componentId, final String title, final String description)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (title == null)
				throw new TeamRepositoryException("title is null");
			if (componentId == null)
				throw new TeamRepositoryException("componentId is null");

			debug("Creating root stream using parent component : %s, title: %s, description: %s", componentId, title, description); //$NON-NLS-1$

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			String streamUri = makeStreamUri(configuration);
			configuration.setId(streamUri);

			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {

				@Override
				public Void run() throws TeamRepositoryException {
					// A null parent id with a component id makes this a root stream attached
					// directly to the component.
					internalCreateConfiguration(configuration, null, componentId, CONFIG_TYPE_STREAM, title, description);
					return null;
				}

			});

			return streamUri;
		} finally {
			updateExternalCounter("createRootStream", start);
		}
	}

	/**
	 * Create a stream URL from the item Id of a configuration
	 * 
	 * @param configuration the configuration to refer to
	 * @return the URL of the stream.
	 */
	private String makeStreamUri(IConfiguration configuration) {
		// The URI is the public repository URL plus "cm/stream/" plus the item UUID; callers set
		// it as the configuration id before saving.
		String streamUri = getPublicRepositoryURL() + "cm/stream/" + configuration.getItemId().getUuidValue(); //$NON-NLS-1$
		return streamUri;
	}

	@Override
	public String createHistoricalRootStream(final String parentComponentId,
			final String title,
			final String description,
			final IContributorHandle creator,
			final Timestamp creationTime)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (!isMigrationInProgress())
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");

			if (title == null)
				throw new TeamRepositoryException("Title is null");
			if (parentComponentId == null)
				throw new TeamRepositoryException("parentComponentId is null");
			// Stream titles must be unique within the parent component; only the historical paths
			// check this.
			if (!isStreamNameUnique(title, parentComponentId))
				throw new TeamRepositoryException("Stream with name already exists: " + title);
			debug("Creating root stream using parent component : %s, title: %s, description: %s", parentComponentId, title, description); //$NON-NLS-1$

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			final String stream = makeStreamUri(configuration);
			configuration.setId(stream);
			// creator and creationTime are not null-checked here, unlike the historical baseline
			// and change set paths.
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

	@Override
	public String createHistoricalStreamFromBaseline(final String parentBaselineId, final String title,
													 final String description, final Timestamp creationTime,
													 final IContributorHandle creator,
													 final boolean isArchived) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (!isMigrationInProgress())
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");

			if (title == null)
				throw new TeamRepositoryException("title is null");
			if (parentBaselineId == null)
				throw new TeamRepositoryException("parentBaselineId is null");
			
			// The component is looked up from the parent baseline so the uniqueness check covers
			// streams of the same component.
			String componentId = getComponent(parentBaselineId);
			if (componentId == null)
				throw new TeamRepositoryException("Parent baseline is not associated with a valid component");
			
			if (!isStreamNameUnique(title, componentId))
				throw new TeamRepositoryException("Stream with name already exists: " + title);
			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			final String stream = makeStreamUri(configuration);
			configuration.setId(stream);
			configuration.setArchived(isArchived);
			configuration.setCreationTime(creationTime);
			configuration.setCreator(creator);
			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {

				@Override
				public Void run() throws TeamRepositoryException {
					// Passing the baseline as parent id makes the new stream start from that
					// baseline.
					internalCreateConfiguration(configuration, parentBaselineId, null, CONFIG_TYPE_STREAM, title, description);
					return null;
				}

			});

			return stream;
		} finally {
			updateExternalCounter("createHistoricalStreamFromBaseline", start);
		}
	}

	@Override
	public String createStreamFromBaseline(final String baselineId, final String title,
			final String description) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (title == null)
				throw new TeamRepositoryException("title is null");
			if (baselineId == null)
				throw new TeamRepositoryException("baselineId is null");

			String componentId = getComponent(baselineId);
			if (componentId == null)
				throw new TeamRepositoryException("Parent baseline is not associated with a valid component");

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			final String stream = makeStreamUri(configuration);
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

	@Override
	public String createChangeSet(String streamId, String title,
			String description) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			ChangeSet changeSet = internalCreateChangeSet(streamId, title, description, null, null);
			return changeSet.getId();
		} finally {
			updateExternalCounter("createChangeSet", start);
		}
	}

	// Creates both a configuration of the change-set type and a separate ChangeSet item sharing
	// the same id, in one transaction, and starts it OPEN.
	@Override
	public ChangeSet internalCreateChangeSet(String streamId, String title,
			String description, final Timestamp creationTime, final IContributorHandle changesetCreator) throws TeamRepositoryException {
		if (title == null)
			throw new TeamRepositoryException("title is null");
		if (streamId == null)
			throw new TeamRepositoryException("streamId is null");

		final Configuration changeSetConfiguration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		String changeSetId = getPublicRepositoryURL() + "cm/changeset/" + changeSetConfiguration.getItemId().getUuidValue();  //$NON-NLS-1$
		changeSetConfiguration.setId(changeSetId);

		return runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<ChangeSet>() {

			@Override
			public ChangeSet run() throws TeamRepositoryException {
				internalCreateConfiguration(changeSetConfiguration, streamId, null, CONFIG_TYPE_CHANGE_SET, title, description);
				// The parent stream is read from the cache after the change-set configuration is
				// created, because the ChangeSet item is populated from that stream.
				final Configuration stream = getConfigurationFromCache(streamId, "stream", true, false, Type.Stream); //$NON-NLS-1$

				ChangeSet changeSet = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
				changeSet.setId(changeSetConfiguration.getId());
				// Creation time and creator are only overridden when given; createChangeSet passes
				// null for both so the defaults stay.
				if (creationTime != null) {
					changeSet.setCreationTime(creationTime);
				}
				if (changesetCreator != null) {
					changeSet.setCreator(changesetCreator);
				}

				internalPopulateAndSaveChangeSet(changeSet, stream, title, true, ChangeSetState.OPEN_LITERAL);
				return changeSet;
			}

		});

	}

	@Override
	public String createHistoricalChangeSet(final String parentStreamId, final String title, final String description, final Timestamp creationTime, 
										  final IContributorHandle creator, final boolean isArchived)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			if (!isMigrationInProgress())
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			if (creationTime == null)
				throw new TeamRepositoryException("creation time is null");
			if (creator == null)
				throw new TeamRepositoryException("Creator is null");
			if (title == null)
				throw new TeamRepositoryException("title is null");
			if (parentStreamId == null)
				throw new TeamRepositoryException("parentStreamId cannot be null");

			final Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			final String changeSet = getPublicRepositoryURL() + "cm/changeset/" + configuration.getItemId().getUuidValue();  //$NON-NLS-1$
			configuration.setId(changeSet);
			configuration.setCreator(creator);
			configuration.setCreationTime(creationTime);
			configuration.setArchived(isArchived);
			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {

				@Override
				public Void run() throws TeamRepositoryException {
					internalCreateConfiguration(configuration, parentStreamId, null, CONFIG_TYPE_CHANGE_SET, title, description);
					// Looked up after internalCreateConfiguration; a missing parent throws inside
					// the transaction so the new configuration is rolled back with it.
					Configuration targetConfiguration = cacheManager.getConfigurationFromCache(parentStreamId);
					if (targetConfiguration == null) {
						throw new TeamRepositoryException("Parent stream does not exist: " + parentStreamId);
					}
					ChangeSet changeset = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
					changeset.setId(configuration.getId());
					// The ChangeSet item gets the same migrated creation time and creator as its
					// configuration so both records agree.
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

    // Scope of the action to set or unset versions flagged as unreferenced
    public enum UnReferencedActionScope {
        allVersions, currentVersions, nonCurrentVersions, specifiedVersions;
    }

    private IChangeSetHandle internalPopulateAndSaveChangeSet(ChangeSet workingCopy, Configuration targetConfiguration, String title, boolean userCreated, ChangeSetState state)
            throws TeamRepositoryException {

        workingCopy.setName(title);
        workingCopy.setContextId(IContext.PUBLIC);
        workingCopy.setParentStream(targetConfiguration);
        workingCopy.setUserCreated(userCreated);

        // Creation time and creator are filled only when absent, so a working copy that already
        // carries them keeps its original values.
        if (workingCopy.getCreationTime() == null)
            workingCopy.setCreationTime(getNextTimestamp());

        if (workingCopy.getCreator() == null)
            workingCopy.setCreator(getAuthenticatedContributor());

        // Dependencies are marked as not computed on every save, so any earlier computation is
        // treated as stale after this update.
        workingCopy.setDependenciesComputed(false);

        workingCopy.setState(state);
        return (IChangeSetHandle) getRepositoryItemService().saveItemInTxn(workingCopy);
    }

    private final boolean isOpenChangeSet(Configuration configuration) {
        // Configuration type values as used by these checks: 2 is an open change set, 3 an
        // immutable change set, and 1 or 3 counts as immutable.
        if (configuration.getType().getValue() == 2)
            return true; // openChangeSet
        return false;
    }
;

    private final boolean isImmutableChangeSet(Configuration configuration) {
        if (configuration.getType().getValue() == 3)
            return true;
        return false;
    }
;

    // Types 1 and 3 are treated as immutable; canUpdateConfiguration rejects both.
    private final boolean isImmutable(Configuration configuration) {
        int type = configuration.getType().getValue();
        if ((type == 1 || type == 3))
            return true;
        return false;
    }
;

    // Sets or resets the unreferenced flag on the versions of the configuration selected by the scope,
    // and detaches versions of the given concepts from their change set.
    private void setUnReferencedFlag(Configuration configId, UnReferencedActionScope scope, boolean isReferenceable, Collection<String> versionsToBeSet,
            Collection<String> conceptsToDeleteFromChangeSet) throws TeamRepositoryException {

        IItemQueryResult queryResult = null;
        // specifiedVersions runs the all-versions query; the narrowing to the requested version
        // strings happens per item inside the loop.
        if (scope == UnReferencedActionScope.allVersions || scope == UnReferencedActionScope.specifiedVersions) {
            queryResult = getServerQueryService().queryItems(getItemQueryAllVersionsByConfiguration(), new Object[] { configId });

        } else if (scope == UnReferencedActionScope.nonCurrentVersions) {
            queryResult = getServerQueryService().queryItems(getItemQueryNonCurrentVersionsByConfiguration(), new Object[] { configId });

        } else if (scope == UnReferencedActionScope.currentVersions) {
            queryResult = getServerQueryService().queryItems(getItemQueryCurrentVersionsByConfiguration(), new Object[] { configId });
        }

        // A null scope matches no branch and leaves queryResult null, making the call a no-op.
        if (queryResult == null) {
            return;
        }

        // An empty or null versionsToBeSet means no filtering, so specifiedVersions with an empty
        // collection touches every version of the configuration, the same as allVersions.
        final boolean checkVersionsCollection = (versionsToBeSet != null && !versionsToBeSet.isEmpty());

        final boolean hasDeleteConcepts = (conceptsToDeleteFromChangeSet != null && !conceptsToDeleteFromChangeSet.isEmpty());
        try {
            while (queryResult.hasNext()) {
                // Handles are read in pages of at most 2048 so that each fetchItems call stays
                // bounded however many versions the configuration holds.
                IItemHandle[] versionHandles = queryResult.nextHandles(2048);
                IItem[] items = getRepositoryItemService().fetchItems(versionHandles, IRepositoryItemService.COMPLETE);
                for (IItem item : items) {
                    Version itemInDatabase = (Version) item;
                    if (checkVersionsCollection && !versionsToBeSet.contains(itemInDatabase.getVersion())) {
                        continue;
                    }

                    // update the flag only if the current value is different from the one intended
                    // otherwise just skip it
                    final boolean changeReferenceFlag = (isReferenceable ^ !itemInDatabase.isUnreferenced());
                    // Detaching the change set and changing the flag are combined so that each
                    // version is saved at most once per call.
                    final boolean deleteChangeSetFlag = (hasDeleteConcepts && conceptsToDeleteFromChangeSet.contains(itemInDatabase.getConcept()));
                    if (changeReferenceFlag || deleteChangeSetFlag) {
                        Version workingCopy = (Version) itemInDatabase.getWorkingCopy();
                        if (deleteChangeSetFlag) {
                            workingCopy.setChangeSet(null);
                        }
                        if (changeReferenceFlag) {
                            workingCopy.setUnreferenced(isReferenceable ? false : true); // referenced = not unreferenced
                        }

                        // Saved within the caller's transaction; nothing is committed here, so
                        // callers must run this inside runInTransaction.
                        getRepositoryItemService().saveItemInTxn(workingCopy);
                    }
                }
            }
        } finally {
            // The query result is closed even when a fetch or save throws partway through, so a
            // failed page does not leave the cursor open.
            queryResult.close();
        }
    }

    private IItemQuery getItemQueryAllVersionsByConfiguration() {
        VersionQueryModel Version = VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(Version);
        query.filter(Version.configuration()._eq(query.newItemHandleArg()));
        return query;

    }

    private IItemQuery getItemQueryCurrentVersionsByConfiguration() {
        VersionQueryModel Version = VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(Version);
        query.filter((Version.configuration()._eq(query.newItemHandleArg()))._and(Version.current()._isTrue()));
        return query;

    }

    private IItemQuery getItemQueryNonCurrentVersionsByConfiguration() {
        VersionQueryModel Version = VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(Version);
        query.filter((Version.configuration()._eq(query.newItemHandleArg()))._and(Version.current()._isFalse()));
        return query;

    }

    @Override
    public void archiveComponent(String componentId, boolean force) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            if (componentId == null)
                throw new IllegalArgumentException("componentId must not be null");
            final Component component = getInternalComponent(componentId);
            if (component == null)
                throw new ItemNotFoundException("componentId does not exist: " + componentId);
            // The archive, the unreferenced-flag updates and the cache updates share one
            // transaction, so versions are not left flagged for a component whose archive was
            // rolled back.
            runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
                public Void run() throws TeamRepositoryException {
                    getConfigurationManagementService().archiveComponent(component, force);
                    List<IItemHandle> savedItemHandles = new ArrayList<IItemHandle>(1);
                    List<IItemHandle> deletedItemHandles = new ArrayList<IItemHandle>(1);
                    // The archive call is expected to record an ImplicitArchive item in this
                    // transaction; finding none means nothing was implicitly archived and no
                    // versions are flagged.
                    getRepositoryItemService().itemsModifiedInTxn(ConfigurationManagementService.IMPLICIT_ARCHIVE_ITEM_TYPE, savedItemHandles, deletedItemHandles);
                    // if archive is successful, then there should be an implicit archive object saved
                    if (!savedItemHandles.isEmpty()) {
                        // Only the first saved ImplicitArchive is read; any further ones saved in
                        // this transaction are ignored.
                        ImplicitArchive implicitArchive = (ImplicitArchive) getRepositoryItemService().fetchItem(savedItemHandles.get(0), IRepositoryItemService.COMPLETE);
                        List<IConfigurationHandle> configurationHandles = implicitArchive.getImplicitlyArchivedItems();
                        for (IConfigurationHandle configurationHandle : configurationHandles) {
                            Configuration configuration = (Configuration) getRepositoryItemService().fetchItem(configurationHandle, IRepositoryItemService.COMPLETE);
                            // Only configurations now archived have every version marked
                            // unreferenced, current and historical alike.
                            if (configuration.isArchived()) {
                                setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null, null);
                                // let's update the configuration cache
                                cacheManager.handleReplaceConfiguration(configuration);
                            }
                        }
                    }
                    return null;
                }
            });
        } finally {
            updateExternalCounter("archiveComponent", start);
        }
    }

    @Override
    public void restoreComponent(String componentId) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            if (componentId == null)
                throw new IllegalArgumentException("componentId must not be null");
            final Component component = getInternalComponent(componentId);
            if (component == null)
                throw new ItemNotFoundException("componentId does not exist: " + componentId);
            runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
                public Void run() throws TeamRepositoryException {
                    // The implicitly archived list must be read before unarchiving, because
                    // unarchiving the component can clear that record.
                    IConfigurationHandle[] implicitlyArchivedConfigurations = getConfigurationManagementService().getImplicitlyArchivedConfigurations(component);
                    getConfigurationManagementService().unarchiveComponent(component);

                    if (implicitlyArchivedConfigurations.length != 0) {
                        for (IConfigurationHandle configurationHandle : implicitlyArchivedConfigurations) {
                            Configuration configuration = (Configuration) getRepositoryItemService().fetchItem(configurationHandle, IRepositoryItemService.COMPLETE);
                            // we should not restore the configuration which is explicitly archived.
                            if(!configuration.isArchived())
                            {
                                // Only current versions are marked referenced again; non-current
                                // versions keep the unreferenced flag set during archiving.
                                setUnReferencedFlag(configuration, UnReferencedActionScope.currentVersions, true, null, null);
                                // let's update the configuration cache
                                cacheManager.handleReplaceConfiguration(configuration);
                            }
                        }
                    }
                    return null;

                }
            });
        } finally {
            updateExternalCounter("restoreComponent", start);
        }
    }

    @Override
    public void archiveConfiguration(final String configurationId) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            if (configurationId == null) {
                throw new TeamRepositoryException("configurationId is null");
            }

            runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
                public Void run() throws TeamRepositoryException {
                    // The configuration is loaded inside the transaction so that the archive and
                    // the flag updates act on the same state.
                    Configuration configuration = getConfigurationFromCache(configurationId, "configuration", true, null, null);
                    configuration = (Configuration) getConfigurationManagementService().archiveConfiguration(configuration);
                    // Every version of the archived configuration is flagged unreferenced, and the
                    // cache is then refreshed to the archived state.
                    setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null, null);
                    // let's update the configuration cache
                    cacheManager.handleReplaceConfiguration(configuration);

                    return null;

                }
            });
        } finally {
            updateExternalCounter("archiveConfiguration", start);
        }
    }

    @Override
    public boolean canUpdateConfiguration(String configurationId) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            if (configurationId == null) {
                throw new TeamRepositoryException("configurationId is null");
            }

            Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
            // An id missing from the cache yields false rather than an exception.
            return configuration != null && !configuration.isArchived() && !isImmutable(configuration);
        } finally {
            updateExternalCounter("canUpdateConfiguration", start);
        }
    }

    // Returns the version of the concept in the configuration whose version string matches, or null.
    private Version getVersionItem(String configurationId, String concept, String versionString) throws TeamRepositoryException {
        // Looks up the configuration's current version of the concept and walks back through
        // previous versions from there.
        VersionInfoInternal currentVersionforConcept = cacheManager.getCurrentVersionForConcept(configurationId, concept);
        if (currentVersionforConcept == null || currentVersionforConcept.itemId == null) {
            return null;
        }

        // Work our way backwards until we find a versionHandle that has the same version string
        VersionHandle nextVersionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, currentVersionforConcept.itemId, null);

        // Cost grows with the history length: one fetch per version until a match or the oldest
        // version is reached.
        do {
            Version nextVersionItem = (Version) getRepositoryItemService().fetchItem(nextVersionHandle, IRepositoryItemService.COMPLETE);
            // Test to see if it is the Version item handle that we are looking for
            String versionAsString = nextVersionItem.getVersion();
            if (versionAsString != null && versionAsString.equals(versionString)) {
                return nextVersionItem;
            }
            // The oldest version has no previous version, which ends the walk with null.
            nextVersionHandle = nextVersionItem.getPreviousVersion();
        } while (nextVersionHandle != null);

        return null;
    }

    // Finds the version of the concept in the configuration whose creation time equals
    // historicalCreated exactly, or null when none does.
    private Version getVersionItem(String configurationUri, String concept, Timestamp historicalCreated) throws TeamRepositoryException {

        Map<String, VersionInfoInternal> conceptToCurrentVersionMapping = cacheManager.getInternalCurrentVersionsForConcepts(configurationUri, Arrays.asList(concept), false, false, true);

        VersionInfoInternal infoInternal = conceptToCurrentVersionMapping.get(concept);
        if (infoInternal == null || infoInternal.itemId == null) {
            return null;
        }

        // Work our way backwards until we find a versionHandle that has the same version Timestamp
        VersionHandle nextVersionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, infoInternal.itemId, null);

        do {
            Version nextVersionItem = (Version) getRepositoryItemService().fetchItem(nextVersionHandle, IRepositoryItemService.COMPLETE);
            // Test to see if it is the Version item handle that we are looking for
            String versionAsString = nextVersionItem.getVersion();
            // The creation time must match to the exact Timestamp; versions without a version
            // string are skipped even when the time matches.
            if (versionAsString != null && historicalCreated.equals(nextVersionItem.getCreationTime())) {
                return nextVersionItem;
            }
            nextVersionHandle = nextVersionItem.getPreviousVersion();
        } while (nextVersionHandle != null);

        return null;
    }

    @Override
    public List<IVersionHistoryEntry> getVersionHistoryInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            // Using the stream and concept we can find version
            VersionInfoInternal currentVersionInfo = cacheManager.getCurrentVersionForConcept(configurationId, conceptUri);

            // A concept with no current version in the configuration yields an empty history, not
            // null.
            if (currentVersionInfo == null || currentVersionInfo.itemId == null) {
                return Collections.emptyList();
            }

            List<Version> versions = new ArrayList<Version>();
            Map<UUID, ChangeSet> changeSets = new HashMap<UUID, ChangeSet>();
            // A set keyed on item handles gathers each contributor only once, so one batch fetch
            // covers the creators and modifiers of all versions.
            Set<IContributorHandle> contributorHandlesSet = new ItemHandleSet<IContributorHandle>();

            VersionHandle nextVersionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, currentVersionInfo.itemId, null);

            // The history is built from the current version backwards, so entries run newest
            // first.
            do {
                Version nextVersionItem = (Version) getRepositoryItemService().fetchItem(nextVersionHandle, IRepositoryItemService.COMPLETE);
                versions.add(nextVersionItem);

                if (nextVersionItem.getCreator() != null)
                    contributorHandlesSet.add(nextVersionItem.getCreator());

                ChangeSet changeSet = cacheManager.getChangeSetFromCache(nextVersionItem.getChangeSet());
                if (changeSet != null) {
                    // Change sets are keyed by version item id; a change set missing from the
                    // cache gives a null ChangeSetInfo lookup for that version.
                    changeSets.put(nextVersionItem.getItemId(), changeSet);

                    if (changeSet.getCreator() != null) {
                        contributorHandlesSet.add(changeSet.getCreator());
                    }
                    if (changeSet.getModifiedBy() != null) {
                        contributorHandlesSet.add(changeSet.getModifiedBy());
                    }
                }
                nextVersionHandle = nextVersionItem.getPreviousVersion();
            } while (nextVersionHandle != null);

            Map<UUID, IContributor> contributorMap = buildContributorMap(contributorHandlesSet);
            List<IVersionHistoryEntry> versionHistory = new ArrayList<IVersionHistoryEntry>(versions.size());

            for (Version nextVersionItem : versions) {
                String userId = null;
                // The user id stays null when a creator is absent or its contributor item could
                // not be fetched.
                if (nextVersionItem.getCreator() != null) {
                    IContributor contributor = contributorMap.get(nextVersionItem.getCreator().getItemId());
                    if (contributor != null) {
                        userId = contributor.getUserId();
                    }
                }

                ChangeSetInfo changeSetInfo = null;
                if (nextVersionItem.getChangeSet() != null) {
                    ChangeSet changeSet = changeSets.get(nextVersionItem.getItemId());
                    changeSetInfo = getChangeSetInfo(changeSet, contributorMap);
                }

                IVersionHistoryEntry versionEntry = new VersionHistoryEntry(nextVersionItem.getVersion(), userId, nextVersionItem.getCreationTime(), changeSetInfo);
                versionHistory.add(versionEntry);
            }
            return versionHistory;
        } finally {
            updateExternalCounter("getVersionHistoryInConfiguration", start);
        }
    }

    // Maps each fetched contributor by its item id, so lookups match the handles collected from
    // versions and change sets.
    private Map<UUID, IContributor> buildContributorMap(Set<IContributorHandle> contributorHandlesSet) throws TeamRepositoryException {
        // Fetch the contributor items for those handles and map them by item id
        IItem[] contributorItems = LocalConfigMgmtCommonUtil.fetchItems(getRepositoryItemService(), contributorHandlesSet.toArray(new IContributorHandle[contributorHandlesSet.size()]),
                IRepositoryItemService.COMPLETE);

        Map<UUID, IContributor> contributors = new HashMap<UUID, IContributor>(contributorItems.length);
        for (IItem nextItem : contributorItems) {
            IContributor contributor = (IContributor) nextItem;
            contributors.put(contributor.getItemId(), contributor);
        }
        return contributors;
    }

	// ------------------------ Version Information ------------------------------

	/**
	 * Get the version information for a set of changesets, resolving the
	 * creators and modifiers of all change sets together.
	 * 
	 * @param changeSets A collection of change set to retrieve information for.
	 * @return a map. Key of the map is the id of a change set, not the uri.
	 */
	public Map<String, ChangeSetInfo> getChangeSetInfosFromChangeSets(Collection<ChangeSet> changeSets) throws TeamRepositoryException {
		// The counter is started before validation and updated in a finally block, so calls that
		// fail or throw are still timed.
		long start = startCounter();
		try {
			// A set of item handles is used so that a contributor who created or modified several
			// change sets is collected only once, and the contributor fetch stays one batch
			// however many change sets share that contributor.
			Set<IContributorHandle> contributorHandles = new ItemHandleSet<IContributorHandle>();
			for (ChangeSet changeSet : changeSets) {
				if (changeSet.getCreator() != null) {
					contributorHandles.add(changeSet.getCreator());
				}
				if (changeSet.getModifiedBy() != null) {
					contributorHandles.add(changeSet.getModifiedBy());
				}
			}
			Map<UUID, IContributor> contributors = buildContributorMap(contributorHandles);
			// The map is keyed by change set id, so if the same id appears twice in the input, the
			// later entry replaces the earlier one. An empty input gives an empty map.
			Map<String, ChangeSetInfo> infos = new HashMap<String, ChangeSetInfo>(changeSets.size());
			// This second pass runs only after every contributor has been resolved, so each change
			// set is a map lookup rather than a separate fetch.
			for (ChangeSet changeSet : changeSets) {
				infos.put(changeSet.getId(), getChangeSetInfo(changeSet, contributors));
			}
			return infos;
		} finally {
			updateInternalCounter("getChangeSetInfosFromChangeSets", start);
		}
	}

	// Any of the creator, modifier, parent stream id and component id may be null here. A null
	// creator or modifier handle, a contributor missing from the map, a parent stream not in the
	// cache, or a component not in the cache each leaves the matching field null instead of
	// failing.
	private ChangeSetInfo getChangeSetInfo(ChangeSet changeSet, Map<UUID, IContributor> contributors) throws TeamRepositoryException {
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
			// The component is looked up only when the parent stream resolves, because the stream
			// is the only source of the component handle.
			Component component = cacheManager.getComponentFromCache(parentStream.getComponent());
			if (component != null) {
				componentId = component.getId();
			}
		}
		return new ChangeSetInfo(changeSet, creator, modifiedBy, parentStreamId, componentId);
	}

	/**
	 * Get the version information for one concept from a single configuration.
	 * <p>
	 * Getting the version information can be slow depending on
	 * the number and type of dependencies that a configuration has, since
	 * the dependencies are traversed.
	 *
	 * @param configurationId The configuration for which you require version information of a concept
	 * @param conceptUri The concept URI for which version information is required
	 * @param versionUri The version URI associated with the concept
	 * @return Boolean to indicate if the concept with with the specified version URI is reachable from the specified configuration
	 * @throws TeamRepositoryException
	 */
	public boolean isVersionInConfiguration(String configurationId, String conceptUri, String versionUri)  throws TeamRepositoryException {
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
			ArrayList<String> conceptList = new ArrayList<String>(1);
			conceptList.add(conceptUri);
			// These are the same flags that getVersionsInConfiguration passes, so this check also
			// walks dependencies, unlike isVersionExplicitInConfiguration.
			Map<String, VersionInfoInternal> versions =  cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptList, true, true, false);
			VersionInfoInternal versionStorage = versions.get(conceptUri);

			// A concept that is reachable but at a different version gives false, the same as a
			// concept that is absent. The comparison is an exact string match on the version URI.
			return versionStorage != null && versionStorage.version.equals(versionUri);
		}finally{
			updateExternalCounter("isVersionInConfiguration", start);
		}
	}

	/**
	 * Get the version information for one concept from a single configuration.
	 *
	 * @param configurationId The configuration for which you require version information of a concept
	 * @param conceptUri The concept URI for which version information is required
	 * @param versionUri The version URI associated with the concept
	 * @return Boolean to indicate if the concept with with the specified version URI is reachable from the specified configuration <b>without</b> dependency traversal
	 * @throws TeamRepositoryException
	 */
	public boolean isVersionExplicitInConfiguration(String configurationId, String conceptUri, String versionUri)  throws TeamRepositoryException {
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

			// Unlike isVersionInConfiguration, this method fails with an exception for an unknown
			// configuration instead of returning false.
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new TeamRepositoryException("Configuration not found in repository: "+configurationId);
			}

			// This reads only the concept-to-version entries stored for this configuration itself,
			// so a version that is visible only through a dependency is not found.
			VersionInfoInternal versionStorage = cacheManager.getConceptToConfigVersionCache().getVersionInfoInternal(conceptUri, configuration);
			return versionStorage != null && versionStorage.version.equals(versionUri);
		}finally{
			updateExternalCounter("isVersionExplicitInConfiguration", start);
		}
	}

	/**
	 * Check whether a concept is present in a single configuration.
	 * <p>
	 * Getting the version information can be slow depending on
	 * the number and type of dependencies that a configuration has, since
	 * the dependencies are traversed.
	 * 
	 * @param configurationId The configuration for which you require version information of a concept
	 * @param conceptUri The concept URI for which version information is required
	 * @return isPresent to indicate if the concept is reachable from the specified configuration
	 * @throws TeamRepositoryException
	 */
	public boolean isConceptInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			if (conceptUri == null) {
				throw new IllegalArgumentException("conceptUri must not be null");
			}
			ArrayList<String> conceptList = new ArrayList<String>(1);
			conceptList.add(conceptUri);
			// Only presence is tested. Any version of the concept that is reachable through
			// dependencies counts.
			Map<String, VersionInfoInternal> result = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptList, true, true, false);
			VersionInfoInternal versionStorage = result.get(conceptUri);

			return versionStorage != null;
		}finally{
			updateExternalCounter("isConceptInConfiguration", start);
		}
	}

	/**
	 * Get the version information for one concept from a single configuration.
	 * <p>
	 * Getting the version information can be slow depending on
	 * the number and type of dependencies that a configuration has, since
	 * the dependencies are traversed.
	 * 
	 * @param configurationId The configuration for which you require version information of a concept
	 * @param conceptUri The concept URI for which version information is required
	 * @return versionUri, or null if the concept is not found
	 * @throws TeamRepositoryException
	 */
	public String getVersionInConfiguration(String configurationId, String conceptUri)  throws TeamRepositoryException {
		
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			if (conceptUri == null) {
				throw new IllegalArgumentException("conceptUri must not be null");
			}

			ArrayList<String> conceptList = new ArrayList<String>(1);
			conceptList.add(conceptUri);
			// This goes through the public bulk method, so it takes on that method's checks and
			// its dependency traversal. The result is null both when the concept is absent and
			// when its stored version is null.
			Map<String, IVersionInfo> result =  getVersionsInConfiguration(configurationId, conceptList);
			String versionURL = null;
			IVersionInfo versionStorage = result.get(conceptUri);
			if (versionStorage != null) {
				versionURL = versionStorage.getVersion();
			}
			return versionURL;
		} finally {
			updateExternalCounter("getVersionInConfiguration", start);
		}
	}

	/**
	 * Get the version information for a set of concepts from a single configuration.
	 * <p>
	 * Getting the version information can be slow depending on
	 * the number and type of dependencies that a configuration has, since
	 * the dependencies are traversed.
	 *  
	 * @param configurationId The configuration for which you require version information of a concept
	 * @param conceptUris The concepts for which version information is required
	 * @return The map of concept to version storage objects associated with the specified configuration and concepts
	 * @throws TeamRepositoryException
	 */
	public Map<String, IVersionInfo> getVersionsInConfiguration(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				// These checks throw TeamRepositoryException, not IllegalArgumentException as the
				// single-concept methods do. Callers that catch by type must allow for both.
				throw new TeamRepositoryException("Configuration must not be null");
			}
			// An empty concept collection is rejected rather than answered with an empty map.
			if (conceptUris == null || conceptUris.size() <= 0) {
				throw new TeamRepositoryException("Concept list must not be null or empty");
			}
			return cacheManager.getExternalCurrentVersionsForConcepts(configurationId, conceptUris, true, true, false);
		} finally {
			updateExternalCounter("getVersionsInConfiguration", start);
		}
	}

	/**
	 * Get the version information for a set of concepts from a single configuration <b>without</b> dependency traversal.
	 *  
	 * @param configurationId The configuration for which you require version information of a concept
	 * @param conceptUris The concepts for which version information is required
	 * @return The map of concept to version storage objects associated with the specified configuration and concepts
	 * @throws TeamRepositoryException
	 */
	public Map<String, IVersionInfo> getVersionsInConfigurationExplicitly(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new TeamRepositoryException("Configuration must not be null");
			}
			if (conceptUris == null || conceptUris.size() <= 0) {
				throw new TeamRepositoryException("Concept list must not be null or empty");
			}
			// With all flags false, only the configuration's own entries are read and no
			// dependencies are traversed.
			return cacheManager.getExternalCurrentVersionsForConcepts(configurationId, conceptUris, false, false, false);
		} finally {
			updateExternalCounter("getVersionsInConfiguration", start);
		}
	}

	/**
	 * Get all the Configurations that are downstream of this Configuration.
	 * 
	 * @param configurationId The Configuration to start with.
	 * @param recursive determines whether to get the dependencies recursively or not. 
	 * @return a Collection of Configuration ids of the Configuration's dependencies.
	 * @throws TeamRepositoryException
	 */
	public Collection<String> getConfigurationDependencies(String configurationId, boolean recursive) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new ItemNotFoundException("Configuration not found in repository: "+configurationId);
			}
			// When recursive is false, only the direct dependents are returned. Otherwise the
			// whole downstream set is returned.
			Collection<Configuration> dependencies = cacheManager.getDependents(configuration, recursive);
			List<String> dependencyIds = new ArrayList<String>(dependencies.size());
			for (ConfigurationHandle dependencyHandle : dependencies) {
				// Each dependent is read again through the cache to get its id. The result is a
				// list, so it keeps the order that getDependents returns.
				dependencyIds.add(cacheManager.getConfigurationFromCache(dependencyHandle).getId());
			}
			return dependencyIds;
		} finally {
			updateExternalCounter("getConfigurationDependencies", start);
		}
	}

	/**
	 * Get all the Configurations that are downstream of this Configuration.
	 *
	 * @param configurationId The Configuration to start with.
	 * @return a Collection of Configuration ids of the Configuration's dependencies.
	 * @throws TeamRepositoryException
	 */
	public Collection<String> getDependencies(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			// This call updates both this counter and the getConfigurationDependencies counter, so
			// time spent here is counted twice across the two names.
			return getConfigurationDependencies(configurationId, true);
		} finally {
			updateExternalCounter("getDependencies", start);
		}
	}

	/**
	 * Returns whether this Configuration has been marked as archived.
	 * 
	 * @param configurationId The Configuration to query the state of its Archival mark on.
	 * @return Whether or not the Configuration has been marked as archived.
	 * @throws TeamRepositoryException
	 */
	public boolean isConfigurationArchived(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new ItemNotFoundException("Configuration not found in repository: "+configurationId);
			}
			return configuration.isArchived();
		} finally {
			updateExternalCounter("isConfigurationArchived", start);
		}
	}

	/**
	 * Return the literal name of the type of this Configuration.
	 * 
	 * @param configurationId The Configuration to query.
	 * @return The name of the Configuration's type.
	 * @throws TeamRepositoryException
	 */
	public String getConfigurationType(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new ItemNotFoundException("Configuration not found in repository: "+configurationId);
			}
			return configuration.getType().getLiteral();
		} finally {
			updateExternalCounter("getConfigurationType", start);
		}
	}

	/**
	 * Get a list of all the concepts explicitly represented in this Configuration.  A concept is
	 * explicitly represented if it's part of the entries for the Configuration.
	 * 
	 * @param configurationId The Stream or Change Set to start with.
	 * @return The list of all concept URIs that are explicitly represented in this Configuration.
	 * 
	 * @throws TeamRepositoryException
	 */
	public Collection<String> getExplicitConceptsInConfiguration(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new ItemNotFoundException("Configuration not found in repository: "+configurationId);
			}
			// Archived configurations and baselines are refused here, so this method serves only
			// live streams and change sets.
			if (configuration.isArchived() || configuration.isBaseline()) {
				throw new TeamRepositoryException("Invalid Configuration type: Configuration cannot be a baseline or archived");
			}
			Map<String, VersionInfoInternal> result = cacheManager.getConceptToConfigVersionCache().getActiveConceptsAndVersions(configuration);
			// The list starts at capacity 1 and grows as needed. The result keeps the iteration
			// order of the returned map.
			ArrayList<String> concepts = new ArrayList<String>(1);
			for (Map.Entry<String, VersionInfoInternal> entry : result.entrySet()) {
				concepts.add(entry.getKey());
			}
			return concepts;
		} finally {
			updateExternalCounter("getExplicitConceptsInConfiguration", start);
		}
	}

	/**
	 * Get the parent Configuration for the one given.
	 * 
	 * @param configurationId the child Configuration.
	 * @return the id of the parent of this Configuration, or null if the Configuration
	 * or its parent is not found.
	 * 
	 * @throws TeamRepositoryException
	 */
	public String getParent(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			String result = null;
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			// Unlike most lookups in this class, an unknown configuration gives null instead of
			// ItemNotFoundException. A configuration without a resolvable parent also gives null.
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration != null) {
				Configuration parent = cacheManager.getConfigurationFromCache(configuration.getFullParent());
				result = (parent != null) ? parent.getId() : null;
			}
			return result;
		} finally {
			updateExternalCounter("getParent", start);
		}
	}

	/**
	 * Get all the Configurations (Streams, Baselines, and Change Sets) associated with
	 * the Component identified by componentId.
	 *
	 * @param componentId the id for the Component to search.
	 * @param includeStreams whether to include Streams in the results, shortcut to filter them out of the collection.
	 * @param includeBaselines whether to include Baselines in the results, shortcut to filter them out of the collection.
	 * @param includeChangeSets whether to include Change Sets in the results, shortcut to filter them out of the collection.
	 * @return A Collection of Configuration ids that fit the specified criteria for the given
	 * Component.
	 * @throws TeamRepositoryException
	 */
	public Collection<String> getAllConfigurationsForComponent(String componentId, boolean includeStreams,
																			boolean includeBaselines, boolean includeChangeSets)
																			throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (componentId == null) {
				throw new TeamRepositoryException("ComponentId must not be null");
			}
			// If all three flags are false, no query is run and an empty set is returned.
			if (includeStreams || includeBaselines || includeChangeSets) {
				Component component = cacheManager.getComponentFromCache(componentId);

				// A LinkedHashSet drops duplicate ids and keeps the order in which the query
				// returns them.
				Collection<String> configIds = new LinkedHashSet<String>(100);
				BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;

				IItemQuery query = IItemQuery.FACTORY.newInstance(model);
				IPredicate filter = model.component()._eq(query.newItemHandleArg());
				// When all three kinds are requested, no type predicate is added, so
				// configurations of any type value for the component are returned.
				if (!(includeStreams && includeBaselines && includeChangeSets)) {
					IPredicate tmp = null;
					if (includeStreams) {
						// type 0: streams
						tmp = model.type()._eq(0);
					}
					if (includeBaselines) {
						// type 1: baselines
						IPredicate b = model.type()._eq(1);
						if(tmp == null)
							tmp = b;
						else
							tmp = tmp._or(b);
					}
					if (includeChangeSets) {
						// types 2 and 3: change sets
						IPredicate cs =  model.type()._eq(2)
								._or(model.type()._eq(3));
						if(tmp == null)
							tmp = cs;
						else
							tmp = tmp._or(cs);
					}
					// The type alternatives are ORed together and then ANDed with the component
					// match. For example, streams plus change sets gives component = c AND (type 0
					// OR type 2 OR type 3).
					filter = filter._and(tmp);
				}
				query.filter(filter);
				query.distinct();

				// The component fills the single item handle argument created for the component
				// predicate.
				IItemQueryResult queryResult = getServerQueryService().queryItems(query, new Object[] {component});
				try {
					while (queryResult.hasNext()) {
						// Handles are fetched in batches of at most 2048, which bounds the number
						// of items loaded in one fetchItems call.
						IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
						IItem[] allConfigurations = getRepositoryItemService().fetchItems(configurationHandles, IRepositoryItemService.COMPLETE);
						for (IItem configurationItem: allConfigurations) {
							Configuration configuration = (Configuration)configurationItem;
							// Entries in the fetched array may be null, and null entries are
							// skipped.
							if (configuration != null) {
								configIds.add(configuration.getId());
							}
						}
					}
					return configIds;
				} finally {
					// The query result is closed on every path, including when a fetch throws.
					queryResult.close();
				}
			} else {
				// The shared empty set is immutable, so callers must not try to add to the
				// returned collection.
				return (Collection<String>)Collections.EMPTY_SET;
			}
		} finally {
			updateExternalCounter("getAllConfigurationsForComponent", start);
		}
	}

	/**
	 * Get all the Configurations (Streams, Baselines, and Change Sets) in the repository.
	 *
	 * @return A Collection of Configuration ids.
	 * @throws TeamRepositoryException
	 */
	public Collection<String> getAllConfigurations() throws TeamRepositoryException {
		long start = startCounter();
		try {
			Collection<String> configIds = new LinkedHashSet<String>(1000);
			// The query has no filter and no arguments, so every configuration in the repository
			// is paged through.
			IItemQueryResult queryResult = getServerQueryService().queryItems(getItemQueryAllConfigurations(), new Object[0]);
			try {
				while (queryResult.hasNext()) {
					IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
					IItem[] allConfigurations = getRepositoryItemService().fetchItems(configurationHandles, IRepositoryItemService.COMPLETE);
					for (IItem configurationItem: allConfigurations) {
						Configuration configuration = (Configuration)configurationItem;
						if (configuration != null) {
							configIds.add(configuration.getId());
						}
					}
				}
				return configIds;
			} finally {
				queryResult.close();
			}
		} finally {
			updateExternalCounter("getAllConfigurations", start);
		}
	}

	private IItemQuery getItemQueryAllConfigurations() {
		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		return IItemQuery.FACTORY.newInstance(model);
	}

	/**
	 * Get all the new versions coming into a Stream or a Change Set since a given timestamp.
	 * @param configurationId The id of the Stream or a Change Set to start with.
	 * @param sinceTimestamp A timestamp to search from.
	 * @return Returns a Map, with the concept uri being the key, and the value is
	 * versionInfo.
	 * @throws TeamRepositoryException
	 */
	public Map<String, IVersionInfo2> getNewMappingsSince(String configurationId, long sinceTimestamp) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new TeamRepositoryException("configurationId must not be null");
			}
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new TeamRepositoryException("Configuration not found in repository: "+configurationId);
			}
			// Immutable configurations are rejected rather than answered with an empty map, so
			// callers can tell the two cases apart.
			if(isImmutable(configuration)){
				throw new TeamRepositoryException("This configuration is immutable and will not have new mappings: "+configurationId);
			} else {
				return queryForRecentVersions(configuration, sinceTimestamp);
			}
		} finally {
			updateExternalCounter("getNewMappingsSince", start);
		}
	}

	// Presence is judged only by the cache lookup. This method never throws for an unknown id.
	public boolean doesConfigurationExist(String configId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			return cacheManager.getConfigurationFromCache(configId) != null;
		} finally {
			updateExternalCounter("doesConfigurationExist", start);
		}
	}

	// Restores an archived configuration inside a single transaction, so the unarchive, the flag
	// update and the cache replacement are applied together.
	public void restoreConfiguration(final String configurationId) throws TeamRepositoryException{
		long start = startCounter();
		try {
			if(configurationId == null){
				throw new TeamRepositoryException("configurationId is null");
			}
			runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {

				@Override
				public Void run() throws TeamRepositoryException {
					// The configuration is read inside the transaction, so a retried run sees
					// current state.
					Configuration configuration = getConfigurationFromCache(configurationId, "configuration", true, null, null);
					// This check runs before unarchiving, so a configuration whose component is
					// still archived is never restored.
					ensureComponentIsNotArchived(configuration);
					configuration = (Configuration) getConfigurationManagementService().unarchiveConfiguration(configuration);
					// Only the current versions of the restored configuration have their
					// unreferenced flag set. Non-current versions are left as they are.
					setUnReferencedFlag(configuration, UnReferencedActionScope.currentVersions, true, null, null);
					// The cache is replaced last, with the unarchived item, so it does not hold
					// the archived copy.
					cacheManager.handleReplaceConfiguration(configuration);
					return null;
				}
			});
		} finally {
			updateExternalCounter("restoreConfiguration", start);
		}

	}

    // Throws when the configuration's component is archived. A configuration with no component
    // passes without a fetch.
    private void ensureComponentIsNotArchived(Configuration configuration)
            throws TeamRepositoryException, ThreePartRepositoryException {
        IComponentHandle componentHandle = configuration.getComponent();
        if (componentHandle == null)
            return;
        // This is a full fetch of the component, needed for the archived flag and for the name in
        // the user action text.
        IComponent component = (IComponent) getRepositoryItemService()
                .fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
        if (component.isArchived()) {
            throw new ThreePartRepositoryException(
                    ThreePartRepositoryException.Type.ERROR,
                    MESSAGES.getClientString(
                            "FoundationVVCConfigurationManager_ComponentOfConfigIsArchived")) //$NON-NLS-1$
                    .setExplanation(MESSAGES.getClientString(
                            "FoundationVVCConfigurationManager_ComponentOfConfigIsArchived$explanation")) //$NON-NLS-1$
                    .setUserAction(MESSAGES.getClientString(
                            "FoundationVVCConfigurationManager_ComponentOfConfigIsArchived$useraction", //$NON-NLS-1$,
                            component.getName()));
        }
    }

    // Passing null for the creation time and the creator leaves those to the defaults of the
    // fuller method.
    @Override
    public void updateConfigurationHistorical(String configurationId,
            String updateTitle,
            Map<String, MigrationVersionInfo> versionAdditions,
            ConceptFilters conceptFilter) throws TeamRepositoryException {
        long start = startCounter();
        try {
            updateConfigurationHistorical2(configurationId, updateTitle,
                    versionAdditions, conceptFilter, null, null);
        } finally {
            // Both this method and the one it calls record under the same counter name, so one
            // call counts twice.
            updateExternalCounter("updateConfigurationHistorical", start); //$NON-NLS-1$
        }
    }

    // Historic additions are applied only while migration is in progress. The inputs are checked
    // before the mode is checked.
    @Override
    public void updateConfigurationHistorical2(String configurationId,
            String updateTitle,
            Map<String, MigrationVersionInfo> versionAdditions,
            ConceptFilters conceptFilter, Timestamp changeSetCreationTime,
            IContributorHandle changesetCreator) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null) {
                throw new TeamRepositoryException(
                        "configurationId must not be null"); //$NON-NLS-1$
            }

            if (versionAdditions == null) {
                throw new TeamRepositoryException(
                        "either addedVersions or removedVersions must not be null"); //$NON-NLS-1$
            }

            debug("Update historical configuration data: %s, updateTitle: %s, versionAdditions: %d", //$NON-NLS-1$
                    new Object[] { configurationId, updateTitle,
                            Integer.valueOf(versionAdditions.size()) });

            if (!FoundationVVCConfigurationManager.isMigrationInProgress()) {
                throw new TeamRepositoryException(
                        "This API should be invoked during migration only. Server is not in migration mode"); //$NON-NLS-1$
            }

            Configuration configuration = this.cacheManager
                    .getConfigurationFromCache(configurationId);

            if (configuration == null)
                throw new ItemNotFoundException("Configuration not found: " //$NON-NLS-1$
                        + configurationId);

            // The migration map is copied into a map of the general IVersionInfo type, because the
            // shared update method takes that type. Removals are always null here.
            Map<String, IVersionInfo> versions = new HashMap<String, IVersionInfo>();
            versions.putAll(versionAdditions);

            internalUpdateConfiguration(configurationId, versions, null,
                    conceptFilter, updateTitle, changeSetCreationTime,
                    changesetCreator);
        } finally {
            updateExternalCounter("updateConfigurationHistorical", start); //$NON-NLS-1$
        }
    }

    // Rewrites the version and storage of one existing historic version item. This is allowed only
    // when the restricted repair mode property is on.
    @Override
    public void updateHistoricalVersion(String configurationUri,
            String concept, Timestamp historicalCreated, String newVersion,
            String newStorage) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationUri == null) {
                throw new TeamRepositoryException(
                        "configurationId must not be null"); //$NON-NLS-1$
            }

            if (concept == null) {
                throw new TeamRepositoryException("concept must not be null"); //$NON-NLS-1$
            }

            if (historicalCreated == null) {
                throw new TeamRepositoryException(
                        "historical version created timestamp must not be null"); //$NON-NLS-1$
            }

            debug("Updating historical version... created: %s, configId: %s, concept: %s. New version: %s, new storage: %s", //$NON-NLS-1$
                    new Object[] { historicalCreated.toString(),
                            configurationUri, concept, newVersion, newStorage });

            if (!inRepairHistoricVersionMode()) {
                throw new TeamRepositoryException(
                        "This API should be invoked only during repair historic version mode."); //$NON-NLS-1$
            }

            Configuration configuration = this.cacheManager
                    .getConfigurationFromCache(configurationUri);

            if (configuration == null) {
                throw new ItemNotFoundException("Configuration not found: " //$NON-NLS-1$
                        + configurationUri);
            }

            Version historicalVersionItem = getVersionItem(configurationUri,
                    concept, historicalCreated);
            // The old storage is read before the working copy is changed, because the cache
            // entries to drop are keyed by the old storage, not the new one.
            String historicalStorage = historicalVersionItem.getStorage();
            Version updatedHistoricalVersionItem = (Version) historicalVersionItem
                    .getWorkingCopy();

            updatedHistoricalVersionItem.setVersion(newVersion);
            updatedHistoricalVersionItem.setStorage(newStorage);

            // The lock is per concept and configuration. It is released in finally, even when the
            // update or the cache invalidation throws.
            ConfigurationUpdateLockManager.ConceptConfigTuple key = this.lockManager.acquireLock(concept,
                    configuration.getId());
            try {
                getInternalRepositoryItemService().updateState(
                        historicalVersionItem, updatedHistoricalVersionItem);
                // The cache is invalidated only after the state update succeeds. A failed update
                // leaves the cache untouched.
                this.cacheManager.invalidateCachesForConceptAndStorage(concept,
                        historicalStorage);
            } finally {
                this.lockManager.releaseLock(key);
            }
        } finally {
            updateExternalCounter("updateHistoricalVersion", start); //$NON-NLS-1$
        }
    }

    @Override
    public String updateConfiguration(String configurationId,
            String updateTitle, Map<String, IVersionInfo> addedVersions,
            Collection<String> removedConcepts, ConceptFilters conceptFilter)
            throws TeamRepositoryException {
        long start = startCounter();
        try {
            debug("Update configuration: %s, updateTitle: %s", //$NON-NLS-1$
                    configurationId, updateTitle);
            if (configurationId == null) {
                throw new TeamRepositoryException(
                        "configurationId must not be null"); //$NON-NLS-1$
            }
            // One of the two may be null, but not both. An empty map or an empty collection passes
            // this check.
            if (addedVersions == null && removedConcepts == null) {
                throw new TeamRepositoryException(
                        "either addedVersions or removedVersions must not be null"); //$NON-NLS-1$
            }

            Configuration configuration = this.cacheManager
                    .getConfigurationFromCache(configurationId);

            if (configuration == null)
                throw new ItemNotFoundException("Configuration not found: " //$NON-NLS-1$
                        + configurationId);

            return internalUpdateConfiguration(configurationId, addedVersions,
                    removedConcepts, conceptFilter, updateTitle);
        } finally {
            updateExternalCounter("updateConfiguration", start); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isStreamNameUnique(String streamName,
            String parentComponentId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (streamName == null) {
                throw new TeamRepositoryException("streamName is null"); //$NON-NLS-1$
            }

            if (parentComponentId == null) {
                throw new TeamRepositoryException(
                        "parentComponentId is null"); //$NON-NLS-1$
            }

            boolean result = false;
            Component component = this.cacheManager
                    .getComponentFromCache(parentComponentId);

            if (component == null) {
                throw new ItemNotFoundException("Component does not exist:" //$NON-NLS-1$
                        + parentComponentId);
            }

            // The type value 0 is used for the stream check, matching the 0 used for streams in
            // the creation checks.
            result = isConfigurationUnique(streamName, 0, component);

            return result;
        } finally {
            updateExternalCounter("isStreamNameUnique", start); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isComponentNameUnique(String title)
            throws TeamRepositoryException {
        long start = startCounter();
        try {
            // ANY drops the project area filter, so the name must be unique across all components.
            return internalIsComponentNameUnique(title, ANY);
        } finally {
            updateExternalCounter("isComponentNameUnique", start); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isComponentNameUniqueInProjectArea(String title,
            UUID projectArea) throws TeamRepositoryException {
        long start = startCounter();
        try {
            return internalIsComponentNameUnique(title, projectArea);
        } finally {
            updateExternalCounter("isComponentNameUnique", start); //$NON-NLS-1$
        }
    }

    /** Stands for "components of any project area" in internalIsComponentNameUnique. */
    private static final UUID ANY = UUID.generate();

    // A null project area means only components with no project area are searched. ANY means all
    // components. Any other value narrows the search to that project area.
    private boolean internalIsComponentNameUnique(String title,
            UUID projectArea) throws TeamRepositoryException {
        if (title == null) {
            throw new TeamRepositoryException("title must not be null"); //$NON-NLS-1$
        }

        // 1. construct the query
        BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        IPredicate filter = null;
        Object[] parameters = null;
        if (projectArea == null) {
            filter = model.projectAreaId()._isNull()._and(
                    model.name()._eq(query.newStringArg()));
            parameters = new Object[] { title };
        } else if (projectArea.equals(ANY)) {
            filter = model.name()._eq(query.newStringArg());
            parameters = new Object[] { title };
        } else {
            filter = model.projectAreaId()._eq(query.newUUIDArg())._and(
                    model.name()._eq(query.newStringArg()));
            // Parameters must follow the order in which the arguments were created in the filter:
            // the UUID first, then the name.
            parameters = new Object[] { projectArea, title };
        }
        query.filter(filter);
        query.select(new ISelectionElement[] { model.id() });
        // One row is enough to prove the name is taken, so the query stops at the first match.
        query.setResultLimit(1);
        IDataQueryResult queryResult = getServerQueryService().queryData(query,
                parameters);
        try {
            // 2. return result
            return !queryResult.hasNext();
        } finally {
            queryResult.close();
        }
    }

    @Override
    public boolean isBaselineNameUnique(String baselineName,
            String parentComponentId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (baselineName == null) {
                throw new TeamRepositoryException("streamName is null"); //$NON-NLS-1$
            }

            if (parentComponentId == null) {
                throw new TeamRepositoryException(
                        "parentComponentId is null"); //$NON-NLS-1$
            }

            Component component = this.cacheManager
                    .getComponentFromCache(parentComponentId);

            if (component == null) {
                throw new ItemNotFoundException("Component does not exist:" //$NON-NLS-1$
                        + parentComponentId);
            }

            // The type value 1 is used for the baseline check, matching the 1 used for baselines
            // in the creation checks.
            return isConfigurationUnique(baselineName, 1, component);
        } finally {
            updateExternalCounter("isBaselineNameUnique", start); //$NON-NLS-1$
        }
    }

    // The name, type and component must all match for a clash. The same name under another type or
    // another component counts as unique.
    private boolean isConfigurationUnique(String name, int configType,
            IComponentHandle component) throws TeamRepositoryException {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);

        IPredicate filter = model.name()._eq(query.newStringArg())._and(
                model.type()._eq(query.newEnumArg()))._and(
                model.component()._eq(query.newItemHandleArg()));

        query.filter(filter);
        query.select(new ISelectionElement[] { model.id() });
        query.setResultLimit(1);

        IDataQueryResult result = getServerQueryService().queryData(query,
                new Object[] { name, Integer.valueOf(configType), component });
        try {
            return !result.hasNext();
        } finally {
            result.close();
        }
    }

    private void internalCreateConfiguration(Configuration newConfiguration,
            String parentConfigurationId, String componentId,
            String configurationTypeString, String title, String description)
                    throws TeamRepositoryException {
        // With no component id, the parent decides the component later. An unknown id is reported
        // here rather than as a null component.
        IComponentHandle componentHandle = null;
        if (componentId != null) {
            componentHandle = this.cacheManager.getComponentFromCache(componentId);
            if (componentHandle == null) {
                throw new ItemNotFoundException("component does not exist: " //$NON-NLS-1$
                        + componentId);
            }
        }
        internalCreateConfigurationForParentOrComponent(newConfiguration,
                parentConfigurationId, componentHandle, configurationTypeString, title, description);
    }

    // The new configuration takes its component from the parent when there is one. Otherwise it
    // uses the given component.
    private Configuration internalCreateConfigurationForParentOrComponent(
            Configuration newConfiguration, String parentId,
            IComponentHandle component, String configurationTypeString,
            String title, String description) throws TeamRepositoryException {
        if (newConfiguration == null)
            throw new TeamRepositoryException("newConfiguration is null"); //$NON-NLS-1$

        if (configurationTypeString == null) {
            throw new TeamRepositoryException(
                    "configurationTypeString may not be null"); //$NON-NLS-1$
        }
        ConfigurationType configurationType = ConfigurationType
                .get(configurationTypeString);
        if (configurationType == null) {
            throw new TeamRepositoryException(
                    "Illegal value for configurationTypeString:  " //$NON-NLS-1$
                            + configurationTypeString);
        }

        // Type value 3 can never be created through this path, and the literal is put in the
        // message so the caller sees which type was refused.
        if (configurationType.getValue() == 3) {
            throw new TeamRepositoryException(
                    "May not create a configuration of type " //$NON-NLS-1$
                            + configurationType.getLiteral());
        }

        if (parentId == null && component == null) {
            throw new TeamRepositoryException(
                    "parentConfigurationId may be null only if component id is not null."); //$NON-NLS-1$
        }

        // Only type value 0 may be created without a parent. Any other type needs a parent
        // configuration to hang from.
        if (parentId == null
                && configurationType.getValue() != 0) {
            throw new TeamRepositoryException(
                    "parentConfigurationId may be null only if configurationType is CONFIG_TYPE_WORKSPACE"); //$NON-NLS-1$
        }

        /*
         * Config already exists
         */
        if (this.cacheManager.getConfigurationFromCache(newConfiguration
                .getId()) != null) {
            throw new TeamRepositoryException(
                    "configurationId already exists: " //$NON-NLS-1$
                            + newConfiguration.getId());
        }

        /*
         * Title is valid
         */
        if (title == null)
            throw new TeamRepositoryException("title is null"); //$NON-NLS-1$

        // The timestamp is taken before the parent checks, so the creation time is fixed even if
        // validation later throws.
        Timestamp creationTimestamp = getNextTimestamp();

        Configuration parent = null;

        // Inheritance rules: type 0 needs a baseline parent, types 1 and 2 need a stream parent,
        // and an archived parent may only get a child that is itself archived.
        if (parentId != null) {
            parent = this.cacheManager.getConfigurationFromCache(parentId);
            if (configurationType.getValue() == 0
                    && !parent.isBaseline()) {
                throw new TeamRepositoryException(
                        "Streams can only inherit from baselines"); //$NON-NLS-1$
            }
            if (configurationType.getValue() == 1
                    && !parent.isStream()) {
                throw new TeamRepositoryException(
                        "Baselines can only inherit from streams"); //$NON-NLS-1$
            }
            if (configurationType.getValue() == 2
                    && !parent.isStream()) {
                throw new TeamRepositoryException(
                        "Change sets can only inherit from streams"); //$NON-NLS-1$
            }
            if (parent.isArchived() && !newConfiguration.isArchived()) {
                throw new TeamRepositoryException(
                        "Cannot create a new configuration with an archived parent"); //$NON-NLS-1$
            }
        }

        if (parent != null) {
            newConfiguration.setParent(parent);
            newConfiguration.setComponent(parent.getComponent());

            // A new baseline copies its dependents from its parent. If the parent has none, it
            // tries the configuration named by the parent's getFullParent instead. It looks only
            // one level up, so dependents higher in the chain are not picked up.
            if (configurationType.getValue() == 1) {
                List<Configuration> parentDependents = parent.getDependents();
                if (parentDependents != null && !parentDependents.isEmpty()) {
                    newConfiguration.getDependents().addAll(parentDependents);
                } else {
                    // This reassigns parent, so later code sees the full parent, or null if it is
                    // not cached. That includes the delivered-change step after the save.
                    parent = this.cacheManager.getConfigurationFromCache(parent
                            .getFullParent());
                    if (parent != null) {
                        parentDependents = parent.getDependents();
                        if (parentDependents != null
                                && !parentDependents.isEmpty()) {
                            newConfiguration.getDependents().addAll(
                                    parentDependents);
                        }
                    }
                }
            } else if (configurationType.getValue() == 0) {
                // A new type 0 configuration takes its context from its parent's own parent, so
                // that configuration must be in the cache.
                Configuration parentStream = this.cacheManager
                        .getConfigurationFromCache(parent.getParent());
                newConfiguration.setContext(parentStream.getContext());
            }
        } else {
            newConfiguration.setComponent(component);
        }

        /*
         * Set defaults
         */
        newConfiguration.setContextId(IContext.PUBLIC); // installation wide context
        // Creation time and creator given by the caller are kept, which lets migration keep
        // historic values. Only missing ones are filled in.
        if (newConfiguration.getCreationTime() == null)
            newConfiguration.setCreationTime(creationTimestamp);

        if (newConfiguration.getCreator() == null)
            newConfiguration.setCreator(getAuthenticatedContributor());
        newConfiguration.setType(configurationType);

        /*
         * Set unique name
         */

        if (newConfiguration.isStream() || newConfiguration.isBaseline()) {
            title = getUniqueTitle(title, newConfiguration.getType(),
                    newConfiguration.getComponent());
        }
        newConfiguration.setName(title);

        if (description != null)
            newConfiguration.setDescription(description);
        /*
         * Baselines are created immutable
         */
        if (configurationType.getValue() == 1) {
            newConfiguration.setImmutable(true);
        }

        // The saved item goes into the cache before delivered changes are started, so that step
        // can look the new stream up. The method returns the object passed in, not the saved copy.
        Configuration updatedConfig = getRepositoryItemService().saveItem(
                newConfiguration);
        this.cacheManager.handleReplaceConfiguration(updatedConfig);

        // On creation of a stream from a baseline with dependents
        // declare all of the dependents as "delivered" in the new stream
        if (updatedConfig.isStream() && parent != null) {
            initiateDeliveredChangeUpdates(updatedConfig, parent);
        }

        return newConfiguration;
    }

    // Escapes the LIKE wildcards '%' and '_' and the escape character itself by putting a
    // backslash in front of each, so the value matches literally. For example, "a_b%" becomes
    // "a\_b\%" and "x\y" becomes "x\\y". Every other character is copied unchanged, and an empty
    // string yields an empty string.
    private static String escapeLike(String value) {
        StringBuilder buf = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each case falls through to the single append on purpose, so all three characters get
            // the same backslash prefix.
            switch (c) {
            case '\\':
            case '_':
            case '%':
                buf.append('\\');
            }
            buf.append(c);
        }
        return buf.toString();
    }

    public String getUniqueTitle(String title, ConfigurationType type, IComponentHandle component)
            throws TeamRepositoryException {
        
        // Every exit path, including an argument exception, records the elapsed time under
        // "getUniqueTitle" through the finally block.
        long counterStartTime = startCounter();
        try {
            
            if (title == null) {
                throw new IllegalArgumentException("title is null");
            }
            if (type == null) {
                throw new IllegalArgumentException("type is null");
            }
            if (component == null) {
                throw new IllegalArgumentException("component is null");
            }
            /*
             * Clean String
             */
            title = title.trim();
            /*
             * Check if provide title is unique with in all other configuration of type stream/baseline so
             * that it can be baseline or stream name.
             */
            boolean isTitleUnique = isConfigurationUnique(title, type.getValue(), component);
            // A trimmed title that is already unique for this component and type is returned
            // without a suffix and without running the suffix query.
            if (isTitleUnique) {
                /*
                 * If provide title is unique, return it as it is.
                 */
                return title;
            }
            
            /*
             * If provide title is not unique with in all other configuration, then append suffix '(N)' 
             * where, N is next positive integer and closest value to append in title.
             * For example:
             * Example 1: 
             * Let's say we have three baselines with name 'Baseline 2 (3)', 'Baseline 2 (4)' and 'Baseline 2 (5)'.
             * Now, if provide title is 'Baseline 2' and we have to make sure that title is unique then new 
             * title will be 'Baseline 2 (1)'.
             * Example 2: 
             * Let's say we have three baselines with name 'Baseline 2 (1)', 'Baseline 2 (2)' and 'Baseline 2 (3)'.
             * Now, if provide title is 'Baseline 2' and we have to make sure that title is unique then new 
             * title will be 'Baseline 2 (4)'.
             * Example 3: 
             * Let's say we have three configuration with name 'Baseline 2 (1)', 'Baseline 2' and 'Baseline 2 (10)'.
             * Now, if provide title is 'Baseline 2' and we have to make sure that title is unique then new 
             * title will be 'Baseline 2 (2)'.
             * Example 4: 
             * Let's say we do not have any configuration with name similar to 'Baseline 2'.
             * Now, if provide title is 'Baseline 2' and we have to make sure that title is unique then new 
             * title will be 'Baseline 2 (1)'.
             * Example 5: 
             * Let's say we have two configuration with name 'Baseline 2' and 'Baseline 2 (3)'.
             * Now, if provide title is 'Baseline 2' and we have to make sure that title is unique then new 
             * title will be 'Baseline 2 (1)'.
             * 
             * Here algorithm is to find the next value which can use as name. 
             * To do this, first we need to query all names which contain provide title and optional 
             * suffix. In case of empty title, all names which has optional suffix '(N)' retuned.
             * Once we have all resultset of non-unique configuration name then we compile each one 
             * of them as String with pattern ' *(title) *\( *(\d+) *\) *' to find suffix value and 
             * store that values in the Set which are form given pattern and containing suffix value 
             * equal or greater than '1'.
             * Once, we have Set of all suffix values, these values should be in sorted order.
             * Now traverse the Set of sorted suffix values from 1(initialize it) and find the first
             * value that is not in Set.
             * Finally return the string value of it as suffix in returning title.
             * 
             * Suffix values greater than 0 will be always positive. So pattern also filters out negative
             * suffix values.
             */
            /**
            * Escape special charcters of the title
            */
            StringBuilder queryTitle = new StringBuilder();
            // Build a LIKE argument and a regex for the same title: the database query narrows the
            // rows, and only names that the regex matches in full add a number. For example, the
            // title "50%_off" becomes "%50\%\_off%(%)", so '%' and '_' match themselves and '\' is
            // the escape character. Other characters are not escaped.
            Pattern pattern = null;
            // For an empty title the LIKE argument is just "%(%)", so every name of this component
            // and type that holds a parenthesis is fetched. Only names that are a bare "(N)" with
            // optional spaces can then match.
            if (title.length() > 0) {
                queryTitle.append('%');
                for (int i = 0; i < title.length(); i++) {
                    char c = title.charAt(i);
                    if (c == '%' || c == '_') {
                        queryTitle.append('\\');
                    }
                    queryTitle.append(c);
                }
                // Pattern.quote makes regex metacharacters in the title literal. The whole name
                // must match, so "Baseline 2 (3) copy" or "Other Baseline 2 (3)" add no number
                // even though the LIKE query returns them.
                pattern = Pattern.compile(" *" + Pattern.quote(title)+ " *\\(( *\\d+ *)\\) *");
            } else {
                pattern = Pattern.compile(" *\\(( *\\d+ *)\\) *");
            }
            // The trailing "%(%)" only asks for a '(' somewhere after the title. The closing part
            // of the pattern is not a literal ')', so the regex, not the query, enforces the "(N)"
            // suffix form.
            queryTitle.append("%(%)");
            String inputTitle = queryTitle.toString(); 
            // Numbering starts at 1, so a title with no numbered siblings always gets "(1)" and
            // never "(0)". A title that is taken only in its bare form also gets "(1)".
            int suggestedVal = 1;
            /*
             * Fetch all configurations name in which provide title is sub-string and have some numeric
             * suffix. Escape character is \. 
             */
            BaseConfigurationQueryModel.ConfigurationQueryModel queryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
            IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);
            
            // The three filters consume their arguments in the order component, type, LIKE string,
            // which must match the argument array passed to queryData below.
            IPredicate filter = queryModel.component()._eq(query.newItemHandleArg())
                               ._and(queryModel.type()._eq(query.newEnumArg()))
                               ._and(queryModel.name()._like(query.newStringArg(), '\\'));
            query.filter(filter);
            query.select(new ISelectionElement[] {queryModel.name()});
            
            // The set stays null until a suffix of at least 1 is found, so the gap search below is
            // skipped when nothing matched.
            Set<Integer> names = null;
            IDataQueryResult queryResult = getServerQueryService().queryData( query, new Object[] {component, type, inputTitle});
            try {
                while ( queryResult.hasNext() ) {
                    String value = queryResult.nextDataRow().getString(0);
                    Matcher m = pattern.matcher(value);
                    // The group has only digits and spaces, so the parsed value is never negative.
                    // A run of digits past Integer.MAX_VALUE makes parseInt throw
                    // NumberFormatException out of this method.
                    if(m.matches()) {
                        // the captured group may carry spaces around the digits
                        int curVal = Integer.parseInt(m.group(1).trim());
                        // A suffix of 0 fails this check and is never stored, since suggestedVal
                        // is still 1 at this point. Duplicate suffixes collapse in the set.
                        if (curVal >= suggestedVal) {
                            if (names == null) {
                                names = new HashSet<Integer>();
                            }
                            names.add(curVal);
                        }
                    }
                }
            } finally {
                // The result is closed in finally, so the cursor is released even when a row fails
                // to parse.
                queryResult.close();
            }
            
            if (names != null) {
                // Sorting lets one forward pass find the smallest free number. For example, {1, 2,
                // 4} gives 3, {3, 4, 5} gives 1 at once, and {1, 2, 3} gives 4.
                List<Integer> namesList = new ArrayList<Integer>(names);
                Collections.sort(namesList);
                for (int name :namesList) {
                    // The first stored value above the running candidate proves a gap, so the
                    // candidate is free and the search stops.
                    if (name > suggestedVal) {
                        break;
                    }
                    suggestedVal = suggestedVal + 1;
                }
            }
            
            // An empty title yields just "(N)" without a leading space. Otherwise the result is
            // "title (N)", built from the trimmed title.
            if (title.length() == 0) {
                return String.format("(%d)", suggestedVal);
            }
            return String.format("%s (%d)", title, suggestedVal);
        } finally {
            updateInternalCounter("getUniqueTitle", counterStartTime);
        }
    }

    // Records a completed deliver from the parent baseline into a new stream, then queues
    // "DeliveredChangeUpdatesAsyncTask" to run after the outermost transaction, keyed by the saved
    // session's id. The asserts require a stream whose parent is that baseline.
    private void initiateDeliveredChangeUpdates(Configuration newStream, Configuration parentBaseline)
            throws TeamRepositoryException {
        assert newStream != null;
        assert newStream.isStream();
        assert parentBaseline != null;
        assert parentBaseline.isBaseline();
        assert newStream.getParent().getItemId().equals(parentBaseline.getItemId());
        
        DeliverSession deliverSession = (DeliverSession)IItemType.IRegistry.INSTANCE.getItemType(
                VvcmodelPackage.eINSTANCE.getDeliverSession().getName(), "com.ibm.team.vvc").createItem();
        
        // The session takes the stream's creation time, so the recorded deliver dates from when
        // the stream was created rather than from this call.
        deliverSession.setCreationTime(newStream.getCreationTime());
        deliverSession.setContextId(IContext.PUBLIC);
        deliverSession.setType(DeliverOperationType.DELIVER_LITERAL);
        deliverSession.setSource(parentBaseline);
        deliverSession.setTarget(newStream);
        deliverSession.setTitle(newStream.getName());
        deliverSession.setState(DeliverSessionState.DELIVERED_LITERAL);
        
        // The save must come first, because the task input below reads the session's item id.
        getRepositoryItemService().saveItem(deliverSession);
        
        DeliveredChangeUpdatesTaskInput taskInput =
                new DeliveredChangeUpdatesTaskInput(deliverSession.getItemId().getUuidValue());
        
        // The task is queued rather than run here, so it only runs after the outermost transaction
        // ends.
        getInternalTransactionService().queuePostOutermostTransactionTask(
                "com.ibm.team.repository.vvc", "DeliveredChangeUpdatesAsyncTask", new EObject[] {taskInput});
    }

    public String getConfigurationTitle(String configurationId) throws TeamRepositoryException {
        long counterStartTime = startCounter();

        try {
            if ( configurationId == null ) {
                throw new IllegalArgumentException("configurationId must not be null");
            }
            
            // The name is read from the cache manager. A null from the cache is reported as
            // ItemNotFoundException, not as a null return.
            Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null) {
                throw new ItemNotFoundException("configurationId does not exist: " + configurationId);
            }
            return configuration.getName();
        } finally {
            updateExternalCounter("getConfigurationTitle", counterStartTime);
        }
    }

    public String getComponent(String configurationId) throws TeamRepositoryException{
        long counterStartTime = startCounter();
        try {
            if(configurationId == null) {
                throw new TeamRepositoryException("configurationId is null");
            }
            // The configuration is loaded with the helper's flag set to true. A configuration that
            // has no component is reported as a TeamRepositoryException, while a component missing
            // from the cache is reported as ItemNotFoundException.
            Configuration configuration = getConfigurationFromCache(configurationId, "configuration", true, null, null);
            IComponentHandle componentHandle = configuration.getComponent();
            if(componentHandle == null) {
                throw new TeamRepositoryException("configuration has no component: "+configuration);
            }
            Component component = cacheManager.getComponentFromCache(componentHandle);
            if (component == null) {
                throw new ItemNotFoundException("component does not exist: "+componentHandle);
            }
            return component.getId();
        } finally {
            updateExternalCounter("getComponent", counterStartTime);
        }
    }

    // Looks a component up by its id with a database query that bypasses the cache. It returns
    // null when no component exists and throws when more than one has the same id. The returned
    // item is fetched in full.
    public Component getInternalComponent(String componentId) throws TeamRepositoryException {
        
        long counterStartTime = startCounter();
        try {
            if ( componentId == null ) {
                throw new IllegalArgumentException("componentId must not be null");
            }
            
            IComponentHandle componentHandle = null;
            
            BaseComponentQueryModel.ComponentQueryModel queryModel = BaseComponentQueryModel.ComponentQueryModel.ROOT;
            IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
            query.filter(queryModel.id()._eq(query.newStringArg()));
            
            IItemQueryResult queryResult = getServerQueryService().queryItems(query, new String[] { componentId });
            try {
                if ( queryResult.hasNext() ) componentHandle = (IComponentHandle)queryResult.nextHandle();
                // A second row means the id is not unique, and the method fails rather than
                // picking one of the components.
                if ( queryResult.hasNext() ) throw new TeamRepositoryException("Too many components found for " + componentId);
            } finally {
                queryResult.close();
            }
            return componentHandle == null ? null : (Component)getRepositoryItemService().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
            
        } finally {
            updateInternalCounter("getInternalComponent", counterStartTime);
        }
    }

    // Arguments are added in the same order as their placeholders: archived, then the optional
    // name pattern, then a single project area UUID. The multi-area case uses an _in predicate
    // with the values inline, so it adds no argument.
    public List<IComponentHandle> queryComponents(List<UUID> inProjectAreas, String partialName, boolean isArchived, ComponentOrderBy orderBy, OrderByDirection direction)
            throws TeamRepositoryException {
        
        long counterStartTime = startCounter();
        
        try {
            BaseComponentQueryModel.ComponentQueryModel queryModel = BaseComponentQueryModel.ComponentQueryModel.ROOT;
            IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
            List<Object> args = new ArrayList<Object>(3);
            IPredicate filter = queryModel.archived()._eq(query.newBooleanArg());
            args.add(isArchived);
            if (partialName != null) {
                filter = filter._and(queryModel.name()._ignoreCaseLike(query.newStringArg(), '\\'));
                // The partial name is escaped and wrapped in '%' on both sides, so it matches
                // anywhere in the name, ignoring case.
                String likeName = '%' + escapeLike(partialName) + '%';
                args.add(likeName);
            }
            
            // An empty list of project areas returns no components, except on a server run with
            // the system property com.ibm.team.repository.testMode. There the project area filter
            // is dropped and every area is searched.
            if (inProjectAreas.isEmpty()) {
                if (isUnitTestServer()) {
                    // no change to query
                } else {
                    return Collections.emptyList();
                }
            } else if (inProjectAreas.size() == 1) {
                filter = filter._and(queryModel.projectAreaId()._eq(query.newUUIDArg()));
                args.add(inProjectAreas.get(0));
            } else {
                UUID[] projectArray = inProjectAreas.toArray(new UUID[inProjectAreas.size()]);
                filter = filter._and(queryModel.projectAreaId()._in(projectArray));
            }
                
            if(orderBy != null) {
                switch (orderBy) {
                case NAME:
                    // A non-null orderBy needs a non-null direction, otherwise this throws
                    // NullPointerException.
                    direction.orderByUsingLocale(query, queryModel.name());
                    break;
                case MODIFIED:
                    direction.orderBy(query, queryModel.modified());
                    break;
                default:
                    throw new IllegalArgumentException();
                }
            }
                                   
                query.filter(filter);
            
            IItemQueryResult queryResult = getServerQueryService().queryItems(query, args.toArray());
            IItemHandle[] handles = queryResult.toHandleArray();
            List<IComponentHandle> results = new ArrayList<IComponentHandle>(handles.length);
            for (IItemHandle handle : handles) {
                results.add((IComponentHandle)handle);
            }
            return results;
            
        } finally {
            updateInternalCounter("queryComponents", counterStartTime);
        }
    }

    // The system property is read once and cached. Changing the property later has no effect while
    // this service instance lives. Two threads may both read it on first use, which gives the same
    // value.
    private boolean isUnitTestServer() {
        Boolean value = testMode.get();
        if (value == null) {
            String val = "com.ibm.team.repository.testMode";
            value = Boolean.getBoolean(val);
            testMode.set(value);
        }
        
        return value;
    }

    public List<IComponent> fetchComponents(Collection<? extends IComponentHandle> componentHandles) throws TeamRepositoryException {
        long counterStartTime = startCounter();
        try {
            // A null collection throws NullPointerException. Each result is cast to IComponent, so
            // every handle must refer to a component.
            IItemHandle[] componentHandleArray = componentHandles.toArray(new IItemHandle[componentHandles.size()]);            
            IItem[] components = getRepositoryItemService().fetchItems(componentHandleArray, IRepositoryItemService.COMPLETE);

            List<IComponent> results = new ArrayList<IComponent>(components.length);
            for (IItem item : components) {
                results.add((IComponent)item);
            }
            return results;
        } finally {
            updateInternalCounter("fetchComponents", counterStartTime);
        }
    }

    // A null projectArea searches all areas, unlike queryComponents where an empty list returns
    // nothing. The handles found are fetched in full in one call.
    public List<IComponent> fetchComponents(UUID projectArea, String partialName, boolean isArchived) throws TeamRepositoryException {
        long counterStartTime = startCounter();
        
        try {
            BaseComponentQueryModel.ComponentQueryModel queryModel = BaseComponentQueryModel.ComponentQueryModel.ROOT;
            IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
            List<Object> args = new ArrayList<Object>(3);
            IPredicate filter = queryModel.archived()._eq(query.newBooleanArg());
            args.add(isArchived);
            
            if (partialName != null) {
                filter = filter._and(queryModel.name()._ignoreCaseLike(query.newStringArg(), '\\'));
                String likeName = '%' + escapeLike(partialName) + '%';
                args.add(likeName);
            }
            
            if (projectArea != null) {
                filter = filter._and(queryModel.projectAreaId()._eq(query.newUUIDArg()));
                args.add(projectArea);
            }
                    
            query.filter(filter);
            
            IItemQueryResult queryResult = getServerQueryService().queryItems(query, args.toArray());
            IItem[] components = getRepositoryItemService().fetchItems(queryResult.toHandleArray(), IRepositoryItemService.COMPLETE);
            List<IComponent> results = new ArrayList<IComponent>(components.length);
            for (IItem component : components) {
                results.add((IComponent)component);
            }
            return results;
            
        } finally {
            // The time is recorded under the name "queryComponents", so it is counted together
            // with the other query method.
            updateInternalCounter("queryComponents", counterStartTime);
        }
    }

    public UUID getAssociatedContext(String componentId) throws TeamRepositoryException {
        long counterStartTime = startCounter();
        try {
            if (componentId == null) {
                throw new TeamRepositoryException("componentId is null");
            }
            
            // The project area comes from the cached component. A component with no area returns
            // null, while a missing component throws.
            Component component = cacheManager.getComponentFromCache(componentId);
            if (component == null) {
                throw new ItemNotFoundException("No component associated with the componentId: " + componentId);
            }
            return component.getProjectAreaId();
        } finally {
            updateExternalCounter("getAssociatedContext", counterStartTime);
        }
    }

    public void setAssociatedContext(String componentId, final UUID associatedContext) throws TeamRepositoryException {
        long counterStartTime = startCounter();
        try {
            if (componentId == null) {
                throw new TeamRepositoryException("componentId is null");
            }
    
            // The component is loaded from the database rather than the cache, so the working copy
            // is based on the current stored state.
            final Component component = getInternalComponent(componentId);
            if (component == null) {
                throw new ItemNotFoundException("Component does not exist: " + componentId);
            }
    
            final UUID oldAssociatedContext = component.getProjectAreaId();
            debug("Changing context of component %s from %s to %s", component, oldAssociatedContext, associatedContext);
    
            // The update runs through runInTransaction with DEFAULT_MAX_RETRIES as its first argument.
            runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
                public Void run() throws TeamRepositoryException {
                    Component workingCopy = (Component) component.getWorkingCopy();
                    workingCopy.setProjectAreaId(associatedContext);
                    getRepositoryItemService().saveItem(workingCopy);
                    // When both the old and new context are null, nothing in the context caches
                    // changes, so no invalidation is queued.
                    if (associatedContext != null || oldAssociatedContext != null) {
                        getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(
                                new IPostOutermostTransactionSyncExecutor() {
    
                            public void transactionFailed() {
                                // ignore
                            }
    
                            // The caches are cleared only after a committed outermost transaction
                            // that wrote data. A failed or read-only transaction leaves the caches
                            // alone, so readers never see a change that was not stored.
                            public void transactionSucceeded(boolean wasReadOnly) {
                                if (!wasReadOnly) {
                                    // The component is dropped from both the old and the new
                                    // context listing, and its own cache entry is invalidated too.
                                    if (oldAssociatedContext != null)
                                        cacheManager.invalidateContextCache(oldAssociatedContext);
                                    if (associatedContext != null)
                                        cacheManager.invalidateContextCache(associatedContext);
                                    cacheManager.invalidateComponent(component);
                                }
                            }
                        });
                    }
                    return null;
                }
            });
        } finally {
            updateExternalCounter("setAssociatedContext", counterStartTime);
        }
    }

    public IComponent getComponentByUri(String componentUri) throws TeamRepositoryException { 
        if (componentUri == null) {
            throw new IllegalArgumentException("componentUri must not be null");
        }
        
        // The URI is passed as the component id for the lookup. A null result becomes
        // ItemNotFoundException.
        IComponent component = getInternalComponent(componentUri);
        if (component == null ) {
            throw new ItemNotFoundException( componentUri );
        }
        return component;
    }

    public Collection<String> getAllComponents(UUID associatedContext) throws TeamRepositoryException {
        long counterStartTime = startCounter();
        try {
            Collection<String> componentList = null;
            // Components with a context are read from the cache. Components with no context are
            // read by a database query that returns null, not an empty list, when none exist.
            if (associatedContext != null) {
                componentList = cacheManager.getComponentsFromCache(associatedContext);
            } else {
                componentList = getAllComponentsWithoutContext();
            }
            return componentList;
        } finally {
            updateExternalCounter("getAllComponents", counterStartTime);
        }
        
    }

    private Collection<String> getAllComponentsWithoutContext() throws TeamRepositoryException {
        BaseComponentQueryModel.ComponentQueryModel componentQueryModel = BaseComponentQueryModel.ComponentQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY
                .newInstance(BaseComponentQueryModel.ComponentQueryModel.ROOT);

        query.filter(componentQueryModel.projectAreaId()._isNull());
        query.select(componentQueryModel.id());
        Collection<String> componentsList  = new ArrayList<String>();
        IDataQueryResult dbQueryResult = getServerQueryService().queryData(query, new Object[0]);
        try {
            while (dbQueryResult.hasNext()) {
                IDataRow dataRow = dbQueryResult.nextDataRow();
                String componentId = dataRow.getString(0);
                componentsList.add(componentId);
            }
        } finally {
            dbQueryResult.close();
        }
        // A caller of getAllComponents(null) must handle a null result.
        return componentsList.size() == 0 ? null : componentsList;
    }

    public void registerParticipant(LocalConfigurationManagementParticipant participant) throws TeamRepositoryException {
        long counterStartTime = startCounter();
        try {
            
            if ( participant == null ) {
                throw new TeamRepositoryException("Illegal value for participant: null");
            }
            // Only one participant is kept. A later registration replaces the earlier one, and
            // null is rejected.
            localConfigurationParticipant = participant;
        } finally {
            updateExternalCounter("registerParticipant", counterStartTime);
        }
    }

    public LocalConfigurationManagementParticipant getParticipant() throws TeamRepositoryException {
        long counterStartTime = startCounter();
        try {
            // This returns null until a participant has been registered.
            return localConfigurationParticipant;
        } finally {
            updateInternalCounter("getParticipant", counterStartTime);
        }
    }

	// The query returns current versions of one configuration created at or after a given time.
	// The selected columns, in order, are: concept, version, storage, change set id and deleted
	// flag; queryForRecentVersions reads them by these positions.
	private  IDataQuery getDataQueryVersionsByConfigurationAndModified() {
		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		query.filter(model.configuration()._eq(query.newItemHandleArg())
						._and(model.creationTime()._gtOrEq(query
								.newDateTimeArg())).
								_and(model.current()._isTrue()));
		query.select(new ISelectionElement[] {
		model.concept(),
		model.version(),
		model.storage(),
		model.changeSet().id(),
		model.deleted() });
		return query;
	}

	// Maps each concept to its most recent current version since sinceTimestamp, a millisecond
	// epoch value. If several rows share a concept, the last row read wins. The result is closed
	// even when reading a row fails.
	private Map<String, IVersionInfo2> queryForRecentVersions(Configuration configuration, long sinceTimestamp)
			throws TeamRepositoryException {

		Timestamp since = new Timestamp(sinceTimestamp);

		IDataQueryResult result = getServerQueryService().queryData(
				getDataQueryVersionsByConfigurationAndModified(),
				new Object[] { configuration.getItemHandle(), since  });
		try {
			Map<String, IVersionInfo2> conceptMap = new HashMap<String, IVersionInfo2>();
			while (result.hasNext()) {
				IDataRow row = result.nextDataRow();
				boolean deleted = row.getBoolean(4);
				if (LOGGER.isDebugEnabled()) {
					debug("VersionsByConfigurationAndModified - concept: %s | version: %s | storage: %s | changeSet: %s | isDeleted: %s", 
							row.getString(0), row.getString(1), row.getString(2), row.getString(3), deleted);
				}
				
				// A deleted row keeps only its change set id; version and storage are null.
				VersionInfo2 versionInfo = new VersionInfo2(deleted ? null : row.getString(1),
						deleted ? null : row.getString(2), row.getString(3)); // version and storage are null when deleted
				conceptMap.put(row.getString(0), versionInfo);
			}

			return conceptMap;
		} finally {
			result.close();
		}
	}

	// Returns the change set handle for this update and writes its id into changeSetId[0], which
	// works as an output parameter. A change set configuration must already have its change set in
	// the cache, or the call fails. Any other configuration gets a new committed change set,
	// titled with the creation time when no title is given.
	private IChangeSetHandle handleChangeSet(Configuration configuration, String title,
			Timestamp creationTime, String[] changeSetId, IContributorHandle creator) throws TeamRepositoryException {
		
		IChangeSetHandle changeSetHandle = null;
		
		if (configuration.isChangeSet()) {
			// find changeset by configuration id
			ChangeSet changeSet = cacheManager.getChangeSetFromCache(configuration.getId());
			if (changeSet == null) {
				throw new TeamRepositoryException(
						"There is no explicit changeset associated with this change set configuration: " //$NON-NLS-1$
								+ configuration.getId());
			}
			changeSetHandle = (IChangeSetHandle) changeSet.getItemHandle();
			changeSetId[0] = changeSet.getId();

		} else {
			String changeSetTitle = null;
			if (title == null) {
				changeSetTitle = "Implicit changeset generated by system " + creationTime.toString(); //$NON-NLS-1$
			} else {
				changeSetTitle = title;
			}

			ChangeSet changeSet = (ChangeSet) (ChangeSet.ITEM_TYPE.createItem());
			// The change set id is the public repository URL followed by "cm/changeset/" and the
			// new item's UUID.
			String id = getPublicRepositoryURL()+"cm/changeset/"+changeSet.getItemId().getUuidValue(); //$NON-NLS-1$
			changeSet.setId(id);
			changeSetId[0]=changeSet.getId();
			changeSet.setCreationTime(creationTime);
			if (creator != null) {
				changeSet.setCreator(creator);
			}
			
			changeSetHandle = internalPopulateAndSaveChangeSet(changeSet, configuration, changeSetTitle, false, ChangeSetState.COMMITTED_LITERAL);
		}

		return changeSetHandle;
	}

	@SuppressWarnings("nls")
	private Timestamp handleNewVersions(Configuration configuration, Timestamp creationTime,
			Map<String, IVersionInfo> addedVersions, ConceptFilters conceptFilter,
			Map<String, Version> previousMergeVersions, Map<String, VersionInfoInternal> currentVersions,
			ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig, IChangeSetHandle changeSetHandle, 
			Timestamp oldestTime)
			throws TeamRepositoryException {

		// handle added
		if (addedVersions != null && !addedVersions.isEmpty()) {
			// Holds the oldest time reported by handlePreviousVersion across all added concepts;
			// it is returned unchanged when nothing is added.
			Timestamp resultOldestTime = oldestTime;
			
			//Since we are going to update the configuration, first we need to acquire the locks for the concepts we want
			//to update
			Map<String, ConfigurationUpdateLockManager.ConceptConfigTuple> locks =
				lockManager.acquireLocks(addedVersions.keySet(), configuration.getId());				
			
			// Each lock is removed from the map as soon as its concept is saved, so the outer
			// finally releases only the locks still held after a skip, continue or exception.
			try{
				//We already have the lock for all of the concepts we will lock in this transaction
				Map<String, VersionInfoInternal> latestCurrentVersions = Collections.emptyMap();
				if (!addedVersions.isEmpty()) {
					/* Get current versions from the cache manager for the concepts
					   not yet updated in this session.
					 */

					Set<String> concepts = new HashSet<String>(addedVersions.size() / 2);

					// Concepts already written earlier in this session are looked up in
					// localUpdatesInConfig instead, so the cache is queried only for concepts not
					// yet touched.
					for (String concept : addedVersions.keySet()) {
						// exclude those already dealt with in the same session
						if (localUpdatesInConfig.get(concept) == null)
							concepts.add(concept);
					}

					if (!concepts.isEmpty()) {
						Map<String, VersionInfoInternal> tempCurrentVersions =
							cacheManager.getInternalCurrentVersionsForConcepts(configuration.getId(), concepts, true, false, true);
						// The cache lookup can return null values for concepts with no current
						// version; those are dropped so a missing entry and a null entry mean the
						// same thing below.
						if (!tempCurrentVersions.isEmpty()) {
							/* filter out null entries */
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

				// go
				for (Map.Entry<String, IVersionInfo> addedVersionEntry : addedVersions.entrySet()) {
					String concept = addedVersionEntry.getKey();
					IVersionInfo versionInfo = addedVersionEntry.getValue();

					// Null concepts and incomplete version infos are logged and skipped rather
					// than failing the whole update.
					if (concept == null) {
						error("The added concept URL received in update configuration is null"); //$NON-NLS-1$
						continue;
					}

					if (versionInfo == null || versionInfo.getVersion() == null || versionInfo.getStorage() == null) {
						error("The added version info received in update configuration is null"); //$NON-NLS-1$
						continue;
					}

					VersionInfoInternal currentVersionForConcept = currentVersions.get(concept);
					// In a change set configuration, re-adding the version that is already active
					// is skipped, but only if the concept is also found in the
					// concept-to-configuration cache; otherwise a new version row is still
					// written.
					if (configuration.isChangeSet() && currentVersionForConcept != null
							&& currentVersionForConcept.version.equals(versionInfo.getVersion())) {
						// the add version does not change the active version; skip it if the concept is already in the configuration
						
						// we use conceptToConfigVersionCache to check if a concept is in the configuration. 
						VersionInfoInternal versionInfoInternal = cacheManager.getConceptToConfigVersionCache().getVersionInfoInternal(concept, configuration);
						
						if( versionInfoInternal != null){
							if (LOGGER.isDebugEnabled()) {
								debug(" The concept %s is already up to date", concept);//$NON-NLS-1$
								debug(" The current active version is %s", currentVersionForConcept.getVersion());//$NON-NLS-1$
							}

							continue;
						}
					}

					Version version = (Version) (VERSION_ITEM_TYPE.createItem());
					version.setContextId(IContext.PUBLIC);
					version.setConfiguration(configuration);
					version.setConcept(concept);
					version.setCurrent(true);
					version.setInternal(false);
					version.setIgnored(false);
					
					// Migration version infos carry their own creation time, creator and
					// unreferenced and deleted flags; a deleted one stores the deleted marker's
					// version and storage instead of the values passed in.
					if (versionInfo instanceof MigrationVersionInfo) {
						MigrationVersionInfo imvi = (MigrationVersionInfo) versionInfo;
						
						// creation time and creator come from the migration version info
						version.setCreationTime(imvi.getCreationTime());
						version.setCreator(imvi.getCreator());
						
						// copy over unreferenced flag
						version.setUnreferenced(imvi.isUnreferenced());
						
						// copy over deleted flag
						boolean deleted = imvi.isDeleted();
						version.setDeleted(deleted);
						if (deleted) {
							// if deleted, set deleted marker
							version.setVersion(LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion());
							version.setStorage(LocalConfigMgmtCacheManager.DELETED_MARKER.getStorage());
						} else {
							// not deleted
							version.setVersion(versionInfo.getVersion());
							version.setStorage(versionInfo.getStorage());
						}
						
					} else {
						// creation time and creator come from server information for "normal" version event flow
						version.setVersion(versionInfo.getVersion());
						version.setStorage(versionInfo.getStorage());
						version.setCreationTime(creationTime);
						version.setCreator(getAuthenticatedContributor());
						version.setDeleted(false);
					}
					
					// Without a concept filter every version stays non-internal and non-ignored,
					// as set above.
					if (conceptFilter != null) {
						version.setInternal(conceptFilter.isConceptInternal(concept));
						version.setIgnored(conceptFilter.isConceptIgnored(concept));
					}
					// do not attach the changeset if it's an internal concept
					if (!version.isInternal() && changeSetHandle != null) {
						version.setChangeSet(changeSetHandle);
					}

					VersionHandle newVersionHandle = null;
					try {
						// A concept updated earlier in this session takes its previous version
						// from the session map, because the cache may not yet reflect that write.
						VersionInfoInternal prevVersion = localUpdatesInConfig.get(concept);
						if (prevVersion != null) {
							// concept has already received an add or update (within the current session)
							currentVersionForConcept = prevVersion;
						} else {
							// first update of this concept in the session: use the version fetched above
							currentVersionForConcept = latestCurrentVersions.get(concept);
						}
						Version prevMergeVersion = previousMergeVersions == null ? null : previousMergeVersions.get(concept);
						resultOldestTime = handlePreviousVersion(currentVersionForConcept, prevMergeVersion, version, configuration, resultOldestTime);

						newVersionHandle = saveVersion(version);
					} finally {
						//Release the lock so that update configuration on other addedConcepts can have the lock
						ConfigurationUpdateLockManager.ConceptConfigTuple lock = locks.remove(concept);
						lockManager.releaseLock(lock);
					}

					// add to update map
					localUpdatesInConfig.put(version.getConcept(), new VersionInfoInternal(version.getVersion(), version.getStorage(),
							version.getCreationTime(), newVersionHandle.getItemId(), version.isInternal(), version.isIgnored()));
				}
				return resultOldestTime;
			}finally{
				lockManager.releaseLocks(locks.values());
			}
		}
		return oldestTime;
	}

	// Marks the version as current and saves it. A database integrity constraint violation during
	// the save is turned into a StaleDataException, so that runInTransaction can treat it as stale
	// data and retry when stale data retries are enabled; other failures are rethrown as they are.
	private Version saveVersion(Version version) throws TeamRepositoryException {
		version.setCurrentUuid();
		try {
			return getRepositoryItemService().saveItem(version);
		} catch (InternalRepositoryException exception) {
			// An integrity constraint violation is reported as a stale data exception.
			Throwable cause = exception.getCause();
			if (isSQLIntegrityConstraintViolationException(cause)) {
				throw new StaleDataException(cause);
			} else {
				throw exception;
			}
		}
	}

	// Only SQL exceptions are checked, and the database provider decides whether the error is a
	// constraint violation.
	private boolean isSQLIntegrityConstraintViolationException(Throwable exception) {
		if (exception instanceof SQLException){
			IDbProvider dbProvider = getService(IComponentMetadataProviderManagerService.class).getDbProvider();
			return dbProvider.isIntegrityConstraintViolationException((SQLException)exception);
		}
		return false;
	}

	@SuppressWarnings("unused")
	private VersionHandle saveVersionInTxn(Version version)
			throws TeamRepositoryException {
		version.setCurrentUuid();
		return (VersionHandle) getRepositoryItemService().saveItemInTxn(
				version);
	}

	// Writes a deleted-marker version for each removed concept and returns the oldest time
	// reported by handlePreviousVersion, or oldestTime when there is nothing to remove.
	private Timestamp handleRemovedConcepts(Configuration configuration, Timestamp creationTime,
			Collection<String> removedConcepts, ConceptFilters conceptFilter,
			Map<String, Version> previousMergeVersions, Map<String, VersionInfoInternal> currentVersions,
			ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig, IChangeSetHandle changeSetHandle,
			Timestamp oldestTime)
			throws TeamRepositoryException {
		if (removedConcepts != null && !removedConcepts.isEmpty()) {

			Timestamp resultOldestTime = oldestTime;
			for (String removedConcept : removedConcepts) {
				if (removedConcept == null) {
					error("The removed concept URL received in update configuration is null"); //$NON-NLS-1$
					continue;
				}

				VersionInfoInternal currentVersionForConcept = currentVersions.get(removedConcept);
				// In a change set configuration, removing a concept that is already deleted is
				// skipped only when the concept is also found in the concept-to-configuration
				// cache.
				if (configuration.isChangeSet()) {
					if (LocalConfigMgmtCacheManager.DELETED_MARKER.equals(currentVersionForConcept)) {
						// the remove does not change the active version; skip it if the concept is already in the configuration
						 
						// we use conceptToConfigVersionCache to check if a concept is in the configuration. 
						VersionInfoInternal versionInfoInternal = cacheManager.getConceptToConfigVersionCache().getVersionInfoInternal(removedConcept, configuration);
						
						if( versionInfoInternal != null)
							continue;
					}					
				}

				Version version = (Version) (VERSION_ITEM_TYPE.createItem());
				version.setContextId(IContext.PUBLIC);
				version.setConfiguration(configuration);
				version.setConcept(removedConcept);
				version.setVersion(LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion());
				version.setStorage(LocalConfigMgmtCacheManager.DELETED_MARKER.getStorage());
				version.setCurrent(true);
				version.setDeleted(true);
				version.setCreationTime(creationTime);
				version.setCreator(getAuthenticatedContributor());
				version.setInternal(false);
				version.setIgnored(false);
				if (conceptFilter != null) {
					version.setInternal(conceptFilter.isConceptInternal(removedConcept));
					version.setIgnored(conceptFilter.isConceptIgnored(removedConcept));
				}
				// do not attach the changeset if it's an internal concept
				if (!version.isInternal() && changeSetHandle != null) {
					version.setChangeSet(changeSetHandle);
				}
				VersionHandle newVersionHandle = null;
				// Unlike the add path, each removed concept is locked on its own, and its current
				// version is read again under the lock, replacing the value checked above.
				ConfigurationUpdateLockManager.ConceptConfigTuple key = lockManager.acquireLock(removedConcept, configuration.getId());
				try{
					// fetch the current version of the concept while holding the lock
					currentVersionForConcept = 
						cacheManager.getCurrentVersionForConcept(configuration.getId(), removedConcept);

					Version prevMergeVersion = previousMergeVersions == null ? null : previousMergeVersions.get(removedConcept);

					resultOldestTime = handlePreviousVersion(currentVersionForConcept, prevMergeVersion, version, configuration, resultOldestTime);
					newVersionHandle = saveVersion(version);
				}finally{
					lockManager.releaseLock(key);
				}

				// add the update configuration in current session to a map
				localUpdatesInConfig.put(version.getConcept(), new VersionInfoInternal(version.getVersion(), version.getStorage(), version.getCreationTime(), newVersionHandle.getItemId(), 
						version.isInternal(), version.isIgnored()));
			}
			return resultOldestTime;
		}
		return oldestTime;
	}

    /**
     * Updates the configuration.
     *
     * @return the id of the change set used, or null
     */
	@Override
	public String internalUpdateConfiguration(String configurationId, Map<String, IVersionInfo> addedVersions,
			Collection<String> removedConcepts, ConceptFilters conceptFilter,
			String title) throws TeamRepositoryException {

		// Times the call and updates the counter even when the update throws.
		long start = startCounter();
		try {
			return internalUpdateConfiguration(configurationId, addedVersions, removedConcepts, conceptFilter, title, null, null);
		} finally {
			updateInternalCounter("internalUpdateConfiguration", start); //$NON-NLS-1$
		}
	}

	private String internalUpdateConfiguration(String configurationId, Map<String, IVersionInfo> addedVersions,
			Collection<String> removedConcepts, ConceptFilters conceptFilter,
			String title, Timestamp changeSetCreationTime, IContributorHandle changeSetCreator) throws TeamRepositoryException {

		UnReferencedVersionsToConsider result = internalUpdateThatReturnsBackgroundJobData(configurationId,
				addedVersions, removedConcepts, conceptFilter, null, title, false, changeSetCreationTime, changeSetCreator);
		// A null result means no change set id is reported.
		return result!=null ? result.changeSetId : null;
	}

    /**
     * Updates the configuration and returns the data for the background job.
     */
	@Override
	public UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(String configurationId,
			Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts, ConceptFilters conceptFilter,
			Map<String, Version> previousMergeVersions, String title,
			boolean isUpdateDuringDelivery) throws TeamRepositoryException {

		long start = startCounter();
		try {
			return internalUpdateThatReturnsBackgroundJobData(configurationId, addedVersions, removedConcepts, conceptFilter, previousMergeVersions, title, isUpdateDuringDelivery, null, null);
		} finally {
			updateInternalCounter("internalUpdateThatReturnsBackgroundJobData", start); //$NON-NLS-1$
		}
	}

    // Runs the runnable in a transaction, retrying up to maxRetries times on retryable database
    // failures, and on stale data only when retryOnStaleData is set. retryCount starts at -1, so
    // the first failure makes it 0; with maxRetries 2 the runnable runs at most three times when
    // rethrowIfMaxRetriesReached stops once the count reaches the limit. A negative limit is
    // rejected before any attempt.
    private <T> T runInTransaction(int maxRetries, boolean retryOnStaleData,
            boolean readOnly, ITransactionRunnable<T> runnable)
            throws TeamRepositoryException {
        if (maxRetries < 0) {
            throw new IllegalArgumentException("maxRetries must be at least 0"); //$NON-NLS-1$
        }

        int retryCount = -1;
        while (true) {
            try {
                return getTransactionService().runInTransaction(
                        readOnly, runnable);
            } catch (StaleDataException e) {
                if (!retryOnStaleData) {
                    debug("Rethrowing after %d retries: %s", retryCount + 1, e); //$NON-NLS-1$
                    throw e;
                }
                rethrowIfMaxRetriesReached(++retryCount, maxRetries, e);
            } catch (RetryableDatabaseException e) {
                rethrowIfMaxRetriesReached(++retryCount, maxRetries, e);
            } catch (UncheckedRepositoryException e) {
                // A retryable database failure can arrive wrapped in an
                // UncheckedRepositoryException; only its cause decides whether to retry, and any
                // non-retryable cause is rethrown unwrapped at once.
                TeamRepositoryException cause = e.getCause();
                if (cause == null) {
                    throw new TeamRepositoryException(
                            "UncheckedRepositoryException has no cause", e); //$NON-NLS-1$
                }
                if (!(cause instanceof RetryableDatabaseException)) {
                    debug("Rethrowing non-retryable after %d retries: %s", //$NON-NLS-1$
                            retryCount + 1, cause);
                    throw cause;
                }
                rethrowIfMaxRetriesReached(++retryCount, maxRetries, cause);
            }
        }
    }

	// Logs a retry while count is below max and rethrows exc once count reaches max, so with max 5
	// the fifth failure is propagated.
	private <T extends Exception> void rethrowIfMaxRetriesReached(int count, int max, T exc) throws T {
		// Below the maximum the retry is only logged; once it is reached the exception is rethrown.
		if (count < max) {
			debug("Retrying after %d retries: %s", count, exc);
		}
		else {
			debug("Rethrowing after %d retries: %s",  count, exc);
			throw exc;
		}
	}

	// Applies the version additions and concept removals to one configuration in a single
	// transaction, creating a change set unless all concepts are internal. It returns the data for
	// the background job, or null if nothing changed.
	private UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(String configurationId,
			Map<String,IVersionInfo> addedVersions,
			Collection<String> removedConcepts,
			ConceptFilters conceptFilter,
			Map<String,Version> previousMergeVersions,
			String title,
			boolean isUpdateDuringDelivery,
			Timestamp changesetCreationTime,
			IContributorHandle changesetCreator
		) throws TeamRepositoryException
	{
		long start = startCounter();
		try {
			if (configurationId == null)
				throw new TeamRepositoryException("configurationId must not be null");
			// One of the two inputs may be null but not both; an empty collection passes here and
			// is handled inside the transaction.
			if (addedVersions == null && removedConcepts == null)
				throw new TeamRepositoryException("either addedVersions or removedVersions must not be null");

			// Holders for the values that are set inside the transaction runnable.
			final UnReferencedVersionsToConsider result[] = new UnReferencedVersionsToConsider[1];
			final String changeSetId[] = new String[1];

			// The work runs in a transaction runnable, whose results travel out through the
			// one-element arrays above.
			runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
				public Void run() throws TeamRepositoryException
				{
					Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
					if (configuration == null)
						throw new ItemNotFoundException("Configuration not found: " + configurationId);
					// Archived configurations may only be updated during migration, and then with
					// a warning; otherwise the update is refused.
					if (isMigrationInProgress() && configuration.isArchived())
						LOGGER.warn("Allow updating Archived configuration: " + configuration.getId() + " during Migration.");
					else
					if (configuration.isArchived())
						throw new TeamRepositoryException("Configuration cannot be updated because it is archived: " + configurationId);

					if (configuration.isBaseline())
						throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable (baseline)");
					// A completed change set may still take updates during delivery; a baseline
					// never can.
					if (isImmutableChangeSet(configuration) && !isUpdateDuringDelivery)
						throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable (completed change set)");

					// Insertion order is kept, so added concepts come before removed ones. A
					// concept both added and removed appears once here.
					Set<String> allConcepts = new LinkedHashSet<String>(1);
					if (addedVersions != null && !addedVersions.isEmpty())
						allConcepts.addAll(addedVersions.keySet());
					if (removedConcepts != null && ! removedConcepts.isEmpty())
						allConcepts.addAll(removedConcepts);
					// Empty maps or collections on both sides end the update with no change set
					// and no queued tasks, and the method returns null.
					if (allConcepts.isEmpty())
						return null;

					final Timestamp creationTime = getNextTimestamp();
					boolean createChangeSet = true;
					// Internal concepts get no change set. A filter that defines internal concepts
					// needs either all touched concepts internal or none; a mix is rejected.
					if (conceptFilter != null && (conceptFilter.numberOfInternalConcepts() != 0)) {
						if(conceptFilter.areAllConceptsInternal(allConcepts)) {
							createChangeSet = false;
						}
						else {
							throw new InvalidMappingUpdateException("Can not mix and match internal and non-internal artifacts during update");
						}
					}
					// A caller-supplied changeset creation time takes precedence for the change
					// set; the version timestamps still use the fresh creationTime.
					IChangeSetHandle changeSetHandle = createChangeSet ? handleChangeSet(configuration, title,
							(changesetCreationTime != null ? changesetCreationTime : creationTime), changeSetId,
							changesetCreator) : null;
					Timestamp oldestTime = creationTime;

					ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig = new ConcurrentHashMap<String, VersionInfoInternal>();
					Map<String, VersionInfoInternal> currentVersions = cacheManager.getInternalCurrentVersionsForConcepts(configurationId,
							allConcepts, true, false, true);

					// Removals are processed before additions against the same currentVersions and
					// localUpdatesInConfig, and both thread oldestTime through.
					oldestTime = handleRemovedConcepts(configuration, creationTime, 
							removedConcepts, conceptFilter, previousMergeVersions, currentVersions, 
							localUpdatesInConfig, changeSetHandle, oldestTime);

					oldestTime = handleNewVersions(configuration, creationTime, 
							addedVersions, conceptFilter, previousMergeVersions, currentVersions, 
							localUpdatesInConfig, changeSetHandle, oldestTime);

					// Always true at this point, since the null check at entry rejects the case
					// where both inputs are null.
					if (removedConcepts != null || addedVersions != null) {
						if(! localUpdatesInConfig.isEmpty()) {
							// The cache is updated only when some version actually changed; the
							// background job data is still built and queued.
							cacheManager.handleCacheUpdates(configuration, localUpdatesInConfig);
						}
						UnReferencedVersionsToConsider updatedData = new UnReferencedVersionsToConsider(
								oldestTime, creationTime,
								configuration, changeSetHandle,
								changeSetId[0]);
						result[0] = updatedData;

						// This task and the dependency task below run only after the outermost
						// transaction, so they never see an uncommitted update.
						getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc",
								"CreateChangeEventForConfigUpdatesAsyncTask",
								new EObject[] { updatedData });
						
						// Dependencies are computed only for streams and only when a change set
						// was created; internal-only updates leave changeSetId[0] null.
						if (configuration.isStream() && changeSetId[0] != null) {
							List<String> changeSetIds = new ArrayList<String>(1);
							changeSetIds.add(changeSetId[0]);
							if (isMigrationInProgress()) {
								// during migration, change set dependencies are computed synchronously
								computeChangeSetDependencies(changeSetIds);
							}
							else {
								ChangeSetDependencyTaskInput input = new ChangeSetDependencyTaskInput(changeSetIds);
								getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc",
										"ChangeSetDependencyUpdatesAsyncTask",
										new EObject[] { input });
							}
						}
					}
					return null;
				};
			});
			// This is null when nothing was updated, which includes the case where every input
			// collection was empty.
			return result[0];
		}
		finally
		{
			updatePrivateCounter("internalUpdateThatReturnsBackgroundJobData", start);
		}
	}

	// Replaces oldVersionInfo's version in the history of newVersion and returns oldestTime, which
	// may now be earlier. With no previous version, oldestTime is returned unchanged.
	private Timestamp handlePreviousVersion(
			VersionInfoInternal oldVersionInfo, Version mergedVersion,
			Version newVersion, Configuration newVersionConfiguration,
			Timestamp oldestTime) throws TeamRepositoryException
	{
		if (oldVersionInfo == null)
			return oldestTime;
		boolean gotStaleDataException = false;
		VersionHandle oldVersionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, oldVersionInfo.itemId,
				null);
		Version oldVersion = null;
		// The loop runs at most twice: the first StaleDataException from saveVersion triggers one
		// refetch and retry, and any second one is rethrown.
		do
		{
			oldVersion = (Version) getRepositoryItemService().fetchItem(oldVersionHandle,
					IRepositoryItemService.COMPLETE);

			// If this version is not from this configuration 
			// then we cannot just attach it to this configuration
			UUID oldVersionConfigItemId = oldVersion.getConfiguration().getItemId();
			// Only the configuration that owns the old version may change it; a version owned by
			// another configuration is only linked as previous (and merge) version, is left
			// current, and does not move oldestTime.
			if (!oldVersionConfigItemId.equals(newVersionConfiguration.getItemId()))
			{
				// Add this version directly to new version so as to not modify
				// the version from other configuration
				newVersion.setPreviousVersion(oldVersion);
				if (mergedVersion != null)
					newVersion.setPreviousMergeVersion(mergedVersion);
				return oldestTime;
			}

			// This version is from this configuration so we need to mark this
			// version not as current and then add this version to new version
			Timestamp oldVersionTimestamp = oldVersion.getCreationTime();
			// oldestTime only moves back in time; it ends as the earliest creation time among
			// replaced versions of this configuration, or the transaction's creation time if none
			// is older.
			if (oldVersionTimestamp != null && oldVersionTimestamp.before(oldestTime))
				oldestTime = oldVersionTimestamp;
			try
			{
				// A version that is no longer current was already replaced by another writer since
				// the cache was read, so this is treated as stale data at once and is never
				// retried.
				if (!oldVersion.isCurrent())
				{
					gotStaleDataException = true;
					throw new StaleDataException("Save attempt failed for the version: " + oldVersion.getItemId());
				}
				// The fetched item is not changed in place; the working copy is marked not current
				// and saved.
				oldVersion = (Version) oldVersion.getWorkingCopy();
				oldVersion.setCurrent(false);
				oldVersionHandle = saveVersion(oldVersion);
				// In an open change set the new version takes over the old version's predecessor,
				// so repeated edits within one open change set leave a single entry in the history
				// instead of a chain.
				if (isOpenChangeSet(newVersionConfiguration))
				{
					// In an open change set the replaced version is skipped in the history.
					newVersion.setPreviousVersion(oldVersion.getPreviousVersion());
				}
				else
				{
					newVersion.setPreviousVersion(oldVersionHandle);
				}
				debug("Saved version state: %s", oldVersion);
				return oldestTime;
			}
			catch (StaleDataException e)
			{
				// Retry once with a freshly fetched version; a second stale data failure is rethrown.
				if (gotStaleDataException)
					throw e;
				debug("Save attempt failed for version state: %s", oldVersion);
				gotStaleDataException = true;
			}
		} while (true);
	}

	public IQueryFilterExecutor getQueryFilterExecutor(Collection<String> configIds) throws TeamRepositoryException {
		long start = startCounter();
		try {
			return cacheManager.getQueryFilterExecutor(configIds);
		}
		finally {
			updateInternalCounter("getQueryFilterExecutor", start);
		}
	}

	/**
	 * The version URI filter only lets an executor skip lookups; the executor of the cache manager
	 * looks every hit up, which gives the same answers.
	 */
	@Override
	public IQueryFilterExecutor getQueryFilterExecutorWithVersionUri(Collection<String> configIds, java.util.function.Predicate<String> isVersionUri) throws TeamRepositoryException {
		return getQueryFilterExecutor(configIds);
	}

	public void addDependency(String configurationId, final String dependencyId) throws TeamRepositoryException
	{
		long start = startCounter();
		try {
			if (configurationId == null)
				throw new IllegalArgumentException("configurationId is null");
			if (dependencyId == null)
				throw new IllegalArgumentException("dependencyId is null");
	
			// Final copy
			final String externalConfigurationId = configurationId;
			runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
	
				public Void run() throws TeamRepositoryException
				{
					Configuration configuration;
					// Outside migration only a stream can gain dependents; during migration a
					// baseline can too. The dependency itself may be any configuration type.
					if (isMigrationInProgress()) {
						// During Migration, baselines are accepted as well
						configuration = getConfigurationFromRepository(externalConfigurationId, "configuration", true, false, Type.StreamOrBaseline);
					} else {
						configuration = getConfigurationFromRepository(externalConfigurationId, "configuration", true, false, Type.Stream);
					}
					final Configuration dependency = getConfigurationFromRepository(dependencyId, "dependency", true, false, null);
					configuration = (Configuration) configuration.getWorkingCopy();
					// The same dependency is not checked for before adding, so calling this twice
					// adds it twice.
					configuration.getDependents().add(dependency);
					configuration = getRepositoryItemService().saveItem(configuration);
					// The cache is refreshed from the saved item, so it matches the stored state.
					cacheManager.handleReplaceConfiguration(configuration);
					return null;
				};
			});
		} finally {
			updateExternalCounter("addDependency", start);
		}
	}

	public void removeDependency(String configurationId, final String dependencyId) throws TeamRepositoryException
	{
		long start = startCounter();
		try {
			if (configurationId == null)
				throw new IllegalArgumentException("configurationId is");
			if (dependencyId == null)
				throw new IllegalArgumentException("dependencyId is null");
	
			// Final copy
			final String externalConfigurationId = configurationId;
			runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
	
				public Void run() throws TeamRepositoryException
				{
					Configuration configuration;
					if (isMigrationInProgress()) {
						// During Migration, baselines are accepted as well
						configuration = getConfigurationFromRepository(externalConfigurationId, "configuration", true, false, Type.StreamOrBaseline);
					} else {
						configuration = getConfigurationFromRepository(externalConfigurationId, "configuration", true, false, Type.Stream);
					}
					Configuration dependency = getConfigurationFromRepository(dependencyId, "dependency", true, false, null);
	
					configuration = (Configuration) configuration.getWorkingCopy();
					List<ConfigurationHandle> dependents = configuration.getDependents();
					// This removes every entry with the dependency's item ID, duplicates included;
					// when none match, the configuration is saved unchanged.
					for (Iterator<ConfigurationHandle> i = dependents.iterator(); i.hasNext();)
					{
						ConfigurationHandle configurationHandle = i.next();
						if (configurationHandle.getItemId().equals(dependency.getItemId()))
						{
							i.remove();
						}
					}
					Configuration updatedConfig = getRepositoryItemService().saveItem(configuration);
					cacheManager.handleReplaceConfiguration(updatedConfig);
					return null;
				};
			});
		} finally {
			updateExternalCounter("removeDependency", start);
		}
	}

	// Reads through getConfiguration rather than the cache and applies the same archived and type
	// checks as the cache lookups.
	private Configuration getConfigurationFromRepository(String configurationId,
			String name,
			boolean mustNotBeNull,
			Boolean archivedState,
			Type type) throws TeamRepositoryException
	{
		Configuration configuration = this.getConfiguration(configurationId);
		if (configuration == null)
		{
			if (mustNotBeNull)
				throw new ItemNotFoundException(name + " not found: " + configurationId);
			else
				return null;
		}
		checkConfiguration(configuration, name, archivedState, type);
		return configuration;
	}

	public Configuration getConfigurationFromCache(String configurationId,
			String name,
			boolean mustNotBeNull,
			Boolean archivedState,
			Type type) throws TeamRepositoryException
	{
		// A null ID is rejected even when mustNotBeNull is false; only a missing configuration
		// yields null.
		if (configurationId == null)
			throw new TeamRepositoryException(name + " is null");
		Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null)
		{
			if (mustNotBeNull)
				throw new ItemNotFoundException(name + " not found: " + configurationId);
			else
				return null;
		}
		checkConfiguration(configuration, name, archivedState, type);
		return configuration;
	}

	private Configuration getConfigurationFromCache(IConfigurationHandle configurationHandle,
			String name,
			boolean mustNotBeNull,
			Boolean archivedState,
			Type type) throws TeamRepositoryException
	{
		Configuration configuration = cacheManager.getConfigurationFromCache(configurationHandle);
		if (configuration == null)
		{
			if (mustNotBeNull)
				throw new ItemNotFoundException(name + " not found: " + configurationHandle);
			else
				return null;
		}
		checkConfiguration(configuration, name, archivedState, type);
		return configuration;
	}

	// A null archivedState skips the archived check. TRUE requires the configuration to be
	// archived, and FALSE rejects archived ones except during migration. A null type skips the
	// type check.
	private void checkConfiguration(Configuration configuration,
			String name,
			Boolean archivedState,
			Type type) throws TeamRepositoryException
	{
		if (archivedState != null)
		{
			if (archivedState)
			{
				if (!configuration.isArchived())
					throw new TeamRepositoryException(name + " is not archived: " + configuration);
			}
			else
			{
				// During Migration, allow checking Archived configuration
				if (configuration.isArchived() && !isMigrationInProgress())
					throw new TeamRepositoryException(name + " is archived: " + configuration);
			}
		}
		if (type != null)
		{
			switch(type)
			{
			case Stream:
				if (!configuration.isStream())
					throw new TeamRepositoryException(name + " is not a stream: " + configuration);
				break;
			case Baseline:
				if (!configuration.isBaseline())
					throw new TeamRepositoryException(name + " is not a baseline: " + configuration);
				break;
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
			case StreamOrBaseline:
				if (configuration.isStream() || configuration.isBaseline())
					break;
				throw new TeamRepositoryException(name + " is not a stream or a baseline: " + configuration);
			case ChangeSet:
				if (!configuration.isChangeSet())
					throw new TeamRepositoryException(name + " is not a change set: " + configuration);
				break;
			// This is the only case that throws ImmutableConfigurationException instead of a plain
			// TeamRepositoryException, so callers can tell a closed configuration apart from a
			// wrong kind.
			case StreamOrChangeSetMutable:
				if (configuration.isStream() || isOpenChangeSet(configuration))
					break;
				throw new ImmutableConfigurationException(name + " is not a stream or an open change set: " + configuration);
			}
		}
	}

    /**
     * @return the configuration with the given id, or null if there is none
     * @throws TeamRepositoryException if more than one configuration has the
     *             given id
     */
    @Override
    public Configuration getConfiguration(final String configurationId) throws TeamRepositoryException {
      long start = startCounter();
      try {
        if (configurationId == null)
            throw new IllegalArgumentException("configurationId must not be null");

        IConfigurationHandle handle = null;
          
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        query.filter(model.id()._eq(query.newStringArg()));
        IItemQueryResult queryResult = getServerQueryService().queryItems(query, new String[] { configurationId });
        try {
          if (queryResult.hasNext()) {
            handle = (IConfigurationHandle) queryResult.nextHandle();
          }
          // Ids are expected to be unique, so a second match is treated as corruption and reported
          // as an error instead of picking one.
          if (queryResult.hasNext()) {
            throw new TeamRepositoryException("Too many configurations found for " + configurationId);
          }
        }
        finally {
          // The result cursor is closed even when the duplicate check throws.
          queryResult.close();
        }
        Configuration result = null ;
        // A missing id yields null rather than ItemNotFoundException; callers that need the item
        // must check for it.
        if (handle != null) {
          result = this.getConfigurationByHandle(handle);
        }
        return result ;
      }
      finally {
        updateInternalCounter("getConfiguration", start);
      }
    }

    @Override
    public Configuration getConfigurationByHandle(
      IConfigurationHandle configHandle)
      throws TeamRepositoryException
    {
      long start = startCounter();
      
      try {
        Configuration config = null;
        if (configHandle != null) {
          config = cacheManager.getConfigurationFromCache(configHandle);
        }
        return config;
      }
      finally {
        updateInternalCounter("getConfigurationByHandle", start);
      }
    }

    @Override
    public Component getComponentFromCache(IComponentHandle componentHandle, String name, boolean mustExist,
                                           Boolean archivedState)
                                                   throws TeamRepositoryException
    {
        if (componentHandle == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        Component component = cacheManager.getComponentFromCache(componentHandle);
        checkComponent(component, componentHandle, name, mustExist, archivedState);
        return component;
    }

    @Override
    public Component getComponentFromCacheByUri(String componentId, String name, boolean mustExist,
                                           Boolean archivedState)
                                                   throws TeamRepositoryException
    {
        if (componentId == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        Component component = cacheManager.getComponentFromCache(componentId);
        checkComponent(component, componentId, name, mustExist, archivedState);
        return component;
    }

    private void checkComponent(Component component, Object componentIdentifier, String name, boolean mustExist,
                                Boolean archivedState)
                                        throws ItemNotFoundException, TeamRepositoryException
    {
        // With mustExist false a missing component passes silently and the caller gets null.
        if (component == null) {
            if (mustExist) {
                throw new ItemNotFoundException(name + " does not exist: " + componentIdentifier);
            }
        } else {
            // A null archivedState skips the archive check; TRUE requires an archived component
            // and FALSE requires an unarchived one.
            if (archivedState != null) {
                if (archivedState) {
                    if (!component.isArchived()) {
                        throw new TeamRepositoryException(name + " is not archived: "
                            + component.toString());
                    }
                } else {
                    // While a migration is in progress, archived components are accepted even when
                    // unarchived ones are asked for.
                    if (component.isArchived()
                        && !isMigrationInProgress()) {
                        throw new TeamRepositoryException(name + " is archived: " + component.toString());
                    }
                }
            }
        }
    }

    @Override
    public boolean canCommitChangeSet(String changeSetId) throws TeamRepositoryException {
        long start = startCounter();

        try {
            if (changeSetId == null) {
                throw new TeamRepositoryException("changeSetId is null");
            }
            Configuration configuration = cacheManager.getConfigurationFromCache(changeSetId);
            // An unknown id or a stream or baseline cannot be committed; this returns false rather
            // than throwing.
            if (configuration == null) {
                return false;
            }
            ConfigurationType type = configuration.getType();
            if (!ConfigurationType.CHANGE_SET_LITERAL.equals(type) && !ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL.equals(type)) {
                return false;
            }
            
            BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
            IItemQuery query = IItemQuery.FACTORY.newInstance(model);
            // A change set is committable only if it holds at least one current, non-internal
            // version; a limit of one is enough to answer that.
            IPredicate filter = model.configuration()._eq(query.newItemHandleArg());
            filter = filter._and(model.current()._isTrue());
            filter = filter._and(model.internal()._isFalse());
            query.filter(filter);
            query.distinct();

            query.setResultLimit(1);
            IItemQueryResult result =
                getServerQueryService().queryItems(query, new Object[] { configuration });
            try {
                return result.hasNext();
            } finally {
                result.close();
            }
        } finally {
            updateExternalCounter("canCommitChangeSet", start);
        }
    }

    @Override
    public Map<String, VersionInfoInternal> getVersions(final String configurationId,
                                                final Collection<String> conceptUris) throws TeamRepositoryException {
      long start = startCounter() ;
      
      try {
        if (configurationId == null)
            throw new TeamRepositoryException("Configuration must not be null");
        // An empty concept list is rejected rather than returning an empty map.
        if (conceptUris == null || conceptUris.size() <= 0)
            throw new TeamRepositoryException("Concept list must not be null or empty");
        return
          cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptUris, true, false, true);
      }
      finally {
        updateInternalCounter("getVersions", start);
      }
    }

    @Override
    public void deleteConfiguration(final String configurationId) throws TeamRepositoryException {
      long start = startCounter();
      
      try {
          // Passing null means no concepts are singled out for removal from the change set.
          deleteConfiguration(configurationId, null);
      } finally {
        updateInternalCounter("deleteConfiguration", start);
      }
    }

    private void deleteConfiguration(final String configurationId,
                                    final Collection<String> conceptsToRemoveFromChangeSet)
                    throws TeamRepositoryException
    {
        long start = startCounter();

        try {
            if (configurationId == null) {
                throw new IllegalArgumentException("configurationId must not be null");
            }
            final Configuration configuration = getConfiguration(configurationId);
            if (configuration == null) {
                throw new ItemNotFoundException("Configuration does not exist in repository: " + configurationId);
            }
            // Only mutable or immutable change set configurations may be deleted; streams and
            // baselines are refused.
            if (!configuration.isChangeSet()) {
                throw new TeamRepositoryException("Invalid configuration type. Cannot delete configurations other than changeset or immutable changeset: " + configurationId);
            }
            runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException {
                    IRepositoryItemService repositoryItemService = getRepositoryItemService();
                    // Deleting the item, marking its versions unreferenced and dropping it from
                    // the cache happen in one transaction, so the cache is only updated when the
                    // delete itself succeeded.
                    repositoryItemService.deleteItem(configuration);
                    // Mark all versions of the configuration as unreferenced
                    setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null,
                        conceptsToRemoveFromChangeSet);
                    cacheManager.handleRemoveConfiguration(configuration);
                    return null;
                }
            });
        } finally {
            updatePrivateCounter("deleteConfiguration", start);
        }
    }

    @Override
    public void deleteOrphanedMappingsForConfiguration(final UUID configuration)
                    throws TeamRepositoryException
    {
        long start = startCounter();

        try {
            BaseConfigurationQueryModel.ConfigurationQueryModel configurationQueryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
            IItemQuery query = IItemQuery.FACTORY.newInstance(configurationQueryModel);
            // Mappings count as orphaned only when no configuration with this item id is left.
            query.filter(configurationQueryModel.itemId()._eq(query.newUUIDArg()));
            query.distinct();
            query.setResultLimit(1);
            IItemQueryResult queryItems =getServerQueryService().queryItems(query, new Object[]{configuration});
            try {
                // The configuration still exists, so its mappings are not orphaned.
                if(queryItems.hasNext()){
                    return;
                }
            } finally {
                queryItems.close();
            }
            
            runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException
                {
                    // Mappings are gathered inside the transaction so that those deleted match
                    // what exists when the transaction runs.
                    final Set<IItemHandle> mappingsForConfiguration = getMappingsForConfiguration(configuration);
                    IRepositoryItemService repositoryItemService = getRepositoryItemService();
                    for (IItemHandle handle : mappingsForConfiguration) {
                        repositoryItemService.deleteItemInTxn(handle);
                    }
                    return null;
                }
            });
        } finally {
            updateInternalCounter("deleteOrphanedMappingsForConfiguration", start);
        }
    }

    @Override
    public Set<IItemHandle> getMappingsForConfiguration(UUID configurationItemId) throws TeamRepositoryException {
      long start = startCounter();

      try {
        BaseVersionQueryModel.VersionQueryModel model = VersionQueryModelImpl.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        IPredicate versionPredicate = model.configuration()._eq(query.newItemHandleArg());
        query.filter(versionPredicate);
        query.distinct();

        Set<IItemHandle> internalVersionHandles = new HashSet<IItemHandle>(); 
        IItemQueryResult results = getServerQueryService().queryItems(query, new Object[] { configurationItemId });
        try {
            while (results.hasNext()) {
                // Handles are read in batches of 2048 to bound each fetch; the set drops any
                // duplicates across batches.
                IItemHandle[] versionHandles = results.nextHandles(2048);
                internalVersionHandles.addAll(Arrays.asList(versionHandles));
            }
        } finally {
            results.close();
        }
        return internalVersionHandles;
      }
      finally {
          updateInternalCounter("getMappingsForConfiguration", start);
      }
    }

    @Override
    public void completeChangeSet(final String changeSetId) throws TeamRepositoryException {
        long start = startCounter();
        
        try {
            if (changeSetId == null) {
                throw new TeamRepositoryException("changeSetId is null");
            }
            runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException {
                    ChangeSet changeSet = getInternalChangeSet(changeSetId);
                    if (changeSet == null) {
                        throw new ItemNotFoundException("Change set does not exist: " + changeSetId);
                    }
                    if (changeSet.getState() != ChangeSetState.OPEN_LITERAL) {
                        // A change set can only be completed from OPEN; completed, committed or
                        // any other state is rejected, so a second call fails rather than silently
                        // succeeding.
                        throw new TeamRepositoryException("Change set is not open: "
                            + changeSet.toString());
                    }
                    // Saved items are not modified in place; the change set state is changed on a
                    // working copy and the saved result replaces the cached entry.
                    changeSet = (ChangeSet) changeSet.getWorkingCopy();
                    changeSet.setState(ChangeSetState.COMPLETED_LITERAL);
                    changeSet = getRepositoryItemService().saveItem(changeSet);
                    cacheManager.handleReplaceChangeSet(changeSet);
                    // The configuration is looked up after the change set is saved but in the same
                    // transaction, so a failure here rolls back the state change as well.
                    Configuration configuration =
                                    getConfigurationFromCache(changeSetId, "change set configuration", true,
                                                                   false, Type.ChangeSetMutable);
                    configuration = (Configuration) configuration.getWorkingCopy();
                    // Completing turns the mutable change set configuration into an immutable one;
                    // canCommitChangeSet accepts either type, so completion does not block a later
                    // commit.
                    configuration.setType(ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL);
                    configuration = getRepositoryItemService().saveItem(configuration);
                    cacheManager.handleReplaceConfiguration(configuration);
                    return null;
                }
            });
        } finally {
            updateExternalCounter("completeChangeSet", start);
        }
    }

    @Override
    public void discardChangeSet(final String changeSetId) throws TeamRepositoryException {
      long start = startCounter();
      try {
        if (changeSetId == null) {
          throw new TeamRepositoryException("changeSetId is null");
        }
        runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {
          @Override
          public Void run() throws TeamRepositoryException {
            ChangeSet changeSet = getInternalChangeSet(changeSetId);
            if (changeSet == null) {
              throw new ItemNotFoundException("changeSetId not found: " + changeSetId);
            }
            // Open and completed change sets may be discarded; only committed ones are kept.
            if (changeSet.getState() == ChangeSetState.COMMITTED_LITERAL) {
              throw new TeamRepositoryException("Committed changesets cannot be discarded: " + changeSetId);
            }
            // The change set item and its configuration are both removed in this one transaction,
            // so neither is left behind without the other if a step fails.
            getRepositoryItemService().deleteItem(changeSet);
            cacheManager.handleRemoveChangeSet(changeSet);
            // deleteConfiguration runs its own transaction block here, nested inside the outer
            // one, and also marks every version of the configuration as unreferenced.
            deleteConfiguration(changeSetId);
            return null;
          }
        });
      } finally {
        updateExternalCounter("discardChangeSet", start);
      }
    }

    // Computes and stores the dependencies of the given committed change sets.
    @Override
    public void computeChangeSetDependencies(Collection<String> changeSetIds) throws TeamRepositoryException
    {
        long start = startCounter();

        try {

            // Null is an error, while an empty collection is treated as nothing to do.
            if (changeSetIds == null) {
                throw new TeamRepositoryException("changeSetIds cannot be null or empty");
            }
            if (changeSetIds.isEmpty()) {
                return;
            }

            // Only ids that resolve to change sets in the repository give handles; unknown ids are
            // dropped here without an error.
            List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true, false);

            if (changeSetHandles.isEmpty()) {
                return;
            }

            for (final IChangeSetHandle changeSetHandle : changeSetHandles) {

                // Dependencies are calculated before the change set is fetched, so this work is
                // done even for change sets that are skipped below because their dependencies are
                // already computed.
                Set<IChangeSetHandle> dependencyHandles = calculateDependencies(changeSetHandle);

                // This fetches the changeset.
                final ChangeSet changeSet = (ChangeSet) getRepositoryItemService().fetchItem(changeSetHandle,
                                                                                             IRepositoryItemService.COMPLETE);

                if (changeSet == null) {
                    // The handle is known to be a changeset in the repository, but it could not be fetched.
                    error("Changeset does not exist. Cannot update the dependencies: %s",
                          changeSetHandle);
                    continue;
                }

                // Avoid recomputing the dependencies if possible.
                if (changeSet.isDependenciesComputed()) {
                    continue;
                }
                
                // get a working copy to modify
                final ChangeSet changeSetWorkingCopy = (ChangeSet) changeSet.getWorkingCopy();

                // The new handles are added to the existing dependents; the flag set next stops
                // the same handles being added a second time on a later call.
                changeSetWorkingCopy.getDependents().addAll(dependencyHandles);
                // set the dependencies Computed to true.
                changeSetWorkingCopy.setDependenciesComputed(true);
                
                // Each change set is saved in its own transaction, so a failure on one keeps the
                // saves already done for earlier change sets.
                try {
                    runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
                        @Override
                        public Void run() throws TeamRepositoryException {
                            // Save the updated change set and refresh the cache.
                            ChangeSet updatedChangeSet =
                                getRepositoryItemService().saveItem(changeSetWorkingCopy);

                            cacheManager.handleReplaceChangeSet(updatedChangeSet);

                            return null;
                        }
                    });
                } catch (StaleDataException t) {
                    // Another operation updated the change set first; no action is taken.
                    debug(t, "I lost the race saving dependencies for change set %s", changeSetWorkingCopy);
                }  catch (TeamRepositoryException t) {
                    error(t, "Changeset dependencies could not be saved for change set %s",
                          changeSetWorkingCopy);
                    // Any other save failure stops the loop; change sets after this one are left
                    // without computed dependencies until a later call.
                    throw t;
                }
            }            
        } finally {
            updateInternalCounter("computeChangeSetDependencies", start);
        }
    }
;

	/**
	 * Calculate dependencies that <code>changeSet</code> has.
	 */
	private Set<IChangeSetHandle> calculateDependencies(IChangeSetHandle changeSet) throws TeamRepositoryException {
		// Stays null until the query is set up; the debug call after the first block reads its
		// size.
		List<VersionHandle> ignoredVersions = null;
		// ItemHandleSet is used so the same change set reached through several versions or
		// iterations is stored once.
		Set<IChangeSetHandle> dependencies = new ItemHandleSet<IChangeSetHandle>();
		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;

		long start = startCounter();
		try {
			// calculate dependencies on this change set
			IDataQuery query = IDataQuery.FACTORY.newInstance(model);
			// Only versions of this change set that have a non-internal predecessor count;
			// versions created from nothing add no dependency.
			IPredicate predicate = // predicates based directly on versions
					model.changeSet()._eq(query.newItemHandleArg())

							// filter out internal versions
							._and(model.internal()._isFalse())

							// filter out versions that derived from nothing
							._and(model.previousVersion()._isNull()._not())
							// filter out dependencies to internal version
							._and(model.previousVersion().internal()._isFalse());

			query.filter(predicate);
			query.distinct();
			// Column order is relied on below: 0 is the change set of the predecessor, 1 its
			// ignored flag, 2 the predecessor version itself.
			query.select(new ISelectionElement[] { model.previousVersion().changeSet().itemId(),
					model.previousVersion().ignored(), model.previousVersion().itemId() });
			ignoredVersions = new ArrayList<VersionHandle>();
			IDataQueryResult result = getServerQueryService().queryData(query, new Object[] { changeSet });
			try {
				while (result.hasNext()) {
					IDataRow row = result.nextDataRow();
					// previousVersion.ignored

					boolean ignored = row.getBoolean(1);
					// An ignored predecessor is not a dependency on its change set; its version
					// handle is kept so the loop below can follow it back to the first non-ignored
					// predecessor.
					if (ignored) {
						UUID uuid = row.getUUID(2);
						VersionHandle versionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, uuid,
								null);
						ignoredVersions.add(versionHandle);
					} else {
						UUID uuid = row.getUUID(0);
						IChangeSetHandle changeSetHandle = (IChangeSetHandle) ItemUtil.createItemHandle(CHANGESET_ECLASS,
								uuid, null);
						dependencies.add(changeSetHandle);
					}
				}
			} finally {
				result.close();
			}
		} finally {
			updateInternalCounter("calculateDependencies (direct)", start);
		}

		debug("Found %d direct dependencies, %d ignored versions for change set %s", dependencies.size(),
				ignoredVersions.size(), changeSet);

		// The loop below walks back through chains of ignored versions: an ignored previous
		// version does not count as a dependency itself, so its own predecessor is queried next,
		// until a round finds no more ignored versions.
		start = startCounter();
		int iterations = 0;
		try {
			// follow ignored versions back to the change sets they depend on
			while (!ignoredVersions.isEmpty()) {
				IDataQuery query = IDataQuery.FACTORY.newInstance(model);
				LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(model.itemId(), query,
						ignoredVersions);

				IPredicate predicate = inHandleList.predicate;

				// filter out internal versions
				predicate = predicate._and(model.internal()._isFalse())

						// filter out versions that derived from nothing
						._and(model.previousVersion()._isNull()._not())

						// filter out dependencies to internal version
						._and(model.previousVersion().internal()._isFalse());

				query.filter(predicate);
				query.distinct();
				query.select(new ISelectionElement[] { model.previousVersion().changeSet().itemId(),
						model.previousVersion().ignored(), model.previousVersion().itemId() });

				// Cleared only after the query is built, because the IN clause arguments were
				// taken from this list; the rows read below refill it for the next round.
				ignoredVersions.clear();

				IDataQueryResult result = getServerQueryService().queryData(query, inHandleList.values.toArray());
				try {
					while (result.hasNext()) {
						IDataRow row = result.nextDataRow();
						// previousVersion.ignored
						boolean ignored = row.getBoolean(1);
						if (ignored) {
							UUID uuid = row.getUUID(2);
							VersionHandle versionHandle = (VersionHandle) ItemUtil
									.createItemHandle(VERSION_ECLASS, uuid, null);
							ignoredVersions.add(versionHandle);
						} else {
							UUID uuid = row.getUUID(0);
							IChangeSetHandle changeSetHandle = (IChangeSetHandle) ItemUtil
									.createItemHandle(CHANGESET_ECLASS, uuid, null);
							dependencies.add(changeSetHandle);
						}
					}
				} finally {
					result.close();
				}

				debug("Found %d total dependencies, %d ignored versions in iteration %d for change set %s",
						dependencies.size(), ignoredVersions.size(), iterations, changeSet);

				iterations++;
			}
		} finally {
			updateInternalCounter("calculateDependencies (indirect)", start);
		}

		debug("Found %d total dependencies after %d iterations for change set %s", dependencies.size(), iterations,
				changeSet);

		return dependencies;
	}

	@Override
	public void commitHistoricalChangeSet(String changeSetId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			internalCommitThatReturnsBackgroundJobData(changeSetId, true, null);
		} finally {
			updateExternalCounter("commitHistoricalChangeSet", start);
		}
	}

	@Override
	public void commitChangeSet(String changeSetId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			internalCommitThatReturnsBackgroundJobData(changeSetId, false, null);
		} finally {
			updateExternalCounter("commitChangeSet", start);
		}
	}

	@Override
	public void commitChangeSetDuringDelivery(String changeSetId, Set<String> conceptsToIgnore, DeliverSession session,
			Collection<Delta> deltas) throws TeamRepositoryException {
		long start = startCounter();
		try {
			internalDeliverThatReturnsBackgroundJobData(changeSetId, false, conceptsToIgnore, session, deltas);
		} finally {
			updateInternalCounter("commitChangeSetDuringDelivery", start);
		}
	}

	@Override
	public UnReferencedVersionsToConsider internalDeliverThatReturnsBackgroundJobData(String changeSetId,
			boolean isHistorical, Set<String> conceptsToIgnore, DeliverSession session, Collection<Delta> deltas)
			throws TeamRepositoryException {
		return internalCommitThatReturnsBackgroundJobData(changeSetId, isHistorical, conceptsToIgnore, session, deltas);
	}

	@Override
	public UnReferencedVersionsToConsider internalCommitThatReturnsBackgroundJobData(String changeSetId,
			boolean isHistorical, Set<String> conceptsToIgnore) throws TeamRepositoryException {
		return internalCommitThatReturnsBackgroundJobData(changeSetId, isHistorical, conceptsToIgnore, null, null);
	}

	/**
	 * This API commits the given change set. During commit it updates the
	 * parent stream of the change set.
	 * <p>
	 * The operation is allowed for historical change sets only while the
	 * server is in migration mode.
	 * </p>
	 */
	private UnReferencedVersionsToConsider internalCommitThatReturnsBackgroundJobData(final String changeSetId,
			final boolean isHistorical, final Set<String> conceptsToIgnore, final DeliverSession session,
			final Collection<Delta> deltas) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (changeSetId == null) {
				throw new TeamRepositoryException("changeSetId is null");
			}

			// Historical commits are refused unless migration is in progress.
			if (isHistorical && !isMigrationInProgress()) {
				throw new TeamRepositoryException(
						"This API should be invoked during migration only. Server is not in migration mode");
			}

			// The change set's configuration is looked up before the transaction starts; the
			// change set and its parent stream are read again inside it.
			final Configuration configuration = getConfigurationFromCache(changeSetId, "change set configuration", true,
					false, null);

			// The transaction body may run more than once, so it reloads the change set and
			// repeats the state checks on every attempt.
			UnReferencedVersionsToConsider update = runInTransaction(DEFAULT_MAX_RETRIES, false, false,
					new ITransactionRunnable<UnReferencedVersionsToConsider>() {

						@Override
						public UnReferencedVersionsToConsider run() throws TeamRepositoryException {
							ChangeSet changeSet = getInternalChangeSet(changeSetId);
							if (changeSet == null) {
								throw new ItemNotFoundException("Change set does not exist: " + changeSetId); //$NON-NLS-1$
							} else if (changeSet.getState() == ChangeSetState.COMMITTED_LITERAL) {
								throw new TeamRepositoryException("Change set is already committed: " + changeSet); //$NON-NLS-1$
							}

							// The parent must resolve to a stream.
							Configuration parentConfiguration = getConfigurationFromCache(changeSet.getParentStream(),
									"change set parent configuration", true, false,
									Type.Stream);
							return handleParentUpdateForChangeSetDelivery(changeSet, parentConfiguration,
									configuration, isHistorical, conceptsToIgnore, session, deltas);
						}
					});
			return update;
		} finally {
			updatePrivateCounter("internalCommitThatReturnsBackgroundJobData", start);
		}
	}

	@Override
	public String reverseChangeSets(String streamId, Collection<String> changeSetIds, String title)
			throws TeamRepositoryException {
		long start = startCounter();
		try {
			Configuration stream = getConfigurationFromCache(streamId, "streamId", true, false,
					Type.Stream);

			Set<String> validatedChangeSetIds = validateChangeSetIds(stream, changeSetIds);

			Set<String> dependers = getDirectDependers(stream, validatedChangeSetIds);

			// every depender must itself be among the change sets to reverse
			while (!dependers.isEmpty()) {
				for (String depender : dependers) {
					if (!validatedChangeSetIds.contains(depender)) {
						throw new TeamRepositoryException("Missing depender: " + depender);
					}
				}
				// getDirectDependers leaves out its own input ids, so each round moves outward and
				// the loop ends once a round finds nothing new.
				dependers = getDirectDependers(stream, dependers);
			}

			Map<String, VersionInfoInternal> previousVersions = getPreviousVersions(validatedChangeSetIds);

			// Create result change set.
			if (title == null) {
				// A missing title falls back to the current date and time as text.
				title = new Date().toString();
			}
			ChangeSet changeSet = internalCreateChangeSet(streamId, title, null, null, null);

			// Previous versions that were ignored are applied again and their
			// concepts are marked as ignored in the resulting change set.

			Map<String, VersionInfoInternal> currentVersions = cacheManager.getInternalCurrentVersionsForConcepts(streamId, previousVersions.keySet(), true,
					false, true);

			Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
			Set<String> removedConcepts = new HashSet<String>();
			Set<String> ignoredConcepts = new HashSet<String>();

			for (Map.Entry<String, VersionInfoInternal> previousEntry : previousVersions.entrySet()) {
				String concept = previousEntry.getKey();
				VersionInfoInternal previousVersion = previousEntry.getValue();
				VersionInfoInternal currentVersion = currentVersions.get(concept);

				// Note that currentVersion will be null if the concept is
				// removed by the previousVersion.
				if (previousVersion == null || previousVersion.version == null) {
					// The concept did not exist before, so remove it.
					if (currentVersion != null && currentVersion.version != null) {
						removedConcepts.add(concept);
					}
				} else {
					// If the stream already holds the previous version, nothing is added for the
					// concept.
					if (currentVersion != null && currentVersion.version != null
							&& currentVersion.version.equals(previousVersion.version)) {
						// No net change for this concept.
					} else {
						addedVersions.put(concept, new VersionInfo(previousVersion.version, previousVersion.storage));
						// A previous version that was itself ignored is applied again, and its
						// concept is marked ignored in the result so the ignore carries over.
						if (previousVersion.ignored) {
							ignoredConcepts.add(concept);
						}
					}
				}
			}

			ConceptFilters conceptFilter = new ConceptFilters(ignoredConcepts, null);
			String changeSetId = internalUpdateConfiguration(changeSet.getId(), addedVersions, removedConcepts,
					conceptFilter, null);

			assert changeSet.getId().equals(changeSetId);
			return changeSetId;
		} finally {
			updateExternalCounter("reverseChangeSets", start);
		}

	}

	@Override
	public Collection<String> getDependingChangeSets(String streamId, Collection<String> changeSetIds,
			boolean recursive) throws TeamRepositoryException {
		long start = startCounter();
		try {
			Configuration stream = getConfigurationFromCache(streamId, "streamId", true, false,
					Type.Stream);

			Set<String> validatedChangeSetIds = validateChangeSetIds(stream, changeSetIds);

			Set<String> dependers = getDirectDependers(stream, validatedChangeSetIds);

			if (recursive) {
				// keep calculating the dependers until no new change sets are found
				for (Set<String> directDependers = dependers; !directDependers.isEmpty(); directDependers = getDirectDependers(stream,
						directDependers)) {
					for (String directDepender : directDependers) {
						if (!validatedChangeSetIds.contains(directDepender)) {
							dependers.add(directDepender);
						}
					}
				}
			}

			return dependers;
		} finally {
			updateExternalCounter("getDependingChangeSets", start);
		}
	}

	private Set<String> validateChangeSetIds(Configuration stream, Collection<String> changeSetIds)
			throws TeamRepositoryException {
		assert stream != null && stream.isStream();
		// A null or empty list, a null entry or an unknown id each fail the whole call before any
		// work is done.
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

			// Ensure that each change set is targeted at this stream.

			if (!changeSet.getParentStream().getItemId().equals(stream.getItemId())) {
				throw new TeamRepositoryException(
						"changeSetIds contains the ID of a change set that does not target the stream: " + changeSet);
			}

			// Check for duplicates.

			if (!validatedChangeSetIds.add(changeSet.getId())) {
				throw new TeamRepositoryException("changeSetIds contains a duplicate: " + changeSetId);
			}
		}
		return validatedChangeSetIds;
	}

	private Set<String> getDirectDependers(Configuration stream, Set<String> changeSetIds)
			throws TeamRepositoryException {
		BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inStringList(model.dependents().id(), query, changeSetIds);

		// Only change sets that target the same stream count as dependers.
		IPredicate predicate = inHandleList.predicate._and(model.parentStream()._eq(stream));

		query.filter(predicate);
		query.select(new ISelectionElement[] { model.id() });
		query.distinct();

		IDataQueryResult result = getServerQueryService().queryData(query, inHandleList.values.toArray());
		try {
			// Returns the shared immutable empty set when nothing matches; callers here only read
			// or iterate the set in that case.
			if (!result.hasNext()) {
				return Collections.emptySet();
			}

			Set<String> dependers = new HashSet<String>();
			while (result.hasNext()) {
				IDataRow row = result.nextDataRow();
				String depender = row.getString(0);
				// Input ids are left out, so a change set that depends on another in the same
				// input is not reported as a depender of it.
				if (!changeSetIds.contains(depender)) {
					dependers.add(depender);
				}
			}
			return dependers;
		} finally {
			result.close();
		}
	}

	private Map<String, VersionInfoInternal> getPreviousVersions(Collection<String> changeSetIds)
			throws TeamRepositoryException {
		// Only committed change sets are considered; if none of the given ones are committed, an
		// empty map is returned and the reversal has nothing to apply.
		List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true /* onlyCommitted */,
				null /* dependenciesComputed */);
		if (changeSetHandles.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<String, VersionInfoInternal> versions = new HashMap<String, VersionInfoInternal>();

		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;

		IDataQuery query = IDataQuery.FACTORY.newInstance(model);

		// results are sorted by creation time ascending; the first row found
		// for a concept is the one used
		LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(model.changeSet().itemId(), query, changeSetHandles);

		IPredicate filter = // predicates based directly on versions
				inHandleList.predicate

						// filter out internal versions
						._and(model.internal()._isFalse());

		query.filter(filter);
		query.distinct();
		// Ascending creation time together with the containsKey check below keeps the earliest
		// version per concept, so the previous version taken is the one before the first of the
		// reversed change sets touched the concept. For example, if change sets A then B both
		// change concept c, the predecessor of A's version wins.
		query.orderByAsc(model.creationTime());
		query.select(new ISelectionElement[] { model.concept(), model.previousVersion().version(),
				model.previousVersion().storage(), model.previousVersion().creationTime(),
				model.previousVersion().itemId(), model.previousVersion().internal(),
				model.previousVersion().ignored() });

		IDataQueryResult result = getServerQueryService().queryData(query, inHandleList.values.toArray());
		try {
			while (result.hasNext()) {
				IDataRow row = result.nextDataRow();
				String concept = row.getString(0);
				// Later rows for a concept that is already present are skipped; reordering the
				// query or dropping this check would pick a later predecessor.
				if (!versions.containsKey(concept)) {
					String version = row.getString(1);
					String storage = row.getString(2);
					Timestamp creationTime = row.getTimestamp(3);
					UUID uuid = row.getUUID(4);
					boolean internal = row.getBoolean(5);
					boolean ignored = row.getBoolean(6);
					VersionInfoInternal prev = new VersionInfoInternal(version, storage, creationTime, uuid,
							null, null, internal, ignored);
					versions.put(concept, prev);
				}
			}
			return versions;
		} finally {
			result.close();
		}
	}

	/**
	 * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getInternalChangeSets(java.util.Collection)
	 */
	public Map<String, ChangeSet> getInternalChangeSets(Collection<String> changeSetIds) throws TeamRepositoryException {
		// The counter is updated in finally, so calls that fail on argument checks are timed as
		// well.
		final long start = startCounter();
		try {

			if (changeSetIds == null) {
				throw new IllegalArgumentException("changeSetIds must not be null");
			}
			if (changeSetIds.isEmpty()) {
				throw new IllegalArgumentException("changeSetIds must not be empty");
			}
			final Map<String,ChangeSet> results = new HashMap<String,ChangeSet>(1);

			final ChangeSetQueryModel model = ChangeSetQueryModel.ROOT;
			final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			final InClauseObject inStringList = inStringList(model.id(), query, changeSetIds);
			query.filter(inStringList.predicate);

			final IItemQueryResult queryResult = getServerQueryService().queryItems(query, inStringList.values.toArray());
			try {
				while (queryResult.hasNext()) {
					// Handles are fetched in chunks of 2048 to keep each fetchItems call bounded.
					final IItemHandle[] changeSetHandles = queryResult.nextHandles(2048);
					final IItem[] allChangeSets = 
						getRepositoryItemService().fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);

					for (final IItem changeSetItem : allChangeSets) {
						final ChangeSet changeSet = (ChangeSet) changeSetItem;
						// Results are keyed by change set id. Ids that match nothing are simply
						// absent from the map rather than mapped to null.
						results.put(changeSet.getId(), changeSet);
					}
				}
			} finally {
				// The result is closed in finally so that its server query resources are released
				// even if a fetch throws.
				queryResult.close();
			}
			return results;
		} finally {
			updateInternalCounter("getInternalChangeSets", start);
		}
	}

	/**
	 * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getInternalChangeSet(String)
	 */
	public ChangeSet getInternalChangeSet(String changeSetId)
	throws TeamRepositoryException {
		final long start = startCounter();
		try {

			if (changeSetId == null) {
				throw new IllegalArgumentException("changeSetId must not be null");
			}

			ChangeSetHandle result = null;
			final ChangeSetQueryModel model = ChangeSetQueryModel.ROOT;
			final IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			query.filter(model.id()._eq(query.newStringArg()));

			// Any id that matches more than one change set is an error. Zero matches gives a null
			// result rather than an exception.
			final IItemQueryResult queryResult = getServerQueryService().queryItems(query, new String[] {changeSetId});
			try {
				if(queryResult.hasNext()){
					result = (ChangeSetHandle) queryResult.nextHandle();
				}				
				if(queryResult.hasNext()){
					throw new TeamRepositoryException("Too many changesets found for " + changeSetId);
				}			
				
			} finally {
				queryResult.close();
			}

			return (result != null ? (ChangeSet) getRepositoryItemService().fetchItem(result, IRepositoryItemService.COMPLETE) : null);
		} finally {
			updateInternalCounter("getInternalChangeSet", start);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getVersionsInChangeSet(java.util.Collection, boolean, boolean)
	 */
	public Map<String, VersionInfoInternal> getVersionsInChangeSet(
			Collection<String> changeSetIds,
			boolean includeInitialParentVersions,
			boolean includeCommittedChangeSetsOnly)
	throws TeamRepositoryException {
		final long start = startCounter();
		try {
			// Null or empty input throws here. getAllVersionsForAllConceptsInChangeSets returns an
			// empty map for the same input instead.
			if (changeSetIds == null || changeSetIds.isEmpty()) {
				throw new TeamRepositoryException("changeSetIds cannot be null or empty");
			}

			final Map<String,VersionInfoInternal> mappings = new HashMap<String,VersionInfoInternal>(1);

			// Passing includeCommittedChangeSetsOnly here may filter out every id. In that case an
			// empty map is returned rather than an error.
			final List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, includeCommittedChangeSetsOnly, null);
	
			if (changeSetHandles.isEmpty()) {
				return mappings;
			}

			final VersionQueryModel model = VersionQueryModel.ROOT;
			final IDataQuery versionQuery = IDataQuery.FACTORY.newInstance(model);
	
			final InClauseObject inHandleList = inHandleList(model.changeSet().itemId(), versionQuery, changeSetHandles);
	
			IPredicate filter = inHandleList.predicate._and(model.internal()._isFalse());
	
			//only keep versions whose configuration exists
			final ConfigurationQueryModel configModel = ConfigurationQueryModel.ROOT;
			// This drops any version whose configuration item no longer exists.
			// getAllVersionsForAllConceptsInChangeSets has no such filter and can return those
			// versions.
			IPredicate exists = model._exists(configModel, configModel.itemId(), model.configuration().itemId(), null);
			filter = filter._and(exists);
	
			versionQuery.filter(filter);
			versionQuery.distinct();
	
			//order by creation time (descending), so newer versions come first
			versionQuery.orderByDsc(model.creationTime());
	
			if (!includeInitialParentVersions) {
				// Columns 0 to 6 are read by index in the loop, so they must stay in this order in
				// both select branches.
				versionQuery.select(new ISelectionElement[] {
						model.concept(),
						model.version(),
						model.storage(),
						model.creationTime(),
						model.itemId(),
						model.internal(),
						model.ignored()
				});
			} else {
				// The parent columns start at index 7 and their order must match the getString,
				// getTimestamp and getUUID indexes read below. Columns 7 to 10 hold the previous
				// version and 11 to 14 hold the merge parent.
				versionQuery.select(new ISelectionElement[] {
						model.concept(),
						model.version(),
						model.storage(),
						model.creationTime(),
						model.itemId(),
						model.internal(),
						model.ignored(),
						model.previousVersion().version(),
						model.previousVersion().storage(),
						model.previousVersion().creationTime(),
						model.previousVersion().itemId(),
						model.previousMergeVersion().version(),
						model.previousMergeVersion().storage(),
						model.previousMergeVersion().creationTime(),
						model.previousMergeVersion().itemId()
				});
			}
	
			final IDataQueryResult versionQueryResult = getServerQueryService().queryData(versionQuery, inHandleList.values.toArray());
			try {
				while (versionQueryResult.hasNext()) {
					//rows are newest first; only the first version found per concept is kept
					final IDataRow row = versionQueryResult.nextDataRow();
					final String concept = row.getString(0);
					// Rows arrive newest first, so the first row seen for a concept is its latest
					// version. Later rows for that concept are dropped, and removing the
					// descending order would change which version is returned.
					if (mappings.containsKey(concept)) {
						continue;
					}
	
					final String version = row.getString(1);
					final String storage = row.getString(2);
					final Timestamp creationTime = row.getTimestamp(3);
					final UUID uuid = row.getUUID(4);			
					boolean internal = row.getBoolean(5);
					boolean ignored = row.getBoolean(6);
	
					VersionInfoInternal previousVersionData = null;
					VersionInfoInternal previousMergeVersionData = null;
	
					if (includeInitialParentVersions) {
						final String previousVersion = row.getString(7);
						final String previousStorage = row.getString(8);
						final Timestamp previousCreationTime = row.getTimestamp(9);
						final UUID previousUuid = row.getUUID(10);
						// A previous version is recorded only when its item id is present, so an
						// initial version with no parent keeps null there. The internal and
						// ignored flags are taken from the current row, not from the parent.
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
	
					mappings.put(concept, new VersionInfoInternal(version, storage, creationTime, uuid, previousVersionData, previousMergeVersionData, internal, ignored));
				}
			} finally {
				versionQueryResult.close();
			}
	
			return mappings;
		} finally {
			updateInternalCounter("getVersionsInChangeSet", start);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getAllVersionsForAllConceptsInChangeSets(java.util.Collection, boolean, boolean)
	 */
	public Map<String, List<VersionInfoInternal>> getAllVersionsForAllConceptsInChangeSets(
			Collection<String> changeSetIds,
			boolean includeInitialParentVersions,
			boolean includeCommittedChangeSetsOnly)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			final Map<String,List<VersionInfoInternal>> mappings = new HashMap<String,List<VersionInfoInternal>>(1);

			if (changeSetIds == null || changeSetIds.isEmpty()) {
				return mappings;
			}

			final List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, includeCommittedChangeSetsOnly, null);
	
			if (changeSetHandles.isEmpty()) {
				return mappings;
			}

			final VersionQueryModel model = VersionQueryModel.ROOT;
			final IDataQuery versionQuery = IDataQuery.FACTORY.newInstance(model);
	
			final InClauseObject inHandleList = inHandleList(model.changeSet().itemId(), versionQuery, changeSetHandles);
	
			IPredicate filter = inHandleList.predicate._and(model.internal()._isFalse());
	
			versionQuery.filter(filter);
			versionQuery.distinct();
	
			//order by creation time (descending), so newer versions come first
			versionQuery.orderByDsc(model.creationTime());
	
			if (!includeInitialParentVersions) {
				versionQuery.select(new ISelectionElement[] {
						model.concept(),
						model.version(),
						model.storage(),
						model.creationTime(),
						model.itemId(),
						model.internal(),
						model.ignored()
				});
			} else {
				versionQuery.select(new ISelectionElement[] {
						model.concept(),
						model.version(),
						model.storage(),
						model.creationTime(),
						model.itemId(),
						model.internal(),
						model.ignored(),
						model.previousVersion().version(),
						model.previousVersion().storage(),
						model.previousVersion().creationTime(),
						model.previousVersion().itemId(),
						model.previousMergeVersion().version(),
						model.previousMergeVersion().storage(),
						model.previousMergeVersion().creationTime(),
						model.previousMergeVersion().itemId()
				});
			}
	
			final IDataQueryResult versionQueryResult = getServerQueryService().queryData(versionQuery, inHandleList.values.toArray());
			try {
				while (versionQueryResult.hasNext()) {

					final IDataRow row = versionQueryResult.nextDataRow();
					final String concept = row.getString(0);
					final String version = row.getString(1);
					final String storage = row.getString(2);
					final Timestamp creationTime = row.getTimestamp(3);
					final UUID uuid = row.getUUID(4);			
					boolean internal = row.getBoolean(5);
					boolean ignored = row.getBoolean(6);
	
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
					final VersionInfoInternal versionInfoInternal = new VersionInfoInternal(version, storage, creationTime, uuid,
							previousVersionData, previousMergeVersionData, internal, ignored);
					
					// The list for a concept keeps the query's descending creation-time order, so
					// the newest version comes first.
					if(mappings.containsKey(concept)){
						final List<VersionInfoInternal> versions = mappings.get(concept);
						versions.add(versionInfoInternal);
					}
					else{
						final List<VersionInfoInternal> versions = new ArrayList<VersionInfoInternal>(1);
						versions.add(versionInfoInternal);
						mappings.put(concept, versions);
					}
				}
			} finally {
				versionQueryResult.close();
			}
	
			return mappings;
		} finally {
			updateInternalCounter("getAllVersionsForAllConceptsInChangeSets", start);
		}
	}

	public Map<String, List<IVersionInfo2>> getAllVersionsInChangeSets(
			Collection<String> concepts, Collection<String> changeSetIds)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			// A null concepts collection means no concept filter and returns every version. An
			// empty but non-null collection is rejected, so it can never be read as "all".
			if(concepts != null && concepts.isEmpty()) {
				throw new TeamRepositoryException("concepts is empty");
			}
			if(changeSetIds == null || changeSetIds.isEmpty()) {
				throw new TeamRepositoryException("changeSetIds is null or empty");
			}
			
			final Map<String,List<IVersionInfo2>> map = new HashMap<String,List<IVersionInfo2>>();
			
			// large concept collections are queried in batches of 1000
			if(concepts != null && concepts.size() > 1000) {
				// The same set is cleared and reused for every batch, so the callee must not keep
				// a reference to it after it returns. Duplicate concepts collapse inside a batch
				// but still count against remainingConcepts.
				final Set<String> batch = new HashSet<String>(1000);
				int remainingConcepts = concepts.size();
				final Iterator<String> iterator = concepts.iterator();
				while(remainingConcepts > 0) {
					batch.clear();
					// The countdown stops both loops on the last element, so iterator.next() is
					// never called past the end of the collection. A partial last batch is still
					// sent.
					while(remainingConcepts > 0 && batch.size() < 1000) {
						String concept = iterator.next();
						batch.add(concept);
						remainingConcepts--;
					}
					addAllVersionsInChangeSetsBatch(map, batch, changeSetIds);
				}
				return map;
			}
			else {
				return addAllVersionsInChangeSetsBatch(map, concepts, changeSetIds);
			}
		} finally {
			updateExternalCounter("getAllVersionsInChangeSets", start);
		}
	}

	/**
	 * changeSetIds cannot be null
	 * concept can be null, which means all versions are returned. 
	 * @throws TeamRepositoryException 
	 */
	private Map<String, List<IVersionInfo2>> addAllVersionsInChangeSetsBatch(
			Map<String, List<IVersionInfo2>> map,
			Collection<String> concepts, Collection<String> changeSetIds) throws TeamRepositoryException {
		// A concepts collection larger than 1000 must be split by the caller before it reaches
		// this method.
		assert concepts == null || (concepts.size() > 0 &&  concepts.size() <= 1000);
		assert changeSetIds != null && !changeSetIds.isEmpty();
		
		final VersionQueryModel model = VersionQueryModel.ROOT;
		final IDataQuery versionQuery = IDataQuery.FACTORY.newInstance(model);

		// The match is on change set id strings, not on item handles, so no handle lookup is
		// needed first.
		final InClauseObject inHandleList = inStringList(model.changeSet().id(), versionQuery, changeSetIds);

		if(concepts == null) {
			versionQuery.filter(inHandleList.predicate._and(model.internal()._isFalse()));
		}
		else {
			final String[] conceptArray = concepts.toArray(new String[concepts.size()]);
			versionQuery.filter(inHandleList.predicate._and(model.concept()._in(conceptArray))._and(model.internal()._isFalse()));
		}
		versionQuery.distinct();

		//order by creation time (descending), so newer versions come first
		versionQuery.orderByDsc(model.creationTime());

		// The versions of each concept are appended to any list already in the map from an earlier
		// batch. A list is therefore ordered newest first only within a single batch.
		versionQuery.select(new ISelectionElement[] {
				model.concept(),
				model.version(),
				model.storage(),
				model.changeSet().id()
		});

		final IDataQueryResult versionQueryResult = getServerQueryService().queryData(versionQuery, inHandleList.values.toArray());
		try {
			while (versionQueryResult.hasNext()) {

				final IDataRow row = versionQueryResult.nextDataRow();
				final String concept = row.getString(0);
				final String version = row.getString(1);
				final String storage = row.getString(2);
				final String changeSetId = row.getString(3);
				
				IVersionInfo2 info = new VersionInfo2(version, storage, changeSetId);
				
				// The shared map is filled in place and also returned, so a caller may use either
				// one.
				List<IVersionInfo2> versionList = map.get(concept);
				if(versionList == null) {
					versionList = new ArrayList<IVersionInfo2>();
					map.put(concept, versionList);
				}
				versionList.add(info);
			}
		} finally {
			versionQueryResult.close();
		}

		return map;
	}

	@Override
	public Collection<String> getAllStreamsChangeSetWasDeliveredTo(
			String changeSetId) throws TeamRepositoryException {
		
		if (changeSetId == null) {
			throw new IllegalArgumentException("changeSetId must not be null"); //$NON-NLS-1$
		}
		
		// The change set is looked up through the cache manager, and a missing one is reported as
		// ItemNotFoundException.
		final ChangeSet changeSet = cacheManager.getChangeSetFromCache(changeSetId);
		if(changeSet == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + changeSetId);
		}
		final DeliveredChangeQueryModel model = DeliveredChangeQueryModel.ROOT;
		final IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		final List<Object> queryParameters = new LinkedList<Object>();
		final IPredicate filter = model.changeSet()._eq(query.newItemHandleArg());

		query.filter(filter);
		queryParameters.add(changeSet.getItemHandle());
		// Streams are listed in the order of their delivery creation time, oldest first. A stream
		// delivered to more than once appears once per delivery.
		query.orderByAsc(model.creationTime());
		query.select(model.targetStream().id());

		final IDataQueryResult queryResult = getServerQueryService().queryData(query, queryParameters.toArray());

		try {
			
			ArrayList<String> allStreams = new ArrayList<String>();
			
			while (queryResult.hasNext()) {
				
				final IDataRow row = queryResult.nextDataRow();
				final String targetStreamId = row.getString(0);
				allStreams.add(targetStreamId);
			}
			return allStreams;
		} finally {
			queryResult.close();
		}

	}
 //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Marks which of the two lineages visited a version first while searching for a common ancestor.
	 */
	private enum LineageColor {
		RED,
		BLUE
	}

	/**
	 * A simple data structure holding a pair of Version IDs.
	 */
	private static class VersionPair {
		public final UUID versionId1;
		public final UUID versionId2;
		
		public Version version1;
		public Version version2;
		
		public VersionPair(UUID versionId1, UUID versionId2) {
			super();
			this.versionId1 = versionId1;
			this.versionId2 = versionId2;
		}
	}

	/**
	 * Get all versions (including internal, ignored, and not on any stream/baseline) of the specified concepts.
	 * 
	 * @param concepts The concepts from which to get Versions
	 * @return A Map of version information keyed by Version item id
	 * @throws TeamRepositoryException If there is an error querying the repository
	 */
	private Map<UUID, VersionInfoInternalIncomplete> getAllVersionsOfConcepts(Collection<String> concepts) throws TeamRepositoryException {
		// Keyed by item id so the walk can follow previous and previous-merge ids with a map
		// lookup.
		Map<UUID, VersionInfoInternalIncomplete> results = new HashMap<UUID, VersionInfoInternalIncomplete>();

		String[] conceptArray = concepts.toArray(new String[concepts.size()]);
		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		IPredicate predicate = model.concept()._in(conceptArray);
		query.filter(predicate);
		query.select(new ISelectionElement[] {
			model.version(),
			model.storage(),
			model.creationTime(),
			model.itemId(),
			model.internal(),
			model.ignored(),
			model.previousVersion().itemId(),
			model.previousMergeVersion().itemId()	
		});
		
		// query all distinct versions irrespective if they are in any stream/baseline
		query.setQueryAgainstAllStreamsAndBaselines(true);
		query.distinct();
		IDataQueryResult queryResult = getServerQueryService().queryData(query, IServerQueryService.EMPTY_PARAMETERS);
		try {
			while (queryResult.hasNext()) {
				IDataRow row = queryResult.nextDataRow();
				String version = row.getString(0);
				String storage = row.getString(1);
				Timestamp creationTime = row.getTimestamp(2);
				UUID itemId = row.getUUID(3);
				boolean internal = row.getBoolean(4);
				boolean ignored = row.getBoolean(5);
				UUID prevVersionId = row.getUUID(6);
				UUID prevMergeVersionId = row.getUUID(7);
				
				// The query can return the same version more than once, so only the first row for
				// an item id is kept.
				if (results.containsKey(itemId))
					continue; // ensure distinct versions

				VersionInfoInternalIncomplete viiTemp = new VersionInfoInternalIncomplete(
					version, storage, creationTime, itemId, internal, ignored, prevVersionId, prevMergeVersionId);
				
				results.put(itemId, viiTemp);
			}
		} finally {
			// The result is closed even when reading a row fails.
			queryResult.close();
		}

		return results;
	}

	/**
	 * Walks the previous and previous merge links of both versions of the pair, one depth at a time,
	 * to find the nearest common ancestor (if any).
	 * 
	 * @param allVersions A Map of all versions of the concept, keyed by item id
	 * @param versionsToCompare The pair of versions whose common ancestor is searched
	 * @return The common ancestor VersionInfo or {@code null} if no common ancestor exists
	 */
	private VersionInfo getCommonAncestor(Map<UUID, VersionInfoInternalIncomplete> allVersions, VersionPair versionsToCompare) throws TeamRepositoryException {
		// keep track of visited version IDs along with the lineage that visited them first
		Map<UUID, LineageColor> visitedLog = new HashMap<UUID, LineageColor>();

		// The two start versions come from the full Version items because their links are handles;
		// older versions are then resolved only through allVersions, which must hold every version
		// of the concept.
		Version redVersion = versionsToCompare.version1;
		Version blueVersion = versionsToCompare.version2;

		// mark the "red" start version as visited
		visitedLog.put(redVersion.getItemId(), LineageColor.RED);		

		// if blue has already been seen by red, blue is the common ancestor
		if (visitedLog.get(blueVersion.getItemId()) == LineageColor.RED)
			return allVersions.get(blueVersion.getItemId());

		visitedLog.put(blueVersion.getItemId(), LineageColor.BLUE);
		
		List<VersionInfoInternalIncomplete> redCurrentDepth = new ArrayList<VersionInfoInternalIncomplete>();
		List<VersionInfoInternalIncomplete> redNextDepth = new ArrayList<VersionInfoInternalIncomplete>();
		
		// The first depth is built from fetched items because the start versions are not looked up
		// in allVersions.
		if (redVersion.getPreviousVersion() != null) {
			Version prevForRed = (Version)getRepositoryItemService().fetchItem(redVersion.getPreviousVersion(), IRepositoryItemService.COMPLETE);
			redCurrentDepth.add(new VersionInfoInternalIncomplete(prevForRed));
		}
		if (redVersion.getPreviousMergeVersion() != null) {
			Version prevMergeForRed = (Version)getRepositoryItemService().fetchItem(redVersion.getPreviousMergeVersion(), IRepositoryItemService.COMPLETE);
			redCurrentDepth.add(new VersionInfoInternalIncomplete(prevMergeForRed));
		}

		List<VersionInfoInternalIncomplete> blueCurrentDepth = new ArrayList<VersionInfoInternalIncomplete>();
		List<VersionInfoInternalIncomplete> blueNextDepth = new ArrayList<VersionInfoInternalIncomplete>();
		if (blueVersion.getPreviousVersion() != null) {
			Version prevForBlue = (Version)getRepositoryItemService().fetchItem(blueVersion.getPreviousVersion(), IRepositoryItemService.COMPLETE);
			blueCurrentDepth.add(new VersionInfoInternalIncomplete(prevForBlue));
		}
		if (blueVersion.getPreviousMergeVersion() != null) {
			Version prevMergeForBlue = (Version)getRepositoryItemService().fetchItem(blueVersion.getPreviousMergeVersion(), IRepositoryItemService.COMPLETE);
			blueCurrentDepth.add(new VersionInfoInternalIncomplete(prevMergeForBlue));
		}

		// advance through the tree until a common ancestor is found, or if no ancestor can be found, return null
		while (true) {
			// Red finishes a whole depth before blue advances, so an ancestor at the same distance
			// from both sides is found by whichever side reaches it second in this order.
			for (VersionInfoInternalIncomplete redCurrent : redCurrentDepth) {
				UUID redCurrentId = redCurrent.getItemId();
				
				// have we been seen by blue? If so, this is the common ancestor
				LineageColor existingColor = visitedLog.get(redCurrentId);
				// A version reachable by several paths is expanded only once per lineage, which
				// keeps merge-heavy histories from growing each depth without limit.
				if (existingColor == LineageColor.RED) {
					// red has already visited this node
					continue;
				} else if (existingColor == LineageColor.BLUE) {
					//common ancestor identified
					return allVersions.get(redCurrentId);
				}

				visitedLog.put(redCurrentId, LineageColor.RED);
				
				VersionInfoInternalIncomplete redCurrentVersion = allVersions.get(redCurrentId);
				// An ancestor id missing from allVersions would put null in the next depth and
				// cause a NullPointerException on the next pass, so the map must cover the whole
				// lineage.
				if (redCurrentVersion.getPrevVersionId() != null)
					redNextDepth.add(allVersions.get(redCurrentVersion.getPrevVersionId()));
				if (redCurrentVersion.getPrevMergeVersionId() != null)
					redNextDepth.add(allVersions.get(redCurrentVersion.getPrevMergeVersionId()));
			}
			
			for (VersionInfoInternalIncomplete blueCurrent : blueCurrentDepth) {
				UUID blueCurrentId = blueCurrent.getItemId();
	
				// have we been seen by red? If so, this is the common ancestor
				LineageColor existingColor = visitedLog.get(blueCurrentId);
				// Being reached by blue after red marks this as the nearest shared version at the
				// current depth.
				if (existingColor == LineageColor.RED) {
					//common ancestor identified
					return allVersions.get(blueCurrentId);
				} else if (existingColor == LineageColor.BLUE) {
					// blue has already visited this node
					continue;
				}
	
				visitedLog.put(blueCurrentId, LineageColor.BLUE);	
				VersionInfoInternalIncomplete blueCurrentVersion = allVersions.get(blueCurrentId);
				if (blueCurrentVersion.getPrevVersionId() != null)
					blueNextDepth.add(allVersions.get(blueCurrentVersion.getPrevVersionId()));
				if (blueCurrentVersion.getPrevMergeVersionId() != null)
					blueNextDepth.add(allVersions.get(blueCurrentVersion.getPrevMergeVersionId()));
			}
			
			// The walk ends only when both frontiers are empty, so a lineage that has run out
			// keeps being searched from the other side.
			if (redNextDepth.size() == 0 && blueNextDepth.size() == 0)
				// neither lineage has previous versions left, the complete history is covered and no common ancestor was found
				return null;
			
			// go down one level for red and then for blue
			redCurrentDepth.clear();
			redCurrentDepth.addAll(redNextDepth);
			redNextDepth.clear();
			blueCurrentDepth.clear();
			blueCurrentDepth.addAll(blueNextDepth);
			blueNextDepth.clear();
		}
	}

	@Override
	public Map<String, IVersionInfo> getCommonAncestors(Map<String, VersionInfoPair> infoPairs) throws TeamRepositoryException {
		long start = startCounter();		
		// Null input is a failure, but an empty map is a valid request and returns an empty result
		// without touching the repository.
		try {
			if (infoPairs == null)
				throw new TeamRepositoryException("infoPairs is null"); //$NON-NLS-1$
			
			int size = infoPairs.size();
			if (size == 0)
				return Collections.emptyMap();

			// used for the actual result that is returned to the caller
			Map<String,IVersionInfo> result = new HashMap<String, IVersionInfo>();
			
			// initialize Map of version pairs that need to be evaluated
			Map<String, VersionPair> versionPairs = new HashMap<String, VersionPair>();
			
			// version handles are only needed for a short amount of time
			Map<UUID, VersionHandle> versionHandles = new HashMap<UUID, VersionHandle>();

			for (Map.Entry<String, VersionInfoPair> entry : infoPairs.entrySet()) {
				String concept = entry.getKey();
				
				if (concept == null)
					throw new TeamRepositoryException("key (concept) is null"); //$NON-NLS-1$

				VersionInfoPair infoPair = entry.getValue();
				if (infoPair == null)
					throw new TeamRepositoryException("value (VersionInfoPair) is null for concept " + concept); //$NON-NLS-1$
				else if (infoPair.info1 == null)
					throw new TeamRepositoryException("info1 is null for concept " + concept); //$NON-NLS-1$
				else if (infoPair.info2 == null)
					throw new TeamRepositoryException("info2 is null for concept " + concept); //$NON-NLS-1$

				// A version is its own common ancestor, so identical ids are answered directly
				// from the caller's data and never fetched.
				if (infoPair.info1.itemId.equals(infoPair.info2.itemId)) {
					result.put(concept, new VersionInfo(infoPair.info1.version, infoPair.info1.storage));
				} else {
					// Each distinct version id gets one handle even when several concepts share
					// it, so the batch fetch below loads every version only once.
					versionPairs.put(concept, new VersionPair(infoPair.info1.itemId, infoPair.info2.itemId));
					
					if (!versionHandles.containsKey(infoPair.info1.itemId))
						versionHandles.put(infoPair.info1.itemId, (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, infoPair.info1.itemId, null));

					if (!versionHandles.containsKey(infoPair.info2.itemId))
						versionHandles.put(infoPair.info2.itemId, (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, infoPair.info2.itemId, null));
				}
			}

			// Every pair was answered by the identity shortcut, so no fetch or query is needed.
			if (versionPairs.isEmpty())
				return result;
			
			Map<UUID, Version> versionMap = new HashMap<UUID, Version>(versionHandles.size());
			
			IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(getRepositoryItemService(), versionHandles.values().toArray(new VersionHandle[versionHandles.size()]), IRepositoryItemService.COMPLETE);
			while (iterator.hasNext()) {
				Version version = (Version)iterator.next();
				versionMap.put(version.getItemId(), version);
			}

			// handles are no longer needed after fetching the items
			versionHandles = null;
			
			Iterator<Map.Entry<String, VersionPair>> entryIterator = versionPairs.entrySet().iterator();
			while (entryIterator.hasNext()) {
				Map.Entry<String, VersionPair> entry = entryIterator.next();
				VersionPair pair = entry.getValue();
				Version version1 = versionMap.get(pair.versionId1);
				Version version2 = versionMap.get(pair.versionId2);
				
				// Both versions live in the same configuration, so the older one by creation time
				// is taken as the ancestor without walking history. When the creation times are
				// equal, before() is false and version2 is chosen.
				if (version1.getConfiguration().getItemId().equals(version2.getConfiguration().getItemId())) {
					// versions in the same configuration: the older version is the common ancestor
					String concept = entry.getKey();
					Version version = (version1.getCreationTime().before(version2.getCreationTime())) ? version1 : version2;
					result.put(concept, new VersionInfo(version.getVersion(), version.getStorage()));
					
					// no need to attempt to calculate anything any further
					entryIterator.remove();
				} else {
					// getCommonAncestor reads the fetched Version objects from the pair, so these
					// fields have to be set before it is called.
					pair.version1 = version1;
					pair.version2 = version2;
				}
			}
			
			if (versionPairs.isEmpty())
				return result;
			
			// get all versions of the remaining concepts
			List<String> concepts = new ArrayList<String>(versionPairs.keySet());
			// One query loads the history of every remaining concept, so the walks below look up
			// ancestors in memory instead of fetching them one by one.
			Map<UUID, VersionInfoInternalIncomplete> allVersions = getAllVersionsOfConcepts(concepts);
			
			for (Map.Entry<String, VersionPair> entry : versionPairs.entrySet()) {
				String concept = entry.getKey();
				VersionPair versionsToCompare = entry.getValue();
				VersionInfo commonAncestor = getCommonAncestor(allVersions, versionsToCompare);
				// Concepts with no shared history are left out of the result rather than mapped to
				// null.
				if (commonAncestor != null)
					result.put(concept, commonAncestor);
			}
			
			return result;
		} finally {
			updateInternalCounter("getCommonAncestors", start); //$NON-NLS-1$
		}
	}

	private List<IChangeSetHandle> getChangeSetHandles(Collection<String> changeSetIds, boolean onlyCommitted, Boolean dependenciesComputed) throws TeamRepositoryException {
		// Null or empty ids are rejected here, before any query is built.
		if (changeSetIds == null || changeSetIds.isEmpty())
			throw new TeamRepositoryException("changeSetIds cannot be null or empty");  //$NON-NLS-1$
		
		BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		IItemQuery changeSetQuery = IItemQuery.FACTORY.newInstance(changeSetModel);

		LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(changeSetModel.id(), changeSetQuery, changeSetIds);

		// combine into one predicate
		IPredicate predicate = inStringList.predicate;
		
		if (onlyCommitted) {
			// The value is added to the argument list in the same order as the enum argument
			// created in the next line, because query parameters are bound by position.
			inStringList.values.add(Integer.valueOf(2));
			predicate = predicate._and(changeSetModel.state()._eq(changeSetQuery.newEnumArg()));
		}
		
		// Null leaves the dependency state unfiltered, while true and false select on it.
		if (dependenciesComputed != null) {
			if (dependenciesComputed)
				predicate = predicate._and(changeSetModel.dependenciesComputed()._isTrue());
			else
				predicate = predicate._and(changeSetModel.dependenciesComputed()._isFalse());
		}
		
		changeSetQuery.filter(predicate);
		changeSetQuery.distinct();
		List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
		
		IItemQueryResult queryResult = getServerQueryService().queryItems(changeSetQuery, inStringList.values.toArray());
		try {
			while (queryResult.hasNext()) {
				IChangeSetHandle handle = (IChangeSetHandle) queryResult.nextHandle();
				changeSetHandles.add(handle);
			}
		} finally {
			queryResult.close();
		}
		return changeSetHandles;
	}

	@Override
	public ChangeSet[] getChangeSetforVersionMapping(String configurationId, String versionUrl) throws TeamRepositoryException {
		long start = startCounter();		
		try {
			BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
			IDataQuery versionQuery = IDataQuery.FACTORY.newInstance(model);
			IPredicate predicate = model.version()._eq(versionUrl)._and(model.configuration().id()._eq(configurationId));
			versionQuery.filter(predicate);
			versionQuery.select(new ISelectionElement[] {
				model.changeSet().itemId()
			});
			// Ordering by creation time makes the returned change sets follow the order in which
			// their versions were created.
			versionQuery.orderByAsc(model.creationTime());

			IDataQueryResult queryResult = getServerQueryService().queryData(versionQuery, QueryService.EMPTY_PARAMETERS);
			try {
				// An unknown version for this configuration is an error, not an empty array.
				if (!queryResult.hasNext())
					throw new TeamRepositoryException("Unable to find Version"); //$NON-NLS-1$

				List<ChangeSetHandle> handles = new ArrayList<ChangeSetHandle>();
				ChangeSetHandle changeSetHandle;
				while (queryResult.hasNext()) {
					IDataRow data = queryResult.nextDataRow();
					// the query selects a single column
					UUID changeSetUuid = data.getUUID(0);
					changeSetHandle = (ChangeSetHandle)ItemUtil.createItemHandle(CHANGESET_ECLASS, changeSetUuid, null);
					handles.add(changeSetHandle);
				}

	            IItem[] fetchItems = fetchItems(handles.toArray(new IItemHandle[handles.size()]), null);
	            ChangeSet[] result = new ChangeSet[fetchItems.length];

	            // i starting at -1 is correct
	            int i = -1;
	            for (IItem item : fetchItems) {
	            	result[++i] = (ChangeSet)item;
	            }
			
	            return result;
			} finally {
				queryResult.close();
			}
		} finally {
			updateInternalCounter("getChangeSetforVersionMapping", start); //$NON-NLS-1$
		}
	}

	@Override
	public Map<String, Collection<ChangeSet>> getAllChangeSetDependencies(Collection<String> changeSetIds,	boolean recursive) throws TeamRepositoryException {
		long start = startCounter();		
		try {
			return internalGetAllChangeSetDependencies(null, changeSetIds, recursive);
		} finally {
			updateInternalCounter("getAllChangeSetDependencies", start); //$NON-NLS-1$
		}
	}

	@Override
	public Map<String, Collection<ChangeSet>> getAllChangeSetDependenciesNotInStream(String streamId, Collection<String> changeSetIds, boolean recursive) throws TeamRepositoryException {
		long start = startCounter();		
		try {
			return internalGetAllChangeSetDependencies(streamId, changeSetIds, recursive);
		} finally {
			updateInternalCounter("getAllChangeSetDependenciesNotInStream", start); //$NON-NLS-1$
		}
	}

	/**
	 * Get a list of all UUIDs of the change sets delivered to the specified {@link Configuration} stream.
	 * @param stream
	 * @return A list of all UUIDs belonging to the change sets delivered to this stream.
	 * @throws TeamRepositoryException
	 */
	private List<UUID> getChangeSetsDeliveredToSpecifiedStream(Configuration stream) throws TeamRepositoryException {
		// The predicate below is built for a stream; this check only runs when assertions are
		// enabled.
		assert stream.isStream();
		
		List<UUID> changeSetUuids = new ArrayList<UUID>();
		BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(changeSetModel);
		query.filter(getPredicateChangeSetsInConfiguration(stream, true));
		query.distinct();
		query.select(changeSetModel.itemId());
			
		IDataQueryResult result = getServerQueryService().queryData(query, IQueryService.EMPTY_PARAMETERS);
		try {
			while (result.hasNext()) {
				IDataRow row = result.nextDataRow();

				// add it to the list
				changeSetUuids.add(row.getUUID(0));
				
			}
		} finally {
			result.close();
		}
		
		return changeSetUuids;
	}

	/**
	 * Fetches a collection of change sets from the database if they have not
	 * previously been fetched. The list of fetched change sets will be returned.
	 *
	 * @param changeSetHandles     The handles of the change sets to fetch
	 * @param changeSetsAlreadyFetched A collection of change sets that have already been fetched. If a change
	 *                             set with the given UUID is in the map, its value will be used and will not be
	 *                             re-fetched. After fetching is done, all newly fetched change sets will be added
	 *                             to the map. If null, then no new map is built (and no old map is used) and
	 *                             all change sets will be fetched.
	 * @return resulting list of fetched change sets
	 * @throws TeamRepositoryException on failure
	 */
	private List<ChangeSet> fetchChangeSets(
			final Collection<IChangeSetHandle> changeSetHandles,
			final Map<UUID, ChangeSet> changeSetsAlreadyFetched)
					throws TeamRepositoryException {

		// An empty input returns the shared immutable empty list, so callers must not add to the
		// result of this method.
		if (changeSetHandles.isEmpty())
			return Collections.emptyList();

		final List<ChangeSet> changeSets = new ArrayList<ChangeSet>(
				changeSetHandles.size());

		Collection<IChangeSetHandle> changeSetHandlesToFetch = null;

		// With a map, only handles missing from it are fetched. Without one, every handle is
		// fetched and nothing is recorded.
		if (changeSetsAlreadyFetched != null) {
			for (final IChangeSetHandle changeSetHandle : changeSetHandles) {
				final ChangeSet changeSet = changeSetsAlreadyFetched
						.get(changeSetHandle.getItemId());
				if (changeSet == null) {
					// The fetch list is created only on the first miss. If every handle is already
					// in the map, no repository fetch happens.
					if (changeSetHandlesToFetch == null) {
						changeSetHandlesToFetch = new ArrayList<>();
					}
					changeSetHandlesToFetch.add(changeSetHandle);
				} else {
					changeSets.add(changeSet);
				}
			}
		} else {
			// The caller's collection is used directly and is only read, not changed.
			changeSetHandlesToFetch = changeSetHandles;
		}

		if (changeSetHandlesToFetch != null) {

			debug("fetching %d change sets", changeSetHandlesToFetch.size()); //$NON-NLS-1$

			// Results are not in input order. Change sets found in the map come first, followed by
			// the fetched ones.
			for (final IItem changeSetItem : fetchItems(
					changeSetHandlesToFetch.toArray(
							new IChangeSetHandle[changeSetHandlesToFetch.size()]),
							IRepositoryItemService.COMPLETE)) {
				// Null entries from the fetch are dropped, so the returned list can be shorter
				// than the number of handles passed in.
				if (changeSetItem != null) {
					final ChangeSet changeSet = (ChangeSet) changeSetItem;
					debug(" fetched %s: %s", changeSet.getItemId(), changeSet.getName()); //$NON-NLS-1$
					changeSets.add(changeSet);
					if (changeSetsAlreadyFetched != null) {
						// Storing each fetched change set lets later calls in the same computation
						// reuse it instead of reading the database again.
						changeSetsAlreadyFetched.put(changeSet.getItemId(), changeSet);
					}
				}
			}
		}

		return changeSets;
	}

	/**
	 * For the given change sets, retrieves their direct dependencies or the
	 * full transitive closure of their dependencies, excluding the change sets
	 * that have been delivered to the specified stream. The specified stream
	 * can be null.
	 *
	 * @param streamId             A valid stream ID or null. If this is not
	 *                             null, then the change sets delivered to that
	 *                             stream will be excluded from the results.
	 * @param changeSetIds         The unique collection of change set IDs, on
	 *                             which to compute dependencies
	 * @param recursive            Indicates the transitive closure will be
	 *                             computed if true. Otherwise only the direct
	 *                             dependencies will be returned.
	 * @return                     The non-null map from the ID of each
	 *                             committed change set to its dependencies.
	 * @throws TeamRepositoryException on failure
	 */
	private Map<String, Collection<ChangeSet>> internalGetAllChangeSetDependencies(
			final String streamId, Collection<String> changeSetIds,
			final boolean recursive) throws TeamRepositoryException {

		if ((changeSetIds == null) || changeSetIds.isEmpty())
			throw new TeamRepositoryException(
					"changeSetIds cannot be null or empty"); //$NON-NLS-1$

		debug("internalGetAllChangeSetDependencies: stream %s, %d changeSetIds", //$NON-NLS-1$
				streamId, changeSetIds.size());

		// A Set removes duplicate IDs, so each top-level change set is handled only once and gets
		// one map entry.
		if (!(changeSetIds instanceof Set)) {
			changeSetIds = new HashSet<String>(changeSetIds);
		}

		// Compute the change set dependencies for every change set that has not
		// had them computed
		computeChangeSetDependencies(changeSetIds);

		// Retrieve all the change set handles, filtering out duplicates and
		// ignoring non-COMMITTED change sets.
		final List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true, true);

		// Handles come back only for committed change sets. When none qualify, the result is an
		// empty immutable map.
		if (changeSetHandles.isEmpty()) {
			return Collections.emptyMap();
		}

		debug(" processing %d unique top-level change sets", changeSetHandles.size()); //$NON-NLS-1$

		// Fetch all the change sets from the database up front and cache off
		// copies for later re-use as we calculate the dependencies.
		final Map<UUID, ChangeSet> changeSetsFetched = new HashMap<UUID, ChangeSet>();
		// This first fetch fills changeSetsFetched. Every later fetch during the traversal reads
		// from that same map.
		final List<ChangeSet> changeSets = fetchChangeSets(changeSetHandles,
				changeSetsFetched);
		// Sort the change sets in order of creation time
		Collections.sort(changeSets, new Comparator<ChangeSet>() {
			@Override
			public int compare(final ChangeSet changeSet1,
					final ChangeSet changeSet2) {
				// Oldest first is what makes the dependenciesMap shortcut in
				// getChangeSetDependencies useful. A change set whose dependencies are also in the
				// input usually finds their results already stored.
				return changeSet1.getCreationTime()
						.compareTo(changeSet2.getCreationTime());
			}
		});

		Set<UUID> streamChangeSetIds = null;

		if (streamId != null) {
			// For a specified stream, output only those change sets that have
			// NOT been already delivered to it.
			final Configuration stream = cacheManager.getConfigurationFromCache(streamId);
			// An ID that is missing or is not a stream fails the whole call, even if the change
			// sets are valid.
			if ((stream == null) || !stream.isStream()) {
				throw new TeamRepositoryException(
						"Specified configuration is not a valid stream: " + streamId); //$NON-NLS-1$
			}
			final List<UUID> deliveredChangeSetsToStream = getChangeSetsDeliveredToSpecifiedStream(
					stream);
			// An empty delivered list leaves streamChangeSetIds null, which turns off the filter
			// in the loop below.
			if (!deliveredChangeSetsToStream.isEmpty()) {
				streamChangeSetIds = new HashSet<UUID>(
						deliveredChangeSetsToStream);
			}
		}

		final Map<String, Collection<ChangeSet>> dependenciesMap = new HashMap<String, Collection<ChangeSet>>(
				changeSets.size());

		// Allocate reusable objects used as scratch space throughout the loop
		// below.
		// Set of UUID change set Ids that have been visited. Populated from the
		// top-down, this set acts as a loop breaker for cycles in the
		// dependency graph.
		final Set<UUID> changeSetsVisited = new HashSet<UUID>();
		final Set<IChangeSetHandle> dependencyChangeSetHandles = new ItemHandleSet<IChangeSetHandle>();

		for (final ChangeSet changeSet : changeSets) {
			debug("  processing %s: %s", changeSet.getItemId(), changeSet.getName()); //$NON-NLS-1$

			// Solely for the purpose of this computation, force this change set
			// to be considered visited, so that it is not traversed again.
			changeSetsVisited.clear();
			// The root is marked visited before the traversal. A cycle back to it is still listed
			// as a dependency but is not walked again.
			changeSetsVisited.add(changeSet.getItemId());

			// Traverse the dependency tree and populate dependencyChangeSetHandles
			dependencyChangeSetHandles.clear();
			getChangeSetDependencies(changeSet, dependencyChangeSetHandles,
					recursive, changeSetsVisited, changeSetsFetched,
					dependenciesMap);

			// When there are no dependencies, the fetch and filter steps are skipped entirely.
			if (dependencyChangeSetHandles.isEmpty()) {
				// put an empty list for this change set, so that the consumer does not have to query and
				// later traversals in this call find it in the map.
				dependenciesMap.put(changeSet.getId(), Collections.<ChangeSet> emptyList());
				continue;
			}

			// Fetch the change sets in the database that have not
			// already been fetched
			final List<ChangeSet> allDependencies = fetchChangeSets(
					dependencyChangeSetHandles, changeSetsFetched);
			// The list stays the shared immutable empty list until the first dependency survives
			// the stream filter. If every dependency is filtered out, that immutable empty list is
			// what gets stored.
			List<ChangeSet> dependencies = Collections.emptyList();
			for (final IItem dependency : allDependencies) {
				if (streamChangeSetIds != null) {
					// Change sets already delivered to the given stream are left out. They are
					// still traversed, so their own dependencies can appear.
					if (streamChangeSetIds.contains(dependency.getItemId())) {
						continue;
					}
				}
				if (dependencies.isEmpty())
					dependencies = new ArrayList<>(1);
				dependencies.add((ChangeSet) dependency);
			}

			// The stored list has already been filtered by the stream. Later roots that reuse this
			// entry through the map get the filtered set too.
			dependenciesMap.put(changeSet.getId(), dependencies);
		}

		return dependenciesMap;
	}

	/**
	 * Traverses the supplied change set's dependency graph and adds its
	 * dependency change sets to the specified set. Only unvisited
	 * dependencies are traversed further when recursive. Dependencies for
	 * which we already computed dependencies are taken into account without
	 * traversing the graph.
	 *
	 * @param changeSet                 The change set whose dependencies are
	 *                                  to be computed
	 * @param dependencyChangeSetHandles    The set of change set handles to be
	 *                                  returned to the caller with the
	 *                                  additional dependencies.
	 * @param recursive                 Indicates whether dependencies of the
	 *                                  dependencies should be computed as well.
	 * @param changeSetsVisited         Set of visited change set Ids. Behaves
	 *                                  as the loop breaking set.
	 * @param changeSetsFetched         All change sets fetched during the
	 *                                  caller's processing.
	 * @param dependenciesMap           The dependencies calculated for every
	 *                                  change set.
	 * @throws TeamRepositoryException on failure
	 */
	private void getChangeSetDependencies(final ChangeSet changeSet,
			final Set<IChangeSetHandle> dependencyChangeSetHandles,
			final boolean recursive,
			final Set<UUID> changeSetsVisited,
			final Map<UUID, ChangeSet> changeSetsFetched,
			Map<String, Collection<ChangeSet>> dependenciesMap)
					throws TeamRepositoryException {
		debug("   getting: %s: %s", changeSet.getItemId(), changeSet.getName()); //$NON-NLS-1$
		// check if dependencies have been previously computed and break out if so
		final Collection<ChangeSet> dependenciesInMap = dependenciesMap.get(changeSet.getId());
		if (dependenciesInMap != null) {
			// The stored ChangeSet items are added as handles. They are not marked visited and are
			// not traversed again.
			dependencyChangeSetHandles.addAll(dependenciesInMap);
			debug("     found existing dependencies (win!)");
			return;
		}

		// Process each direct dependent, adding the change set to the
		// appropriate collection as we go.
		final List<IChangeSetHandle> dependencyHandles = changeSet
				.getDependents();
		// A change set with no dependents adds nothing and stores nothing in dependenciesMap at
		// this level.
		if ((dependencyHandles == null) || dependencyHandles.isEmpty()) {
			return;
		}

		// Collect all new change sets that have not been traversed yet.
		Set<IChangeSetHandle> dependencyHandlesToVisit = new ItemHandleSet<IChangeSetHandle>();

		for (final IChangeSetHandle dependencyHandle : dependencyHandles) {
			// Add the change set to the full list of dependencies, regardless
			// of where it is in the traversal.
			final UUID itemId = dependencyHandle.getItemId();
			// Each direct dependency is recorded even when already visited. Only the decision to
			// traverse further depends on the visited set.
			dependencyChangeSetHandles.add(dependencyHandle);
			if (!changeSetsVisited.contains(itemId)) {
				dependencyHandlesToVisit.add(dependencyHandle);
			}
		}

		// In non-recursive mode only direct dependencies are collected, and nothing more is
		// fetched here.
		if (recursive && !dependencyHandlesToVisit.isEmpty()) {
			// The fetch goes through changeSetsFetched, so a change set reached along several
			// paths is read from the database at most once.
			final List<ChangeSet> dependenciesToVisit = fetchChangeSets(
					dependencyHandlesToVisit, changeSetsFetched);
			for (final ChangeSet dependencyToVisit : dependenciesToVisit) {
				debug("    visiting: %s: %s", dependencyToVisit.getItemId(), dependencyToVisit.getName()); //$NON-NLS-1$
				// Mark this dependent as visited
				changeSetsVisited.add(dependencyToVisit.getItemId());
				getChangeSetDependencies(dependencyToVisit, dependencyChangeSetHandles,
						recursive, changeSetsVisited, changeSetsFetched, dependenciesMap);
			}
		}
	}

	@Override
	public Collection<ChangeSet> calculateDeltaChangeSetsBetweenStreams(
			final String sourceId, final String targetId)
					throws TeamRepositoryException {
		// The counter is updated in the finally block, so timing is recorded even when the call
		// throws.
		long start = 0;
		start = startCounter();
		try {
			// The source contributes only change sets in or inherited by its stream or baseline
			// chain. The target side also includes change sets delivered to it.
			return calculateDeltaChangeSets(sourceId, false, targetId, true);
		} finally {
			updateInternalCounter("calculateDeltaChangeSetsBetweenStreams", start);
		}
	}

	@Override
	public Collection<ChangeSet> calculateEffectiveDeltaChangeSetsBetweenStreams(
			final String sourceId, final String targetId)
					throws TeamRepositoryException {
		long start = 0;
		start = startCounter();
		try {
			// Here both sides include delivered change sets. A change set delivered to both is
			// therefore left out of the delta.
			return calculateDeltaChangeSets(sourceId, true, targetId, true);
		} finally {
			updateInternalCounter("calculateEffectiveDeltaChangeSetsBetweenStreams", start);
		}
	}

	private Collection<ChangeSet> calculateDeltaChangeSets(
			final String sourceId, final boolean sourceIncludeEffective,
			final String targetId, final boolean targetIncludeEffective)
					throws TeamRepositoryException {
		//check the preconditions
		if (sourceId == null) {
			throw new TeamRepositoryException("sourceId is null"); //$NON-NLS-1$
		}
		if (targetId == null) {
			throw new TeamRepositoryException("targetId is null"); //$NON-NLS-1$
		}
		Configuration source = cacheManager.getConfigurationFromCache(sourceId);
		if (source == null) {
			throw new TeamRepositoryException("source does not exist: " + sourceId); //$NON-NLS-1$
		}
		// Only streams and baselines have a predicate. getPredicateChangeSetsInConfiguration
		// asserts this same rule.
		if ((!source.isStream()) && (!source.isBaseline())) {
			throw new TeamRepositoryException("source is not a stream or baseline: " + source); //$NON-NLS-1$
		}
		Configuration target = cacheManager.getConfigurationFromCache(targetId);
		if (target == null) {
			throw new TeamRepositoryException("target does not exist: " + targetId); //$NON-NLS-1$
		}
		if ((!target.isStream()) && (!target.isBaseline())) {
			throw new TeamRepositoryException("target is not a stream or baseline: " + target); //$NON-NLS-1$
		}
		List<ChangeSet> changeSets = new ArrayList<ChangeSet>();

		IPredicate sourcePredicate = getPredicateChangeSetsInConfiguration(source, sourceIncludeEffective);
		IPredicate targetPredicate = getPredicateChangeSetsInConfiguration(target, targetIncludeEffective);
		// The delta is every change set matching the source and not matching the target.
		IPredicate deltaPredicate = sourcePredicate._and(targetPredicate._not());

		IItemQuery query = IItemQuery.FACTORY.newInstance(BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT);
		query.filter(deltaPredicate);
		IItemQueryResult result = getServerQueryService().queryItems(query, IQueryService.EMPTY_PARAMETERS);
		try {
			while (result.hasNext()) {
				// Handles are read in batches of at most 2048, so each fetch is bounded in size no
				// matter how large the result is.
				IItemHandle[] changeSetHandles = result.nextHandles(2048);
				IItem[] changeSetItems = fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);
				for (IItem changeSetItem : changeSetItems) {
					changeSets.add((ChangeSet) changeSetItem);
				}
			}
		} finally {
			// The query result is closed even when a fetch or cast fails.
			result.close();
		}
		return changeSets;
	}

	@Override
	public IPredicate getPredicateChangeSetsInConfiguration(Configuration configuration, boolean includeEffective) throws TeamRepositoryException {
		long start = 0;
		start = startCounter();
		try {
			//assert that configuration is not null and is either a stream or a baseline
			assert configuration != null;
			assert configuration.isStream() || configuration.isBaseline();

			//will hold the predicate for change sets that are associated with the configuration or its ancestor baselines
			IPredicate configPredicate = null;

			//get the ChangeSetQueryModel root
			BaseChangeSetQueryModel.ChangeSetQueryModel csModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;

			//if the config is a stream then start with an item query on the parent stream
			if (configuration.isStream()) {
				// A stream's own change sets are those whose parent stream is that stream, with no
				// time limit.
				configPredicate = csModel.parentStream()._eq(configuration);
			}

			//walk the ancestor chain for baselines and append item queries for them
			Configuration baseline = configuration.isBaseline() ? configuration : cacheManager.getConfigurationFromCache(configuration.getParent());
			while (baseline != null) {
				IPredicate baselinePredicate = csModel.parentStream()._eq(
						baseline.getParent())._and(csModel.creationTime()._ltOrEq(baseline.getCreationTime()));
				configPredicate = configPredicate == null ? baselinePredicate : configPredicate._or(baselinePredicate);

				// get the parent of the baseline and this should be a stream
				Configuration parent = cacheManager.getConfigurationFromCache(baseline.getParent());
				assert parent != null && parent.isStream();

				//get the parent baseline
				baseline = cacheManager.getConfigurationFromCache(parent.getParent());
			}

			//limit to COMMITTED change sets (state value 2)
			IPredicate csPredicate = csModel.state()._eq(2)._and(configPredicate);
			// Without effective changes, only committed change sets owned through the chain count.
			if (!includeEffective) {
				return csPredicate;
			}

			//limit to delivered change sets
			BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel dcModel = BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel.ROOT;
			// For a stream, every delivery to it counts. For a baseline, only deliveries to its
			// parent stream created up to the baseline's creation time count.
			IPredicate dcPredicate = configuration.isStream()
					? dcModel.targetStream()._eq(configuration)
							: dcModel.targetStream()._eq(configuration.getParent())
							._and(dcModel.creationTime()._ltOrEq(configuration.getCreationTime()));
			// This matches change sets that have a delivered-change record meeting dcPredicate. It
			// joins the change set item ID to the delivered change's change set.
			IPredicate csDeliveredChangeExistsPredicate = csModel._exists(dcModel, csModel.itemId(), dcModel.changeSet().itemId(), dcPredicate);

			//The final result is the OR of the item query on change sets
			//and the item query on delivered changes
			return csDeliveredChangeExistsPredicate._or(csPredicate);
		} finally {
			updateInternalCounter("getPredicateChangeSetsInConfiguration", start);
		}
	}

	/**
	 * Fetches the items for the given handles.
	 *
	 * @param handles
	 *            the non null array of handles to be fetched
	 * @param properties
	 *            the list of properties to fetch
	 * @return the array of items fetched from the server
	 * @throws TeamRepositoryException
	 *             in case of failure.
	 */
	private IItem[] fetchItems(IItemHandle[] handles, String[] properties) throws TeamRepositoryException {
		return LocalConfigMgmtCommonUtil.fetchItems(getRepositoryItemService(), handles, properties);
	}

	/**
	 * Fetches the complete item for the given handle.
	 *
	 * @param handle
	 *            the non null handle to be fetched
	 * @return the item fetched from the server.
	 * @throws TeamRepositoryException
	 *             in case of failure.
	 */
	@SuppressWarnings("unchecked")
	private <I extends IItem,H extends IItemHandle> I fetchItem (H handle) throws TeamRepositoryException {
		return (I) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	@Override
	public void handleDeliverySessionUpdates(
			final Collection<IChangeSetHandle> sourceChangeSetHandles, final String targetStreamId)
					throws TeamRepositoryException {
		long start = 0;
		start = startCounter();
		try {
			if (sourceChangeSetHandles == null)
				throw new TeamRepositoryException("Source changeset ids cannot be null");
			if (targetStreamId == null)
				throw new TeamRepositoryException("Target stream cannot be null");

			// Validate target configuration is a stream
			final Configuration targetStream = getConfiguration(targetStreamId);
			// Delivering to a configuration that is missing or is not a stream is rejected before
			// any transaction starts.
			if (targetStream == null || !targetStream.isStream()) {
				throw new TeamRepositoryException(
						"Target configuration is not a valid stream: " + targetStreamId); //$NON-NLS-1$
			}

			// One timestamp is taken outside the transaction. Every delivered change in this call
			// shares it, and a rerun of the runnable reuses the same value.
			final Timestamp creationTime = getNextTimestamp();

			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					// All deliveries are saved in one transaction. A single invalid change set
					// throws and none of this batch is saved.
					for (final IChangeSetHandle sourceChangeSetHandle : sourceChangeSetHandles) {
						// Validate source object really is a changeset
						final ChangeSet sourceChangeSet = fetchItem(sourceChangeSetHandle);
						// Only allow COMMITTED change sets to be delivered
						if ((sourceChangeSet == null) || !sourceChangeSet.getState().equals(ChangeSetState.COMMITTED_LITERAL))
							throw new TeamRepositoryException(
									"Source changeset is not in a valid state: " + sourceChangeSetHandle); //$NON-NLS-1$

						// Create and save the delivered change
						IItemType deliverChangeItemType = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getDeliveredChange().getName(), "com.ibm.team.vvc");
						DeliveredChange deliverChangeWorkingCopy = (DeliveredChange)deliverChangeItemType.createItem();
						deliverChangeWorkingCopy.setChangeSet(sourceChangeSet);
						deliverChangeWorkingCopy.setTargetStream(targetStream);
						// Delivered changes are always written in the public context.
						deliverChangeWorkingCopy.setContextId(IContext.PUBLIC);
						// Remember the creation time for incremental updates later
						//  of this target stream
						deliverChangeWorkingCopy.setCreationTime(creationTime);
						getRepositoryItemService().saveItemInTxn(
								deliverChangeWorkingCopy);
					}
					return null;
				}
			});
		} finally {
			updateInternalCounter("handleDeliverySessionUpdates", start);
		}
	}

	@Override
	public Collection<String> getChildren(final String configurationId, final boolean excludeArchived)
			throws TeamRepositoryException {
		long start = 0;
		start = startCounter();
		try {
			// Passing null as the types array, and not an empty one, requests the shared path
			// without a type list.
			return getChildrenCommon(configurationId, excludeArchived, (ConfigurationType[]) null);
		} finally {
			// Public entry points like this one update the external counter, while internal
			// helpers update the internal one.
			updateExternalCounter("getChildren", start);
		}
	}

	@Override
	public List<String> getChildren2(String configurationId, boolean excludeArchived, ConfigurationType... types)
			throws TeamRepositoryException {
		long start = 0;
		start = startCounter();
		try {
			return getChildrenCommon(configurationId, excludeArchived, types);
		} finally {
			updateExternalCounter("getChildren2", start);
		}
	}

    // Returns the ids of the direct children of a stream or baseline, oldest first by creation
    // time. Null or empty types means no type filter; null entries and duplicate types are
    // skipped.
    private List<String> getChildrenCommon(String configurationId, boolean excludeArchived, ConfigurationType... types) throws TeamRepositoryException {

        if( configurationId == null) {
            throw new IllegalArgumentException("configurationId must not be null");
        }

        Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
        if(configuration == null ) {
            throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
        }

        // Only streams and baselines have children that this query is meant to return; other
        // configuration kinds are refused.
        if( configuration.isBaseline() == false && configuration.isStream() == false ) {
            throw new TeamRepositoryException("Input configuration must be a stream or a baseline: " + configurationId);
        }

        final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;

        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        List<Object> queryParameters = new LinkedList<Object>();

        IPredicate filter = model.parent()._eq(query.newItemHandleArg());
        queryParameters.add( configuration.getItemHandle() );

        if(excludeArchived == true) {
            filter = filter._and( model.archived()._isFalse() );
        }

        // Each distinct type adds one enum argument and is ORed in; query arguments are bound in
        // order, so the parameter list must grow in step with the predicate. For types {A, B, A}
        // the filter becomes parent = ? AND (type = ? OR type = ?) with two type values.
        if( types != null && types.length != 0 ) {
            Set<ConfigurationType> typesSet = new HashSet<ConfigurationType>(types.length);
            IPredicate predicate = null;
            for( ConfigurationType type: types) {
                if( type != null && typesSet.add(type) == true ) {
                    IPredicate typePredicate = model.type()._eq(query.newEnumArg() );
                    queryParameters.add( Integer.valueOf( type.getValue() ) );
                    predicate = predicate == null ? typePredicate : predicate._or(typePredicate);
                }
            }
            // If every entry in types was null, no type filter is added and all children are
            // returned.
            if( predicate != null ) {
                filter = filter._and(predicate);
            }
        }

        query.filter(filter);
        query.orderByAsc(model.creationTime());
        query.select(model.id());

        // Parameters are positional: the parent handle comes first, then the type values in the
        // order their predicates were built.
        IDataQueryResult queryResult = getServerQueryService().queryData(query, queryParameters.toArray() );

        try {
            ArrayList<String> children = new ArrayList<String>();

            while (queryResult.hasNext()) {
                IDataRow row = queryResult.nextDataRow();
                children.add( row.getString(0) );
            }

            return children;
        } finally {
            // The result is closed even when reading a row fails, so the server-side cursor is
            // always released.
            queryResult.close();
        }
    }

    @Override
    public Map<String, IConfigurationDetails> getConfigurationDetails(Collection<String> configurationIds) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if(configurationIds == null) {
                throw new IllegalArgumentException("configurationIds must not be null");
            }

            // An empty collection is rejected instead of returning an empty map, so callers must
            // check before calling.
            if(configurationIds.isEmpty()) {
                throw new IllegalArgumentException("configurationIds must not be empty");
            }

            // The result is keyed by configuration id; ids with no matching configuration are
            // simply absent, so the map may be smaller than the input.
            Map<String, IConfigurationDetails> result = new HashMap<String, IConfigurationDetails>(configurationIds.size());

            final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
            IItemQuery query = IItemQuery.FACTORY.newInstance(model);

            Collection<Configuration> configs = new ArrayList<Configuration>( configurationIds.size() );

            final LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(model.id(), query, configurationIds);
            query.filter(inStringList.predicate);
            // Distinct keeps a configuration from being fetched and reported twice when the input
            // repeats an id.
            query.distinct();
            IItemQueryResult queryResult = getServerQueryService().queryItems(query, inStringList.values.toArray() );

            try {
                while (queryResult.hasNext()) {
                    // Handles are fetched in batches of at most 2048 so one fetch call never has
                    // to load the whole result set at once.
                    IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
                    IItem[] allConfigurations = getRepositoryItemService().fetchItems(configurationHandles, IRepositoryItemService.COMPLETE);
                    for( IItem configurationItem : allConfigurations ) {

                        // The cast accepts null, so a handle whose item could not be fetched is
                        // skipped here rather than failing the whole batch.
                        Configuration configuration = (Configuration) configurationItem;
                        if( configuration != null ) {
                            configs.add( configuration );
                        }
                    }
                }
            }finally {
                queryResult.close();
            }

            // Every lookup below can throw ItemNotFoundException; it is caught per configuration
            // so one missing parent, component or contributor drops only that entry, not the whole
            // map.
            for( Configuration config : configs) {

                String parentId = null;
                String parentStreamId = null;
                String parentBaselineId = null;
                Collection<String> dependencies = null;
                String componentId = null;
                String projectAreaId = null;
                String securityContextId = null;
                Contributor contributor = null;
                Contributor creator = null;

                try {
                    IConfigurationHandle parentHandle = config.getParent();
                    Configuration parentConfig = null;
                    if( parentHandle != null ) {
                        parentConfig = cacheManager.getConfigurationFromCache(parentHandle);
                        if(parentConfig != null) {
                            parentId = parentConfig.getId();
                            // For a stream the parent is a baseline and the grandparent is the
                            // stream that baseline came from, so both ids are reported; for a
                            // baseline the parent is the stream itself.
                            if(config.isStream()) {
                                parentBaselineId = parentId;
                                Configuration grandparent = cacheManager.getConfigurationFromCache(parentConfig.getParent());
                                if( grandparent != null ) {
                                    parentStreamId = grandparent.getId();
                                }
                            } else if( config.isBaseline() ) {
                                parentStreamId = parentId;
                            }
                        }
                    }

                    dependencies = getDependencies(config.getId());

                    Component component = cacheManager.getComponentFromCache(config.getComponent());
                    if( component != null ) {
                        componentId = component.getId();
                        if( component.getProjectAreaId() != null ) {
                            projectAreaId = component.getProjectAreaId().getUuidValue();
                        }
                    }

                    Configuration securityContextConfig = config;
                    // A baseline takes its security context from its parent configuration, while a
                    // stream uses its own; if there is no parent, the configuration itself is
                    // used.
                    if( !config.isStream() && parentConfig != null ) {
                        securityContextConfig = parentConfig;
                    }

                    if( securityContextConfig != null && securityContextConfig.getContext() != null ) {

                        securityContextId = securityContextConfig.getContext().getUuidValue();
                    }

                    // With no context on the chosen configuration, the project area of the
                    // component stands in as the security context, which may itself stay null.
                    if(securityContextId == null) {
                        securityContextId = projectAreaId;
                    }

                    IContributorHandle handle = config.getCreator();
                    if( handle != null ) {
                        creator = (Contributor) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
                    }

                    IContributorHandle modifiedByHandle = config.getModifiedBy();
                    if( modifiedByHandle != null ) {
                        contributor = (Contributor) getRepositoryItemService().fetchItem(modifiedByHandle, IRepositoryItemService.COMPLETE);
                    }

                    result.put(config.getId(),
                            new ConfigurationDetails(config, (IContributor) creator, parentId, parentStreamId, parentBaselineId, componentId, projectAreaId, (IContributor) contributor, dependencies, securityContextId) );
                } catch (ItemNotFoundException e) {
                    // a configuration whose related items are missing is left out of the result
                }
            }

            return result;

        }finally {
            updateExternalCounter("getConfigurationDetails", start);
        }
    }

    /**
     * This method retrieves the Version StorageURL associated with Versions that have
     * already been marked unreferenced and were created between the specified timestamps.
     *
     * @param sinceTimestamp timestamp in milliseconds
     * @param untilTimestamp timestamp in milliseconds
     * @return data query result with a single Row/Column String
     * @throws TeamRepositoryException
     */
    @Override
    public IDataQueryResult getUnreferencedStorageURLsSince(long sinceTimestamp, long untilTimestamp) throws TeamRepositoryException {
        // The two timestamps are bound in order to the lower and upper bounds, both inclusive; the
        // caller owns and must close the returned result.
        long start = startCounter();
        try {
            Timestamp sinceTimeRet = new Timestamp(sinceTimestamp);
            Timestamp startEndTimeRet = new Timestamp(untilTimestamp);
            return getServerQueryService().queryData( getDataQueryVersionStorageByUnreferencedStartEndTime(), new Timestamp[]{sinceTimeRet, startEndTimeRet} );
        } finally {
            updateInternalCounter("getUnreferencedStorageURLsSince", start);
        }
    }

    /**
     * This method retrieves the Version StorageURL associated with Versions whose modified date
     * is between sinceTimestamp and untilTimestamp, parametric dates.
     *
     * @param sinceTimestamp timestamp in milliseconds, lower limit of time range
     * @param untilTimestamp timestamp in milliseconds, higher limit of time range
     * @return a IDataQueryResult object containing rows of (String) storage URIs of versions which have been set as unreferenced [UNR] in the given time range.
     * @throws TeamRepositoryException
     */
    @Override
    public IDataQueryResult getUnreferencedStorageURLsByModifiedTimeSince(long sinceTimestamp, long untilTimestamp) throws TeamRepositoryException {
        // Same contract as above, but the range applies to the modified time rather than creation
        // time; both bounds are inclusive.
        long start = startCounter();
        try {
            final Timestamp sinceTimeRet = new Timestamp(sinceTimestamp);
            final Timestamp startEndTimeRet = new Timestamp(untilTimestamp);
            return getServerQueryService().queryData( getDataQueryVersionStorageByUnreferencedByModifiedStartEndTime(), new Timestamp[]{sinceTimeRet, startEndTimeRet} );
        } finally {
            updateInternalCounter("getUnreferencedStorageURLsByModifiedTimeSince", start);
        }
    }

    /**
     * This method retrieves the Version StorageURL associated with Versions whose modified date
     * is between lower range and upper range, parametric dates.
     *
     * @param sinceTimestamp timestamp in milliseconds, lower limit of time range
     * @param untilTimestamp timestamp in milliseconds, higher limit of time range
     * @return a IDataQueryResult object containing rows of (String) storage URIs of versions which are still referenced and were modified in the given time range.
     * @throws TeamRepositoryException
     */
    @Override
    public IDataQueryResult getReferencedStorageURLsByModifiedTimeSince(long sinceTimestamp, long untilTimestamp) throws TeamRepositoryException {
        // Returns versions still referenced, using the same inclusive modified-time range; the
        // caller must close the result.
        long start = startCounter();
        try {
            final Timestamp fromTimestamp = new Timestamp(sinceTimestamp);
            final Timestamp toTimestamp = new Timestamp(untilTimestamp);
            return getServerQueryService().queryData( getDataQueryVersionStorageByReferencedByModifiedStartEndTime(), new Timestamp[]{fromTimestamp, toTimestamp} );
        } finally {
            // The counter name differs from the method name, so metrics for this call appear under
            // that key.
            updateInternalCounter("getReferencedStorageURLsByModificationTimeSince", start);
        }
    }

    // Groups the versions of the given concepts in one configuration by concept; each list is
    // newest first because the query orders by creation time descending. Concepts with no version
    // get no key.
    @Override
    public Map<String, List<Version>> internalGetAllVersionsInConfiguration(String configurationId, Collection<String> concepts) throws TeamRepositoryException {
        Configuration configuration = this.getConfigurationFromCache(configurationId, "configurationId", true, null, null);

        final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.configuration()._eq( query.newItemHandleArg() );
        // The configuration handle must be the first parameter, matching the handle argument
        // created before the IN clause arguments.
        List<Object> params = new ArrayList<Object>(1 + concepts.size());
        params.add(configuration);

        final LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(model.concept(), query, concepts);
        predicate = predicate._and(inStringList.predicate);
        params.addAll(inStringList.values);

        query.filter(predicate);
        query.orderByDsc(model.creationTime());
        Map<String, List<Version>> versions = new HashMap<String, List<Version>>(concepts.size());

        IItemQueryResult result = getServerQueryService().queryItems(query, params.toArray());
        try {
            while (result.hasNext()) {
                IItemHandle[] handles = result.nextHandles(2048);

                IItem[] items = LocalConfigMgmtCommonUtil.fetchItems(getRepositoryItemService(), handles, IRepositoryItemService.COMPLETE);
                for (IItem item : items) {
                    Version version = (Version) item;
                    String concept = version.getConcept();
                    List<Version> list = versions.get(concept);
                    if (list == null) {
                        list = new ArrayList<Version>(1);
                        versions.put(concept, list);
                    }
                    list.add(version);
                }
            }
        }finally {
            result.close();
        }

        return versions;
    }

    // Filters on creation time, unlike the two queries below which filter on modified time.
    private IDataQuery getDataQueryVersionStorageByUnreferencedStartEndTime() {
        final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        query.filter(model.unreferenced()._eq(Boolean.TRUE)._and(model.creationTime()._gtOrEq(query.newDateTimeArg()))._and(model.creationTime()._ltOrEq(query.newDateTimeArg())));
        query.select(model.storage());
        return query;
    }

    /**
     * Returns a IDataQuery object containing rows of (String) storage URIs of versions which have been set as unreferenced [UNR].
     * This query returns versions marked as UNR, only if the modified dates of these versions are between the lower and higher limits passed to it.
     * @return the storage query for unreferenced versions by modified time
     */
    private IDataQuery getDataQueryVersionStorageByUnreferencedByModifiedStartEndTime() {
        final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        query.filter(model.unreferenced()._eq(Boolean.TRUE)._and(model.modified()._gtOrEq(query.newDateTimeArg()))._and(model.modified()._ltOrEq(query.newDateTimeArg())));
        query.select(model.storage());
        return query;
    }

    private IDataQuery getDataQueryVersionStorageByReferencedByModifiedStartEndTime() {
        final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        query.filter(model.unreferenced()._eq(Boolean.FALSE)._and(model.modified()._gtOrEq(query.newDateTimeArg()))._and(model.modified()._ltOrEq(query.newDateTimeArg())));
        query.select(model.storage());
        return query;
    }

    @Override
    public Version fetchVersion(UUID versionItemId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            // A null id raises a checked repository exception here rather than
            // IllegalArgumentException as in the other methods.
            if (versionItemId == null) {
                throw new TeamRepositoryException("versionItemId is null");
            }
            VersionHandle versionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, versionItemId, null);

            return (Version) fetchItem(versionHandle);
        } finally {
            updateInternalCounter("fetchVersion", start);
        }
    }

    @Override
    public Map<String, IVersionInfo> getVersionsWhichAreNotMarkedInternal(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException {
        long start = startCounter();
        try {
            // Every concept returned by the cache gets a key; the value is null when there is no
            // current version, the version item is missing, or it is marked internal.
            Map<String, IVersionInfo> result = new HashMap<String, IVersionInfo>(1);
            // The version items are fetched one by one to read the internal flag, so the cost
            // grows with the number of concepts.
            Map<String, VersionInfoInternal> targetVersions = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptUris, true, false, false);
            for (Map.Entry<String, VersionInfoInternal> entry : targetVersions.entrySet()) {
                VersionInfoInternal version = entry.getValue();
                if (version != null) {
                    Version internalVersion = fetchVersion(version.itemId);
                    if( internalVersion != null && internalVersion.isInternal() == false) {
                        result.put(entry.getKey(), version);
                    } else {
                        //the version is marked internal or does not exist
                        result.put(entry.getKey(), null);
                    }
                } else {
                    //no current version for the concept
                    result.put(entry.getKey(), null);
                }
            }
            return result;
        } finally {
            updateInternalCounter("getVersionsWhichAreNotMarkedInternal", start);
        }
    }

    private IDataQuery getDataQueryTopLevelConfigurationsInSpace() {
        final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        query.filter(model.component()._eq(query.newItemHandleArg())._and(model.parent()._isNull()));
        query.select(model.id());
        return query;
    }

    private IDataQuery getDataQueryTopLevelConfigurations() {
        final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        query.filter(model.parent()._isNull());
        query.select(model.id());
        return query;
    }

    @Override
    public Collection<String> getTopLevelConfigurations(String componentUri) throws TeamRepositoryException {
        return getTopLevelConfigurationsWithComponent(componentUri).getConfigurationIds();
    }

    @Override
    public TopLevelConfigurations getTopLevelConfigurationsWithComponent(String componentUri) throws TeamRepositoryException {
        long start = startCounter();
        try {
            // A linked set keeps the query order and drops any repeated id.
            Collection<String> configIds = new LinkedHashSet<String>(1);

            IDataQuery query = null;
            IDataQueryResult queryResult = null;
            Component configurationSpace = null;

            if(componentUri != null) {
                query = getDataQueryTopLevelConfigurationsInSpace();
                // The component is resolved first so its handle can be bound as the single query
                // argument.
                configurationSpace = getInternalComponent(componentUri);
                queryResult = getServerQueryService().queryData(query,
                        new Object[] { configurationSpace.getItemHandle() });
            } else {
                query = getDataQueryTopLevelConfigurations();
                queryResult = getServerQueryService().queryData(query,
                        new Object[0]);
            }

            try {
                while (queryResult.hasNext()) {
                    String id = queryResult.nextDataRow().getString(0);
                    configIds.add(id);
                }
            } finally {
                // The result is closed even if reading a row fails.
                queryResult.close();
            }

            return new TopLevelConfigurations(configurationSpace, configIds);

        } finally {
            updateExternalCounter("getTopLevelConfigurations", start);
        }
    }

    @Override
    public void updateConfigurationDuringDelivery(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts, ConceptFilters filter, Map<String, String> previousMergeVersions, String sourceConfiguration)
            throws TeamRepositoryException {
        long start = startCounter();
        try {
            // resolve the previous merge version ids to their version items in the source configuration
            Map<String,Version> previousMergeVersionItems = new HashMap<String,Version>(previousMergeVersions.size());    
            for(Map.Entry<String, String> entry : previousMergeVersions.entrySet()){
                String concept = entry.getKey();
                String previousMergeVersion = entry.getValue();
                previousMergeVersionItems.put(concept, getVersionItem(sourceConfiguration, concept, previousMergeVersion));                    
            }
            
            // Delivery always passes true for the last flag and null for the background job
            // argument.
            internalUpdateThatReturnsBackgroundJobData(configurationId, addedVersions, removedConcepts, filter, previousMergeVersionItems, null, true);
        } finally {
            updateInternalCounter("updateConfigurationDuringDelivery", start);
        }        
    }

    // Reads a repository-wide property each call, so a change takes effect without restart; it
    // defaults to false when unset.
    private static boolean isMigrationInProgress(){
        return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository",
                false);
    }

	/**
	 * Tells us if the system is in repairHistoricVersionMode423843.
	 * 
	 * @return true if the repairHistoricVersionMode423843 property is set to true, false otherwise
	 */
	private boolean inRepairHistoricVersionMode() {
		Boolean repairHistoricVersionMode = getBooleanConfigProperty("repairHistoricVersionMode423843");
		// An unset property yields null, which is treated the same as false.
		if (repairHistoricVersionMode != null && repairHistoricVersionMode) {
			return true;
		} else {
			return false;
		}

	}

	// Each call is timed, and the finally block records the counter even when the provider throws.
	public Timestamp getNextTimestamp() {
		long start = startCounter();
		try {
			return UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(TIMESTAMP_PROVIDER_KEY);
		} finally {
			updateInternalCounter("getNextTimestamp", start);
		}
	}

	public void updateConfigurationNameAndDescription(final String configurationId, final String newName, final String newDescription) throws TeamRepositoryException {
		long start = startCounter();
		try {
			runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {             
				public Void run() throws TeamRepositoryException {	
					Configuration configuration = getConfiguration(configurationId);
					
					if (configuration == null) {
						throw new ItemNotFoundException("Configuration not found: " + configurationId); //$NON-NLS-1$
					}
					
					// At least one of the two values must be supplied. Passing both as null is
					// rejected before anything is written.
					if (newName == null && newDescription == null) {
						throw new TeamRepositoryException("Either new name or new description must not be null");
					}
					
					// A null argument never counts as "same". So with only a new description
					// given, sameName is false and the name branch below still runs.
					boolean sameName = newName != null && configuration.getName().equals(newName);
					boolean sameDescription = newDescription != null && newDescription.equals(configuration.getDescription());
					
					// This rejects only the case where both supplied values equal the current
					// ones. A single unchanged value passed alongside a changed one is accepted.
					if (sameName && sameDescription) {
						throw new TeamRepositoryException("New name and description are the same as old name and description");
					}
					
					// Name uniqueness is checked per component, and only for streams and
					// baselines. Other configuration kinds skip the check.
					if (sameName == false) {
						if (configuration.isStream()) {
							String component = getComponent(configurationId);
							if (!isStreamNameUnique(newName, component)) {
								throw new TeamRepositoryException("Stream with name already exists: " + newName); //$NON-NLS-1$
							}
						} else if (configuration.isBaseline()) {
							String component = getComponent(configurationId);
							if (!isBaselineNameUnique(newName, component)) {
								throw new TeamRepositoryException("Baseline with name already exists: " + newName); //$NON-NLS-1$
							}
						}	
					}
					
					// Both setters run unconditionally, so whichever argument is null is written
					// through as given.
					Configuration configWorkingCopy = (Configuration)configuration.getWorkingCopy();
					configWorkingCopy.setName(newName);
					configWorkingCopy.setDescription(newDescription);
					configuration = getRepositoryItemService().saveItem(configWorkingCopy);
					cacheManager.handleReplaceConfiguration(configuration);
					// A change set configuration and its change set item carry the same name. Here
					// the change set item is renamed too, so the two stay in step. Its description
					// is not copied.
					if (configuration.isChangeSet()) {
						ChangeSet changeSet = getChangeSetFromCache(configurationId);
						if (changeSet != null) {
							changeSet = (ChangeSet)changeSet.getWorkingCopy();
							changeSet.setName(newName);
							changeSet = getRepositoryItemService().saveItem(changeSet);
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
			// These null checks run before the transaction is opened, so bad input fails without
			// starting one.
			if (changeSetId == null) {
				throw new TeamRepositoryException("changeSetId is null");
			}

			if (newName == null) {
				throw new TeamRepositoryException("newName is null");
			}

			runInTransaction(DEFAULT_MAX_RETRIES, true, false, new ITransactionRunnable<Void>() {             
				public Void run() throws TeamRepositoryException {	
					ChangeSet changeSet = getInternalChangeSet(changeSetId);

					if (changeSet == null) {
						throw new ItemNotFoundException(changeSetId);
					}

					// Renaming to the current name is treated as an error rather than a no-op.
					if (newName.equals(changeSet.getName())) {
						throw new TeamRepositoryException("newName equals current name");
					}

					changeSet = (ChangeSet) changeSet.getWorkingCopy();
					changeSet.setName(newName);

					changeSet = getRepositoryItemService().saveItem(changeSet);
					cacheManager.handleReplaceChangeSet(changeSet); 

					// This is the reverse of the sync in updateConfigurationNameAndDescription.
					// Renaming the change set also renames its configuration when one is cached.
					Configuration configuration = getConfigurationFromCache(changeSet.getId(), "change set configuration", false, Boolean.valueOf(false), Type.ChangeSet);

					if (configuration != null) {
						// re-fetch the cached configuration before taking a working copy
						configuration = (Configuration)fetchItem(configuration).getWorkingCopy();
						configuration.setName(newName);
						configuration = getRepositoryItemService().saveItem(configuration);
						cacheManager.handleReplaceConfiguration(configuration);
					}
					
					return null;
				}
			});
		} finally {
			updateInternalCounter("updateChangeSetName", start);
		}
	}

	public void updateChangeSetMergedFromHistorical(final String sChangeSetId,
			final Long sChangeSetTimeOrder,
			final Map<String, Long> mergedFromChangeSetIds,
			final boolean isBackPointerUpdateRequired)
	throws TeamRepositoryException {		
		long start = startCounter();
		try {
			
			// This is allowed only while migration is in progress. Otherwise the call fails before
			// any transaction starts.
			if (!isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			} 
			
			runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {             
				public Void run() throws TeamRepositoryException {
					// The merged-from change sets are collected first. The target change set is
					// appended below only when the back-pointer update runs and the target is
					// found.
					Map<String, ChangeSet> mergedFromChangeSets = getInternalChangeSets(mergedFromChangeSetIds.keySet());
					List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
					changeSets.addAll(mergedFromChangeSets.values());
					
					// This is the caller's map, not a copy. The put below adds the target change
					// set's time order into the map the caller passed in.
					Map<String, Long> changeSetTimeOrderMapping = mergedFromChangeSetIds;
					
					if (isBackPointerUpdateRequired) {
						// merged to change set
						ChangeSet changeSet = getInternalChangeSet(sChangeSetId);			
						if (changeSet == null) {
							LOGGER.error("changeSetId not found: " + sChangeSetId);
						} else {
							ChangeSet workingCopy = (ChangeSet)changeSet.getWorkingCopy();
							// The merged-from list on the target is extended, not replaced.
							// Calling this twice with the same ids adds them again.
							workingCopy.getMergedFrom().addAll(changeSets);		
							ChangeSet savedChangeSet = getRepositoryItemService().saveItem(workingCopy);
							cacheManager.handleReplaceChangeSet(savedChangeSet);
							
							// The target is added after the save so it takes part in the pairing
							// below. The unmodified item is used here, not the saved copy.
							changeSets.add(changeSet);				
							changeSetTimeOrderMapping.put(sChangeSetId, sChangeSetTimeOrder);
						}
					}

					// At least two change sets are needed to form a pair. Fewer means there is
					// nothing to record.
					if (changeSets.size() < 2) {
						return null;			
					}

					IItemType deliverChangeItemType = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getDeliveredChange().getName(), "com.ibm.team.vvc");
						
					// One DeliveredChange is created for every ordered pair of distinct change
					// sets. For example, 3 change sets give 3 × 2 = 6 items. Every change set id
					// in the list must have an entry in changeSetTimeOrderMapping, because its
					// value becomes the creation time.
					for (ChangeSet sChangeSet : changeSets) {
						for (ChangeSet tChangeSet : changeSets) {
							if (tChangeSet.getId().equals(sChangeSet.getId())) {
								continue;
							}									
							DeliveredChange deliverChangeWorkingCopy = (DeliveredChange)deliverChangeItemType.createItem();
							// The creation time comes from the target change set's time order, not
							// from the source change set.
							deliverChangeWorkingCopy.setCreationTime(new Timestamp(changeSetTimeOrderMapping.get(tChangeSet.getId())));
							deliverChangeWorkingCopy.setChangeSet(sChangeSet);
							deliverChangeWorkingCopy.setTargetStream(tChangeSet.getParentStream());
							deliverChangeWorkingCopy.setContextId(IContext.PUBLIC);
							getRepositoryItemService().saveItemInTxn(deliverChangeWorkingCopy);
						}
					}

					return null;
				}
			});
		} finally {
			updateExternalCounter("updateChangeSetMergedFromHistorical", start);
		}
	}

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

			if (changeSetIds.isEmpty()) {
				throw new IllegalArgumentException("changeSetIds is empty");	
			}		

			List<ChangeSet> changeSets = new ArrayList<ChangeSet>(changeSetIds.size());
			for (String changeSetId : changeSetIds) {
				// Any missing id throws ItemNotFoundException from getChangeSetFromCache. The
				// whole call then fails instead of returning partial results.
				changeSets.add(getChangeSetFromCache(changeSetId));
			}

			return getChangeSetInfosFromChangeSets(changeSets);		
		} finally {
			updateExternalCounter("getChangeSetInfos", start);
		}
	}

	/**
	 * Gets the change set with the given id from the cache manager.
	 * 
	 * @param changeSetId
	 * @return change set
	 * @throws ItemNotFoundException if the change set does not exist
	 */
	private final ChangeSet getChangeSetFromCache(String changeSetId) throws TeamRepositoryException {
		// Unlike getChangeSetByHandle, a null id here raises IllegalArgumentException rather than
		// TeamRepositoryException.
		if (changeSetId == null) {
			throw new IllegalArgumentException("changeSetId is null");
		}

		ChangeSet changeSet = cacheManager.getChangeSetFromCache(changeSetId);

		// The cache manager could not find the change set.
		if (changeSet == null) {
			throw new ItemNotFoundException("Change set does not exist: " + changeSetId); //$NON-NLS-1$
		}

		return changeSet;
	}

	public ChangeSet getChangeSetById(String changeSetId) throws TeamRepositoryException {
		long start = startCounter();
		try {
				return getChangeSetFromCache(changeSetId);
		} finally {
			updateInternalCounter("getChangeSetById", start);
		}
	}

	public ChangeSet getChangeSetByHandle(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		long start = startCounter();	
		try {
			if (changeSetHandle == null) {
				throw new TeamRepositoryException("changeSetHandle is null");
			}


			// This is the same lookup as getChangeSetFromCache, but keyed by handle and with its
			// own null and not-found messages.
			ChangeSet changeSet = cacheManager.getChangeSetFromCache(changeSetHandle);
			if (changeSet == null) {		
				throw new ItemNotFoundException("changeSetHandle does not exist: " + changeSetHandle);
			}

			return changeSet;
		} finally {
			updateInternalCounter("getChangeSetByHandle", start);
		}
	}

	public List<String> getChangeSets(String configurationId,
			Collection<String> userIds,
			Collection<ChangeSetState> changeSetStates)
	throws TeamRepositoryException {
		// This is the same query as getChangeSetsWithFilters with no name filter.
		return getChangeSetsWithFilters(configurationId, userIds, changeSetStates, null);
	}

	public List<String> getChangeSetsWithFilters(String configurationId,
			Collection<String> userIds,
			Collection<ChangeSetState> changeSetStates,
			String changeSetName)
	throws TeamRepositoryException {
		return getChangeSetsWithFilters(configurationId, userIds, changeSetStates, null, null, changeSetName);
	}

	@Override
	public List<String> getChangeSetsWithFilters(String configurationId,
			Collection<String> userIds,
			Collection<ChangeSetState> changeSetStates,
			ChangesetOrderBy orderBy,
			OrderByDirection orderByDirection,
			String changeSetName)
	throws TeamRepositoryException {

		long start = startCounter();
		try {
			if(configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			IConfigurationHandle configurationHandle = cacheManager.getConfigurationFromCache(configurationId);
			
			// The cache result is cast before the null check. A cast of null stays null, so the
			// check still catches a missing configuration.
			Configuration configuration = (Configuration)configurationHandle;
			if (configuration == null) {
				throw new TeamRepositoryException("configurationId does not exist");
			}

			Timestamp creationTime = null;

			// Handle baseline case
			if (configuration.isBaseline()) {
				// For a baseline, the query switches to the parent stream and keeps only change
				// sets created at or before the baseline's creation time.
				creationTime = configuration.getCreationTime();
				configurationHandle = configuration.getParent();
			} 

			int i=0;
			BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
			IDataQuery query = IDataQuery.FACTORY.newInstance(changeSetModel);
			IPredicate basePredicate = changeSetModel.parentStream()._eq(configurationHandle);

			List<Object> queryParams = new ArrayList<Object>();		

			// Handle creationTime case
			if (creationTime != null) {		
				basePredicate = basePredicate._and(changeSetModel.creationTime()._ltOrEq(query.newDateTimeArg()));
				queryParams.add(creationTime);
			}

			// Handle userIds
			if (userIds != null && !userIds.isEmpty()) {
				// User ids that do not resolve to a contributor are skipped. If none resolve, no
				// creator filter is applied at all, rather than returning an empty result.
				List<IItemHandle> contributorHandles = new ArrayList<IItemHandle>(1);					
				for (String userId : userIds) {
					if (userId != null) {
						IContributorHandle handle = getContributorService().fetchContributorByUserId(userId);	
						if (handle != null) {
							contributorHandles.add(handle);		
						}
					}
				}

				if (!contributorHandles.isEmpty()) {
					LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(changeSetModel.creator().itemId(), query, contributorHandles);
					basePredicate = basePredicate._and(inHandleList.predicate);
					queryParams.addAll(inHandleList.values);
				}
			}

			// Handle user states 		
			IPredicate stateCheck = null;	
			// The first state starts the predicate and each later state is OR-ed onto it. For
			// example, states A and B give state = A or state = B.
			if ((changeSetStates != null) && (!changeSetStates.isEmpty())) {
				i=0;
				for (ChangeSetState state : changeSetStates) {
					if (i == 0) {
						stateCheck = changeSetModel.state()._eq(state.getValue());
						i++;
					} else {
						stateCheck = stateCheck._or(changeSetModel.state()._eq(state.getValue()));
					}
				}
			} else {
				// With no states given, only change sets whose state value is 0 are returned. This
				// differs from the user id filter, where an empty collection means no filter.
				stateCheck = changeSetModel.state()._eq(0);
			}

			if (stateCheck != null) {
				basePredicate = basePredicate._and(stateCheck);
			}

			// Handle change set name criteria
			if (changeSetName != null) {
				IPredicate changeSetNamePredicate = changeSetModel.name()._ignoreCaseLike(query.newStringArg(), '\\');
				basePredicate = basePredicate._and(changeSetNamePredicate);
				// The name is escaped and wrapped in '%' so it matches anywhere in the name,
				// ignoring case. For example, "fix" becomes "%fix%". Backslash is the escape
				// character declared in the predicate above.
				queryParams.add(new StringBuilder().append('%').append(escapeLike(changeSetName)).append('%').toString());
			}

			final List<String> changeSets = new ArrayList<String>(1);
			query.filter(basePredicate);
			// Results are newest first by creation time, and only ids are selected.
			query.distinct();
			// Sorting needs both a field and a direction; otherwise newest first by creation time.
			if (orderBy != null && orderByDirection != null) {
				switch (orderBy) {
				case NAME:
					orderByDirection.orderByUsingLocale(query, changeSetModel.name());
					break;
				case CREATEDBY:
					orderByDirection.orderBy(query, changeSetModel.creator().name());
					break;
				case LAST_MODIFIED_ON:
					orderByDirection.orderBy(query, changeSetModel.modified());
					break;
				default:
					// CREATED_ON, and COMMITTED: the change set model keeps no commit time
					orderByDirection.orderBy(query, changeSetModel.creationTime());
					break;
				}
			} else {
				query.orderByDsc(changeSetModel.creationTime());
			}
			query.select(changeSetModel.id());	

			IDataQueryResult queryResult = null;
			// Parameters are added in the same order as their args are created in the predicate:
			// creation time, then handles, then the name pattern.
			queryResult = getServerQueryService().queryData(query, (queryParams.isEmpty() ? IQueryService.EMPTY_PARAMETERS : queryParams.toArray()));	

			try {
				while (queryResult.hasNext()) {
					IDataRow row = queryResult.nextDataRow();
					String changeSetId = row.getString(0);
					changeSets.add(changeSetId);
				}
				return changeSets;
			} finally {
				// The result is closed even if reading a row throws.
				queryResult.close();
			}	
		} finally {
			updateExternalCounter("getChangeSets", start);
		}		
	}

	public boolean doesMappingForConceptExist(String conceptUri) throws TeamRepositoryException {
		long start = startCounter();
		try {
			final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
			IDataQuery query = IDataQuery.FACTORY.newInstance(model);

			List<Object> queryParams = new ArrayList<Object>();

			IPredicate filter = model.concept()._eq(query.newStringArg());
			queryParams.add(conceptUri);

			query.filter(filter);
			query.distinct();
			// Only existence matters, so the query stops after the first matching version.
			query.setResultLimit(1);
			query.select(model.version());	

			IDataQueryResult versionQueryResult = getServerQueryService().queryData(query, queryParams.toArray());	
			try {
				return versionQueryResult.hasNext();
			} finally {
				versionQueryResult.close();
			}
		} finally {
			updateExternalCounter("doesMappingForConceptExist", start);
		}		
	}

    @Override
    public void prepareStorageForHistoricalMigration() throws TeamRepositoryException {
        // Throw exception if server is not in migration mode.
        if(!isMigrationInProgress()) {
            throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
        }

        // Every item of these types is deleted, so the storage is empty before historical data is
        // migrated in.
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
            // Queries all items.
            IItemQuery query = IItemQuery.FACTORY.newInstance(model);

            // The results are paged, so keep fetching while more handles are available.
            IItemQueryResult queryResult = getServerQueryService().queryItems(query, new Object[0]);

            try {
                while (queryResult.hasNext()) {
                    // Handles are taken in pages of 2048 so a large table is never loaded at once.
                    IItemHandle[] configurationHandles = queryResult.nextHandles(2048);

                    // Loops through all of the resources found
                    for (IItemHandle handle : configurationHandles) {
                        // Deletes resource from the data base.
                        getRepositoryItemService().deleteItem(handle);
                    }
                }
            } finally {
                // Closing in finally releases the query result even if a delete fails partway.
                queryResult.close();
            }
        }

        // Need to completely delete all other partially deleted items.
        getService(IItemCleanupService.class).completePartialItemDeletions();
    }

    @Override
    public void setSecurityContext(final String streamId, final UUID teamArea) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (streamId == null)
                throw new IllegalArgumentException("streamId is null");

            final Configuration configuration = cacheManager.getConfigurationFromCache(streamId);
            if (configuration == null)
                throw new ItemNotFoundException("Configuration does not exist: " + streamId);
            if (!configuration.isStream())
                throw new IllegalArgumentException("Configuration is not a stream: " + configuration);

            // The working copy is saved in a transaction and the cache is replaced with the saved
            // item, so later cache reads see the new context.
            runInTransaction(DEFAULT_MAX_RETRIES, false, false, new ITransactionRunnable<Void>() {

                public Void run() throws TeamRepositoryException {
                    Configuration workingCopy = (Configuration) configuration.getWorkingCopy();
                    workingCopy.setContext(teamArea);
                    workingCopy = getRepositoryItemService().saveItem(workingCopy);

                    // ensure the cache contents track the database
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
            if (configuration == null)
                throw new ItemNotFoundException("Configuration does not exist: " + configurationId);

            return configuration.getContext();
        } finally {
            updateInternalCounter("getExplicitSecurityContext", start);
        }
    }

    @Override
    public UUID getActiveSecurityContext(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId is null");

            Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null)
                throw new ItemNotFoundException("Configuration does not exist: " + configurationId);

            // A baseline or change set takes its context from its parent, which must be a stream;
            // only one level up is followed.
            if (!configuration.isStream()) {
                Configuration parentConfiguration = cacheManager.getConfigurationFromCache(configuration.getParent());
                if (parentConfiguration == null)
                    throw new TeamRepositoryException("Baseline or change set configuration has no parent: " + configuration);
                if (!parentConfiguration.isStream())
                    throw new TeamRepositoryException("Baseline or change set configuration parent configuration is not a stream: " + parentConfiguration);

                configuration = parentConfiguration;
            }

            // try use the explicit security context first
            UUID context = configuration.getContext();
            if (context != null)
                return context;

            // no explicitly set context, fallback to the project area id
            IComponentHandle componentHandle = configuration.getComponent();
            if (componentHandle == null)
                throw new TeamRepositoryException("Configuration has no component: " + configuration);

            Component component = cacheManager.getComponentFromCache(componentHandle);
            if (component == null)
                throw new TeamRepositoryException("Component does not exist: " + componentHandle);

            return component.getProjectAreaId();
        } finally {
            updateExternalCounter("getActiveSecurityContext", start);
        }
    }

    @Override
    public Collection<String> findStreamsForProcessArea(UUID teamArea, UUID projectArea) throws TeamRepositoryException {
        long start = startCounter();
        try {
            BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
            IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(model);

            // Type values 0 and 2 are matched as given by the query model; the meaning of the
            // numbers is not defined here.
            IPredicate predicate = model.type()._eq(0)
                    ._or(model.type()._eq(2));

            UUID processArea = null;
            // Without a team area, only streams of the project area that have no explicit context
            // are returned, since explicitly assigned streams belong to their team area. With a
            // team area, projectArea is ignored.
            if (teamArea == null) {
                if (projectArea == null)
                    throw new IllegalArgumentException("teamArea and projectArea are null");
                predicate = predicate._and(model.component().projectAreaId()._eq(dataQuery.newUUIDArg()))
                        ._and(model.context()._isNull());
                processArea = projectArea;
            }
            else {
                predicate = predicate._and(model.context()._eq(dataQuery.newUUIDArg()));
                processArea = teamArea;
            }

            dataQuery.filter(predicate);
            dataQuery.select(model.id());

            // distinct together with the HashSet means each id appears once.
            dataQuery.distinct();

            Collection<String> result = new HashSet<String>();
            IDataQueryResult queryData = getServerQueryService().queryData(dataQuery, new Object[] {processArea});
            try {
                while (queryData.hasNext()) {
                    IDataRow nextDataRow = queryData.nextDataRow();
                    result.add(nextDataRow.getString(0));
                }
            } finally {
                queryData.close();
            }
            return  result;
        } finally {
            updateExternalCounter("findStreamsForProcessArea", start);
        }
    }

    @Override
    public Set<String> getChangeSetsDeliveredToStream(String streamId)
    throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (streamId == null)
                throw new IllegalArgumentException("streamId is null");

            // add change set ids to hash set
            Set<String> changeSetIds = new HashSet<String>();

            // Loads the stream from the repository and requires it to be of type Stream before its
            // delivered change sets are read.
            Configuration stream = getConfigurationFromRepository(streamId, "streamId", true, null, Type.Stream);

            List<UUID> changeSetUuids = getChangeSetsDeliveredToSpecifiedStream(stream);
            // A null or empty list yields an empty set rather than null.
            if (changeSetUuids != null && changeSetUuids.size() > 0) {

                IItemHandle[] changeSetHandles = new IItemHandle[changeSetUuids.size()];
                for (int i = 0; i < changeSetHandles.length; i++) {
                    changeSetHandles[i] = ItemUtil.createItemHandle(CHANGESET_ECLASS, changeSetUuids.get(i), null);
                }

                IItem[] changeSets = fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);
                for (IItem item: changeSets) {
                    ChangeSet changeSet = (ChangeSet)item;
                    changeSetIds.add(changeSet.getId());
                }
                return changeSetIds;
            }
            return changeSetIds;
        } finally {
            updateInternalCounter("getChangeSetsDeliveredToStream", start);
        }
    }

    @Override
    public boolean removeConceptsFromCache(String configurationId, List<String> conceptUris) throws TeamRepositoryException {
        // An unknown configuration returns false without touching the cache. The concepts are
        // removed from a cache shared by all configurations, not only this one.
        Configuration config = cacheManager.getConfigurationFromCache(configurationId);
        if(config == null) {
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
        // Rows come newest first, so addVersionInfo receives each concept's versions in descending
        // creation order.
        query.orderByDsc(model.creationTime());
        query.select(new ISelectionElement[] { model.configuration().id(), model.concept(), model.version(), model.storage() });

        IDataQueryResult queryResult = getServerQueryService().queryData(query, IServerQueryService.EMPTY_PARAMETERS);
        try {
            // No rows returns an empty result without adding anything.
            if (!queryResult.hasNext()) {
                return results;
            }

            do {
                IDataRow dataRow = queryResult.nextDataRow();
                String configId = dataRow.getString(0);
                String concept = dataRow.getString(1);
                String version = dataRow.getString(2);
                String storage = dataRow.getString(3);
                results.addVersionInfo(concept, new VersionInfo(version, storage));
                results.addConfiguration(configId);

            } while (queryResult.hasNext());

        } finally {
            queryResult.close();
        }

        return results;
    }

    @Override
    public Integer repairMultipleVersionsMarkedAsCurrent() throws TeamRepositoryException {
        long start = startCounter();
        try {
            final Set<String> configurationsModified = new HashSet<String>();
            getService(IInternalTransactionService.class).runInTransaction(false, new IRepositoryRunnable<Void>() {

                @Override
                public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    LocalVersioningTable versionTable = getVersionTable(txMediator);

                    List<UUID> configItems = versionTable.getConfigsWithMultipleVersionsAsCurrent();

                    // An empty list ends the transaction early with nothing modified, so the
                    // method returns 0.
                    if (configItems.isEmpty()) {
                        LOGGER.warn("No configurations found.");
                        return null;
                    }

                    LOGGER.warn(String.format("Processing %s configurations", configItems.size()));

                    for (UUID itemId : configItems) {
                        IConfigurationHandle handle = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(itemId, null);
                        Configuration configuration = null;
                        // A missing configuration is not an error here: its versions are still
                        // checked and repaired.
                        try {
                            configuration = (Configuration) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
                        } catch(ItemNotFoundException e) {
                            // the configuration may no longer exist; its versions are still repaired, without locking
                        }

                        Map<String, Integer> problems = versionTable.checkVersions(handle);
                        if (problems.size() > 0) {     // Configuration has versions with problems
                            Set<String> concepts = problems.keySet();

                            // Load the current versions of the affected concepts
                            IItemQuery versionQuery = getVersionQueryForConfiguration(handle, true, concepts.size());

                            List<Version> versions = new ArrayList<Version>();
                            populateItems(versionQuery, versions, concepts.toArray());
                            if (versions.size() > 0) {
                                Map<String, String> versionsMarkedAsCurrent = new HashMap<String, String>();
                                Integer versionCounter = 0;
                                // Versions arrive ordered by concept, then newest creation time
                                // first, so the first current version seen per concept is the
                                // newest and is kept; every later current version of the same
                                // concept is demoted.
                                for (Version version: versions) {
                                    String versionUri = versionsMarkedAsCurrent.get(version.getConcept());
                                    if (versionUri == null) {
                                        versionsMarkedAsCurrent.put(version.getConcept(), version.getVersion());
                                    } else {
                                        Version versionCopy;
                                        // A lock is taken only when the configuration still
                                        // exists; for a deleted configuration the version is
                                        // repaired without one, and key stays null so the finally
                                        // block skips the release.
                                        ConfigurationUpdateLockManager.ConceptConfigTuple key = configuration == null ? null : lockManager.acquireLock(version.getConcept(), configuration.getId());
                                        try {
                                            // Re-fetch under the lock so the current flag is read
                                            // fresh; another writer may have already cleared it
                                            // since the query ran, in which case nothing is saved
                                            // or counted.
                                            version = (Version) getRepositoryItemService().fetchItem(version.getItemHandle(), IRepositoryItemService.COMPLETE);
                                            if (version.isCurrent()) {
                                                versionCopy = (Version)version.getWorkingCopy();
                                                versionCopy.setCurrent(false);
                                                saveVersion(versionCopy);
                                                versionCounter++;
                                                LOGGER.warn(String.format("Current version ItemId: %s | Concept: %s | Version: %s updated successfully.", version.getItemId(), version.getConcept(), version.getVersion()));
                                            }
                                        } finally {
                                            if(key != null) lockManager.releaseLock(key);
                                        }
                                    }
                                }

                                versionsMarkedAsCurrent.clear();

                                LOGGER.warn(String.format("Updating %s current versions in configuration %s.", versionCounter, (configuration == null ? handle : configuration.getId())));
                                // The cached configuration is dropped only when at least one
                                // version was demoted and the configuration still exists, so the
                                // cache is reloaded from the repaired rows; the return value
                                // counts these configurations, not versions.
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

            return configurationsModified.size();
        } finally {
            updateInternalCounter("repairMultipleVersionsMarkedAsCurrent", start);
        }
    }

    // Builds a version query for one configuration, optionally limited to current versions. With
    // numberOfConcepts 1 it filters by equality, above 1 by an IN over that many string arguments,
    // and with 0 or less it adds no concept filter; callers must pass exactly numberOfConcepts
    // string parameters.
    private IItemQuery getVersionQueryForConfiguration(IConfigurationHandle configurationHandle, boolean currentsVersionsOnly, int numberOfConcepts) {
        BaseVersionQueryModel.VersionQueryModel versionModel = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(versionModel);

        // Descending by concept, then by creation time, groups each concept's versions together
        // with the newest first; the repair loop relies on this order.
        query
        .orderByDsc(versionModel.concept())
        .orderByDsc(versionModel.creationTime());

        IPredicate filter = versionModel.configuration().itemId()._eq(configurationHandle.getItemId());
        if (currentsVersionsOnly) {
            filter = filter._and(versionModel.current()._isTrue());
        }

        IPredicate cfilter = null;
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

    // Runs the query and fetches full items in pages of 2048 handles, adding each non-null item to
    // items; null entries from fetchItems are skipped. The result is always closed, even on
    // failure.
    private <T> void populateItems(IItemQuery query, Collection<T> items, Object[] params) throws TeamRepositoryException {
        IItemQueryResult queryResult = getServerQueryService().queryItems(query, params);


        try {
            while (queryResult.hasNext()) {
                IItemHandle[] itemHandles = queryResult.nextHandles(2048);

                IItem[] iitems = getRepositoryItemService().fetchItems(itemHandles, IRepositoryItemService.COMPLETE);

                for (IItem iitem : iitems) {
                    @SuppressWarnings("unchecked")
                    T item = (T) iitem;
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
        } finally {
            queryResult.close();
        }
    }

	@Override
	public void updateVersionAsCurrent(final String versionId, final boolean isCurrent) throws TeamRepositoryException {
		// UUID.valueOf expects versionId to be a UUID string; the handle carries no state id, so
		// the fetch returns the current state of the item.
		VersionHandle versionHandle = (VersionHandle)ItemUtil.createItemHandle( VERSION_ECLASS, UUID.valueOf(versionId), null);
		Version version = (Version)getRepositoryItemService().fetchItem(versionHandle, IRepositoryItemService.COMPLETE);
		// The fetched item is not modified; the change goes on a working copy, which is what gets
		// saved.
		final Version oldVersion = (Version)version.getWorkingCopy();
		oldVersion.setCurrent(isCurrent);
		// The save runs in a non-read-only transaction of its own; the fetch and working-copy edit
		// above happen outside it, so the saved copy reflects the state at fetch time.
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

			@Override
			public Void run() throws TeamRepositoryException {
				FoundationVVCConfigurationManager.this.saveVersion(oldVersion);
				return null;
			}
		});
	}

	@Override
	public void updateCacheHitRatioForAllCaches() {
		this.cacheManager.updateCacheHitRatioForAllCaches();
	}

	@Override
	public List<UUID> getConfigsWithMultipleVersionsAsCurrent() throws TeamRepositoryException {
		final long start = startCounter();
		// Starts with capacity 1; an empty list is returned when no configuration has more than
		// one current version.
		final List<UUID> configurationsAffected = new ArrayList<UUID>(1);
		try { 
			// The query runs in a read-only transaction; results are copied out of the runnable
			// into configurationsAffected because the runnable itself returns nothing.
			getService(IInternalTransactionService.class).runInTransaction(true,
					new IRepositoryRunnable<Void>() {

						@SuppressWarnings("synthetic-access")
						@Override
						public Void run(IRepositoryDataMediator txMediator)
								throws TeamRepositoryException {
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
			updateInternalCounter("getConfigsWithMultipleVersionsAsCurrent",
					start);
		}
	}

    private RepairVersions getRepairVersions(){
        return new RepairVersions(getInternalTransactionService(), getService(IComponentMetadataProviderManagerService.class), 
        		getService(IJPIMappingService.class), getRepositoryItemService(), getServerQueryService(), cacheManager);        
    }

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
			updateInternalCounter("filterUnreferencedStorageURLs", startTime);
		}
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
			IDataQuery q = IDataQuery.FACTORY.newInstance(model);
			IPredicate predicate = null;
			Object[] params = null;
			if (configIds != null && configIds.length > 0) {
				debug("getReferencedStorageURLsByModifiedTimeSince configIds: " + configIds.length + ", since: "+ since +", until: " + until);
				LocalConfigMgmtCommonUtil.InClauseObject inIds = LocalConfigMgmtCommonUtil.inStringList(model.configuration().id(), q, Arrays.asList(configIds));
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
			IDataQuery q = IDataQuery.FACTORY.newInstance(model);
			IPredicate predicate = model.changeSet().id()._eq(q.newStringArg())
					._and(model.configuration().id()._eq(q.newStringArg()))
					// don't include unreferenced or deleted versions
					._and(model.deleted()._eq(false))
					._and(model.unreferenced()._eq(false))
					;
			q.filter(predicate);
			q.select(model.storage());
			q.distinct();
			return getServerQueryService().queryData(q, new Object[] { changesetId, configurationId });
		} finally {
			updateInternalCounter("getReferencedStorageURLs", startTime);
		}
	}

	@Override
	public void invalidateCacheForConcepts(Collection<String> concepts) {
		for ( String concept : concepts ) {
			// A null storage argument is passed for every concept; an empty collection invalidates
			// nothing.
			this.cacheManager.invalidateCachesForConceptAndStorage(concept, null);
		}
	}

	/* Subclass of VersionInfoInternal that also keeps the ids of the previous and previous merge versions */
	private class VersionInfoInternalIncomplete extends VersionInfoInternal {

		private UUID prevVersionId;
		private UUID prevMergeVersionId;

		public VersionInfoInternalIncomplete(String version, String storage, Timestamp creationTime, UUID itemId, boolean internal, boolean ignored, UUID prevVersionId, UUID prevMergeVersionId) {
			super(version, storage, creationTime, itemId, internal, ignored);
			setPrevVersionId(prevVersionId);
			setPrevMergeVersionId(prevMergeVersionId);
		}
		
		/**
		 * Fetches each predecessor in full only to read its item id, so building one instance can
		 * cost up to two repository reads.
		 */
		public VersionInfoInternalIncomplete(Version version) {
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
			} catch ( TeamRepositoryException e ) {
				// ids that cannot be fetched stay unset
			}
		}

		public UUID getPrevVersionId() {
			return prevVersionId;
		}
		public void setPrevVersionId(UUID prevVersionId) {
			this.prevVersionId = prevVersionId;
		}
		public UUID getPrevMergeVersionId() {
			return prevMergeVersionId;
		}
		public void setPrevMergeVersionId(UUID prevMergeVersionId) {
			this.prevMergeVersionId = prevMergeVersionId;
		}

		/**
		 * Equality and hash code are those of the superclass, so the previous-version ids play no
		 * part; two instances differing only in predecessors compare equal.
		 */
		@Override
		public int hashCode() {
			return super.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return super.equals(obj);
		}
	}
}
