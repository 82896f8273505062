package com.ibm.team.scm.service.internal.rest.rich;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.rich.rest.dto.RichRestDTOFactory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHistoryEntry;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHistoryEntry2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmItemHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.rest.IScmRichClientRestService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import com.ibm.team.scm.service.internal.utils.history.MergeGraphUtil;
import com.ibm.team.scm.service.internal.utils.history.VersionableHistoryImpl;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class ScmRichClientRestService extends AbstractScmService implements IScmRichClientRestService {

    /**
     * A history graph hash together with the live component entry or the baseline it was taken from.
     */
    protected static class HashPlus {
        private final String hash;
        private final ComponentEntry entry;
        private final IBaselineHandle baseline;

        public String getHash() {
            return hash;
        }

        protected ComponentEntry getEntry() {
            return entry;
        }

        protected IBaselineHandle getBaseline() {
            return baseline;
        }

        /**
         * Live means the hash was taken from a component entry, as opposed to a baseline.
         */
        public boolean isLive() {
            if (getEntry() != null)
                return true;
            return false;
        }

        /**
         * Sane means the hash has a known source: a component entry, a baseline, or both.
         */
        public boolean isSane() {
            if (getEntry() == null && getBaseline() == null)
                return false;
            return true;
        }

        public HashPlus(String h, ComponentEntry e, IBaselineHandle b) {
            hash = h;
            entry = e;
            baseline = b;
        }
    }

    /**
     * Builds the history of one item, either by walking the history graph of a context or, with no
     * context, from a change set query over the component.
     */
    private static final class ItemHistoryRunnable implements IScmTransactionContextRunnable<ScmItemHistory> {
        private final String componentId;
        private final IVersionableHandle vh;
        private final boolean calculateGraph;
        private final boolean includeStateData;
        private final IComponentHandle componentHandle;
        private final int pageSize;
        private final IVersionableHandle item;
        private final IManagedItemHandle context;
        private final boolean showUndone;
        private final boolean includeVersionIdentifiers;

        /**
         * Same as the full constructor with includeVersionIdentifiers set to false.
         */
        private ItemHistoryRunnable(String componentId, IVersionableHandle vh, boolean calculateGraph,
                boolean includeStateData, boolean showUndone, IComponentHandle componentHandle, int pageSize,
                IVersionableHandle item, IManagedItemHandle context) {
            this(componentId, vh, calculateGraph, includeStateData, showUndone, false, componentHandle, pageSize, item,
                    context);
        }

        private ItemHistoryRunnable(String componentId, IVersionableHandle vh, boolean calculateGraph,
                boolean includeStateData, boolean showUndone, boolean includeVersionIdentifiers,
                IComponentHandle componentHandle, int pageSize, IVersionableHandle item, IManagedItemHandle context) {
            this.componentId = componentId;
            this.vh = vh;
            this.calculateGraph = calculateGraph;
            this.includeStateData = includeStateData;
            this.componentHandle = componentHandle;
            this.pageSize = pageSize;
            this.item = item;
            this.context = context;
            this.showUndone = showUndone;
            this.includeVersionIdentifiers = includeVersionIdentifiers;
        }

        public ScmItemHistory run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {
            if (context != null) {
                HashPlus history = getHistoryHash(rtc, context, componentHandle);
                Conflict conflict = null;
                if (includeStateData) {
                    if (context instanceof IWorkspaceHandle) {
                        ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(
                                (IWorkspaceHandle) context, componentHandle, rtc);
                        // When the component is not in the workspace, the workspace is retrieved
                        // first and then the not-in-workspace exception is thrown. The loop below
                        // relies on that throw, since it dereferences ce.
                        if (ce == null) {
                            WorkspaceUtils.retrieve((IWorkspaceHandle) context, rtc);
                            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
                        }
                        // If several conflicts match the item, the last match wins.
                        for (Object o : ce.getConflicts()) {
                            Conflict c = (Conflict) o;
                            if (c.getVersionable().sameItemId(item))
                                conflict = c;
                        }
                    }
                }
                // The graph nodes are gathered from the history hash of the context, bounded by
                // pageSize, and converted by processResult together with any conflict found above.
                List<HistoryGraphNode> result = NewCollection.<HistoryGraphNode> arrayList();
                VersionableHistoryImpl.internalGetHistoryGraphNodes(history.getHash(), vh, pageSize, result,
                        NewCollection.hashSet(), rtc);
                return processResult(history, result, conflict, rtc);
            } else {
                // Without a context, history comes from a change set query instead of a history
                // graph. The limit of Integer.MAX_VALUE means pageSize does not cap this path.
                IScmQueryService queryService = rtc.service(IScmQueryService.class);
                IChangeSetSearchCriteria criteria = IChangeSetSearchCriteria.FACTORY.newInstance();
                criteria.setItem(item);
                criteria.setComponent(componentHandle);
                criteria.setSearchIntermediatesForItem(showUndone);
                IChangeSetHandle[] queryResult = queryService.findChangeSets(criteria, Integer.MAX_VALUE, null, monitor);
                // The query returns interface handles; each is cast to ChangeSetHandle, and the
                // cast fails at runtime if a result is of another implementation.
                ChangeSetHandle[] converted = new ChangeSetHandle[queryResult.length];
                int i = 0;
                for (IChangeSetHandle cs : queryResult) {
                    converted[i++] = (ChangeSetHandle) cs;
                }
                return processResult(converted, rtc);
            }
        }

        /**
         * Turns change set handles into history entries, optionally adding merge predecessors,
         * before and after states, merge states and version identifiers for the item.
         */
        private ScmItemHistory processResult(ChangeSetHandle[] handles, ScmTransactionContext rtc)
                throws TeamRepositoryException {
            ScmItemHistory methodResult = RichRestDTOFactory.eINSTANCE.createScmItemHistory();
            setConstData(null, componentId, item, null, rtc, methodResult);
            Map<UUID, Set<UUID>> predecessors = NewCollection.hashMap();
            List<ChangeSet> csets = null;
            // Change sets are fetched here only when a merge graph is wanted, and the fetched list
            // is reused below instead of being fetched a second time.
            if (calculateGraph) {
                List<ChangeSetHandle> changeSetHandles = Arrays.asList(handles);
                csets = FetchUtil.fetchAllLatest(changeSetHandles, rtc);
                MergeGraphUtil.calculateGraph(item, csets, predecessors, rtc);
            }
            Map<UUID, ChangeSet> changeSetMap = null;
            Map<UUID, IVersionableIdentifier> identifierStatesMap = null;
            List<UUID> itemStates = null;
            // State data and version identifiers both need the fetched change sets, keyed by item
            // id, to find the change made to this item.
            if (includeStateData || includeVersionIdentifiers) {
                if (includeVersionIdentifiers) {
                    identifierStatesMap = NewCollection.hashMap();
                    itemStates = NewCollection.arrayList();
                }
                if (csets == null) {
                    List<ChangeSetHandle> changeSetHandles = Arrays.asList(handles);
                    csets = FetchUtil.fetchAllLatest(changeSetHandles, rtc);
                }
                changeSetMap = NewCollection.hashMap();
                for (ChangeSet changeSet : csets) {
                    changeSetMap.put(changeSet.getItemId(), changeSet);
                    if (includeVersionIdentifiers) {
                        Change change = ConfigUtil.findChange(changeSet, item);
                        // Only changes with an after state add an id, so itemStates can be shorter
                        // than csets.
                        if (change != null && change.afterState() != null) {
                            itemStates.add(change.getAfter());
                        }
                    }
                }
                if (includeVersionIdentifiers) {
                    // The lookup results are paired with the request by index, so the identifiers
                    // array is expected to be in the same order as itemStatesArray.
                    UUID[] itemStatesArray = itemStates.toArray(new UUID[itemStates.size()]);
                    IVersionableIdentifier[] versionableIdentifiers = rtc.getVersionableIdentifiers(itemStatesArray);
                    for (int i = 0; i < versionableIdentifiers.length; i++) {
                        IVersionableIdentifier vi = versionableIdentifiers[i];
                        identifierStatesMap.put(itemStatesArray[i], vi);
                    }
                }
            }
            // Entries keep the order of the handles array. Every entry uses the detailed history
            // entry type whenever state data or identifiers were requested, even if no change to
            // the item is found for that change set.
            for (ChangeSetHandle cs : handles) {
                UUID csId = cs.getItemId();
                Set<UUID> pred = predecessors.get(csId);
                ScmHistoryEntry entry;
                if (includeStateData || includeVersionIdentifiers) {
                    entry = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry2();
                    ChangeSet changeSet = changeSetMap.get(csId);
                    if (changeSet != null) {
                        Change change = ConfigUtil.findChange(changeSet, item);
                        if (change != null) {
                            UUID before = change.getBefore();
                            if (before != null) {
                                ((ScmHistoryEntry2) entry).setBeforeStateId(before.getUuidValue());
                            }
                            Collection<MergeState> merges = change.getMerges();
                            for (MergeState merge : merges) {
                                UUID ms = merge.getState();
                                // A merge with no state is recorded as a flag rather than as an
                                // id, so the client can still tell that such a merge exists.
                                if (ms == null) {
                                    ((ScmHistoryEntry2) entry).setIncludesNullMergeStateId(true);
                                } else {
                                    ((ScmHistoryEntry2) entry).getMergeStateIds().add(ms.getUuidValue());
                                }
                            }
                            UUID after = change.getAfter();
                            if (after != null) {
                                // An identifier is attached only when one was returned for this
                                // after state; the after state id is set in either case.
                                if (includeVersionIdentifiers) {
                                    IVersionableIdentifier versionableIdentifier = identifierStatesMap.get(after);
                                    if (versionableIdentifier != null) {
                                        ScmVersionableIdentifier scmVersionableIdentifier = RichRestDTOFactory.eINSTANCE
                                                .createScmVersionableIdentifier();
                                        scmVersionableIdentifier.setShortVersionId(versionableIdentifier
                                                .getShortVersionId());
                                        scmVersionableIdentifier.setStateId(after.getUuidValue());
                                        scmVersionableIdentifier
                                                .setLongVersionId(versionableIdentifier.getLongVersionId());
                                        ((ScmHistoryEntry2) entry).setVersionIdentifier(scmVersionableIdentifier);
                                    }
                                }
                                ((ScmHistoryEntry2) entry).setAfterStateId(after.getUuidValue());
                            }
                        }
                    }
                } else {
                    entry = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry();
                }
                entry.setChangeSetItemId(csId.getUuidValue());
                // Predecessors exist only when the merge graph was calculated; otherwise the map
                // is empty and no predecessor ids are added.
                if (pred != null) {
                    for (UUID predecessor : pred) {
                        // Null predecessors are skipped so that no null id is written into the
                        // list.
                        if (predecessor != null) {
                            entry.getPredecessorChangeSetIds().add(predecessor.getUuidValue());
                        }
                    }
                }
                methodResult.getHistoryEntries().add(entry);
            }

            return methodResult;
        }
    }

    /**
     * Builds the change history of a component, either from the history graph of a workspace,
     * baseline set or baseline context, or from a change set query when no context is given.
     */
    private static final class ComponentHistoryRunnable
            implements
                IScmTransactionContextRunnable<ScmComponentHistory> {
        private final String componentId;
        private final IComponentHandle componentHandle;
        private final int pageSize;
        private final IManagedItemHandle context;
        private final boolean showUndone;

        private ComponentHistoryRunnable(String componentId, IComponentHandle componentHandle, boolean showUndone,
                int pageSize, IManagedItemHandle context) {
            this.componentId = componentId;
            this.componentHandle = componentHandle;
            this.showUndone = showUndone;
            this.pageSize = pageSize;
            this.context = context;
        }

        public ScmComponentHistory run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {
            if (context != null) {
                ComponentEntry ce = null;
                IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
                String hgnHash = null;
                if (context instanceof IWorkspaceHandle) {
                    IWorkspaceHandle handle = (IWorkspaceHandle) context;
                    // Read access is checked before the workspace is fetched, so a caller without
                    // access gets no workspace data.
                    validator.checkReadAccess(handle, new IComponentHandle[]{componentHandle});
                    Workspace ws = rtc.fetchLatest(handle);
                    hgnHash = WorkspaceUtils.getHistoryGraphNode(ws, componentHandle, rtc);
                    // ce stays null for baseline set and baseline contexts and is passed as null
                    // to the history builder below.
                    ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(ws, componentHandle, rtc);
                }
                if (context instanceof IBaselineSetHandle) {
                    IBaselineSetHandle handle = (IBaselineSetHandle) context;
                    validator.checkReadAccess(handle);
                    BaselineSet baselineSet = rtc.fetchLatest(handle);
                    Collection<IBaselineHandle> baselines = baselineSet.getBaselines();
                    Iterator<IBaselineHandle> iter = baselines.iterator();
                    // Only the first baseline in the set whose component matches supplies the
                    // hash; the loop stops fetching baselines as soon as hgnHash is set.
                    while (hgnHash == null && iter.hasNext()) {
                        IBaselineHandle baselineHandle = iter.next();
                        Baseline baseline = rtc.fetchLatest(baselineHandle);
                        if (componentHandle.sameItemId(baseline.getComponent())) {
                            hgnHash = baseline.getHistoryGraphNode();
                        }
                    }
                }
                if (context instanceof IBaselineHandle) {
                    IBaselineHandle handle = (IBaselineHandle) context;
                    validator.checkReadAccess(handle);
                    Baseline contextBaseline = rtc.fetchLatest(handle);
                    hgnHash = contextBaseline.getHistoryGraphNode();
                }
                // A context that is neither a workspace, a baseline set nor a baseline, or a
                // baseline set with no baseline for this component, leaves the hash unset and ends
                // here.
                if (hgnHash == null) {
                    throw new IllegalStateException("Unknown context");
                }
                HistoryGraphNode graphNode = rtc.fetchHistoryGraphNode(hgnHash);
                Collection<ChangeHistory> changeHistories = ChangeHistoryUtils.createChangeHistories(graphNode, null,
                        pageSize, ce, rtc);
                List<ChangeHistoryEntry> entries = NewCollection.arrayList();
                for (ChangeHistory ch : changeHistories) {
                    List<ChangeHistoryEntry> current = ch.getRecentEntries();
                    ListIterator<ChangeHistoryEntry> iterator = current.listIterator(current.size());
                    // Walks each change history's recent entries from last to first, so newer
                    // entries are taken before older ones, and stops as soon as pageSize entries
                    // have been collected across all histories. With pageSize 3 and histories
                    // holding [a,b] and [c,d], the result is b, a, d.
                    while (iterator.hasPrevious() && entries.size() < pageSize) {
                        entries.add(iterator.previous());
                    }
                    // Once the page is full, later histories are skipped entirely. A pageSize of
                    // zero or less never equals the list size after an add, so every history is
                    // still visited but nothing is ever added.
                    if (entries.size() == pageSize)
                        break;
                }
                return processResult(entries, rtc);
            } else {
                IScmQueryService queryService = rtc.service(IScmQueryService.class);
                IChangeSetSearchCriteria criteria = IChangeSetSearchCriteria.FACTORY.newInstance();
                criteria.setComponent(componentHandle);
                criteria.setSearchIntermediatesForItem(showUndone);
                IChangeSetHandle[] queryResult = queryService.findChangeSets(criteria, Integer.MAX_VALUE, null, monitor);
                ChangeSetHandle[] converted = new ChangeSetHandle[queryResult.length];
                int i = 0;
                for (IChangeSetHandle cs : queryResult) {
                    converted[i++] = (ChangeSetHandle) cs;
                }
                return processResult(converted, rtc);
            }
        }

        /**
         * Builds plain entries holding only change set ids, in query order.
         */
        private ScmComponentHistory processResult(ChangeSetHandle[] handles, ScmTransactionContext rtc)
                throws TeamRepositoryException {
            ScmComponentHistory methodResult = RichRestDTOFactory.eINSTANCE.createScmComponentHistory();
            setConstData(context, componentId, rtc, methodResult);
            // This map is never filled in this method, so entries built here carry no predecessor
            // ids.
            Map<UUID, Set<UUID>> predecessors = NewCollection.hashMap();
            for (ChangeSetHandle cs : handles) {
                UUID csId = cs.getItemId();
                Set<UUID> pred = predecessors.get(csId);
                ScmHistoryEntry entry = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry();
                entry.setChangeSetItemId(csId.getUuidValue());
                if (pred != null) {
                    for (UUID predecessor : pred) {
                        if (predecessor != null) {
                            entry.getPredecessorChangeSetIds().add(predecessor.getUuidValue());
                        }
                    }
                }
                methodResult.getHistoryEntries().add(entry);
            }

            return methodResult;
        }

        /**
         * Builds entries from history entries in the order they were collected, newest first
         * within each history.
         */
        private ScmComponentHistory processResult(List<ChangeHistoryEntry> result, ScmTransactionContext rtc)
                throws TeamRepositoryException {
            ScmComponentHistory methodResult = RichRestDTOFactory.eINSTANCE.createScmComponentHistory();
            setConstData(context, componentId, rtc, methodResult);
            // As in the other overload, this map stays empty, so no predecessor ids are added.
            // Each entry does carry its creator id and creation date.
            Map<UUID, Set<UUID>> predecessors = NewCollection.hashMap();
            for (ChangeHistoryEntry e : result) {
                IChangeSetHandle cs = e.getChangeSet();
                UUID csId = cs.getItemId();
                Set<UUID> pred = predecessors.get(csId);
                ScmHistoryEntry entry = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry();
                entry.setChangeSetItemId(csId.getUuidValue());
                // This assumes every history entry has a creator; a null creator would throw here.
                entry.setAddedById(e.getCreatedBy().getItemId().getUuidValue());
                entry.setDateAdded(e.getCreationDate());
                if (pred != null) {
                    for (UUID predecessor : pred) {
                        if (predecessor != null) {
                            entry.getPredecessorChangeSetIds().add(predecessor.getUuidValue());
                        }
                    }
                }
                methodResult.getHistoryEntries().add(entry);
            }

            return methodResult;
        }

        private void setConstData(IManagedItemHandle context, String componentId, ScmTransactionContext rtc,
                ScmComponentHistory methodResult) throws TeamRepositoryException {
            // The context handle is written only when one was given; the component id is always
            // set.
            if (context != null) {
                methodResult.setContext(createHandle(context));
            }
            methodResult.setComponentItemId(componentId);
        }
    }

    private static final int FIVE_TWELVE = 512;

}
