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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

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

}
