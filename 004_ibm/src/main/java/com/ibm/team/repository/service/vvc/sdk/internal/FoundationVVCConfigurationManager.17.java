package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContributorHandle;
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
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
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
import com.ibm.team.repository.service.cm.internal.DeliveredChangeService;
import com.ibm.team.repository.service.cm.internal.IDeliveredChangeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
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
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.eclipse.emf.ecore.EClass;

@Service(requiredServices = {ICounterService.class, IRepositoryItemService.class, IServerQueryService.class, ITransactionService.class, 
        IInternalTransactionService.class, IContributorService.class, IServerDescriptionService.class, IItemCleanupService.class, 
        IJPIMappingService.class, IConfigurationManagementService.class, IComponentMetadataProviderManagerService.class, 
        IDeliveredChangeService.class, IInternalRepositoryItemService.class}, configProperties = {
                @ConfigProperty(name = "repairHistoricVersionMode423843", 
                        type = "BOOLEAN", 
                        defaultValue = "false", 
                        required = false, 
                        accessPolicy = AccessPolicy.RESTRICTED, 
                        updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED, 
                        displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName", 
                        description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description")
        })
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on "
                  + "Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See "
                  + "<link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and "
                  + "<link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService 
    implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

    private static final EClass CHANGESET_ECLASS = ItemUtil.getEClass("ChangeSet", "com.ibm.team.vvc");
    private LocalConfigMgmtCacheManager cacheManager;
    // lazily built mapping of ChangesetOrderBy ordinals to switch case numbers
    private static int[] $SWITCH_TABLE$com$ibm$team$repository$service$vvc$sdk$internal$IInternalConfigurationManagementService$ChangesetOrderBy;
    
    // Kinds of configuration that a lookup can require; a request may be for one kind or an
    // allowed combination.
    static enum Type { Stream, Baseline, ChangeSetMutable, ChangeSetImmutable, StreamOrBaseline, ChangeSet, StreamOrChangeSetMutable }
    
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
            runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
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

}
