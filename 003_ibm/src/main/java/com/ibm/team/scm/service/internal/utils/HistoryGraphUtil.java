package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.scm.common.CompareWorkspacesException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.NWayConflictUnsupportedException;
import com.ibm.team.scm.common.dto.IItemInfoData;
import com.ibm.team.scm.common.dto.IItemNWayConflictReport;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedUpdateReport;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel.BaselineQueryModel;
import com.ibm.team.scm.common.internal.util.ISelectionTable;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.LatestStateForAllItemsInResult;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ModifiedStateSelection;
import com.ibm.team.scm.service.internal.ScmAtomicityException;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.compare.IChangeHistoryData;
import com.ibm.team.scm.service.internal.compare.IComponentData;
import com.ibm.team.scm.service.internal.compare.IWorkspaceData;
import com.ibm.team.scm.service.internal.compare.LocalComponentData;
import com.ibm.team.scm.service.internal.compare.RemoteWorkspaceData;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.history.IVChange;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.history.UUState;
import com.ibm.team.scm.service.internal.history.VItemHistory;
import com.ibm.team.scm.service.internal.operations.ConflictGroupAnalysisOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphNodeCache.QueryResult;
import com.ibm.team.scm.service.internal.utils.Merger.ScmIterator;
import com.ibm.team.scm.service.internal.utils.Merger.ScmIteratorProvider;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils.WorkspaceComponentEntries;
import com.ibm.team.scm.service.internal.utils.graph.WeightedGraph;
import com.ibm.team.scm.service.internal.utils.graph.WeightedGraph.GraphEdge;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * Conventions and nomenclature:
 * <ul>
 *  <li>GNID - Graph Node Identifier: the hash of a change set which uniquely refers to a point in an edge's history.
 * </ul>
 */

public class HistoryGraphUtil {
    public final static long ERA_SIZE = 100L;
    public final static int PAGE_SIZE = 200;
    public final static int MOD_COUNT = 20;
    
    private final static List<BaselineHandle> NO_BASELINES = Collections.emptyList();

    /**
     * Prints the active stack trace at the current moment. Useful for debugging tough cases
     * where we are not sure of the reason for an exception.
     * 
     * @param hash the hash this stack trace resolves to
     */
    @SuppressWarnings("unused")
    public static void printStackTrace(String hash) {
        // The trimmed trace is collected here and printed to standard output.
        StringWriter writer = new StringWriter();
        try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            printWriter.println("Configuration for hash : " + hash + " created");
            (new Throwable()).printStackTrace(printWriter);
            printWriter.close();

            LineNumberReader reader = new LineNumberReader(new StringReader(stringWriter.getBuffer().toString()));
            try {
                String line = null;
                // only the first lines are printed
                final int eliminate = 6;
                int counter = 0;
                while ((line = reader.readLine()) != null) {
                    // skip the throwable header and the frame of this method
                    if (counter < eliminate) {
                        switch (counter) {
                        case 1:
                            // nothing
                            break;
                        case 2:
                            // nothing
                            break;
                        default:
                            writer.write(line + "\n");
                        }

                    }
                    counter++;
                }
            } catch (IOException e) {
            } finally {
                try { reader.close(); } catch (IOException e) { /* nothing */ }
            }
            System.out.println(writer.getBuffer());
        } finally {
            try {
                writer.close();
            } catch (IOException e) { /* nothing to do*/ }
        }
    }

    /** 
     * @param rank
     * @return the size of this era
     */
    final public static int getEraSize(long rank) { 
        // Rank r belongs to an era holding (r+1) mod 100 nodes, with a full era of 100 when that
        // is zero; rank 0 gives 1, rank 99 gives 100 and rank 150 gives 51.
        return (int) ((rank + 1) % ERA_SIZE == 0 ? 100 : (rank + 1) % ERA_SIZE);
    };

    /**
     * The A and B states both cannot be determined from eachother 
     */
    private static final IExceptionFactory NWAY_FORK_UNSUPPORTED = new IExceptionFactory.AbstractExceptionFactory() {
        public TeamRepositoryException createException(String message) {
            return new NWayConflictUnsupportedException(message);
        }

        // Only item info data is accepted as data for these exceptions.
        protected boolean assertData(Object data) {
            if (data instanceof IItemInfoData) {
                return true;
            } else {
                return false;
            }
        }
    };
    
    /**
     * @return the factory for exceptions caused by unsupported n-way forks
     */
    public static IExceptionFactory getNWayForkFactory() {
        return NWAY_FORK_UNSUPPORTED;
    }
    
    /**
     * @param hash
     * @return the HistoryGraphNode value object for the given hash
     * @throws TeamRepositoryException
     */
    public static HistoryGraphNode fetch(ScmTransactionContext rtc, String hash) throws TeamRepositoryException {
        return rtc.fetchHistoryGraphNode(hash);
    }
    
    /**
     * @param rtc
     * @param historyId
     * @return the HistoryGraphNode value object for the given history node identifier
     * @throws TeamRepositoryException
     */
    public static HistoryGraphNode fetch(ScmTransactionContext rtc, UUID historyId) throws TeamRepositoryException {
        return rtc.fetchHistoryGraphNodeById(historyId);
    }

    /**
     * Retrieve or build the configuration corresponding to a change history node identified by the given hash string.
     * If successful attempts are made to cache the configuration for the given node.
     * 
     * @param nodeHash the hash to resolve
     * @param knownToBeSane <code>true</code> if and only if the caller is certain the resolved state selections are referentially consistent,
     * <code>false</code> to cause a basic sanity test to occur.
     * @return a config corresponding to the given state
     * @throws TeamRepositoryException
     */
    public static ConfigurationHandle buildConfiguration(boolean liveEra, String nodeHash, boolean knownToBeSane, ScmTransactionContext rtc) throws TeamRepositoryException {
        // A configuration already known for the node is returned without building or caching.
        ConfigurationHandle configForChangeHistory = rtc.getConfigForHistoryGraphNode(nodeHash);
        
        if (configForChangeHistory != null) {
            return configForChangeHistory;
        }
        configForChangeHistory = buildConfigurationInTransaction(nodeHash, knownToBeSane, rtc);
        
        // only cache built configs for archived eras 
        if (!rtc.isReadOnly() && !liveEra && knownToBeSane) {
            rtc.cacheConfigurationForFrozenEra(configForChangeHistory);
        }
                
        return configForChangeHistory;
    }
    
    /**
     * Retrieve or build the configuration corresponding to a specific component root.
     * 
     * @param entry
     * @param knownToBeSane <code>true</code> if and only if the caller is certain the resolved state selections are referentially consistent,
     * <code>false</code> to cause a basic sanity test to occur.
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    public static ConfigurationHandle buildConfiguration(ComponentEntry entry, boolean knownToBeSane, ScmTransactionContext rtc) throws TeamRepositoryException {
        // Remote entries never use or get a configuration of their own; they get the node
        // configuration directly.
        if (!rtc.isRemote(entry)) {
            ConfigurationHandle config = rtc.getConfigForComponentEntry(entry);
            if (config != null) {
                return config;
            }
        }
        
        ConfigurationHandle configuration = buildConfiguration(true, entry.getHistoryGraphNode(), knownToBeSane, rtc);
        if (!rtc.isRemote(entry)) {
            // only local entries get a configuration of their own
            return rtc.createConfiguration(entry, configuration, true, knownToBeSane);
        }
        return configuration;
    }
    
    /**
     * @param nodeHash
     * @param knownToBeSane <code>true</code> if and only if the caller is certain the resolved state selections are referentially consistent,
     * <code>false</code> to cause a basic sanity test to occur.
     * @return
     */
    public static ConfigurationHandle buildConfigurationInTransaction(String nodeHash,  boolean knownToBeSane, ScmTransactionContext rtc) throws TeamRepositoryException {
        return buildConfiguration(nodeHash, knownToBeSane, rtc);
    }

    /**
     * Given a FULL hash this will build a configuration which renders the state of the system at that point in time.
     * 
     * @param nodeHash Must be a FULL hash.
     * @param knownToBeSane  <code>true</code> if and only if the caller is certain the resolved state selections are referentially consistent,
     * <code>false</code> to cause a basic sanity test to occur.
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    public static ConfigurationHandle buildConfiguration(String nodeHash, boolean knownToBeSane, ScmTransactionContext rtc) throws TeamRepositoryException {
        long startTime = System.currentTimeMillis();
        try {
            LatestStateForAllItemsInResult latestStateForAllItemsIn = rtc.retrieveLatestStateForAllItemsIn(nodeHash, false);
            UUID configurationId = latestStateForAllItemsIn.getConfigurationId();
            // With no cached configuration id for the node, the configuration is built from all
            // states; otherwise only the differences against the cached one are applied.
            if (configurationId == null) {
                return buildConfigurationFromCompleteStateCollection(Arrays.asList(latestStateForAllItemsIn.getHandles()), rtc, nodeHash, knownToBeSane);
            } else {
                ConfigurationHandle handle = ScmFactory.eINSTANCE.createConfigurationHandle();
                handle.setItemId(configurationId);
                return buildConfigurationFromCachedConfiguration(Arrays.asList(latestStateForAllItemsIn.getHandles()), handle, rtc, nodeHash, knownToBeSane);
            }
        } finally {
            if (rtc.isTraceEnabled()) {
                rtc.trace(NLS.bind("Building configuration for node {0} took {1} ms.", nodeHash, new Object[] {Long.valueOf(System.currentTimeMillis() - startTime)}));
            }
        }
        
    }

    /**
     * Construct a configuration corresponding to the given collection of complete state properties.
     * 
     * @param states the properties set to extract StateSelection properties from
     * @param rtc
     * @param nodeHash the hash identifier which will correspond to the computed configuration
     * @param knownToBeSane  <code>true</code> if and only if the caller is certain the resolved state selections are referentially consistent,
     * <code>false</code> to cause a basic sanity test to occur.
     * @return
     * @throws TeamRepositoryException
     */
    private static ConfigurationHandle buildConfigurationFromCompleteStateCollection(Collection<IVersionableHandle> states, ScmTransactionContext rtc, String nodeHash, boolean knownToBeSane) throws TeamRepositoryException {
        final Map<UUID, StateSelection> selections = getSelectionsFromStates(states, rtc);
        
        Configuration config = rtc.createConfiguration(nodeHash, knownToBeSane);
        // every selection is an addition to the new configuration
        rtc.addConfigurationChanges(config, new IFinalizedStateSelections() {
            public Collection<StateSelection> getAdditions() {
                return selections.values();
            }

            public List<StateSelection> getDeletions() {
                return Collections.emptyList();
            }

            public List<StateSelection> getModifications() {
                return Collections.emptyList();
            }
        });
        
        return config;
    }

    /**
     * Collect a model version of the given state entries.
     * 
     * @param states
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    private static Map<UUID, StateSelection> getSelectionsFromStates(Collection<IVersionableHandle> states, ScmTransactionContext rtc) throws TeamRepositoryException {
        // The capacity of size/0.75 keeps the map under the default load factor so it does not
        // rehash while filling.
        Map<UUID, IVersionableHandle> byStateId = new HashMap<UUID, IVersionableHandle>((int) (states.size() / 0.75));
        List<IVersionableHandle> filtered = new ArrayList<IVersionableHandle>(states.size());
        for (IVersionableHandle v : states) {
            // Handles without a state id are neither indexed nor fetched, so they never produce a
            // selection.
            if (v.getStateId() != null) {
                byStateId.put(v.getStateId(), v);
                filtered.add(v);
            }
        }
        Map<UUID, StateSelection> selections = new HashMap<UUID, StateSelection>((int) (states.size() / 0.75));
        IVersionablePropertyCache store = StateUtils.createVersionableMapping(states.size());
        StateUtils.fetchVersionableProperties(filtered, rtc, store);
        // Only states for which properties were fetched get a selection; the handle lookup below
        // assumes every such state id came from the filtered input.
        for (UUID stateId : store.stateIds()) {
            StateSelection selection = ScmFactory.eINSTANCE.createStateSelection();
            IVersionableHandle handle = byStateId.get(stateId);
            selection.setItem((IVersionableHandle) handle.getItemType().createItemHandle(handle.getItemId(), null));
            selection.setName(store.getName(stateId));
            selection.setParent(store.getParent(stateId));
            selection.setState(stateId);
            selections.put(handle.getItemId(), selection);
        }
        return selections;
    }

    /**
     * Perform the optimized form of configuration building: given the complete state property collection for all
     * entries in the change history node, find the baseline configuration, fetch its state selections, and determine
     * the differences between the node state collection and the baseline state collection.
     * 
     * @param states
     * @param baseConfig
     * @param rtc
     * @param nodeHash the hash identifier which will correspond to the computed configuration
     * @param knownToBeSane <code>true</code> if and only if the caller is certain the resolved state selections are referentially consistent,
     * <code>false</code> to cause a basic sanity test to occur.
     * @return
     * @throws TeamRepositoryException
     */
    private static ConfigurationHandle buildConfigurationFromCachedConfiguration(List<IVersionableHandle> states, ConfigurationHandle baseConfig, ScmTransactionContext rtc, String nodeHash, boolean knownToBeSane) throws TeamRepositoryException {
        Configuration config = rtc.createConfiguration(nodeHash, baseConfig, true, knownToBeSane);
        
        // The base selections are fetched only for the node's items, so items that exist only in
        // the base are not considered.
        Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(baseConfig, states, null, 2);
        Map<UUID, StateSelection> overrides = getSelectionsFromStates(states, rtc);
        final Map<UUID, StateSelection> deletions = new HashMap<UUID, StateSelection>();
        final Map<UUID, StateSelection> additions = new HashMap<UUID, StateSelection>();
        final Map<UUID, StateSelection> modifications = new HashMap<UUID, StateSelection>();
        
        for (StateSelection ss : selections.values()) {
            StateSelection ns = overrides.get(ss.getItem().getItemId());
            // A base selection with no state means the item is absent from the base configuration,
            // so a node state for it is an addition and no node state leaves it untouched.
            if (ss.getState() == null) { 
                if (ns != null) { // newly added with this change
                    additions.put(ns.getItem().getItemId(), ns);
                }
            } else {
                // An item present in the base but with no state in the node becomes a stateless
                // selection, which the configuration treats as a deletion.
                if (ns == null) {
                    ns = ScmFactory.eINSTANCE.createStateSelection(); // a selection without a state
                    ns.setItem(ss.getItem()); // marks the item as deleted
                    deletions.put(ss.getItem().getItemId(), ns);
                } else if (!ns.getState().equals(ss.getState())) {
                    modifications.put(ns.getItem().getItemId(), ns);
                }
            }
        }
        
        rtc.addConfigurationChanges(config, new IFinalizedStateSelections() {
            public Collection<StateSelection> getAdditions() {
                return additions.values();
            }

            public Collection<StateSelection> getDeletions() {
                return deletions.values();
            }

            public Collection<StateSelection> getModifications() {
                return modifications.values();
            }
            
        });
        
        return config;
    }

    /**
     * @param rtc
     * @param historyGraphNode
     * @return the handles of the active change sets of the given history graph node
     * @throws TeamRepositoryException
     */
    public static List<IChangeSetHandle> activeChangeSetHandles(ScmTransactionContext rtc, String historyGraphNode) throws TeamRepositoryException {
        return rtc.activeChangeSetHandles(historyGraphNode);
    }

    
    public static enum Ordering {
        /**
         * keep the original order
         */
        ORIGINAL,

        /**
         * use the history graph node
         */
        BY_HGN,
        
        /**
         * go by last updated date
         */
        BY_DATE,
        
        /**
         * order by a weighted dependency graph of the change sets
         */
        BY_GRAPH;
    }
    
    
    
    
    
    public static List<IChangeSetHandle> determineOrReorderEntries(Ordering ordering, List<IChangeSetHandle> originalEntries, ScmTransactionContext rtc, List<ChangeSet> perComponentChangeSets, String hash) throws TeamRepositoryException {
        switch (ordering) {
        case ORIGINAL:
            return originalEntries;
        case BY_DATE:
            return reorderByDate(rtc, originalEntries, perComponentChangeSets);
        case BY_GRAPH:
            return reorderByWeightedGraph(rtc, originalEntries, perComponentChangeSets, hash, rtc.getLog());
        case BY_HGN:
        default:
            return reorderByHGN(rtc, originalEntries, perComponentChangeSets, rtc.getLog());
        }
    }
    
    
    public static boolean sameOrdering(List<IChangeSetHandle> o1, List<IChangeSetHandle> o2) {
        if (o1.size() != o2.size()) return false;
        for (int i = 0; i < o1.size(); i++) {
            IChangeSetHandle e1 = o1.get(i);
            IChangeSetHandle e2 = o2.get(i);
            if (!e1.sameItemId(e2)) {
                return false;
            }
        }
        return true;
    }
    
    private final static Comparator<ChangeSet> LAST_UPDATED_DATE_COMPARATOR = new Comparator<ChangeSet>() {
        public int compare(ChangeSet arg0, ChangeSet arg1) {
            Timestamp d0 = arg0.getLastUpdatedDate();
            Timestamp d1 = arg1.getLastUpdatedDate();
            // The comparison fails with an exception if either change set has no last updated
            // date.
            return d0.compareTo(d1);
        }
    };
    
    private static List<IChangeSetHandle> reorderByDate(ScmTransactionContext rtc, List<IChangeSetHandle> originalEntries, List<ChangeSet> perComponentChangeSets) {
        Map<UUID,IChangeSetHandle> entriesByChangeSetId = ConfigUtil.tableForItemsTolerateDuplicates(originalEntries);
        ArrayList<ChangeSet> clonedList = new ArrayList<ChangeSet>(perComponentChangeSets);
        Collections.sort(clonedList, LAST_UPDATED_DATE_COMPARATOR);
        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(originalEntries.size());
        Set<UUID> actives = new HashSet<UUID>();
        
        for (ChangeSet cs : clonedList) {
            if (cs.isActive()) {
                actives.add(cs.getItemId());
            }
            // A change set with no matching entry adds null to the result.
            result.add(entriesByChangeSetId.get(cs.getItemId()));
        }
        return ensureActiveFirst(result, actives);
    }
    
    private static List<IChangeSetHandle> reorderByHGN(ScmTransactionContext rtc, List<IChangeSetHandle> originalEntries, List<ChangeSet> perComponentChangeSets, Log log) throws TeamRepositoryException {
        /* basic algorithm:
        * 
        * 1. Get a list of changeSetIds in the history set
        * 2. Starting from the highest ranked HGNs, search back to the smallest rank for the first HGN whose history contains all the change sets.
        * 3. Change set ids in the history encountered after the first one are ordered appropriately
        * 4. Active hgn last
        */
        Map<UUID, ChangeSet> changeSets = new HashMap<UUID, ChangeSet>();
        for (ChangeSet cs: perComponentChangeSets) {
            changeSets.put(cs.getItemId(), cs);
        }
        final Set<UUID> changeSetIds = changeSets.keySet();
        // determine magic hgn for current configuration
        List<HistoryGraphNode> nodes = rtc.getGraphNodesForChangeSets(originalEntries);
        // Fewer nodes than change sets means some change set has no graph node, so no common
        // ancestry can be found and the input order is kept.
        if (nodes.size() < changeSets.size()) return originalEntries; 
        TreeSet<HistoryGraphNode> sortedByRank = new TreeSet<HistoryGraphNode>(new HistoryGraphNodeRankComparator(true));
        sortedByRank.addAll(nodes);
        // The comparator sorts by descending rank, so the last node has the smallest rank.
        final long smallestRank = sortedByRank.last().getRank();
        final HistoryGraphNodeCache cache = new HistoryGraphNodeCache();
        HistoryGraphNode magicNode = null;
        int nodesToSkip = changeSets.size() - 1;
   
        // working from the highest rank entry this is a normal search for the first HGN which contains all the other nodes in its ancestry
        Iterator<HistoryGraphNode> descendingIterator = sortedByRank.descendingIterator();
        while (descendingIterator.hasNext()) {
            final HistoryGraphNode hgn = descendingIterator.next();
            
            // A node can only reach all N change sets in its history if it is at most the N-th
            // highest ranked, so the N-1 highest nodes are skipped; with 5 change sets the search
            // starts at the fifth node.
            if (nodesToSkip-- > 0) continue;

            // search for all the change sets from that HGN back to smallest rank
            Set<UUID> found = findHGNsForIterator(new ScmIteratorProvider<HistoryGraphNode>() {
                public ScmIterator<HistoryGraphNode> getScmIterator() throws TeamRepositoryException {
                    return getIterator(hgn, smallestRank, rtc);
                }
            }, changeSetIds, cache);
            
            if (found.equals(changeSetIds)) {
                magicNode = hgn;
                break;
            }
        }
        // No node has all the change sets in its history, so the input order is kept.
        if (magicNode == null) return originalEntries;

        // use the magic node to recover the relative order of the original entries
        ScmIterator<HistoryGraphNode> magicNodeIterator = getIterator(magicNode, smallestRank, rtc);
        // The walk from the magic node to the smallest rank covers at most the rank difference;
        // for ranks 250 and 240 that is 10 nodes.
        int remaining = (int) (magicNode.getRank() - smallestRank);

        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(originalEntries.size());
        Set<UUID> actives = new HashSet<UUID>();

        try {
            while (magicNodeIterator.hasNext(remaining)) {
                HistoryGraphNode hgn = magicNodeIterator.next(1);

                if (changeSetIds.contains(hgn.getChangeSetId())) {
                    ChangeSet cs = changeSets.remove(hgn.getChangeSetId());
                    if (cs.isActive()) {
                        actives.add(cs.getItemId());
                    }
                    // The iterator walks from newest to oldest, so inserting at the front leaves
                    // the result in oldest-first order.
                    result.add(0, cs);
                    if (changeSets.isEmpty()) {
                        break;
                    }
                }
            }
        } finally {
            magicNodeIterator.close();
        }
        return ensureActiveFirst(result, actives);
    }

    public static ScmIterator<HistoryGraphNode> getIterator(final HistoryGraphNode startingNode, final long minimumRank, final ScmTransactionContext rtc) throws TeamRepositoryException {
        return new ScmIterator<HistoryGraphNode>() {
            final ScmIterator<HistoryGraphNode> iterator;
            {
                iterator = rtc.getHistoryGraphNodeIterator(startingNode.getHashIdentifier());
            }
            
            // Starting one above the start rank lets the first hasNext pass even when the start
            // node is at the minimum rank.
            long currentRank = startingNode.getRank() + 1;
            
            
            public boolean hasNext(int desiredMax) throws TeamRepositoryException {
                // Iteration stops once the last returned node reached the minimum rank, so the
                // node at that rank is returned but nothing older.
                if (currentRank > minimumRank && iterator.hasNext(desiredMax)) {
                    return true;
                }
                return false;
            }

            public HistoryGraphNode next(int desiredMax)
                    throws TeamRepositoryException {
                HistoryGraphNode node = iterator.next(desiredMax);
                currentRank = node.getRank();
                return node;
            }

            public void close() throws TeamRepositoryException {
                iterator.close();
            }
        };
    }
    
    private static List<IChangeSetHandle> ensureActiveFirst(List<IChangeSetHandle> originalEntries, Set<UUID> actives) {
        // With no active change sets the input list itself is returned, not a copy.
        if (actives.isEmpty()) return originalEntries;
        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(originalEntries.size());
        List<IChangeSetHandle> activeEntries = new ArrayList<IChangeSetHandle>(actives.size());
        for (IChangeSetHandle e : originalEntries) {
            if (actives.contains(e.getItemId())) {
                activeEntries.add(e);
            } else {
                result.add(e);
            }
        }
        // Despite the name, active change sets are moved to the end, keeping their relative order.
        result.addAll(activeEntries);
        return result;
    }
    
    public final static UUID CONFIGURATION_SHILL = UUID.generate();
    public final static UUID ACTIVE_SHILL_ID = UUID.generate();
    
    private static List<IChangeSetHandle> reorderByWeightedGraph(ScmTransactionContext rtc, List<IChangeSetHandle> originalEntries, List<ChangeSet> perComponentChangeSets, String hash, Log log) throws TeamRepositoryException {
        Map<UUID,IChangeSetHandle> entriesByChangeSetId = ConfigUtil.tableForItemsTolerateDuplicates(originalEntries);
        Map<UUID, Map<UUID, IChange>> changeMaps = new HashMap<UUID, Map<UUID,IChange>>((int) (perComponentChangeSets.size() / 0.75));
        Map<UUID, Set<UUID>> itemIdToChangeSetIds = new HashMap<UUID, Set<UUID>>();
        Map<UUID, IVersionableHandle> affectedItems = ConfigUtil.affectedItemsMap(perComponentChangeSets);
        Set<UUID> actives = new HashSet<UUID>(originalEntries.size());
        Map<UUID, UUID> activeBeforeStates = new HashMap<UUID, UUID>();
        
        /**
         * Build a graph model of the input change sets.
         * Every changeset needs to be eliminated from the rw-graph so we need to know which 
         *  changeset created the state the item is in before we can eliminate it from the graph.
         *  therefore we need to build a map of identical before or after statesIds to track this mapping  
         */
        for (ChangeSet cs : perComponentChangeSets) {
            Map<UUID, IChange> toMap = ConfigUtil.changeSetToMap(cs);
            UUID csId = cs.getItemId();
            if (cs.isActive()) {
                actives.add(csId);
                // get the before states so we can try to make sure we can't move before these
                for (Entry<UUID,IChange> e : toMap.entrySet()) {
                    // For an active change set only the before states are recorded; it is left out
                    // of the graph and its items are not counted as shared.
                    activeBeforeStates.put(e.getKey(), ((Change) e.getValue()).getBefore());
                }
            } else {
                changeMaps.put(csId, toMap);
                for (UUID itemId : toMap.keySet()) {
                    Set<UUID> csIds = itemIdToChangeSetIds.get(itemId);
                    if (csIds == null) {
                        csIds = new HashSet<UUID>();
                        itemIdToChangeSetIds.put(itemId, csIds);
                    }
                    csIds.add(csId);
                }
            }
        }
        
        // item ids which appear in multiple change histories are place in a sublist and calculated further
        Set<UUID> itemsWhichHaveDependencies = new HashSet<UUID>(itemIdToChangeSetIds.size());
        for (Entry<UUID,Set<UUID>> entry : itemIdToChangeSetIds.entrySet()) {
            if (entry.getValue().size() > 1) {
                itemsWhichHaveDependencies.add(entry.getKey());
            }
        }
        // No item is touched by more than one inactive change set, so the input order has no
        // dependency to respect.
        if (itemsWhichHaveDependencies.isEmpty()) return ensureActiveFirst(originalEntries, actives);
        
        final SelectionTable selections = new SelectionTable((int) (affectedItems.size() / 0.75));
        // get state selections for the changes which rtc contains 
        rtc.retrieveStateSelections(rtc.getConfigForHistoryGraphNode(hash), affectedItems.values(), selections, 2);
        
        // build the graph model of dependencies between various changesets
        Set<UUID> itemIds = new HashSet<UUID>(changeMaps.keySet());
        Set<UUID> shills = new HashSet<UUID>();
        shills.add(CONFIGURATION_SHILL);
        shills.add(ACTIVE_SHILL_ID);
        itemIds.addAll(shills);
        
        WeightedGraph<UUID> graph = new WeightedGraph<UUID>(itemIds, shills, log);
        
        for (UUID itemId : itemsWhichHaveDependencies) {
            Map<UUID,Set<UUID>> afterStateToCsId = new HashMap<UUID, Set<UUID>>((int) (changeMaps.size() / 0.75));
            Map<UUID,Set<UUID>> beforeStateToCsId = new HashMap<UUID, Set<UUID>>((int) (changeMaps.size() / 0.75));
            Set<UUID> cSetIds = itemIdToChangeSetIds.get(itemId);
            // do a 'project' mapping to determine conflicting changes
            for (UUID csId : cSetIds) {
                Set<UUID> b = new HashSet<UUID>();
                Map<UUID,IChange> changeMap = changeMaps.get(csId);
                Change change = (Change)changeMap.get(itemId);
                // Both the before state and every merged state count as starting points of the
                // change.
                if (change.getBefore() != null) b.add(change.getBefore()); 
                for (MergeState m : change.getMerges()) {
                    if (m.getState() != null) b.add(m.getState());
                }
                UUID ending = change.getAfter();
                Set<UUID> e = afterStateToCsId.get(ending);
                if (e == null) {
                    e = new HashSet<UUID>();
                    afterStateToCsId.put(ending, e);
                }
                e.add(csId);
                
                for (UUID before : b) {
                    Set<UUID> bf = beforeStateToCsId.get(before);
                    if (bf == null) {
                        bf = new HashSet<UUID>();
                        beforeStateToCsId.put(before, bf);
                    }
                    bf.add(csId);
                }
            }
            /**
             * Build the edges of the graph model
             */
            // add edges to the shill which is necessarily the first resulting element
            StateSelection stateSelection = selections.get(itemId);
            UUID selected = stateSelection.getState();
            if (selected != null) {
                Set<UUID> csIdsAsBefores = beforeStateToCsId.get(selected);
                // add an out edge from the configuration and in edges from the 'impacted' changes (X)
                if (csIdsAsBefores == null) csIdsAsBefores = Collections.emptySet();
                for (UUID csId : csIdsAsBefores) {
                    int value = 1;
                    GraphEdge<UUID> edge = graph.getEdge(CONFIGURATION_SHILL, csId);
                    if (edge == null) {
                        graph.addEdge(new GraphEdge<UUID>(CONFIGURATION_SHILL, csId, value));
                    } else {
                        graph.updateWeight(CONFIGURATION_SHILL, csId, edge.getWeight() + value);
                    }
                }
            }
            
            // add edges to the active shill
            if (activeBeforeStates.containsKey(itemId)) {
                UUID before = activeBeforeStates.get(itemId);
                if (before != null) {
                    Set<UUID> csIdsAsAfters = afterStateToCsId.get(before);
                    if (csIdsAsAfters != null) {
                        for (UUID csId : csIdsAsAfters) {
                            // Edges to change sets whose after state is the before state of an
                            // active change weigh 1000 against 1 for ordinary edges, so those
                            // change sets are strongly pushed ahead of anything the active change
                            // depends on.
                            int value = 1000;
                            GraphEdge<UUID> edge = graph.getEdge(ACTIVE_SHILL_ID, csId);
                            if (edge == null) {
                                graph.addEdge(new GraphEdge<UUID>(ACTIVE_SHILL_ID, csId, value));
                            } else {
                                graph.updateWeight(ACTIVE_SHILL_ID, csId, edge.getWeight() + value);
                            }
                        }
                    }
                }
            }

            for (UUID beforeState : beforeStateToCsId.keySet()) {
                Set<UUID> csIdsAsBefores = beforeStateToCsId.get(beforeState);
                Set<UUID> csIdsAsAfters = afterStateToCsId.get(beforeState);

                if (csIdsAsAfters == null || csIdsAsAfters.isEmpty()) continue;
                for (UUID to : csIdsAsBefores) {
                    for (UUID from : csIdsAsAfters) {
                        // add an edge from each 'before'(y) to a 'after'(x)
                        int value = 1;
                        GraphEdge<UUID> edge = graph.getEdge(from, to);
                        if (edge == null) {
                            // Each before state shared with another change set's after state adds
                            // 1 to the edge from the change set producing that state to the one
                            // starting from it.
                            graph.addEdge(new GraphEdge<UUID>(from, to, value));
                        } else {
                            graph.updateWeight(from, to, edge.getWeight() + value);
                        }
                    }
                }
            }
        }
        
        /**
         * Compute the topological sort of the graph model
         */
        
        // vertices are placed from the front or from the back of the order depending on their edge weights
        Map<Integer, UUID> ordering = new TreeMap<Integer, UUID>();

        int l = 1;
        int u = graph.vertices().size();

        // The two shill vertices are never picked for removal in practice as the loop stops once
        // only as many vertices as shills remain; their edges still weigh on which change sets
        // come first or last.
        while (graph.vertices().size()  > shills.size()) {
            // choose the vertex which has the least number of changes that have to follow it.
            UUID i = graph.getMinimallyWeightedVertice();
            
            int winOfi = graph.getIncomingWeights(i);
            int woutOfi = graph.getOutgoingWeights(i);
            // A vertex with more outgoing than incoming weight must precede others, so it is
            // placed at the next slot from the front; otherwise it fills the next slot from the
            // back.
            if (winOfi < woutOfi) {
                UUID last = ordering.put(l++, i);
                if (last != null) {
                    IllegalStateException ise = new IllegalStateException();
                    log.error(LogMessageUtil.getISEMessage(), ise);
                    throw ise;
                }
            } else {
                UUID last = ordering.put(u--, i);
                if (last != null) {
                    IllegalStateException ise = new IllegalStateException();
                    log.error(LogMessageUtil.getISEMessage(), ise);
                    throw ise;
                }
            }
            graph.removeVertice(i);
            // The front and back cursors have met, so every slot between 1 and the vertex count is
            // assigned.
            if (u < l) break;
        }
        
        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(originalEntries.size());
        // build the correctly reordered list 
        for (Integer i : ordering.keySet()) {
            UUID csId = ordering.get(i);
            if (shills.contains(csId)) continue;
            IChangeSetHandle entry = entriesByChangeSetId.get(csId);
            result.add(entry);
        }
        // at the end, put containing active changes 
        for (UUID csId : actives) {
            IChangeSetHandle entry = entriesByChangeSetId.get(csId);
            result.add(entry);
        }
        return ensureActiveFirst(result, actives);
    }

    
    /**
     * @param changeSetHandle
     * @param entries
     * @return <code>true</code> if and only if the change set handle is represented in the given list, <code>false</code> otherwise
     */
    public static boolean changeSetInEntryList(IChangeSetHandle changeSetHandle, List<IChangeSetHandle> entries) {
        if (entries == null || changeSetHandle == null) throw new IllegalArgumentException();
        for (IChangeSetHandle e : entries) {
            if (e.sameItemId(changeSetHandle)) return true;
        }
        return false;
    }

    /**
     * Extract the list of ChangeSetHandles from the current zone of the graph
     * 
     * @param nodes
     * @return
     */
    public static List<IChangeSetHandle> extractChangeSets(List<HistoryGraphNode> nodes) {
        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>();
        for (HistoryGraphNode hgn : nodes) {
            result.add(hgn.getChangeSetHandle());
        }
        return result;
    }
    
    /**
     * Fetch the latest change sets for the given handles
     * 
     * @param entries
     * @param rtc
     * @return
     */
    public static List<ChangeSet> extractChangeSets(List<? extends IChangeSetHandle> entries, ScmTransactionContext rtc) throws TeamRepositoryException {
        return FetchUtil.fetchAllLatest(entries, rtc);
    }

    /**
     * This is a heavy lifter method which does a number of functions.<br>
     * The goals are as follows:
     * <ol>
     * <li>To state the true meaning of all the changes to an item given its change sets.
     * <li>To determine the state which currently stands selected for an item.
     * <li>To determine the conflicts which need to be marked or unmarked and the reconciled sets of incoming and
     * outgoing changes.
     * </ol>
     * 
     * @param affectedItemHandles handles to the affected items which have been grouped based on conflict sets
     * @param itemHistories item ids to histories and conflicts associated with those items
     * @param currentStateSelections the current set of selected states for the group
     * @param rootFolderId the uuid of the root folder
     * @param activeChangesBeforeOp the before states of active changes on the local side
     * @param modifiedStateSelections collects the selections which are changed by this
     * @param stateProperties the properties which correspond to every possible state encountered in the item histories
     *            of the group
     */
    protected static void processItemByItem(Map<UUID,IVersionableHandle> affectedItemHandles, ItemHistoryMap itemHistories, ItemReportStore itemUpdateReportPieces, SelectionTable currentStateSelections, UUID rootFolderId, Map<UUID, Change> activeChangesBeforeOp, Map<UUID, ModifiedStateSelection> modifiedStateSelections, IVersionablePropertyCache stateProperties, ConflictHandler conflictHandler, ExceptionHandler exceptionFactory, GapUtil.GapInfoCollector collector) throws TeamRepositoryException {
        processItemByItem(affectedItemHandles, itemHistories, itemUpdateReportPieces, currentStateSelections, rootFolderId, activeChangesBeforeOp, modifiedStateSelections, stateProperties, conflictHandler, false, exceptionFactory, collector);
    }
    
    /**
     * This is a heavy lifter method which does a number of functions.<br>
     * The goals are as follows:
     * <ol>
     * <li>To state the true meaning of all the changes to an item given its change sets.
     * <li>To determine the state which currently stands selected for an item.
     * <li>To determine the conflicts which need to be marked or unmarked and the reconciled sets of incoming and
     * outgoing changes.
     * </ol>
     * 
     * @param affectedItemHandles handles to the affected items which have been grouped based on conflict sets
     * @param itemHistories item ids to histories and conflicts associated with those items
     * @param currentStateSelections the current set of selected states for the group
     * @param rootFolderId the uuid of the root folder
     * @param activeChangesBeforeOp the before states of active changes on the local side
     * @param modifiedStateSelections collects the selections which are changed by this
     * @param stateProperties the properties which correspond to every possible state encountered in the item histories
     *            of the group
     * @param isDiscard pass in true if this is supposed to compute a discard, this makes us ignore (possibly stale)
     *            conflict data.
     */
    protected static void processItemByItem(Map<UUID,IVersionableHandle> affectedItemHandles, ItemHistoryMap itemHistories, ItemReportStore itemUpdateReportPieces, SelectionTable currentStateSelections, UUID rootFolderId, Map<UUID, Change> activeChangesBeforeOp, Map<UUID, ModifiedStateSelection> modifiedStateSelections, IVersionablePropertyCache stateProperties, ConflictHandler conflictHandler, boolean isDiscard, ExceptionHandler exceptionFactory, GapUtil.GapInfoCollector collector) throws TeamRepositoryException {

        // Items with ambiguous histories are conflicts whatever the group analysis decides.
        Set<UUID> trulyConflicted = itemHistories.scanForAmbiguities(affectedItemHandles.keySet());

        // mark conflicts on the report and future reports
        conflictHandler.markAsConflicted(trulyConflicted);
                                
        // for all items in the current scope, try the conflict group analyzer
        Set<UUID> mayUpdateSelectionIds = new HashSet<UUID>(affectedItemHandles.keySet());
        Set<UUID> mayNotUpdateSelectionIds = new HashSet<UUID>();
        ConflictGroupAnalysisOperation helper = new ConflictGroupAnalysisOperation(mayUpdateSelectionIds, mayNotUpdateSelectionIds, stateProperties, itemHistories.createEndStateMap(currentStateSelections, conflictHandler.getCurrentConflicts(), activeChangesBeforeOp, exceptionFactory.getLog()), currentStateSelections, rootFolderId, exceptionFactory.getLog());
        helper.run(null);

        Set<UUID> activeConflicts = new HashSet<UUID>();

        // items which may not be updated are conflicted as well
        conflictHandler.markAsConflicted(mayNotUpdateSelectionIds);

        // put the updates with this report
        itemUpdateReportPieces.markAsConflicted(conflictHandler.getMarkedAsConflicted());

        Set<UUID> affectedItemIdsInGroup = affectedItemHandles.keySet();
        Set<UUID> unconflictedItemIdsInGroup = new HashSet<UUID>();
        unconflictedItemIdsInGroup.addAll(affectedItemIdsInGroup);
        // Items marked as conflicted in earlier groups stay conflicted, since the handler keeps
        // its marks across calls.
        unconflictedItemIdsInGroup.removeAll(conflictHandler.getMarkedAsConflicted());

        Set<UUID> incidentalConflicts = new HashSet<UUID>();
        // for every item which is not marked as conflicting with the proposed
        // set write out a proposed, otherwise fill in the details which were
        // computed in the conflict group analysis
        for (Iterator<UUID> affectedIterator = affectedItemIdsInGroup.iterator(); affectedIterator.hasNext();) {
            UUID itemId = affectedIterator.next();
            VItemHistory itemHistory = itemHistories.get(itemId);
            StateSelection sel = currentStateSelections.get(itemId);
            VersionableHandle itemHandle = (VersionableHandle) sel.getItem();
            UUID stateId = sel.getState();
            IVState oldCurrent = new UUState(stateId);
            itemUpdateReportPieces.setOldCurrent(itemId, oldCurrent.getStateUUID());
            IVState newCurrent;
            if (unconflictedItemIdsInGroup.contains(itemId)) {
                // take from the last changes of local set, that's what we want
                newCurrent = itemHistory.endState();
                // a cross component delete-delete is marked on the report
                // as a conflict
                IVState commonAncestorForCrossComponentMoveWithDelete = null;
                // Both sides deleted the item; the handler may supply an ancestor so the
                // delete-delete shows as a conflict on the report.
                if (stateId == null && newCurrent.isAbsent()) {
                    // a delete state and a none-(specified) state are both deletes anyway
                    commonAncestorForCrossComponentMoveWithDelete = conflictHandler.getCommonAncestorForDeleteDelete(itemHandle, itemHistory);
                }
                UUID newStateId = newCurrent.getStateUUID();
                if (commonAncestorForCrossComponentMoveWithDelete == null) {
                    itemUpdateReportPieces.setNewCurrent(itemId, newStateId);
                    itemUpdateReportPieces.setCommonAncestor(itemId, oldCurrent.getStateUUID());
                    itemUpdateReportPieces.setProposedCurrent(itemId, newStateId);
                    itemUpdateReportPieces.setMergeState(itemId, newStateId);
                } else {
                    // mark this on the update report
                    itemUpdateReportPieces.setNewCurrent(itemId, newStateId);
                    itemUpdateReportPieces.setOriginalSelected(itemId, newStateId);
                    itemUpdateReportPieces.setProposedCurrent(itemId, newStateId);
                    itemUpdateReportPieces.setCommonAncestor(itemId, commonAncestorForCrossComponentMoveWithDelete
                            .getStateUUID());
                    itemUpdateReportPieces.setMergeState(itemId, commonAncestorForCrossComponentMoveWithDelete.getStateUUID());
                    itemUpdateReportPieces.markAsConflicted(Collections.singleton(itemHandle.getItemId()));
                }
            } else {
                // record that this was an incidental conflict (for decoration purposes)
                if (!trulyConflicted.contains(itemId)) {
                    incidentalConflicts.add(itemId);
                }

                newCurrent = oldCurrent;
                IVState commonAncestor = null;
                // we're conflicted so we'll provisionally try to answer it
                Conflict c = conflictHandler.getCurrentConflict(itemHandle.getItemId());
                IVState oldProposed;
                IVState oldRealProposed;
                IVState originalSelected;
                IVState oldCommon;
                if (c != null) {
                    oldProposed = new UUState(c.getProposedContributorStateId());
                    // The real proposed state takes the item's active change before the operation
                    // into account, which may differ from the stored proposal.
                    UUID oldRealProposedId = ConflictUtils.getProposedState(c, activeChangesBeforeOp.get(itemId), exceptionFactory.getLog());
                    oldRealProposed = new UUState(oldRealProposedId);
                    originalSelected = new UUState(c.getOriginalSelectedContributorStateId());
                    oldCommon = new UUState(c.getCommonAncestorStateId());
                } else {
                    oldProposed = null;
                    oldRealProposed = null;
                    originalSelected = newCurrent;
                    oldCommon = null;
                }
                
                IVState proposedCurrent;
                IVState merge;
                
                IVChange active = itemHistory.getActiveChange();
                List<IVState> possibleStates= itemHistory.endStates();
                // A single end state means the histories agree; only an active change that does
                // not end at the current state turns this into an active conflict.
                if (possibleStates.size() == 1) {
                    // Discarding would leave an item that the conflict group analysis forbids
                    // updating, so the discard is refused.
                    if (isDiscard && mayNotUpdateSelectionIds.contains(itemId)) { // discarding would cause an incidental conflict
                        throw exceptionFactory.createDiscardCausesIncidentalConflictException(itemHandle);
                    }
                    proposedCurrent = itemHistory.endState();
                    commonAncestor = itemHistory.commonAncestor(newCurrent, proposedCurrent);
                    // Without a shared ancestor in the history, the old current state serves as
                    // the common ancestor.
                    if (commonAncestor == null) commonAncestor = oldCurrent;
                    
                    // active conflicts take precedence, only mark them here
                    if (active != null && !active.afterState().equals(newCurrent)) {
                        activeConflicts.add(itemId);
                        merge = newCurrent;
                    } else {
                        merge = proposedCurrent;
                    }
                } else if (possibleStates.size() == 2) {
                    IVState s0 = possibleStates.get(0);
                    IVState s1 = possibleStates.get(1);
                    
                    IVState earliestFinalState;
                    // When discarding with no stored conflict, the four matching branches below
                    // are bypassed so the fork is recomputed only from the discard fallbacks,
                    // since the unchanged item may be a branch ancestor.
                    boolean isDiscardWithoutPreexistingConflict = isDiscard && c == null; // if there is no conflict from the cs-mementos we must recompute it here, the non-changed item may be a branch ancestor.
                                                                                          // In order to recompute we don't use the branches because we're going to discard it anyways, and we don't depend on it for computing the diff between incoming and after
                    if (!isDiscardWithoutPreexistingConflict && s0.equals(oldCurrent)) { 

                        proposedCurrent = s1;
                        
                        // active conflict takes precedence, just mark this only
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            merge = newCurrent;
                        } else {
                            merge = proposedCurrent;
                        }
                    } else if (!isDiscardWithoutPreexistingConflict && s1.equals(oldCurrent)) {
                        
                        proposedCurrent = s0;
                        
                        // active conflict takes precedence, just mark this only
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            merge = newCurrent;
                        } else {
                            merge = proposedCurrent;
                        }
                    } else if (!isDiscardWithoutPreexistingConflict && s0.equals(oldRealProposed)) {

                        // ok, this is a little bit dicey
                        if (mayNotUpdateSelectionIds.contains(itemId)) {
                            throw exceptionFactory.createNWayException(itemHandle);
                        }
                        newCurrent = s1;
                        
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            merge = newCurrent;
                            proposedCurrent = s0;
                        } else {
                            merge = s0;
                            proposedCurrent = (oldProposed == null ? s0 : oldProposed);
                        }
                    } else if (!isDiscardWithoutPreexistingConflict && s1.equals(oldRealProposed)) {

                        // ok, this is a little bit dicey
                        if (mayNotUpdateSelectionIds.contains(itemId)) {
                            throw exceptionFactory.createNWayException(itemHandle);
                        }
                        newCurrent = s0;
                        
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            merge = newCurrent;
                            proposedCurrent = s1;
                        } else {
                            merge = s1;
                            proposedCurrent = (oldProposed == null ? s1 : oldProposed);
                        }
                    } else if (isDiscard && !mayNotUpdateSelectionIds.contains(itemId) && ((earliestFinalState = itemHistory.getEarliestFinalState()) != null) && earliestFinalState.equals(s0)) {
                        // fall back to discarding the newer change
                        
                        newCurrent = s0;
                        
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            merge = newCurrent;
                            proposedCurrent = s1;
                        } else {
                            merge = s1;
                            proposedCurrent = (oldProposed == null ? s1 : oldProposed);
                        }
                    } else if (isDiscard && !mayNotUpdateSelectionIds.contains(itemId)) {
                        // fall back to discarding the very last change
                        
                        newCurrent = s1;
                        
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            merge = newCurrent;
                            proposedCurrent = s0;
                        } else {
                            merge = s0;
                            proposedCurrent = (oldProposed == null ? s0 : oldProposed);
                        }
                        
                    } else {
                        throw exceptionFactory.createNWayException(itemHandle);
                    }
                    commonAncestor = itemHistory.commonAncestor(newCurrent, proposedCurrent);
                    // When the collector allows approximation, the earliest predecessor of the
                    // kept side serves as the ancestor: the new current on discard, otherwise the
                    // proposal.
                    if (commonAncestor == null && collector != null && collector.isApproximateCommonAncestor()) {
                        if (isDiscard) {
                            commonAncestor = itemHistory.getEarliestPredecessor(newCurrent);
                        } else {
                            commonAncestor = itemHistory.getEarliestPredecessor(proposedCurrent);
                        }
                    }
                    
                    // With no ancestor from the history, approximation or the stored conflict, the
                    // item cannot be reported and the update fails.
                    if (commonAncestor == null) {
                        commonAncestor = oldCommon;
                        if (commonAncestor == null) {
                            throw exceptionFactory.createMissingCommonAncestorException(itemHandle);
                        } 
                    } 
                } else {
                    throw exceptionFactory.createNWayException(itemHandle); 
                }


                UUID selected = newCurrent.getStateUUID();
                UUID proposed = proposedCurrent.getStateUUID();
                itemUpdateReportPieces.setNewCurrent(itemId, selected);
                itemUpdateReportPieces.setOriginalSelected(itemId, originalSelected.getStateUUID());
                itemUpdateReportPieces.setProposedCurrent(itemId, proposed);
                itemUpdateReportPieces.setCommonAncestor(itemId, commonAncestor.getStateUUID());
                itemUpdateReportPieces.setMergeState(itemId, merge.getStateUUID());

            }
            // Only a changed selection is written back, and a deleted state carries no parent or
            // name.
            if (!newCurrent.equals(oldCurrent)) {
                UUID newStateId = newCurrent.getStateUUID();
                UUID newParent = null;
                String newName = null;
                if (newStateId != null) {
                    newParent = stateProperties.getParent(newStateId);
                    newName = stateProperties.getName(newStateId);
                }
                ScmServiceInternal.updateConfiguration(modifiedStateSelections, itemHandle, newStateId, newParent, newName, currentStateSelections);
            }
        } // end global loop

        itemUpdateReportPieces.markAsActiveConflicted(activeConflicts);
        itemUpdateReportPieces.markAsIncidentalConflicted(incidentalConflicts);
    }
    
    public static EndStateMapping createEndStateMap(ItemHistoryMap itemHistories, ItemReportStore itemReportPieces, SelectionTable currentStateSelections, Map<UUID, Conflict> existingConflicts) {
        EndStateMapping result = new EndStateMapping();

        // for the currently selected states
        for (Entry<UUID, StateSelection> e : currentStateSelections.entrySet()) {
            UUID itemId = e.getKey();
            Set<UUID> endStates = new HashSet<UUID>(2);
            
            Conflict c = existingConflicts.get(itemId);
            VItemHistory h = itemHistories.get(itemId);
           

            // An item already in the report takes its selected state from there, ahead of any
            // stored conflict or the current selection.
            if (itemReportPieces.containsKey(itemId)) {
                endStates.add(itemReportPieces.getSelectedCurrent(itemId));
            } else if (c != null){
                endStates.add(c.getSelectedContributorStateId());
                // An incidental conflict keeps both its selected and proposed states as possible
                // end states.
                if (c.isIncidental()) {
                    endStates.add(ConflictUtils.getProposedStateForIncidental(c));
                }
            } else {
                endStates.add(e.getValue().getState());
            }
            
            // rebuild the merge information from past changes where conflicts were solved
            if (h != null && c != null && itemReportPieces.containsKey(itemId) && !h.isAmbiguous()) {
                result.setMerged(itemId);
            }

            
            result.put(itemId, endStates);
        }
        
        // add set states for items which are in incidental conflict
        for (Conflict c : existingConflicts.values()) {
            UUID itemId = c.getVersionable().getItemId();
            if (c.isIncidental() && !result.containsKey(itemId)) {
                Set<UUID> endStates = new HashSet<UUID>(2);
                endStates.add(c.getSelectedContributorStateId());
                endStates.add(ConflictUtils.getProposedStateForIncidental(c));
                result.put(itemId, endStates);
            }
        }
        return result;
    }
    
    
    /**
     * Get the history graph node hash from the provided baseline.
     * 
     * @param baseline
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    public static String getHistoryGraphNodeHash(IBaselineHandle baseline, ScmTransactionContext rtc) throws TeamRepositoryException {
        Baseline b = rtc.fetchLatest(baseline);
        return b.getHistoryGraphNode();
    }
    
    /**
     * Compare the two graph nodes and determine the set of unique ChangeSetHandles in the history of each GNID.
     * 
     * @param localGraphNode
     * @param remoteGrahNode
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    public static ChangeHistoryComparisonResult compareGraphNodes(String localGraphNode, String remoteGrahNode, ScmTransactionContext rtc) throws TeamRepositoryException {
        return findUniqueEntriesInChangeHistories(new LocalComponentData(localGraphNode, null, rtc), new LocalComponentData(remoteGrahNode, null, rtc), 0);
    }

    /**
     * Find all of the ChangeSets which are unique to the local history and unique to the remote history.
     * 
     * @param localHistory
     * @param remoteHistory
     * @param flags
     * @return 
     * @throws TeamRepositoryException
     */
    public static ChangeHistoryComparisonResult findUniqueEntriesInChangeHistories(IChangeHistoryData localHistory, IChangeHistoryData remoteHistory, int flags) throws TeamRepositoryException {
        ChangeHistoryComparisonResult result = new ChangeHistoryComparisonResult();
        result.populate(localHistory, remoteHistory, flags);
        return result;
    }
    
    /**
     * @param graphNodeIds
     * @param rtc
     * @return the baselines of each of the given history graph nodes
     */
    public static Map<String, List<BaselineHandle>> findBaselinesOfGraphNodes(List<String> graphNodeIds, ScmTransactionContext rtc) throws TeamRepositoryException {
        return findBaselinesOfGraphNodes(graphNodeIds, null, rtc);
    }
    
    /**
     * Each HGN is associated ot 0 or more baselines.
     * BaselineId's will be associated with their HGN in baselineTable.
     * @param graphNodeIds
     * @param baselineTable 
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    protected static Map<String, List<BaselineHandle>> findBaselinesOfGraphNodes(List<String> graphNodeIds, Map<UUID, String> baselineTable, ScmTransactionContext rtc) throws TeamRepositoryException {
        Map<String, List<BaselineHandle>> result = new HashMap<String, List<BaselineHandle>>();
        int blockSize = ((IRdbRepositoryDataMediator) rtc.getMediator()).getProvider().getBlockSize();
        BaselineQueryModel b = BaselineQueryModel.ROOT;
        IServerQueryService querySvc = rtc.service(IServerQueryService.class);
        // Node ids are queried in blocks of the provider block size so the IN list stays within
        // database limits; 450 ids with a block of 200 take three queries.
        for (int i = 0; i < graphNodeIds.size(); i = i + blockSize) {
            IDataQuery q = IDataQuery.FACTORY.newInstance(b);
            List<String> block = graphNodeIds.subList(i, Math.min(graphNodeIds.size(), i + blockSize));

            IString[] stringInputArgs = new IString[block.size()];
            for (int j = 0; j < stringInputArgs.length; ++j) {
                stringInputArgs[j] = q.newStringArg();
            }

            q.select(b.itemId(), b.historyGraphNode());
            q.filter(b.historyGraphNode()._in(stringInputArgs));
            // Within each block, baselines of a node are listed newest first.
            q.orderByDsc(b.creationDate());
            Object[] parms = new Object[block.size()];
            int j = 0;
            for (String gnid : block) {
                parms[j++] = gnid;
            }
            IDataQueryResult page = querySvc.queryData(q, parms);
            try {
                while (page.hasNext()) {
                    IDataRow row = page.nextDataRow();

                    UUID baselineId = row.getUUID(0);
                    String gnId = row.getString(1);
                    BaselineHandle bh = (BaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(baselineId, null);
                    List<BaselineHandle> baselines = result.get(gnId);
                    if (baselines == null) {
                        baselines = new ArrayList<BaselineHandle>();
                        result.put(gnId, baselines);
                    }
                    baselines.add(bh);
                    if (baselineTable != null) {
                        baselineTable.put(baselineId, gnId);
                    }
                }
            } finally {
                page.close();
            }
        }
        return result;
    }
    
    /**
     * @param graphNodeId
     * @param rtc
     * @return a list of baselines which have the given historyGraphNode
     */
    public static List<BaselineHandle> findBaselinesOfGraphNode(String graphNodeId, ScmTransactionContext rtc) throws TeamRepositoryException {
        BaselineQueryModel b = BaselineQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(b);
        q.filter(b.historyGraphNode()._eq(q.newStringArg()));
        q.orderByDsc(b.creationDate());
        List<BaselineHandle> itemHandles = QueryUtils.queryItemHandles(rtc, q, new Object[] {graphNodeId});
        if (itemHandles == null || itemHandles.size() == 0) {
            return NO_BASELINES;
        }
        return itemHandles;
    }
    
    /**
     * @param provider
     * @param rtc
     * @return a valid history graph node which has been determined from the specified provider
     * @throws TeamRepositoryException
     */
    public static HistoryGraphNode getGraphNode(ServiceHistoryProvider provider, ScmTransactionContext rtc) throws TeamRepositoryException {
        return rtc.fetchHistoryGraphNode(getGraphNodeId(provider, rtc));
    }

    
    /**
     * @param provider
     * @param rtc
     * @return a valid history graph node which has been determined from the specified provider
     * @throws TeamRepositoryException
     */
    public static HistoryGraphNode getGraphNode(ServiceConfigurationProvider provider, ScmTransactionContext rtc) throws TeamRepositoryException {
        return rtc.fetchHistoryGraphNode(getGraphNodeId(provider, rtc));
    }

    /**
     * @param provider
     * @param rtc
     * @return the hash of a valid history graph node which has been determined from the specified provider
     * @throws TeamRepositoryException
     */
    public static String getGraphNodeId(ServiceHistoryProvider provider, ScmTransactionContext rtc) throws TeamRepositoryException {
        HistoryProvider historyProvider = (HistoryProvider) provider;
        // validate the access
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        // the first set
        if (historyProvider.getChangeHistory() != null) {
            // The providers are checked in a fixed order, change history, baseline, node id and
            // then workspace-component pair; the first one set wins and the others are ignored.
            HistoryGraphNode hgn = rtc.fetchHistoryGraphNodeById(historyProvider.getChangeHistory().getItemId());
            validator.checkManagedItemReadAccess(rtc.fetchLatest(hgn.getChangeSetHandle()));
            return hgn.getHashIdentifier();
        }
        // the second set
        if (historyProvider.getBaseline() != null) {
            // if the primary requested component fails the access check it will fail here
            Baseline b = (Baseline) validator.checkReadAccess(historyProvider.getBaseline());
            return b.getHistoryGraphNode();
        } 
        // the third set
        if (historyProvider.getGraphNodeId() != null) {
            HistoryGraphNode hgn = rtc.fetchHistoryGraphNode(historyProvider.getGraphNodeId());
            validator.checkManagedItemReadAccess(rtc.fetchLatest(hgn.getChangeSetHandle()));
            return hgn.getHashIdentifier();
        }
        // nothing?
        WorkspaceComponentPair workspaceComponentPair = historyProvider.getWorkspaceComponentPair();
        if (workspaceComponentPair == null) {
            IllegalStateException ise = new IllegalStateException("Should not be reachable : invalid historyProvider");
            rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        // validate
        IWorkspaceHandle ws = workspaceComponentPair.getWorkspace();
        IComponentHandle comp = workspaceComponentPair.getComponent();
        validator.checkReadAccess(ws, comp);
        // we have a workspace/component pair, retrieve the component
        ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(ws, comp, rtc);
        // A missing entry first loads the workspace, which fails if the workspace does not exist,
        // so the following exception means only that the component is absent.
        if (entry == null) {
            WorkspaceUtils.retrieve(ws, rtc);
            // the workspace exists, so the component is not in it
            ComponentUtils.throwNotInWorkspaceException(comp, rtc);
        }
        // set the change history time - based on the workspace - dependency
        rtc.addChangeHistoryTimeDependency(entry);
        return entry.getHistoryGraphNode();
    }

    /**
     * @param provider
     * @param rtc
     * @return the hash of a valid history graph node which has been determined from the specified provider
     * @throws TeamRepositoryException
     */
    public static String getGraphNodeId(ServiceConfigurationProvider provider, ScmTransactionContext rtc) throws TeamRepositoryException {
        ConfigurationProvider configProvider = (ConfigurationProvider) provider;
        // validate the access
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        // the first set
        if (configProvider.getChangeHistory() != null) {
            HistoryGraphNode hgn = rtc.fetchHistoryGraphNodeById(configProvider.getChangeHistory().getItemId());
            validator.checkManagedItemReadAccess(rtc.fetchLatest(hgn.getChangeSetHandle()));
            return hgn.getHashIdentifier();
        }
        // the second set
        if (configProvider.getBaseline() != null) {
            // if the primary requested component fails the access check it will fail here
            Baseline b = (Baseline) validator.checkReadAccess(configProvider.getBaseline());
            return b.getHistoryGraphNode();
        } 
        // the third set
        if (configProvider.getGraphNodeId() != null) {
            HistoryGraphNode hgn = rtc.fetchHistoryGraphNode(configProvider.getGraphNodeId());
            validator.checkManagedItemReadAccess(rtc.fetchLatest(hgn.getChangeSetHandle()));
            return hgn.getHashIdentifier();
        }
        // nothing?
        WorkspaceComponentPair workspaceComponentPair = configProvider.getWorkspaceComponentPair();
        if (workspaceComponentPair == null) {
            IllegalStateException ise = new IllegalStateException("Should not be reachable : invalid historyProvider");
            rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        // validate
        IWorkspaceHandle ws = workspaceComponentPair.getWorkspace();
        IComponentHandle comp = workspaceComponentPair.getComponent();
        validator.checkReadAccess(ws, comp);
        // we have a workspace/component pair, retrieve the component
        ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(ws, comp, rtc);
        if (entry == null) {
            WorkspaceUtils.retrieve(ws, rtc);
            // the workspace exists, so the component is not in it
            ComponentUtils.throwNotInWorkspaceException(comp, rtc);
        }
        // set the change history time - based on the workspace - dependency
        rtc.addChangeHistoryTimeDependency(entry);
        return entry.getHistoryGraphNode();
    }

    /**
     * Given the history graph node, return the equivalent ChangeSetHandle in its history.
     *   
     * @param componentHGN
     * @param changeSets
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    public static Collection<? extends IChangeSetHandle> changeSetsInHistory(String componentHGN, Set<IChangeSet> changeSets, ScmTransactionContext rtc) throws TeamRepositoryException {
        if (changeSets.isEmpty()) return Collections.emptyList();
        Set<UUID> ids = new HashSet<UUID>((int) (changeSets.size() / 0.75));
        for (IChangeSetHandle cs : changeSets) {
            ids.add(cs.getItemId());
        }
        
        List<IChangeSetHandle> returnCsHandles = new ArrayList<IChangeSetHandle>();
        ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(componentHGN);
        try {
            // The walk stops as soon as every requested change set is found; ids never found are
            // left out of the result silently.
            while (iterator.hasNext(2048)) {
                HistoryGraphNode node = iterator.next(2048);
                if (ids.remove(node.getChangeSetId())) {
                    returnCsHandles.add(node.getChangeSetHandle());
                    if (ids.isEmpty()) break;
                }
            }
        } finally {
            iterator.close();
        }
        return returnCsHandles;
    }
    
    /**
     * This method takes a collection of ChangeSetHandles and tries to find them in the complete history.
     * @param nodeHash 
     * @param changeSets (order doesn't matter)
     * @return the change set handles which are contained by the history
     */
    public static List<IChangeSetHandle> changeSetsInHistory(String nodeHash, Collection<? extends IChangeSetHandle> changeSets, ScmTransactionContext rtc) throws TeamRepositoryException {
        if (changeSets.isEmpty()) return Collections.emptyList();
        Set<UUID> ids = new HashSet<UUID>((int) (changeSets.size() / 0.75));
        for (IChangeSetHandle cs : changeSets) {
            ids.add(cs.getItemId());
        }
        
        List<IChangeSetHandle> returnCsHandles = new ArrayList<IChangeSetHandle>();
        ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(nodeHash);
        try {
            while (iterator.hasNext(2048)) {
                HistoryGraphNode node = iterator.next(2048);
                if (ids.remove(node.getChangeSetId())) {
                    returnCsHandles.add(node.getChangeSetHandle());
                    if (ids.isEmpty()) break;
                }
            }
        } finally {
            iterator.close();
        }
        return returnCsHandles;
    }
    
    public static boolean checkNonEmptyAndNonFullHash(String historyGraphNodeHashIdentifier) {
        int length = historyGraphNodeHashIdentifier.length();
        // A full hash has 43 characters; this accepts only shorter, non-empty hashes and throws on
        // null.
        if (length < 43 && length > 0) return true;
        else return false;
    }
    
    /**
     * @param node
     * @return <code>true</code> if the node is not null and its hash is not a full hash
     */
    public static boolean checkNonNullAndNonFullHash(HistoryGraphNode node) {
        if ((node != null) && checkNonFullHash(node.getHashIdentifier())) return true;
        return false;
    }

    public static boolean checkNonFullHash(String hash) {
        if (hash.length() < 43) return true;
        else return false;
    }
    
    public static boolean checkFullHash(String hash) {
        if (hash.length() == 43) return true;
        else return false;
    }
    
    /**
     * @param nodes
     * @return a set of the hashes from the given nodes
     */
    public static Set<String> getHashes(Collection<HistoryGraphNode> nodes) {
        Set<String> hashes = new HashSet<String>(nodes.size());
        for (HistoryGraphNode hgn : nodes) {
            // Duplicate hashes among the nodes are rejected rather than merged.
            if (!hashes.add(hgn.getHashIdentifier())) throw new IllegalArgumentException();
        }
        return hashes;
    }

    /**
     * @param hash
     * @return if the given value matches the format of a component id hashIdentifier
     */
    public static boolean checkComponentIdHash(String hash) {
        // Component id hashes are exactly 23 characters.
        if (hash != null && hash.length() == 23) return true;
        return false;
    }
    
    private static final int LOG_ITEM_THRESHOLD_FOR_COMPARE = getCompareLogThreshold();
    static private int getCompareLogThreshold() {
        final int defaultValue = 100000;
        String property = System.getProperty("com.ibm.team.scm.compareLogThreshold");
        // A missing or unparsable property falls back to 100000 items.
        if (property == null) return defaultValue;
        try {
            return Integer.parseInt(property);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Compare the remote workspace with the local workspace and build the sync report and, if requested, the update report.
     * 
     * @param localData the local workspace
     * @param remoteData the remote workspace
     * @param rtc the connected transaction context
     * @param monitor the monitor to track the progress of this method
     * @throws TeamRepositoryException
     */
    public static AcceptCombinedUpdateReport compareWorkspaces(IWorkspaceData localData, IWorkspaceData remoteData, RemoteRepoDescriptor remoteRepoDescriptor, int flags, boolean includeUpdateReport, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // unless flag 0x20 is set, n-way forks are thrown instead of reported
        boolean throwNWay = (flags & 0x20) == 0;
        
        ChangeHistorySyncReport report = ScmDtoFactory.eINSTANCE.createChangeHistorySyncReport();
        List<IItemNWayConflictReport> nWayConflicts = new ArrayList<IItemNWayConflictReport>();
        
        report.setCompareFlags(flags);
        if (remoteRepoDescriptor != null) {
            report.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(
                    remoteRepoDescriptor.getRepoURI(),
                    remoteRepoDescriptor.getRepoRoot()));
        }
        
        Collection<WorkspaceComponentEntries> componentEntries = SyncReportUtils.fetchLocalWorkspaceComponentEntries(localData, remoteData, rtc);
        localData.updateWorkspaceComponentInfo(report, componentEntries);
        
        if (remoteData.isDistributed()) {
            ((RemoteWorkspaceData)remoteData).setLocalComponents(localData.getComponentIds());
        }

        remoteData.updateWorkspaceComponentInfo(report, componentEntries);
        
        List<UpdateReport> reports = new ArrayList<UpdateReport>();
        TeamRepositoryException updateReportFailure = null;
        
        // loop over every component
        Set<UUID> localComponents = localData.getComponentIds();
        for (UUID componentId : remoteData.getComponentIds()) {
            remoteData.addChangeHistoryTimeDependency(componentId);
            if (!localComponents.contains(componentId)) continue;
            localData.addChangeHistoryTimeDependency(componentId);
            IComponentData localComponentData = localData.getChangeHistoryDescriptor(componentId);
            IComponentData remoteComponentData = remoteData.getChangeHistoryDescriptor(componentId);
            
            ChangeHistoryComparisonResult result = new ChangeHistoryComparisonResult();
            result.populate(localComponentData, remoteComponentData, flags);
            result.updateReport(report, (ComponentHandle)IComponent.ITEM_TYPE.createItemHandle(componentId, null), localComponentData, remoteComponentData, flags);
            
            ComponentEntry entry = localComponentData instanceof LocalComponentData ? ((LocalComponentData)localComponentData).getEntry() : null;
            
            // After the first failure no more update reports are built, but the sync report keeps
            // being filled for all remaining components.
            if (includeUpdateReport && updateReportFailure == null && entry != null) {
                try {
                    UpdateReport componentUpdateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
                
                    ScmServiceInternal.internalSetUnchangedConfigurationStateSummaries(entry, componentUpdateReport);
                    
                    // with flag 8, items are only analyzed when there are both outgoing and incoming change sets
                    if (!((flags & 8) != 0 && (result.getOutgoingChangeSets().isEmpty() || result.getIncomingChangeSets().isEmpty()))) {
                        Map<UUID, Conflict> conflictMap = ConflictUtils.createConflictMap(entry);
                        ItemHistoryMap itemHistories = new ItemHistoryMap();
                        IVersionablePropertyCache stateMap = new NameParentInfoCache();
                        Map<UUID,IVersionableHandle> allItems = new HashMap<UUID, IVersionableHandle>();
                        localComponentData.populateItemHistory(result.getOutgoingChangeSets(), itemHistories, stateMap, allItems);
                        remoteComponentData.populateItemHistory(result.getIncomingChangeSets(), itemHistories, stateMap, allItems);
                        
                        if (itemHistories.size() > LOG_ITEM_THRESHOLD_FOR_COMPARE) {
                            try {
                                Log log = LogFactory.getLog(HistoryGraphUtil.class.getName());
                                StringBuffer message = new StringBuffer();
                                message.append("Comparison between source workspace ");
                                message.append(localData.getWorkspaceHandle().getItemId().getUuidValue());
                                message.append(" and target workspace ");
                                message.append(remoteData.getWorkspaceHandle().getItemId().getUuidValue());
                                message.append(" for component ");
                                message.append(localComponentData.getComponentHandle().getItemId().getUuidValue());
                                message.append(" involved  ");
                                message.append(itemHistories.size());
                                message.append(" items in  ");
                                message.append(result.getOutgoingChangeSets().size());
                                message.append(" outgoing change sets and  ");
                                message.append(result.getIncomingChangeSets().size());
                                message.append(" incoming change sets");
                                log.warn(message.toString());
                            } catch (Throwable e) {
                                rtc.getLog().error(e.getMessage(), e);
                            }
                        }
                        
                        Component component = rtc.fetchLatest((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null));
                        ItemReportStore itemReportStore = new ItemReportStore(component, allItems);
                        
                        populateItemReport(localData.getWorkspaceHandle(), component, localComponentData, remoteComponentData, result, itemHistories, stateMap, itemReportStore, allItems, conflictMap, throwNWay, rtc, monitor);
                        
                        itemReportStore.addToUpdateReport(componentUpdateReport);
                        itemReportStore.addToNWayConflicts(entry.getComponent(), nWayConflicts);
                    }
                    reports.add(componentUpdateReport);
                } catch (InconsistentConfigurationException e) {
                    throw new ScmAtomicityException(e);
                } catch (ScmAtomicityException e) {
                    throw e;
                } catch (TeamRepositoryException e) {
                    updateReportFailure = e;
                }
            }
        }
        
        // The pending failure carries the finished sync report as its data.
        if (updateReportFailure != null) {
            CompareWorkspacesException ce = new CompareWorkspacesException(updateReportFailure);
            ce.setData(report);
            throw ce;
        }

        UpdateReport updateReport = UpdateReportUtil.mergeUpdates(reports);
        // Comparing does not alter the workspace, so the before and after states are both the
        // current workspace time.
        updateReport.setStateBefore(localData.getWorkspaceTime());
        updateReport.setStateAfter(localData.getWorkspaceTime());
        if (remoteRepoDescriptor != null) {
            updateReport.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(
                    remoteRepoDescriptor.getRepoURI(),
                    remoteRepoDescriptor.getRepoRoot()));
        }
        
        AcceptCombinedUpdateReport completeReport = ScmDtoFactory.eINSTANCE.createAcceptCombinedUpdateReport();
        completeReport.setSyncReport(report);
        completeReport.setUpdateReport(updateReport);
        completeReport.getItemNWayConflictReports().addAll(nWayConflicts);
        
        return completeReport;
    }

    /**
     * Fills in values in the {@link ItemReportStore} for use in filling in a {@link UpdateReport}
     * 
     * @param ws
     * @param component
     * @param localComponentData
     * @param remoteComponentData
     * @param result
     * @param itemHistories
     * @param stateProperties
     * @param itemUpdateReportPieces
     * @param allItems
     * @param currentConflicts
     * @param throwNWay
     * @param rtc
     * @param monitor
     * @throws TeamRepositoryException
     */
    private static void populateItemReport(IWorkspaceHandle ws, Component component, IComponentData localComponentData, IComponentData remoteComponentData, ChangeHistoryComparisonResult result, ItemHistoryMap itemHistories, IVersionablePropertyCache stateProperties, ItemReportStore itemUpdateReportPieces, Map<UUID,IVersionableHandle> allItems, Map<UUID, Conflict> currentConflicts, boolean throwNWay, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Only items touched by incoming change sets are analyzed here.
        Set<UUID> affectedItemIds = remoteComponentData.getAffectedItemIds(result.getIncomingChangeSets());
        Set<UUID> trulyConflicted = itemHistories.scanForAmbiguities(affectedItemIds);

        Map<UUID, Change> activeChangesBeforeOp = localComponentData.getActiveChanges();
        
        // build handles for the parents of all the known states
        Map<UUID, IVersionableHandle> parentHandles = new HashMap<UUID, IVersionableHandle>(stateProperties.size());
        for (UUID stateId : stateProperties.stateIds()) {
            UUID parentId = stateProperties.getParent(stateId);
            if (parentId != null && !parentHandles.containsKey(parentId)) {
                parentHandles.put(parentId, (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(parentId, null));
            }
        }

        ISelectionTable currentStateSelections = localComponentData.getCurrentStateSelections(allItems.values(), parentHandles.values());

        // now start figuring out where we are
        Set<UUID> mayUpdateSelectionIds = new HashSet<UUID>(affectedItemIds);
        Set<UUID> mayNotUpdateSelectionIds = new HashSet<UUID>();

        
        ConflictGroupAnalysisOperation helper = new ConflictGroupAnalysisOperation(mayUpdateSelectionIds, mayNotUpdateSelectionIds, stateProperties, itemHistories.createEndStateMap(currentStateSelections, currentConflicts, activeChangesBeforeOp, rtc.getLog()), currentStateSelections, component.getRootFolder().getItemId(), rtc.getLog());
        helper.run(monitor);
        
        Set<UUID> activeConflicts = new HashSet<UUID>();

        Set<UUID> conflictedItemIds= new HashSet<UUID>();
        conflictedItemIds.addAll(trulyConflicted);
        conflictedItemIds.addAll(mayNotUpdateSelectionIds);
        // Both ambiguous items and items the analysis forbids updating are marked as conflicted.
        itemUpdateReportPieces.markAsConflicted(conflictedItemIds);

        Set<UUID> unconflictedItemIdsInGroup = new HashSet<UUID>();
        unconflictedItemIdsInGroup.addAll(affectedItemIds);
        unconflictedItemIdsInGroup.removeAll(conflictedItemIds);

        Set<UUID> incidentalConflicts = new HashSet<UUID>();
        
        // for every item which is not marked as conflicting with the proposed set write out a proposed, otherwise fill in the
        // details which were computed in the conflict group analysis
        for (Iterator<UUID> affectedIterator = affectedItemIds.iterator(); affectedIterator.hasNext();) {
            UUID itemId = affectedIterator.next();
            VItemHistory itemHistory = itemHistories.get(itemId);
            UUID stateId = currentStateSelections.getState(itemId);
            IVState oldCurrent = new UUState(stateId);
            itemUpdateReportPieces.setOldCurrent(itemId, oldCurrent.getStateUUID());
            if (unconflictedItemIdsInGroup.contains(itemId)) {
                // take from the last changes of local set, that's what we want
                IVState newCurrent = itemHistory.endState();
                UUID newStateId = newCurrent.getStateUUID();
                itemUpdateReportPieces.setNewCurrent(itemId, newStateId);
                itemUpdateReportPieces.setCommonAncestor(itemId, oldCurrent.getStateUUID());
                itemUpdateReportPieces.setProposedCurrent(itemId, newStateId);
                itemUpdateReportPieces.setMergeState(itemId, newStateId);
            } else {
                // record that this was an incidental conflict (for decoration purposes)
                if (!trulyConflicted.contains(itemId)) {
                    incidentalConflicts.add(itemId);
                }
                
                IVState newCurrent = oldCurrent;
                IVState commonAncestor = null;
                boolean unresolvable = false;
                Conflict c = currentConflicts.get(itemId);
                IVState oldProposed;
                IVState oldRealProposed;
                IVState originalSelected;
                IVState oldCommon;
                if (c != null) {
                    oldProposed = new UUState(c.getProposedContributorStateId());
                    UUID oldRealProposedId = ConflictUtils.getProposedState(c, activeChangesBeforeOp.get(itemId), rtc.getLog());
                    oldRealProposed = new UUState(oldRealProposedId);
                    originalSelected = new UUState(c.getOriginalSelectedContributorStateId());
                    oldCommon = new UUState(c.getCommonAncestorStateId());
                } else {
                    oldProposed = null;
                    oldRealProposed = null;
                    originalSelected = newCurrent;
                    oldCommon = null;
                }
                
                IVState proposedCurrent = null;
                IVState merge = null;

                IVChange active = itemHistory.getActiveChange();
                List<IVState> possibleStates = itemHistory.endStates();
                if (possibleStates.size() == 1) {
                    proposedCurrent = itemHistory.endState();
                    commonAncestor = itemHistory.commonAncestor(newCurrent, proposedCurrent);
                    if (commonAncestor == null) commonAncestor = oldCurrent;
                    
                    // active conflicts take precedence, only mark them here
                    if (active != null && !active.afterState().equals(newCurrent)) {
                        activeConflicts.add(itemId);
                        merge = newCurrent;
                    } else {
                        merge = proposedCurrent;
                    }
                } else if (possibleStates.size() == 2) {
                    IVState s0 = possibleStates.get(0);
                    IVState s1 = possibleStates.get(1);
                    
                    if (s0.equals(oldCurrent)) {
                        proposedCurrent = s1;
                        
                        // active conflict takes precedence, just mark this only
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            merge = newCurrent;
                        } else {
                            merge = proposedCurrent;
                        }
                    } else if (s1.equals(oldCurrent)) {
                        proposedCurrent = s0;
                        
                        // active conflict takes precedence, just mark this only
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            merge = newCurrent;
                        } else {
                            merge = proposedCurrent;
                        }
                        
                    } else if (s0.equals(oldRealProposed)) {
                        // ok, this is a little bit dicey
                        if (mayNotUpdateSelectionIds.contains(itemId)) {
                            // Without the throw flag an unresolvable fork is recorded as an n-way
                            // conflict instead of failing the comparison.
                            if (throwNWay) {
                                IItemInfoData data = IItemInfoData.FACTORY.create(ws, component, allItems.get(itemId), null);
                                throw getNWayForkFactory().createException(NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.1"), itemNameTag(itemId, rtc), new Object[0]), data); //$NON-NLS-1$
                            } else {
                                unresolvable = true;
                                proposedCurrent = merge = null;
                            }
                        }
                        newCurrent = s1;
                        
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            merge = newCurrent;
                            proposedCurrent = s0;
                        } else {
                            merge = s0;
                            proposedCurrent = (oldProposed == null ? s0 : oldProposed);
                        }
                    } else if (s1.equals(oldRealProposed)) {
                        // ok, this is a little bit dicey
                        if (mayNotUpdateSelectionIds.contains(itemId)) {
                            if (throwNWay) {
                                IItemInfoData data = IItemInfoData.FACTORY.create(ws, component, allItems.get(itemId), null);
                                throw getNWayForkFactory().createException(NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.2"), itemNameTag(itemId, rtc), new Object[0]), data); //$NON-NLS-1$
                            } else {
                                unresolvable = true;
                                proposedCurrent = merge = null;
                            }
                        }
                        newCurrent = s0;
                        
                        if (active != null && !active.afterState().equals(newCurrent)) {
                            activeConflicts.add(itemId);
                            merge = newCurrent;
                            proposedCurrent = s1;
                        } else {
                            merge = s1;
                            proposedCurrent = ((oldProposed == null) ? s1 : oldProposed);
                        }
                    } else {
                        if (throwNWay) {
                            IItemInfoData data = IItemInfoData.FACTORY.create(ws, component, allItems.get(itemId), null);
                            throw getNWayForkFactory().createException(NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.3"), itemNameTag(itemId, rtc), new Object[0]), data); //$NON-NLS-1$
                        } else {
                            unresolvable = true;
                            proposedCurrent = merge = null;
                        }
                    }
                    // An unresolvable item skips the ancestor lookup, as its proposal and merge
                    // were cleared.
                    if (!unresolvable){
                        commonAncestor = itemHistory.commonAncestor(newCurrent, proposedCurrent);
                        if (commonAncestor == null) {
                            commonAncestor = oldCommon;
                            // Without a shared ancestor or a stored conflict ancestor, the fork is
                            // either thrown or recorded as unresolvable, as the flag decides.
                            if (oldCommon == null) {
                                if (throwNWay) {
                                    throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.4"), itemNameTag(itemId, rtc), new Object[0]), itemId); //$NON-NLS-1$
                                } else {
                                    unresolvable = true;
                                    proposedCurrent = merge = null;
                                }
                            } 
                        } 
                    }
                } else {
                    if (throwNWay) {
                        IItemInfoData data = IItemInfoData.FACTORY.create(ws, component, allItems.get(itemId), null);
                        throw getNWayForkFactory().createException(NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.0"), itemNameTag(itemId, rtc), new Object[0]), data); //$NON-NLS-1$
                    } else {
                        unresolvable = true;
                        proposedCurrent = merge = null;
                    }
                }
                // Unresolvable items are reported only as n-way conflicts, with no selected,
                // proposed or merge state.
                if (unresolvable) {
                    itemUpdateReportPieces.addNWayConflict(itemId);
                } else {
                    UUID selected = newCurrent.getStateUUID();
                    UUID proposed = proposedCurrent.getStateUUID();
                    itemUpdateReportPieces.setNewCurrent(itemId, selected);
                    itemUpdateReportPieces.setOriginalSelected(itemId, originalSelected.getStateUUID());
                    itemUpdateReportPieces.setProposedCurrent(itemId, proposed);
                    itemUpdateReportPieces.setCommonAncestor(itemId, commonAncestor.getStateUUID());
                    itemUpdateReportPieces.setMergeState(itemId, merge.getStateUUID());
                }
            }
        } // end global loop
       
        itemUpdateReportPieces.markAsActiveConflicted(activeConflicts);
        itemUpdateReportPieces.markAsIncidentalConflicted(incidentalConflicts);
    }

    private static String itemNameTag(UUID itemId, ScmTransactionContext rtc) {
        // Items are named in messages by their id value only.
        return itemId.getUuidValue();
    }

    public static class ConflictHandler {
        private Map<UUID, Conflict> currentConflicts;
        private Set<UUID> conflictedItemIds = new HashSet<UUID>();
        
        public ConflictHandler(Map<UUID, Conflict> conflictMap) {
            this.currentConflicts = conflictMap;
        }
        
        public void markAsConflicted(Set<UUID> conflicted) {
            conflictedItemIds.addAll(conflicted);
        }
        
        public Set<UUID> getMarkedAsConflicted() {
            return conflictedItemIds;
        }
        
        public Conflict getCurrentConflict(UUID itemId) {
            return currentConflicts.get(itemId);
        }
        
        /**
         * @return a map of all item ids to conflicts later used for conflict dependency analysis.
         */
        public Map<UUID, Conflict> getCurrentConflicts() {
            return currentConflicts;
        }
        
        /**
         * Get the common ancestor state for a delete delete conflict (e.g. a cross component rename-delete)
         * @param itemHandle
         * @param itemHistory
         * @return the version of the item which embodies the common ancestor of the given item, or <code>null</code>
         * @throws TeamRepositoryException
         */
        public IVState getCommonAncestorForDeleteDelete(VersionableHandle itemHandle, VItemHistory itemHistory) throws TeamRepositoryException {
            // The base handler never supplies an ancestor for a delete-delete conflict.
            return null;
        }
    }
    
    /**
     * ConflictHandler which figures out common ancestors for incoming delete-delete cross component moves
     */
    public static class ConflictHandlerWithDeleteDeleteConflicts extends ConflictHandler {
        Set<UUID> incomingItems;

        public ConflictHandlerWithDeleteDeleteConflicts(Map<UUID, Conflict> conflictMap, Set<UUID> incomingItems) {
            super(conflictMap);
            this.incomingItems = incomingItems;
        }

        @Override
        public IVState getCommonAncestorForDeleteDelete(VersionableHandle itemHandle, VItemHistory itemHistory) throws TeamRepositoryException {
            // Only incoming items are treated as cross component moves; a predecessor that is
            // itself absent gives no ancestor.
            if (incomingItems.contains(itemHandle.getItemId())) {
                IVState earliestPredecessor = itemHistory.getEarliestPredecessor(itemHistory.endState());
                if (!earliestPredecessor.isAbsent()) {
                    return earliestPredecessor;
                }
            }
            return null;
        }
    }
    
    
    /**
     * Creates exceptions needed for workspace update report computation
     */
    public static class ExceptionHandler {
        private ScmTransactionContext rtc;
        private IWorkspaceHandle workspace;
        private IComponent component;
        private ConfigurationHandle config;

        public ExceptionHandler(ScmTransactionContext rtc, IWorkspaceHandle workspace, IComponent component, ConfigurationHandle config) {
            this.rtc = rtc;
            this.workspace = workspace;
            this.component = component;
            this.config = config;
        }

        public TeamRepositoryException createNWayException(IVersionableHandle itemHandle) {
            String pathOrNull = ConfigurationUtils.getPathOrNull(config, itemHandle, rtc);
            IItemInfoData data = IItemInfoData.FACTORY.create(workspace, component, itemHandle, pathOrNull);
            if (pathOrNull != null) {
                return NWAY_FORK_UNSUPPORTED.createException(NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.0"), pathOrNull, new Object[0]), data); //$NON-NLS-1$ 
            } else {
                return NWAY_FORK_UNSUPPORTED.createException(Messages.getString("ChangeHistoryUpdateUtil.5"), data); //$NON-NLS-1$
            }
        }

        public TeamRepositoryException createMissingCommonAncestorException(IVersionableHandle itemHandle) {
            String pathOrNull = ConfigurationUtils.getPathOrNull(config, itemHandle, rtc);
            TeamRepositoryException tre;
            if (pathOrNull != null) {
                tre = IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.4"), pathOrNull, new Object[0]), itemHandle); //$NON-NLS-1$
            } else {
                tre = IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(Messages.getString("ChangeHistoryUpdateUtil.6"), itemHandle); //$NON-NLS-1$
                ConfigurationUtils.logUnknownPath(tre, config, itemHandle, rtc);
            }
            return tre;
        }

        public Log getLog() {
            return rtc.getLog();
        }

        public TeamRepositoryException createDiscardCausesIncidentalConflictException(VersionableHandle itemHandle) {
            String pathOrNull = ConfigurationUtils.getPathOrNull(config, itemHandle, rtc);
            IItemInfoData data = IItemInfoData.FACTORY.create(workspace, component, itemHandle, pathOrNull);
            if (pathOrNull != null) {
                return NWAY_FORK_UNSUPPORTED.createException(NLS.bind(Messages.getString("ChangeHistoryUpdateUtil.1"), pathOrNull, new Object[0]), data); //$NON-NLS-1$
            } else {
                return NWAY_FORK_UNSUPPORTED.createException(Messages.getString("ChangeHistoryUpdateUtil.2"), data); //$NON-NLS-1$
            }
        }
    }

    public final static class HistoryGraphNodeRankComparator implements Comparator<HistoryGraphNode> {
        private int order = 1;
        public HistoryGraphNodeRankComparator(boolean reverse) {
            // In reverse mode higher ranks sort first and the hash tie-break is inverted too.
            if (reverse) order = -1;
        }
        
        public int compare(HistoryGraphNode arg0, HistoryGraphNode arg1) {
            long r0 = arg0.getRank();
            long r1 = arg1.getRank();
            // Equal ranks fall back to the hash order so distinct nodes never compare as equal and
            // both stay in a sorted set.
            if (r0 == r1) {
                if (arg0.equals(arg1)) return 0;
                return order * arg0.getHashIdentifier().compareTo(arg1.getHashIdentifier());
            }
            if (r0 < r1) {
                return -1 * order;
            }
            return 1 * order;
        }
    }
    
    /**
     * Walks the history of the given iterator and determines which of the given change sets are found in it,
     * recording progress in the cache so that later walks can stop early.
     * 
     * @param iteratorProvider
     * @param changeSetsToCareAbout
     * @param cache
     * @return the ids of the change sets which were found
     * @throws TeamRepositoryException
     */
    public static Set<UUID> findHGNsForIterator(final ScmIteratorProvider<HistoryGraphNode> iteratorProvider, Set<UUID> changeSetsToCareAbout, HistoryGraphNodeCache cache) throws TeamRepositoryException {
        Set<UUID> found = new HashSet<UUID>();
        Set<UUID> notFound = new HashSet<UUID>(changeSetsToCareAbout);
        String lastReport = null;
        ScmIterator<HistoryGraphNode> iterator = iteratorProvider.getScmIterator();
        try {
            while (iterator.hasNext(PAGE_SIZE)) {
                HistoryGraphNode next = iterator.next(PAGE_SIZE);
                String hash = next.getHashIdentifier();
                {
                    QueryResult status = cache.getStatus(hash);
                    // A cached status for this node already holds the rest of the chain, so the
                    // walk stops and the cached result is joined to the current one.
                    if (status != null) { // check the cache so we do not have to scan all the way back again
                        return cache.computeChain(lastReport, status); // if we hit, set the final result set and return
                    }
                }

                UUID csId = next.getChangeSetId();
                if (notFound.contains(csId)) {
                    found.add(csId);
                    notFound.remove(csId);
                    
                    cache.reportStatus(hash, csId, lastReport);
                    
                    if (notFound.isEmpty()) {
                        return cache.computeChain(lastReport, cache.getStatus(hash));
                    }
                    lastReport = hash;

                } else {
                    // only every MOD_COUNT-th rank is written to the cache
                    if ((next.getRank() % MOD_COUNT) == 0) {
                        cache.reportStatus(hash, null, lastReport);
                        lastReport = hash;
                    }
                }
            }
        } finally {
            iterator.close();
        }
        // out of nodes to process
        if (lastReport != null) {
            QueryResult status = cache.getStatus(lastReport);
            return cache.computeChain(status.getPredecessor(), status);
        } else return found;
    }

    /**
     * @param rtc
     * @param commonGraphNode
     * @param startingNode
     * @return an array of handles which are in order with respect to the graph distance between the two points
     * @throws TeamRepositoryException 
     */
    public static IChangeSetHandle[] createOrderedChangeSetArray(ScmTransactionContext rtc, HistoryGraphNode commonGraphNode, HistoryGraphNode startingNode) throws TeamRepositoryException {
        String commonGraphNodeHash = commonGraphNode.getHashIdentifier();
        // The rank difference bounds the walk; from rank 120 back to a common node at rank 100 at
        // most 20 change sets are collected.
        int remaining = (int) (startingNode.getRank() - commonGraphNode.getRank());
        
        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(remaining);
        ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(startingNode.getHashIdentifier());
        try {
            while (iterator.hasNext(remaining)) {
                HistoryGraphNode hgn = iterator.next(1);
                result.add(hgn.getChangeSetHandle());
                // The walk stops at the node whose ancestor is the common node, so the common
                // node's own change set is never included.
                if (hgn.getAncestorHash().equals(commonGraphNodeHash)) break; // the common node itself is not included
            }
        } finally {
            iterator.close();
        }
        
        // The walk ran newest to oldest, so reversing gives oldest first.
        Collections.reverse(result);
        return result.toArray(new IChangeSetHandle[result.size()]);
    }
}
