package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.ConfigurationUpdateLockManager;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliverSessionQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliverSessionVersionInfoQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliveredChangeQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BasePLEEnabledProjectAreaIdQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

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
                    type="BOOLEAN", 
                    name="repairHistoricVersionMode" + 423843, 
                    required=false, 
                    defaultValue="false",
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
    
    private static final EClass CHANGESET_ECLASS = ItemUtil.getEClass("ChangeSet", "com.ibm.team.vvc");
    private final JazzLog LOGGER = JazzLog.getLog(FoundationVVCConfigurationManager.class);

    private LocalConfigMgmtCacheManager cacheManager;
    private ConfigurationUpdateLockManager lockManager;

    enum Type {
        Stream,
        Baseline,
        ChangeSetMutable,
        ChangeSetImmutable,
        StreamOrBaseline,
        ChangeSet,
        StreamOrChangeSetMutable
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
            runInTransaction(5, false, false, new ITransactionRunnable<Void>() {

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
}
