package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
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
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliveredChangeQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.IVersionInfo2;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo2;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.eclipse.emf.ecore.EClass;

@Service(configProperties = {
        @ConfigProperty(
                name = "repairHistoricVersionMode423843",
                type = "BOOLEAN",
                defaultValue = "false",
                required = false,
                accessPolicy = AccessPolicy.RESTRICTED,
                updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED,
                displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
                description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description")
        },
        requiredServices = {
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
        })
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@ServiceName("FoundationVVCConfigurationManager")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.") 
public class FoundationVVCConfigurationManager extends AbstractService  implements IInternalConfigurationManagementService, ILocalConfigurationManagementService  {

    private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", "com.ibm.team.vvc");

    private LocalConfigMgmtCacheManager cacheManager;

    // Marks which side of the ancestor search reached a version first.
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
}
