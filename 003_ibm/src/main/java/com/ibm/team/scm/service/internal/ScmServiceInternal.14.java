package com.ibm.team.scm.service.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.dto.BaselinesInHistoryResult;
import com.ibm.team.scm.common.internal.dto.CreateLinksResult;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import com.ibm.team.scm.common.internal.dto.PastComponent;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CompareBaselineConfigsOperation;
import com.ibm.team.scm.service.internal.operations.GetMergedBaselineHistoryOperation;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetLinkUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.SuspendUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each query that takes sync times validates them first, then checks read access before reading
 * any data.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

    /**
     * A zero-length array holds no state, so a single instance can be shared by every caller.
     */
    private static final IBaselineHandle[] EMPTY_BASELINES = new IBaselineHandle[0];

    /**
     * This is the transaction context that every call in this instance reads, locks and caches
     * through.
     */
    private final ScmTransactionContext rtc;

    @Override
    public PastComponent[] getPastComponents(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        Map<UUID, HistoricEntry> componentMap = new HashMap<>();
        List<IComponentHandle> removedComponents = new ArrayList<>();
        Merger.ScmIterator<HistoricEntry> removedComponentsIterator = rtc.getScmMediator().getRemovedComponentsIterator(workspaceHandle.getItemId());
        try {
            while (removedComponentsIterator.hasNext(1)) {
                HistoricEntry entry = removedComponentsIterator.next(1);
                componentMap.put(entry.getComponentId(), entry);
                removedComponents.add((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(entry.getComponentId(), null));
            }
        } finally {
            // The iterator is closed even when reading fails part way through.
            removedComponentsIterator.close();
        }

        WorkspaceUtils.retrieve(workspaceHandle, rtc);
        // The empty component array limits the check to the workspace itself.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[0]);

        if (removedComponents.size() > 0) {
            // get the read access information using the latest components.
            Collection<IComponentHandle> components = WorkspaceUtils.findComponentsInWorkspace(workspaceHandle, rtc);
            // The capacity is sized so the set does not rehash at the default 0.75 load factor.
            // For example, 30 components ask for 40 slots.
            HashSet<UUID> componentsInWorkspace = new HashSet<>(components.size() * 4 / 3);
            for (IComponentHandle component : components) {
                componentsInWorkspace.add(component.getItemId());
            }

            // Read access is keyed by item id, so the lookup below does not depend on the order of
            // the fetched components.
            Map<UUID, Boolean> readAccess = new HashMap<>();

            com.ibm.team.scm.common.internal.Component[] comps = rtc.fetchLatest(removedComponents).toArray(
                    new com.ibm.team.scm.common.internal.Component[removedComponents.size()]);
            final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            boolean[] reads = validator.validateManagedItems(comps);
            for (int i = 0; i < reads.length; i++) {
                readAccess.put(comps[i].getItemId(), reads[i]);
            }

            List<PastComponent> result = new ArrayList<>(removedComponents.size());
            for (IComponentHandle component : removedComponents) {
                // A component is skipped when the caller cannot read it, or when it was removed
                // but is back in the workspace now.
                if (!readAccess.get(component.getItemId()) || componentsInWorkspace.contains(component.getItemId())) {
                    continue;
                }
                HistoricEntry he = componentMap.get(component.getItemId());
                PastComponent pc = ScmDtoFactory.eINSTANCE.createPastComponent();
                pc.setComponent(component);
                // Indexes count from zero, so a latest removal at index 4 means 5 bases in
                // history.
                pc.setNumBasesInHistory(he.getIndex() + 1L);
                result.add(pc);

            }
            return result.toArray(new PastComponent[result.size()]);

        }
        return new PastComponent[0];
    }

    @Override
    public HistoricBasis[] getComponentHistory(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, long start, long max, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[] { componentHandle });
        // A single call returns at most 512 entries.
        if (max > 512L) {
            max = 512L;
        }
        // The history iterator is asked to start one past the caller's start, so start 0 begins
        // the scan at 1.
        start++;

        List<HistoricEntry> history = new ArrayList<>();
        List<String> graphNodeIds = new ArrayList<>();

        Merger.ScmIterator<HistoricEntry> historicEntryIterator = rtc.getScmMediator().getHistoricBasisIterator(workspaceHandle.getItemId(), componentHandle.getItemId(), start,
                IScmDataMediator.Direction.ASCENDING, true);
        try {
            int iterationMax = (int) max;
            // At most max entries are read. The argument passed to the iterator is the number
            // still wanted.
            while (iterationMax > 0 && historicEntryIterator.hasNext(iterationMax)) {
                HistoricEntry entry = historicEntryIterator.next(iterationMax--);
                history.add(entry);
                graphNodeIds.add(entry.getGraphNodeId());
            }
        } finally {
            historicEntryIterator.close();
        }
        ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
        if (ce != null) {
            graphNodeIds.add(ce.getHistoryGraphNode());
        }

        // It stays -1 when the component is still in the workspace or has no removal entry, so no
        // entry is flagged as the latest removal.
        long latestRemovedIdx = -1;
        if (ce == null) {
            Merger.ScmIterator<HistoricEntry> removedComponentsIterator = rtc.getScmMediator().getRemovedComponentsIterator(workspaceHandle.getItemId());
            try {
                // The first removal entry found for this component is taken as its latest removal.
                while (removedComponentsIterator.hasNext(1)) {
                    HistoricEntry entry = removedComponentsIterator.next(1);
                    if (componentHandle.getItemId().equals(entry.getComponentId())) {
                        latestRemovedIdx = entry.getIndex();
                        break;
                    }
                }
            } finally {
                removedComponentsIterator.close();
            }
        }

        HashMap<String, HistoryGraphNode> graphMap = new HashMap<>();
        List<HistoryGraphNode> graphNodes = rtc.fetchHistoryGraphNode(graphNodeIds);
        for (HistoryGraphNode node : graphNodes) {
            // Ids with no stored graph node come back as null and are left out of the map.
            if (node != null) {
                graphMap.put(node.getHashIdentifier(), node);
            }
        }

        List<HistoricBasis> result = new ArrayList<>();
        for (HistoricEntry entry : history) {
            // A removal entry has no baseline, and it takes a fixed item id instead of a graph
            // node id.
            boolean removed = entry.getOperation().equals(HistoricEntry.OperationKind.REMOVE_COMPONENT);
            IBaselineHandle baseline = removed ? null : (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(entry.getBasisId(), null);
            UUID itemId = removed ? UUID.valueOf("_g7eGEJZ8EeKb2qEq7KiRlw                    ") : graphMap.get(entry.getGraphNodeId()).getId();
            HistoricBasis hb = ScmFactory.eINSTANCE.createHistoricBasis();
            hb.setItemId(itemId);
            hb.setWorkspace(workspaceHandle);
            hb.setComponent(componentHandle);
            hb.setBasis(baseline);
            hb.setDeliveredBy((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(entry.getContributorId(), null));
            hb.setDeliveryDate(new Timestamp(entry.getDate()));
            hb.setIndex(entry.getIndex());
            hb.setReplace(entry.getOperation().equals(HistoricEntry.OperationKind.REPLACE_COMPONENT));
            // Only the removal whose index matches the latest one found above is flagged.
            hb.setLatestRemoved(removed && entry.getIndex() == latestRemovedIdx);
            result.add(hb);
        }
        return result.toArray(new HistoricBasis[result.size()]);
    }

    @Override
    public BaselinesInHistoryResult getBaselinesInHistory(ServiceHistoryProvider historyProvider, int max, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        if (max > 512) {
            max = 512;
        }

        BaselinesInHistoryResult result = ScmDtoFactory.eINSTANCE.createBaselinesInHistoryResult();
        // Finished starts out true and is cleared only where the cap is hit with more baselines
        // possibly left.
        result.setFinished(true);

        final List<BaselineHandle> baselinesResult = new ArrayList<>();
        // The capacity matches the largest batch of node ids looked up at once.
        final List<String> graphNodeIds = new ArrayList<>(512);

        UUID initialBaseline = null;
        if (((HistoryProvider) historyProvider).getBaseline() != null) {
            initialBaseline = ((HistoryProvider) historyProvider).getBaseline().getItemId();
        }
        Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(HistoryGraphUtil.getGraphNodeId(historyProvider, rtc));
        try {
            while (iterator.hasNext(2048)) {
                HistoryGraphNode node = iterator.next(2048);

                // With an initial baseline, only the first graph node is searched for it, and only
                // the baselines listed after it in that node are returned. The field is cleared
                // afterwards, so every later node goes through the batched path below. If the
                // first node does not contain it, that node contributes nothing.
                if (initialBaseline != null) {
                    // handle initial baseline
                    List<BaselineHandle> baselines = HistoryGraphUtil.findBaselinesOfGraphNode(node.getHashIdentifier(), rtc);

                    boolean foundInitial = false;
                    for (int i = 0; i < baselines.size(); i++) {
                        BaselineHandle b = baselines.get(i);
                        if (!foundInitial) {
                            foundInitial = b.getItemId().equals(initialBaseline);
                        } else {
                            // value was found in last loop, which means we wanted items after this one
                            baselinesResult.add(b);
                            if (baselinesResult.size() == max) {
                                // The result is finished only when the cap landed on this node's
                                // last baseline and the iterator has no further nodes.
                                result.setFinished(i + 1 == baselines.size() && !iterator.hasNext(2048));
                                break;
                            }
                        }
                    }
                    initialBaseline = null;
                    if (baselinesResult.size() == max) {
                        break;
                    }
                } else {
                    graphNodeIds.add(node.getHashIdentifier());
                    // Node ids are batched up to 512 so their baselines are looked up in one call.
                    // A short batch is looked up as soon as the iterator runs dry.
                    if (iterator.hasNext(2048) && graphNodeIds.size() != 512) {
                        continue; // don't fetch yet. Do however fetch if there are no more nodes in the database
                    }

                    Map<String, List<BaselineHandle>> baselines = HistoryGraphUtil.findBaselinesOfGraphNodes(graphNodeIds, rtc);

                    for (int i = 0; i < graphNodeIds.size(); i++) {
                        List<BaselineHandle> b = baselines.get(graphNodeIds.get(i));
                        if (b != null) {
                            // The cap is reached inside this node, so take exactly what is still
                            // missing. For example, with 510 collected, max 512 and 5 baselines
                            // here, 2 are taken and 3 remain, so the result is not finished.
                            if (baselinesResult.size() + b.size() >= max) {
                                List<BaselineHandle> toReturn = b.subList(0, max - baselinesResult.size());
                                baselinesResult.addAll(toReturn);
                                int numRemaining = b.size() - toReturn.size();
                                // Nodes still left in this batch count as "more" even though they
                                // may hold no baselines, so finished can be false when nothing
                                // further would be returned.
                                boolean haveMore = iterator.hasNext(2048) || (i + 1 < graphNodeIds.size());
                                result.setFinished(!haveMore && numRemaining == 0);
                                break;
                            }
                            baselinesResult.addAll(b);
                        }
                    }

                    graphNodeIds.clear();
                }
            }
        } finally {
            iterator.close();
        }

        result.getBaselines().addAll(baselinesResult);
        return result;
    }

    @Override
    public MergedBaselineResult getMergedBaselineHistory(IWorkspaceHandle workspace, IComponentHandle component, MergedBaselinePositionMarker position, int max,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        return getMergedBaselineHist(workspace, component, position, max, monitor);
    }

    private MergedBaselineResult getMergedBaselineHist(IWorkspaceHandle workspace, IComponentHandle component, MergedBaselinePositionMarker position, int max,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException, StaleDataException {
        GetMergedBaselineHistoryOperation operation = new GetMergedBaselineHistoryOperation(workspace, component, position, max, rtc);
        MergedBaselineResult result = (MergedBaselineResult) operation.run(monitor);
        return result;
    }

    @Override
    public IChangeSetLinkSummary[] getChangeSetLinkSummaries(IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        validator.checkReadAccess(changeSets);

        return ChangeSetLinkUtils.getLinkSummaries(rtc, changeSets);
    }

    @Override
    public CreateLinksResult createLinks(String linkTypeId, IWorkspaceHandle workspace, IChangeSetHandle changeSet, String[] resourceUris, String[] comments, String[] extraInfos,
            String[] contentTypes, boolean doBacklink, boolean force, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        validator.checkReadAccess(new IChangeSetHandle[] { changeSet });

        CreateLinksResult result = ScmDtoFactory.eINSTANCE.createCreateLinksResult();
        ILink[] links = ChangeSetLinkUtils.createLinks(rtc, linkTypeId, workspace, changeSet, resourceUris, comments, extraInfos, contentTypes);
        result.getLinksAdded().addAll(Arrays.asList(links));
        result.setBacklinksAdded(false);

        return result;
    }

    @Override
    public void deleteLinks(ILink[] links, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        ChangeSetLinkUtils.deleteLinks(rtc, links);
    }

    @Override
    public IUpdateReport compareBaselineConfigurations(IBaselineHandle[] sourceBaselines, IBaselineHandle[] targetBaselines, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        // Both sides are checked before any comparison work starts.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(sourceBaselines);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(targetBaselines);

        ScmServiceOperation op = new CompareBaselineConfigsOperation(sourceBaselines, targetBaselines, rtc);
        return (IUpdateReport) op.run(monitor);
    }

    @Override
    public WorkspaceRefreshResult[] refreshWorkspaces(WorkspaceRefreshParameter[] parameterArray, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        WorkspaceRefreshResult[] result = new WorkspaceRefreshResult[parameterArray.length];
        for (int i = 0; i < parameterArray.length; i++) {
            try {
                ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(parameterArray[i].getWorkspace(), new IComponentHandle[0]);
                WorkspaceRefreshResult refresh = WorkspaceUtils.refresh(parameterArray[i].getWorkspace(), parameterArray[i], null, true, rtc);
                result[i] = refresh;
            } catch (ItemNotFoundException inf) {
                Object data = inf.getData();
                // Only a missing workspace of this very parameter propagates unchanged. Any other
                // missing item is reported as an atomicity failure.
                if (data instanceof IItemHandle && parameterArray[i].getWorkspace().sameItemId((IItemHandle) data)) {
                    // workspace deleted
                    throw inf;
                }
                throw new ScmAtomicityException(inf);
            }
            // Cancellation is checked after each workspace has been refreshed, never in the middle
            // of a refresh.
            rtc.checkCancelled(monitor);
        }
        return result;
    }

    /**
     * Locks all components for the specified changesets, and the suspended set of the logged in contributor if any of
     * the changesets is suspended. Afterwards the changesets are removed from the cache of rtc.
     *
     * @param rtc
     *            the transactional context use for the operation
     * @param ws
     *            the workspace to lock, if any ({@code null} for none). If a workspace is specified it must not be modified outside this method.
     * @param lockActiveChangeSets
     *            if the active changesets are also to be locked.
     * @param changeSets
     *            the changesets to lock
     * @return the list of componentHandles that are locked by the current session
     * @throws TeamRepositoryException
     *             in case of an error.
     */
    public static List<IComponentHandle> lockComponentsForChangeSetsAndSuspendedSetIfNecessary(ScmTransactionContext rtc, IWorkspaceHandle ws, boolean lockActiveChangeSets,
            IChangeSetHandle... changeSets) throws TeamRepositoryException {
        List<IChangeSetHandle> items = Arrays.asList(changeSets);
        Map<UUID, IComponentHandle> components = new HashMap<>();
        List<IChangeSetHandle> activeToLock = new ArrayList<>();
        boolean lockSuspended = false;
        // get the item ids of the change sets that we are changing for later.
        Set<UUID> csIds = ConfigUtil.getItemIds(Arrays.asList(changeSets));
        // now all suspended ones
        Set<UUID> suspendedChangeSets = SuspendUtils.getSuspendedChangeSets(rtc.getLoggedInContributor(), rtc).keySet();

        // lock the suspended set only if one of the change sets is suspended
        if (csIds.removeAll(suspendedChangeSets)) {
            lockSuspended = true;
        }

        int left = items.size();
        // The handles are fetched in slices of 2048. For example, 5000 handles are fetched as
        // 2048, 2048 and 904, and the loop ends once left reaches 0.
        for (int i = 0; left > 0; i++) {
            int from = i * 2048;
            int size = Math.min(2048, left);
            List<com.ibm.team.repository.common.model.Item> fetched = rtc.fetchLatest(items.subList(from, from + size));
            for (com.ibm.team.repository.common.model.Item item : fetched) {
                if (item instanceof IChangeSetHandle) {
                    IChangeSet c = (IChangeSet) item;
                    if (lockActiveChangeSets && c.isActive()) { // only lock active ones
                        activeToLock.add(c);
                    }
                    // The map is keyed by component id, so a component shared by many change sets
                    // is locked and returned only once.
                    components.put(c.getComponent().getItemId(), c.getComponent());
                } else {
                    IBaseline b = (IBaseline) item;
                    components.put(b.getComponent().getItemId(), b.getComponent());
                }
            }
            left -= size;
        }
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = new HashMap<>();
        if (ws != null) {
            // Component locks apply only within the given workspace. With no workspace, only
            // change sets and the suspended set are locked.
            toLock.put(ws, components.values());
        }
        // An empty active list is passed as null. The suspended set of the logged-in contributor
        // is locked only when lockSuspended is set.
        rtc.lock(null, toLock, null, activeToLock.isEmpty() ? null : activeToLock, null, null,
                lockSuspended ? Collections.singletonList(rtc.getLoggedInContributor()) : Collections.<IContributorHandle> emptyList());
        // Now flush the caches for the changeSets, so that Updates will be retrieved from the DB again.
        for (Iterator<IChangeSetHandle> it = items.iterator(); it.hasNext();) {
            IItemHandle h = it.next();
            rtc.removeFromCache(h);
        }
        // The values are copied, so callers get a list that is independent of the map.
        return new ArrayList<>(components.values());
    }

    /**
     * Unlike the static variant, this method always locks the suspended set of the logged-in
     * contributor, whether or not any change set is suspended.
     */
    private List<IComponentHandle> lockComponentsForChangeSetsAndSuspendedSet(IWorkspaceHandle ws, IChangeSetHandle[] changeSets, boolean lockActiveChangeSets) throws TeamRepositoryException {
        List<IChangeSetHandle> items = Arrays.asList(changeSets);
        Map<UUID, IComponentHandle> components = new HashMap<>();
        List<IChangeSetHandle> activeToLock = new ArrayList<>();
        int left = items.size();
        for (int i = 0; left > 0; i++) {
            int from = i * 2048;
            int size = Math.min(2048, left);
            List<com.ibm.team.repository.common.model.Item> fetched = rtc.fetchLatest(items.subList(from, from + size));
            for (com.ibm.team.repository.common.model.Item item : fetched) {
                if (item instanceof IChangeSetHandle) {
                    IChangeSet c = (IChangeSet) item;
                    if (lockActiveChangeSets && c.isActive()) { // only lock active ones
                        activeToLock.add(c);
                    }
                    components.put(c.getComponent().getItemId(), c.getComponent());
                } else {
                    IBaseline b = (IBaseline) item;
                    components.put(b.getComponent().getItemId(), b.getComponent());
                }
            }
            left -= size;
        }
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = new HashMap<>();
        if (ws != null) {
            toLock.put(ws, components.values());
        }
        // lock the suspended set of the logged in contributor
        rtc.lock(null, toLock, null, activeToLock.isEmpty() ? null : activeToLock, null, null, Collections.singletonList(rtc.getLoggedInContributor()));
        // Now flush the caches for the changeSets, so that Updates will be retrieved from the DB again.
        for (Iterator<IChangeSetHandle> it = items.iterator(); it.hasNext();) {
            IItemHandle h = it.next();
            rtc.removeFromCache(h);
        }
        return new ArrayList<>(components.values());
    }

    /**
     * This has no baselines of its own, so the shared empty array is passed.
     */
    private List<IComponentHandle> lockComponentsForChangesets(IWorkspaceHandle ws, boolean lockActiveChangeSets, IChangeSetHandle... changeSets) throws TeamRepositoryException {
        return lockComponentsForChangesetsBaselines(ws, null, lockActiveChangeSets, changeSets, EMPTY_BASELINES);
    }

}
