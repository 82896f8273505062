package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.TopLevelConfigurations;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
@Service(
        requiredServices={ICounterService.class, IInternalVVCConfigurationCacheService.class, IVVCConfigurationCacheService.class, IRepositoryItemService.class,
                IServerQueryService.class, ITransactionService.class, IInternalTransactionService.class, IContributorService.class,IServerDescriptionService.class, IItemCleanupService.class,
                IJPIMappingService.class, IConfigurationManagementService.class, IComponentMetadataProviderManagerService.class, IInternalRepositoryItemService.class},
        configProperties = @ConfigProperty(name="repairHistoricVersionMode423843",type="BOOLEAN", defaultValue="false", required=false, accessPolicy=AccessPolicy.RESTRICTED, updatePolicy=UpdatePolicy.NO_RESTART_REQUIRED,
                displayableName="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
                description="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description"))
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

    private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", "com.ibm.team.vvc");

    private LocalConfigMgmtCacheManager cacheManager;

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
                        parentConfig = (Configuration) cacheManager.getConfigurationFromCache(parentHandle);
                        if(parentConfig != null) {
                            parentId = parentConfig.getId();
                            // For a stream the parent is a baseline and the grandparent is the
                            // stream that baseline came from, so both ids are reported; for a
                            // baseline the parent is the stream itself.
                            if(config.isStream()) {
                                parentBaselineId = parentId;
                                Configuration grandparent = (Configuration) cacheManager.getConfigurationFromCache(parentConfig.getParent());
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
        boolean migratingRepository = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository",
                false);
        return migratingRepository;
    }

}
