package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.ItemHandleSet;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.cm.internal.IDeliveredChangeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.QueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.emf.ecore.EClass;

/** 
 * This service provides an API to maintain configuration information. The API supports CRUD
 * operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions.
 * See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link>
 * and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.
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
                IInternalRepositoryItemService.class,        
        },
        configProperties = {
            @ConfigProperty(name = "repairHistoricVersionMode423843", type = "BOOLEAN", defaultValue = "false", required = false, accessPolicy = AccessPolicy.RESTRICTED, updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED, displayableName="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName", description="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description"),
        }
)
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations " +
        "on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See "  +
        "<link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and " +
        "<link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

    // Resolved once per class; every change set handle this class builds directly from a UUID uses
    // this EClass.
    private final static EClass CHANGESET_ECLASS = ItemUtil.getEClass("ChangeSet", "com.ibm.team.vvc");

    private LocalConfigMgmtCacheManager cacheManager;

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
            runInTransaction(5, false, false, new ITransactionRunnable<Void>() {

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
}
