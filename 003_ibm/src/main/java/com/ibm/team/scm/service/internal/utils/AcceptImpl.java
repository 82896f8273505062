/*
 * Merges change sets into a workspace's per-component history on the server. For a single
 * component, it builds a history suffix per affected item, walks back through the history graph to
 * find where each suffix begins (reporting gaps), and then merges item by item into update reports
 * and modified state selections. Unless preflight is set, it then chains new history graph nodes,
 * updates conflicts and writes the configuration. acceptCombined runs this across many components
 * and can first replace a component's basis with a baseline or another component entry; for a
 * stream it runs the work inside a process-advised deliver transaction. Patch acceptance reuses
 * the same suffix, gap and merge steps with raw versionable state changes.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.AcceptFlags;
import com.ibm.team.scm.common.ActiveChangeSetsOverlapException;
import com.ibm.team.scm.common.ChangeSetAlreadyInHistoryException;
import com.ibm.team.scm.common.ConflictsProhibitOperationException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableChangeInput;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.HarmonizeHistoryOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.common.process.IScmDeltaSource;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.DeltaHelper;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ModifiedStateSelection;
import com.ibm.team.scm.service.internal.ScmAtomicityException;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry.OperationKind;
import com.ibm.team.scm.service.internal.history.IVChange;
import com.ibm.team.scm.service.internal.history.IVItem;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.history.UUItem;
import com.ibm.team.scm.service.internal.history.UUState;
import com.ibm.team.scm.service.internal.history.VChange;
import com.ibm.team.scm.service.internal.history.VItemHistory;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.operations.FinalizeStateSelectionsOperation;
import com.ibm.team.scm.service.internal.operations.commit.ChangeKindCalculator;
import com.ibm.team.scm.service.internal.patch.AcceptChangeSetsWithGapsOperation;
import com.ibm.team.scm.service.internal.process.LegacyDeliverOperationData;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.ServerProcessProxy;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.GapUtil.GapInfoCollector;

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
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Holds only static helpers and two static exception factories, so it keeps no state between
 * calls; all transaction state lives in the ScmTransactionContext passed to every method.
 */
public class AcceptImpl {

    /**
     * Pairs the accumulated update report with the process operation report; the operation report
     * is non-null only when acceptCombined ran a non-preflight accept into a stream through
     * runInProcessTransaction, and is null on the direct path.
     */
    public static class CombinedAcceptResult {

        public final IOperationReport forDeliver_opReport;

        public final UpdateReport updateReport;

        public CombinedAcceptResult(UpdateReport update, IOperationReport opReport) {
            this.updateReport = update;
            this.forDeliver_opReport = opReport;
        }

    }

    /**
     * Describes where accepted change sets come from: the workspace that becomes the operation
     * source on the component entry, the change sets to close there once accepted, and whether
     * closing must be left to the caller (isRemote true suppresses every CloseChangeSetsOperation
     * here).
     */
    public static class SourceWorkspace {
        public final boolean isRemote;

        public final IWorkspace workspace;

        public final List<ChangeSet> changeSetsToClose;

        public SourceWorkspace(IWorkspace w, List<ChangeSet> changeSetsToClose,
                boolean isRemote) {
            this.workspace = w;
            this.changeSetsToClose = changeSetsToClose;
            this.isRemote = isRemote;
        }

    }

    /**
     * Names either a baseline or an existing component entry as the new basis for a component,
     * never both; the component-entry constructor captures the graph node eagerly, while the
     * baseline form fetches it from the baseline on demand.
     */
    public static class BaselineOrComponentEntry {
        public final IBaselineHandle baseline;

        public final String graphNode;

        private final ComponentEntry ce;

        public BaselineOrComponentEntry(ComponentEntry ce) {
            this.baseline = null;
            this.graphNode = ce.getHistoryGraphNode();
            this.ce = ce;
        }

        public BaselineOrComponentEntry(IBaselineHandle b) {
            if (b == null) {
                // A null baseline would leave both baseline and ce null, and every getter below
                // would then fail, so it is rejected at construction.
                throw new IllegalArgumentException();
            }
            this.baseline = b;
            this.graphNode = null;
            this.ce = null;
        }

        /**
         * Returns the history graph node hash to seed a replace; the cached value from the
         * component entry wins, otherwise the latest baseline is fetched on each call, so callers
         * that need it repeatedly should keep the result.
         */
        public String getGraphNode(ScmTransactionContext rtc)
                throws TeamRepositoryException {
            if (this.graphNode != null) {
                return this.graphNode;
            }
            return rtc.fetchLatest(this.baseline).getHistoryGraphNode();
        }

        /**
         * Resolves the component either from the wrapped entry or by fetching the baseline;
         * buildSyncReports uses this to index the baseline or entry by component.
         */
        public IComponentHandle getComponent(ScmTransactionContext rtc)
                throws TeamRepositoryException {
            if (this.ce != null) {
                return this.ce.getComponent();
            }
            return rtc.fetchLatest(baseline).getComponent();
        }

        public IBaselineHandle getBaseline() {
            return this.baseline;
        }

        /**
         * Yields the basis recorded on the replaced component entry: the baseline itself, or for
         * the component-entry form whatever basis that entry already carries, which may differ
         * from its graph node.
         */
        public IBaselineHandle getBasis(ScmTransactionContext rtc)
                throws TeamRepositoryException {
            if (this.baseline != null) {
                return this.baseline;
            }
            return this.ce.getBasis();
        }

        public ComponentEntry getComponentEntry() {
            return this.ce;
        }

    }

    /**
     * Builds the exception thrown by checkForDuplicatesInHistory when a closed incoming change set
     * is already present in the target history; the offending change set handle is attached
     * through createException.
     */
    private final static IExceptionFactory DUPLICATE_CHANGE_SET = new IExceptionFactory.AbstractExceptionFactory() {

        @Override
        public TeamRepositoryException createException(String message) {
            return new ChangeSetAlreadyInHistoryException(message);
        }

    };

    /**
     * Builds the exception for active change set overlap, used both when two incoming active
     * change sets touch the same item and when an incoming active set touches an item of an
     * existing active set.
     */
    private static final IExceptionFactory ACTIVE_OVERLAP = new IExceptionFactory.AbstractExceptionFactory() {

        @Override
        public TeamRepositoryException createException(String message) {
            return new ActiveChangeSetsOverlapException(message);
        }
    };

    /**
     * The incomingAllowedActiveChangeSets parameter represents a list of change sets that may
     * be active:  the intent is to allow active change sets that are overlapped.
     */
    static public ItemReportStore acceptIntoComponentSilo(
            ComponentEntry componentEntry,
            List<IChangeSetHandle> incomingEntries,
            SourceWorkspace optionalSourceWorkspace,
            List<ChangeSet> incomingAllowedActiveChangeSets,
            boolean preflight,
            GapInfoCollector collector,
            ScmTransactionContext rtc,
            WorkspaceOperationDescriptor operation)
                    throws TeamRepositoryException {
        // Convenience form that always validates that change sets belong to the component and
        // never reports delete/delete conflicts.
        return acceptIntoComponentSilo(componentEntry, incomingEntries,
                optionalSourceWorkspace, incomingAllowedActiveChangeSets,
                preflight, /* validateComponent */true, /* reportDeleteConflicts */
                false, collector, rtc, operation);
    }

    /**
     * The returned ItemReportStore holds per-item reports for this component only; in preflight
     * neither the component entry, the graph nor any configuration is changed, but the same merge
     * is computed so callers see the same reports and exceptions.
     */
    static public ItemReportStore acceptIntoComponentSilo(
            ComponentEntry componentEntry,
            List<IChangeSetHandle> incomingEntries,
            SourceWorkspace optionalSourceWorkspace,
            List<ChangeSet> incomingAllowedActiveChangeSets,
            boolean preflight,
            boolean validateComponent,
            boolean reportDeleteConflicts,
            GapInfoCollector collector,
            ScmTransactionContext rtc,
            WorkspaceOperationDescriptor operation)
                    throws TeamRepositoryException {

        // An empty list has nothing to merge and would otherwise still take a working copy and
        // rebuild the graph, so it is rejected as an illegal state wrapped in
        // TeamRepositoryException.
        if (incomingEntries.isEmpty()) {
            throwIllegalState("accept requires incoming entries"); //$NON-NLS-1$
        }

        // When the component already has a current port, a plain accept cannot be layered on it;
        // the GapException lets acceptCombined route the entries into its
        // AcceptChangeSetsWithGapsOperation instead.
        if (rtc.fetchCurrentPort(componentEntry.getWorkspace(),
                componentEntry.getComponent()) != null) {
            throw new GapException("Component has current port, use gap work flow"); //$NON-NLS-1$
        }

        List<ChangeSet> allowedActiveChangeSets = new ArrayList<ChangeSet>();

        // Only the source's change sets for this component are closed here. Example: if the source
        // asks to close three sets, two in this component and one in another, this call closes two
        // and leaves the third for the other component's accept.
        List<ChangeSet> changeSetsToClose = Collections.emptyList();
        if (optionalSourceWorkspace != null) {
            if (optionalSourceWorkspace.changeSetsToClose != null
                    && !optionalSourceWorkspace.changeSetsToClose.isEmpty()) {
                changeSetsToClose = new ArrayList<ChangeSet>(
                        optionalSourceWorkspace.changeSetsToClose.size());
                for (ChangeSet cs : optionalSourceWorkspace.changeSetsToClose) {
                    if (cs.getComponent().sameItemId(
                            componentEntry.getComponent())) {
                        changeSetsToClose.add(cs);
                    }
                }
            }

        }

        // Change sets being closed and those the caller explicitly allows are the only incoming
        // active sets tolerated; any other active incoming set makes rejectActiveChangeSets throw
        // before any work copy is taken.
        allowedActiveChangeSets.addAll(changeSetsToClose);
        allowedActiveChangeSets.addAll(incomingAllowedActiveChangeSets);

        Set<UUID> incomingChangeSetIds = new HashSet<UUID>(incomingEntries.size());
        List<IChangeSetHandle> changeSets = new ArrayList<IChangeSetHandle>(
                incomingEntries.size());
        for (IChangeSetHandle changeSet : incomingEntries) {
            changeSets.add(changeSet);
            incomingChangeSetIds.add(changeSet.getItemId());
        }

        rejectActiveChangeSets(incomingEntries, allowedActiveChangeSets, rtc);

        // The merge below mutates the entry (graph node, change history, operation source), so a
        // real run must work on a writable copy; preflight keeps the caller's entry untouched. The
        // false argument maps "deliver" to DELIVER rather than DELIVER_COMBINED.
        if (!preflight) {
            componentEntry = rtc.getWorkingCopy(
                    componentEntry,
                    getOperationKind(operation, /* haveBaselineOrGraphNode */false));
        }

        // Compute the merge for the contribution being accepted.
        ItemReportStore itemUpdateReports = acceptIntoChangeHistory(
                componentEntry,
                incomingEntries,
                changeSetsToClose,
                optionalSourceWorkspace != null ? optionalSourceWorkspace.workspace
                        : null,
                preflight,
                validateComponent,
                reportDeleteConflicts,
                collector,
                rtc,
                operation);

        /*
         * Close change sets happen on the source workspace (which will be the
         * owner workspace, not the sync target).
         *
         * Note that if this is a remote sync, closing the sets has to be done
         * by the caller.
         */
        if (!preflight && optionalSourceWorkspace != null
                && !optionalSourceWorkspace.isRemote
                && optionalSourceWorkspace.workspace != null
                /* Only go through the motions if we are actually closing sets */
                && !changeSetsToClose.isEmpty()) {
            // Closing happens only after the merge succeeded, so the closed sets were already
            // recorded as closed entries in the target history; a remote source or an empty close
            // list skips this entirely.
            new CloseChangeSetsOperation(
                    optionalSourceWorkspace.workspace,
                    changeSetsToClose,
                    rtc,
                    true,
                    true,
                    HistoricEntry.OperationKind.CLOSE_CHANGE_SET).run(null);
        }

        return itemUpdateReports;
    }

    protected static void throwIllegalState(String message)
            throws TeamRepositoryException {
        // Wraps the IllegalStateException so callers only need to handle TeamRepositoryException.
        throw new TeamRepositoryException(new IllegalStateException(message));
    }

    /**
     * Throws ACTIVE_OVERLAP when any item touched by an incoming active change set is also touched
     * by an existing active one; only the first overlapping item found is reported, with its path
     * in the given configuration when one can be computed and a generic message otherwise.
     */
    protected static void ensureNoIncomingActiveOverlapExistingActive(
            Set<UUID> activeItemIds, Set<UUID> incomingActiveItemIds,
            ConfigurationHandle configHandle, ScmTransactionContext rtc,
            Map<UUID, IVersionableHandle> itemHandleTable)
                    throws TeamRepositoryException {

        if (incomingActiveItemIds.isEmpty()) {
            return;
        }

        // The intersection is built on a copy so the caller's incoming id set stays intact for
        // later use.
        Set<UUID> intersection = new HashSet<UUID>(incomingActiveItemIds);

        intersection.retainAll(activeItemIds);

        if (!intersection.isEmpty()) {
            UUID itemId = intersection.iterator().next();

            IVersionableHandle versionable = itemHandleTable.get(itemId);

            String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle,
                    versionable, rtc);

            String message = null;

            if (pathOrNull != null) {
                message = NLS.bind(
                        Messages.getString("AcceptImpl.0"), pathOrNull); //$NON-NLS-1$
            } else {
                message = Messages
                        .getString("AcceptImpl.7"); //$NON-NLS-1$
            }
            throw ACTIVE_OVERLAP.createException(message, versionable);
        }
    }

    /**
     * Splits the incoming handles into closed and active lists, keeping the caller's original
     * handles and order. A set stays active if it is active and not being closed, or if its id is
     * in incomingToStayActive; && binds tighter than || here. The pairing by index relies on
     * fetchLatest returning change sets in the order of the handles given.
     */
    protected static void determineHistoryEntries(
            List<IChangeSetHandle> incomingEntries,
            List<ChangeSet> changeSetsToClose,
            List<IChangeSetHandle> closedEntries,
            List<IChangeSetHandle> activeEntries,
            Set<UUID> incomingToStayActive,
            ScmTransactionContext rtc)
                    throws TeamRepositoryException {
        // A TreeSet with the item id comparator makes membership depend on item id alone, so a
        // differently fetched copy of the same change set still counts as being closed.
        Set<ChangeSet> toCloseSet = new TreeSet<ChangeSet>(ItemUtil.itemIdComparator);
        toCloseSet.addAll(changeSetsToClose);
        List<ChangeSet> allIncomingChangeSets = rtc.fetchLatest(incomingEntries);
        int index = 0;
        for (ChangeSet changeSet : allIncomingChangeSets) {
            IChangeSetHandle entry = incomingEntries.get(index);
            if (changeSet.isActive() && !toCloseSet.contains(changeSet)
                    || incomingToStayActive.contains(changeSet.getItemId())) {
                activeEntries.add(entry);
            } else {
                closedEntries.add(entry);
            }
            ++index;
        }
    }

    /**
     * Computes the merge for one component and, unless preflight, commits it. Order matters:
     * validation and duplicate and overlap checks run before any state is fetched; the merge and
     * finalization run before the preflight return; graph nodes, conflicts and configuration
     * change only afterwards.
     */
    protected static ItemReportStore acceptIntoChangeHistory(
            ComponentEntry componentEntry,
            List<IChangeSetHandle> incomingEntries,
            List<ChangeSet> changeSetsToClose,
            IWorkspaceHandle optionalSourceWorkspace,
            boolean preflight,
            boolean validateComponent,
            boolean reportDeleteConflicts,
            GapInfoCollector collector,
            ScmTransactionContext rtc,
            WorkspaceOperationDescriptor operation)
                    throws TeamRepositoryException {
        // Outgoing entries are not relevant to the computation.

        IComponentHandle componentHandle = componentEntry.getComponent();
        IWorkspaceHandle workspaceHandle = componentEntry.getWorkspace();

        // Existing conflicts of the entry feed both the proposed point states of item histories
        // and the later conflict handling and resolution analysis.
        List<Conflict> conflicts = componentEntry.getConflicts();

        List<ChangeSet> incomingChangeSets = rtc.fetchLatest(incomingEntries);

        // Component membership is checked on every real run; only a preflight called with
        // validateComponent false skips it.
        if (!preflight || validateComponent) {
            ChangeSetUtils.validateComponentOfChangeSets(incomingChangeSets, componentHandle,
                    rtc);

        }
        /*
         * Check for duplicate contributions.
         */
        checkForDuplicatesInHistory(componentEntry.getHistoryGraphNode(),
                incomingChangeSets, operation, rtc);

        // affectedItemHandles drives everything below: one history per item, one report slot per
        // item, and the set of items whose selections are fetched.
        Set<UUID> affectedItemIds = ConfigUtil.affectedItemIds(incomingChangeSets);

        Map<UUID, IVersionableHandle> affectedItemHandles = ConfigUtil
                .affectedItemsMap(incomingChangeSets);

        // Fetch the active change sets.
        List<ChangeSet> activeChangeSets = rtc
                .fetchLatest(HistoryGraphUtil.activeChangeSetHandles(rtc,
                        componentEntry.getHistoryGraphNode()));
        List<ChangeSet> currentActiveChangeSets = null;

        // Remembered separately because activeChangeSets is replaced below and the graph rebuild
        // needs both the original list and whether it was empty.
        boolean hasActiveChangeSets = !activeChangeSets.isEmpty();

        if (hasActiveChangeSets) {
            currentActiveChangeSets = new ArrayList<ChangeSet>(activeChangeSets.size());
            currentActiveChangeSets.addAll(activeChangeSets);
        }

        // Downgrade anything in the incoming change sets that isn't actually
        // going to be closed to stay open.
        Set<UUID> toBeClosedIds = ConfigUtil.getItemIds(changeSetsToClose);
        // Incoming active sets not listed for closing keep their active status in the target;
        // those being closed are treated as closed from here on.
        Map<UUID, ChangeSet> incomingToStayActive = new HashMap<UUID, ChangeSet>(
                incomingChangeSets.size());

        // Incoming change sets must list every closed set before any active one. Example: [closed,
        // active, active] passes; [active, closed] throws. An active set that is being closed
        // still sets seenActive, so a closed set after it also throws.
        boolean seenActive = false;
        for (ChangeSet cs : incomingChangeSets) {
            if (cs.isActive()) {
                seenActive = true;
                if (!toBeClosedIds.contains(cs.getItemId())) {
                    incomingToStayActive.put(cs.getItemId(), cs);
                }
            } else if (seenActive) {
                throw new TeamRepositoryException(Messages.getString("AcceptImpl.1")); //$NON-NLS-1$
            }
        }

        // Ensure no overlap between incoming active change sets and existing
        // active change sets, and record the active-affected item ids.
        Set<UUID> activeItemIds = ConfigUtil.affectedItemIds(activeChangeSets);
        Set<UUID> incomingActiveItemIds = new HashSet<UUID>();
        // removeAll returns true when any proposed id was already collected, meaning two incoming
        // sets that stay active touch the same item; that is refused before any merge work.
        // Example: A touches {x,y}, B touches {y}; B finds y and throws.
        for (ChangeSet cs : incomingToStayActive.values()) {
            Set<UUID> proposedItemIds = ConfigUtil.affectedItemIds(cs);
            if (incomingActiveItemIds.removeAll(proposedItemIds)) {
                throw ACTIVE_OVERLAP.createException(Messages
                        .getString("AcceptImpl.2")); //$NON-NLS-1$
            }
            incomingActiveItemIds.addAll(proposedItemIds);
            affectedItemIds.addAll(proposedItemIds);
        }

        ConfigurationHandle configHandle = rtc
                .getConfigForComponentEntry(componentEntry);

        /* Overlap check - I can't run if some incoming active change set overlaps
         * an existing active change set.
         */
        ensureNoIncomingActiveOverlapExistingActive(activeItemIds,
                incomingActiveItemIds, configHandle, rtc, affectedItemHandles);

        // generateChangeSetMaps copies the existing active sets into tmpChangeSets in the same
        // order and fills activeChangeMap with one change per item; when several active sets touch
        // the same item, the later set in the list wins.
        List<ChangeSet> tmpChangeSets = new ArrayList<ChangeSet>(
                activeChangeSets.size());
        Map<UUID, Change> activeChangeMap = new HashMap<UUID, Change>();
        Map<UUID, ChangeSet> activeChangeSetForItem = new HashMap<UUID, ChangeSet>();

        generateChangeSetMaps(rtc, incomingChangeSets, activeChangeSets, tmpChangeSets,
                activeChangeMap, activeChangeSetForItem);

        activeChangeSets = tmpChangeSets; // Yes, tmpChangeSets is now the answer...

        // Builds, per affected item, the suffix of changes to merge: incoming changes first, then
        // existing active changes on top, extended backwards by detectGaps until every item
        // reaches a state the current configuration or history selects.
        ItemHistoryMap itemHistories = computeItemHistorySuffixesForAccept(
                componentEntry, affectedItemHandles,
                incomingChangeSets,
                incomingToStayActive.keySet(),
                activeChangeSets,
                conflicts,
                activeChangeMap,
                rtc,
                operation,
                collector, preflight);

        // Reports are collected per item of this component; the store is what the caller turns
        // into the update report.
        ItemReportStore itemUpdateReportPieces = new ItemReportStore(
                componentHandle, affectedItemHandles);
        IVersionablePropertyCache stateMap;

        // Capacity is the history count divided by 0.75, e.g. 30 histories ask for 40 slots, so
        // the mapping is sized for all end states of a typical run.
        stateMap = StateUtils.createVersionableMapping((int) (itemHistories.size() / 0.75));

        // Loads properties of every non-absent end state so that parents of the resulting states
        // are known before selections are fetched.
        fetchNewStates(rtc, affectedItemHandles, itemHistories, stateMap);
        // Each distinct parent folder of a new state gets a handle with no state, so its current
        // selection can be read too; this lets the merge see folders that are not themselves
        // affected.
        Map<UUID, IVersionableHandle> newParentHandles = new HashMap<UUID, IVersionableHandle>(
                stateMap.size());
        for (UUID stateId : stateMap.stateIds()) {
            UUID parentId = stateMap.getParent(stateId);
            if (parentId != null && !newParentHandles.containsKey(parentId)) {
                newParentHandles.put(parentId,
                        (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(
                                parentId, null));
            }
        }

        SelectionTable currentStateSelections = new SelectionTable();
        // Selections for affected items and for new parent folders land in one SelectionTable; the
        // two calls pass different numeric options as given.
        rtc.retrieveStateSelections(configHandle, affectedItemHandles
                .values(), currentStateSelections,
                14);
        rtc.retrieveStateSelections(configHandle, newParentHandles
                .values(), currentStateSelections,
                6);

        // The latest component is needed for its root folder id during the merge and for
        // write-access checks and finalization later.
        Component component = rtc.fetchLatest(componentHandle);

        Map<UUID, ModifiedStateSelection> modifiedStateSelections = new HashMap<UUID, ModifiedStateSelection>();
        Map<UUID, Conflict> conflictMap = ConflictUtils.createConflictMap(conflicts);
        HistoryGraphUtil.ConflictHandler conflictHandler;
        // With delete-conflict reporting on, the handler gets its own copy of the incoming item
        // ids, so it cannot change affectedItemHandles.
        if (reportDeleteConflicts) {
            Set<UUID> incomingItems = new HashSet<UUID>(affectedItemHandles.keySet());
            conflictHandler = new HistoryGraphUtil.ConflictHandlerWithDeleteDeleteConflicts(
                    conflictMap, incomingItems);
        } else {
            conflictHandler = new HistoryGraphUtil.ConflictHandler(conflictMap);
        }
        // The item-by-item merge receives the report store, the modified selection map and the
        // conflict handler, which are exactly what the steps below read: reports, selections to
        // finalize and items marked as group conflicts.
        HistoryGraphUtil.processItemByItem(affectedItemHandles,
                itemHistories,
                itemUpdateReportPieces,
                currentStateSelections,
                component.getRootFolder().getItemId(),
                activeChangeMap,
                modifiedStateSelections,
                stateMap,
                conflictHandler,
                new HistoryGraphUtil.ExceptionHandler(rtc, workspaceHandle, component,
                        configHandle),
                collector);

        Set<UUID> groupConflictedItemIds = new HashSet<UUID>(conflictHandler
                .getMarkedAsConflicted());

        // Incidental conflict analysis runs only when the entry already had conflicts; with none,
        // there is nothing to resolve and the resolution list is empty.
        List<IVersionableHandle> resolutions = conflictMap.isEmpty() ? Collections
                .<IVersionableHandle> emptyList()
                : ConflictUtils.analyzeIncidentalConflictsForResolution(
                        rtc,
                        configHandle,
                        conflictMap,
                        HistoryGraphUtil.createEndStateMap(itemHistories, itemUpdateReportPieces,
                                currentStateSelections, conflictMap),
                        stateMap,
                        currentStateSelections,
                        groupConflictedItemIds,
                        component,
                        modifiedStateSelections,
                        itemUpdateReportPieces);

        /*
         * Validate the group conflicts.
         */
        Set<UUID> existingItems = new HashSet<UUID>(conflictMap.keySet());
        // Only newly group-conflicted items need a write check; items already in conflict were
        // checked when that conflict arose. A permission denial is turned into
        // ConflictsProhibitOperationException naming the logged-in user id.
        groupConflictedItemIds.removeAll(existingItems);

        if (!groupConflictedItemIds.isEmpty()) {
            IVersionableHandle[] versionables = new IVersionableHandle[groupConflictedItemIds
                    .size()];
            int count = 0;
            for (UUID uuid : groupConflictedItemIds) {
                versionables[count++] = affectedItemHandles.get(uuid);
            }
            try {
                rtc.validateWriteAccess(component, versionables);
            } catch (VersionablePermissionDeniedException e) {
                throw new ConflictsProhibitOperationException(
                        NLS
                        .bind(
                                Messages.getString("AcceptImpl.8"), //$NON-NLS-1$
                                rtc.getLoggedInContributor().getUserId()), e);
            }
        }

        // Finalization runs before the preflight return, so a preflight goes through the same
        // computation and the same failures as a real run up to this point.
        FinalizeStateSelectionsOperation op = new FinalizeStateSelectionsOperation(
                component,
                modifiedStateSelections,
                configHandle,
                currentStateSelections,
                workspaceHandle,
                rtc);

        IFinalizedStateSelections finalizedSelections = op.run(null);

        if (preflight) {
            // No side effects allowed past THIS POINT if preflight is set.
            return itemUpdateReportPieces;
        }

        List<IChangeSetHandle> closedEntries = new ArrayList<IChangeSetHandle>(
                incomingEntries.size());
        List<IChangeSetHandle> activeEntries = new ArrayList<IChangeSetHandle>();

        // Closed and active entries are separated so closed ones can be chained below any existing
        // active sets in the graph.
        determineHistoryEntries(incomingEntries, changeSetsToClose, closedEntries,
                activeEntries, incomingToStayActive.keySet(), rtc);

        // Conflicts are updated from the merge reports and the incidental resolutions before the
        // graph is rebuilt.
        ConflictUtils.updateConflicts(workspaceHandle, conflicts, itemUpdateReportPieces,
                resolutions, component, rtc);

        /*
         * Note we have a real graph node now, build up the era.
         */
        if (!hasActiveChangeSets) {
            HistoryGraphNode currentNode = rtc.fetchHistoryGraphNode(componentEntry
                    .getHistoryGraphNode());
            for (IChangeSetHandle handle : closedEntries) {
                // Create new handle based on id.
                handle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(
                        handle.getItemId(), null);
                currentNode = rtc.createGraphNodeFromStateHandle(handle, currentNode);
            }
            for (IChangeSetHandle handle : activeEntries) {
                ChangeSet changeSet = rtc.fetchLatest(handle);
                currentNode = rtc.createGraphNode(changeSet, currentNode);
            }
            componentEntry.setHistoryGraphNode(currentNode.getHashIdentifier());
            final ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
            chh.setItemId(currentNode.getId());
            componentEntry.setChangehistory(chh);
            componentEntry.setOperationSource(optionalSourceWorkspace);
        } else {
            // With existing active sets, the walk backs past the nodes holding active change sets
            // (at most their count plus one), chains new closed entries there, re-creates the
            // existing active sets in reverse list order, then adds incoming actives. Example:
            // base X, actives [P2,P1], closed [A], active [C] gives X→A→P1→P2→C.
            Merger.ScmIterator<HistoryGraphNode> iterator = rtc
                    .getHistoryGraphNodeIterator(componentEntry.getHistoryGraphNode());
            HistoryGraphNode currentNode = null;
            try {
                // Skip past the nodes holding active change sets.
                int desiredMax = currentActiveChangeSets.size() + 1;
                while (iterator.hasNext(desiredMax)) {
                    currentNode = iterator.next(desiredMax);
                    if (!currentNode.containsActiveChangeSet()) {
                        break;
                    }
                }
                for (IChangeSetHandle handle : closedEntries) {
                    // Create new handle based on id.
                    handle = (IChangeSetHandle) IChangeSet.ITEM_TYPE
                            .createItemHandle(handle.getItemId(), null);
                    currentNode = rtc.createGraphNodeFromStateHandle(handle, currentNode);
                }
                for (int i = currentActiveChangeSets.size() - 1; i >= 0; --i) {
                    ChangeSet changeSet = currentActiveChangeSets.get(i);
                    currentNode = rtc.createGraphNode(changeSet, currentNode);
                }
                for (IChangeSetHandle handle : activeEntries) {
                    ChangeSet changeSet = rtc.fetchLatest(handle);
                    currentNode = rtc.createGraphNode(changeSet, currentNode);
                }
                componentEntry.setHistoryGraphNode(currentNode.getHashIdentifier());
                final ChangeHistoryHandle chh = ScmFactory.eINSTANCE
                        .createChangeHistoryHandle();
                chh.setItemId(currentNode.getId());
                componentEntry.setChangehistory(chh);
                componentEntry.setOperationSource(optionalSourceWorkspace);

            } finally {
                // The graph iterator is closed even if creating a node throws.
                iterator.close();
            }
        }

        // Add the modified configuration to the store.
        rtc.addConfigurationChanges(configHandle, finalizedSelections);
        SubcomponentUtils.updateSubcomponentInfoCache(rtc, componentEntry,
                finalizedSelections);

        return itemUpdateReportPieces;
    }

    /**
     * Used on the combined replace path, where a baseline or graph node is present, so "deliver"
     * maps to DELIVER_COMBINED and "accept baseline" to ACCEPT_COMBINED.
     */
    private static OperationKind getOperationKind(
            WorkspaceOperationDescriptor operation) {
        return getOperationKind(operation, /* haveBaselineOrGraphNode */true);
    }

    /**
     * Maps the operation name to the historic entry kind. "accept", "resume" and "history
     * harmonization" map to the same kind regardless of the flag; "accept baseline" and "deliver"
     * pick the combined kind only when the flag is true; any other name throws
     * IllegalStateException.
     */
    private static OperationKind getOperationKind(
            WorkspaceOperationDescriptor operation,
            boolean haveBaselineOrGraphNode) {
        if (operation.getOperationName().equals("accept")) { //$NON-NLS-1$
            return OperationKind.ACCEPT;
        } else if (operation.getOperationName().equals("accept baseline")) { //$NON-NLS-1$
            return haveBaselineOrGraphNode ? OperationKind.ACCEPT_COMBINED
                    : OperationKind.ACCEPT;
        } else if (operation.getOperationName().equals("deliver")) { //$NON-NLS-1$
            return haveBaselineOrGraphNode ? OperationKind.DELIVER_COMBINED
                    : OperationKind.DELIVER;
        } else if (operation.getOperationName().equals("resume")) { //$NON-NLS-1$
            return OperationKind.RESUME;
        } else if (operation.getOperationName().equals("history harmonization")) { //$NON-NLS-1$
            return OperationKind.HARMONIZE_WORKSPACE_HISTORY;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Groups the currently selected items by parent id, ignoring selections whose state is null; a
     * null parent is stored as an ordinary HashMap key.
     */
    protected static Map<UUID, Collection<VersionableHandle>> calculateOldChildren(
            Map<UUID, StateSelection> currentStateSelections) {
        Map<UUID, Collection<VersionableHandle>> oldChildItemTable = new HashMap<UUID, Collection<VersionableHandle>>();
        for (StateSelection s : currentStateSelections.values()) {
            if (s.getState() != null) {
                UUID parentId = s.getParent();
                Collection<VersionableHandle> c = oldChildItemTable.get(parentId);
                if (c == null) {
                    c = new ArrayList<VersionableHandle>();
                    oldChildItemTable.put(parentId, c);
                }
                c.add((VersionableHandle) s.getItem());
            }
        }
        return oldChildItemTable;
    }

    /**
     * Every affected item must have a history in itemHistories. Each non-absent end state becomes
     * a state handle keyed by its state id, so two items or histories ending in the same state
     * fetch it once; all states are then fetched in one batch into stateMap.
     */
    protected static void fetchNewStates(
            ScmTransactionContext rtc,
            Map<UUID, IVersionableHandle> affectedItemHandles,
            ItemHistoryMap itemHistories,
            IVersionablePropertyCache stateMap)
                    throws TeamRepositoryException {
        Map<UUID, IVersionableHandle> statesToFetch = new HashMap<UUID, IVersionableHandle>(
                itemHistories.size());
        for (IVersionableHandle sh : affectedItemHandles
                .values()) {
            UUID itemId = sh.getItemId();
            VItemHistory itemHistory = (VItemHistory) itemHistories
                    .get(itemId);
            for (IVState endState : itemHistory.endStates()) {
                if (!endState.isAbsent()) {
                    VersionableHandle stateHandle = (VersionableHandle) SCMItemUtil
                            .newVersionableHandle((VersionableHandle) sh, true);
                    stateHandle.setStateId(endState.getStateUUID());
                    statesToFetch.put(
                            endState.getStateUUID(),
                            stateHandle);
                }
            }
        }

        StateUtils.fetchVersionableProperties(statesToFetch.values(), rtc, stateMap);
    }

    /**
     * Collects, per affected item, the parents its merge results could have. One end state means
     * that state's parent; several mean the parents of every end state other than the current
     * selection. Currently selected items whose parent is not itself affected also keep that
     * current parent, but only if they already have an entry.
     */
    protected static void calculateProposedParents(
            ScmTransactionContext rtc,
            Map<UUID, VersionableHandle> affectedItemHandles,
            ItemHistoryMap itemHistories,
            Map<UUID, StateSelection> currentStateSelections,
            Map<UUID, Set<UUID>> proposedParentTable)
                    throws TeamRepositoryException {

        for (VersionableHandle sh : affectedItemHandles.values()) {
            UUID itemId = sh.getItemId();
            VItemHistory itemHistory = (VItemHistory) itemHistories.get(itemId);
            List<IVState> endStates = itemHistory.endStates();
            if (endStates.size() == 1) {
                /*
                 * Common case.
                 */
                computeParentForState(rtc, sh, endStates.get(0), proposedParentTable);

            } else {
                /* General case */

                StateSelection selectedState = currentStateSelections.get(itemId);

                for (IVState endState : itemHistory.endStates()) {
                    // An end state equal to the current selection adds no new parent: both absent,
                    // or both present with the same state id.
                    if ((selectedState.getState() == null && endState.isAbsent())
                            || (selectedState.getState() != null && !endState.isAbsent() && selectedState
                            .getState().equals(endState.getStateUUID()))) {
                        continue;
                    }
                    computeParentForState(rtc, sh, endState, proposedParentTable);
                }
            }
        }

        for (StateSelection s : currentStateSelections.values()) {
            UUID parentId = s.getParent();
            UUID itemId = ((VersionableHandle) s.getItem()).getItemId();

            if (s.getState() != null
                    && !affectedItemHandles.containsKey(parentId)
                    && proposedParentTable.containsKey(itemId)) {
                proposedParentTable.get(itemId).add(parentId);
            }
        }

    }

    /**
     * An absent state contributes no parent; a state whose parent is null (such as a root folder)
     * adds nothing either, so proposedParentTable only gains entries for items with a real parent.
     */
    protected static void computeParentForState(
            ScmTransactionContext rtc,
            VersionableHandle sh,
            IVState state,
            Map<UUID, Set<UUID>> proposedParentTable)
                    throws TeamRepositoryException {
        /*
         * Get parents in states
         */

        if (!state.isAbsent()) {
            VersionableHandle stateHandle = (VersionableHandle) SCMItemUtil
                    .newVersionableHandle(sh, true);
            stateHandle.setStateId(state
                    .getStateUUID());
            Versionable versionableState = (Versionable) rtc
                    .scmItemService().fetchStateTrusted(stateHandle,
                            IScmItemService.COMPLETE);

            if (versionableState.getParent() != null) {
                Set<UUID> parentSet = proposedParentTable.get(sh.getItemId());
                if (parentSet == null) {
                    parentSet = new HashSet<UUID>();
                    proposedParentTable.put(
                            sh.getItemId(),
                            parentSet);
                }
                parentSet.add(versionableState.getParent().getItemId());
            }
        }
    }

    /**
     * Fills tmpChangeSets with the active change sets in order and maps each touched item both to
     * its change and to its change set; a later set overwrites an earlier one for the same item.
     */
    protected static void generateChangeSetMaps(
            ScmTransactionContext rtc,
            List<ChangeSet> incomingChangeSets, // Not actually used.
            List<ChangeSet> activeChangeSets,
            List<ChangeSet> tmpChangeSets,
            Map<UUID, Change> activeChangeMap,
            Map<UUID, ChangeSet> activeChangeSetForItem)
                    throws TeamRepositoryException {
        Iterator<ChangeSet> iter;
        {
            for (iter = activeChangeSets.iterator(); iter.hasNext();) {
                ChangeSet changeSet = iter.next();
                tmpChangeSets.add(changeSet);
                for (Iterator<Change> it2 = changeSet.changes().iterator(); it2
                        .hasNext();) {
                    Change change = it2.next();
                    activeChangeSetForItem.put(
                            change.getItem().getItemId(),
                            changeSet);
                    activeChangeMap.put(change.getItem()
                            .getItemId(), change);
                }
            }
        }
    }

    /**
     * Only closed incoming change sets are checked; active ones may legitimately already appear in
     * history. The walk starts at nodeHash and throws on the first node whose change set id is
     * incoming. "accept" and "accept baseline" share one message; any other operation name than
     * those four throws IllegalStateException, but only when a duplicate is actually found.
     */
    protected static void checkForDuplicatesInHistory(
            String nodeHash,
            List<ChangeSet> incomingChangeSets,
            WorkspaceOperationDescriptor operation,
            ScmTransactionContext rtc)
                    throws TeamRepositoryException {
        if (incomingChangeSets.isEmpty()) {
            return;
        }
        // Capacity size*4/3, e.g. 9 change sets ask for 12 slots.
        Set<UUID> changeSetIds = new HashSet<UUID>(
                (incomingChangeSets.size() * 4) / 3);
        for (ChangeSet cs : incomingChangeSets) {
            if (!cs.isActive()) {
                changeSetIds.add(cs.getItemId());
            }
        }

        Merger.ScmIterator<HistoryGraphNode> iterator = rtc
                .getHistoryGraphNodeIterator(nodeHash);
        try {
            while (iterator.hasNext(2048)) {
                HistoryGraphNode node = iterator
                        .next(2048);
                if (changeSetIds.contains(node.getChangeSetId())) {
                    String message;
                    if (operation.getOperationName().equals("accept")) { //$NON-NLS-1$
                        message = Messages
                                .getString("AcceptImpl.3"); //$NON-NLS-1$
                    } else if (operation.getOperationName().equals(
                    "accept baseline")) { //$NON-NLS-1$
                        message = Messages
                                .getString("AcceptImpl.3"); //$NON-NLS-1$
                    } else if (operation.getOperationName().equals("deliver")) { //$NON-NLS-1$
                        message = Messages
                                .getString("AcceptImpl.3A"); //$NON-NLS-1$
                    } else if (operation.getOperationName().equals("resume")) { //$NON-NLS-1$
                        message = Messages
                                .getString("AcceptImpl.3B"); //$NON-NLS-1$
                    } else {
                        throw new IllegalStateException();
                    }
                    throw DUPLICATE_CHANGE_SET.createException(message, node
                            .getChangeSetHandle());
                }
            }
        } finally {
            iterator.close();
        }
    }

    /**
     * Fetches the incoming change sets and delegates; any active set not in the allowed list
     * aborts the operation.
     */
    protected static void rejectActiveChangeSets(
            List<IChangeSetHandle> incomingEntries,
            List<ChangeSet> allowedActiveChangeSets,
            ScmTransactionContext rtc)
                    throws TeamRepositoryException {
        List<ChangeSet> incomingChangeSets = FetchUtil.fetchAllLatest(incomingEntries, rtc);
        rejectActiveChangeSetsInternal(incomingChangeSets, allowedActiveChangeSets, rtc);
    }

    protected static void rejectActiveChangeSetsInternal(
            List<ChangeSet> incomingChangeSets,
            List<ChangeSet> allowedActiveChangeSets,
            ScmTransactionContext rtc)
                    throws TeamRepositoryException {
        // Allowed actives are compared by item id so fetched copies of the same change set match.
        Set<ChangeSet> okToAcceptActives = new TreeSet<ChangeSet>(ItemUtil.itemIdComparator);
        okToAcceptActives.addAll(allowedActiveChangeSets);
        for (ChangeSet changeSet : incomingChangeSets) {
            if (changeSet.isActive() && !okToAcceptActives.contains(changeSet)) {
                throw ChangeSetUtils.ACTIVE_CHANGE_SETS.createException(Messages
                        .getString("AcceptImpl.4"), changeSet); //$NON-NLS-1$
            }
        }

    }

    /**
     * Builds the item history suffixes for an accept. Each conflict first sets the item's proposed
     * point state, using NULL_STATE when none can be derived. Incoming changes are then appended
     * (active or not per incomingToStayActive), followed by existing active changes, and
     * detectGaps extends the suffixes back to a known state.
     */
    protected static ItemHistoryMap computeItemHistorySuffixesForAccept(
            ComponentEntry componentEntry,
            Map<UUID, IVersionableHandle> itemHandleTable,
            List<ChangeSet> incomingChangeSets,
            Set<UUID> incomingToStayActive,
            List<ChangeSet> activeChangeSets,
            List<Conflict> conflicts,
            Map<UUID, Change> activeChangeMap,
            ScmTransactionContext rtc,
            WorkspaceOperationDescriptor operation,
            GapInfoCollector collector, boolean preflight)
                    throws TeamRepositoryException {
        boolean useLca = rtc.service(IInternalScmService.class).isLcaEnabled();
        ItemHistoryMap itemHistoryTable = ItemHistoryMap
                .createItemHistoryMap(
                        itemHandleTable,
                        useLca);

        for (Conflict c : conflicts) { // Set proposed edit points
            VItemHistory h = (VItemHistory) itemHistoryTable
                    .get(c.getVersionable().getItemId());
            if (h != null) {
                Change chg = activeChangeMap.get(c.getVersionable().getItemId());
                UUID proposed = ConflictUtils.getProposedState(c, chg, rtc.getLog());
                h.setProposedPointState(proposed == null ? UUState.NULL_STATE
                        : new UUState(proposed));
            }
        }

        // With no items there is nothing to append or walk back through, so the conflict-seeded
        // table is returned as is.
        if (itemHandleTable.isEmpty()) {
            return itemHistoryTable;
        }

        for (ChangeSet changeSet : incomingChangeSets) {
            boolean isActive = incomingToStayActive.contains(changeSet
                    .getItemId());
            for (Change change : changeSet.changes()) {
                UUID itemId = change.getItem().getItemId();

                //
                // Look it up--changes from undeclared items may have been
                // passed in.
                //
                VItemHistory suffixHistory = (VItemHistory) itemHistoryTable
                        .get(itemId);
                if (suffixHistory != null) {
                    IVChange chg = ScmServiceInternal.convertChange(changeSet,
                            change);
                    if (isActive) {
                        suffixHistory.appendActiveChange(chg);
                    } else {
                        suffixHistory.appendChange(chg);
                    }
                }

            }
        }

        // Items touched by existing active sets are collected so detectGaps does not take their
        // point state from the configuration while it is still walking through active history.
        Set<UUID> itemsInActiveChangeSets = new HashSet<UUID>();
        for (ChangeSet changeSet : activeChangeSets) {
            for (Change change : changeSet.changes()) {
                UUID itemId = change.getItem().getItemId();
                itemsInActiveChangeSets.add(itemId);
                //
                // Look it up--changes from undeclared items may have been
                // passed in.
                //
                if (itemHandleTable.containsKey(itemId)) {
                    VItemHistory suffixHistory = (VItemHistory) itemHistoryTable
                            .get(itemId);
                    if (suffixHistory != null) {
                        suffixHistory.appendActiveChange(ScmServiceInternal
                                .convertChange(
                                        changeSet,
                                        change));
                    }
                }
            }
        }

        boolean wasGap;

        wasGap = detectGaps(
                componentEntry,
                /* historyGraphNode */null,
                null,
                itemHandleTable,
                itemsInActiveChangeSets,
                itemHistoryTable,
                rtc,
                operation,
                collector);

        // A gap with preflight off is treated as illegal here; in preflight the gap is reported
        // through the collector and the table is still returned.
        if (wasGap && !preflight) {
            // Really shouldn't get here. Gap was detected and operation was not
            // prepared for
            // that case, and it didn't do an abort
            throw new IllegalStateException();
        }

        return itemHistoryTable;
    }

    /**
     * Walks back through history until every item's suffix starts at a state the history selects,
     * prepending closed change sets on the way. Callers pass either a component entry (then the
     * graph node and component handle must be null) or both a graph node and a component handle
     * with no entry. Returns true when some item's start could not be reached; every unreachable
     * item is recorded on the collector.
     */
    protected static boolean detectGaps(
            ComponentEntry componentEntry,
            String historyGraphNode,
            IComponentHandle componentHandle,
            Map<UUID, IVersionableHandle> itemHandleTable,
            Set<UUID> itemsInsertedAfterIncoming,
            ItemHistoryMap itemHistoryTable,
            ScmTransactionContext rtc,
            WorkspaceOperationDescriptor operation,
            GapInfoCollector collector)
                    throws TeamRepositoryException {

        if (collector == null) {
            collector = new GapInfoCollector(operation);
        }
        String firstConfigGN;
        if (componentEntry == null) {
            if (historyGraphNode == null || componentHandle == null) {
                throw new IllegalArgumentException();
            }
            firstConfigGN = historyGraphNode;
        } else {
            if (historyGraphNode != null || componentHandle != null) {
                throw new IllegalArgumentException();
            }
            historyGraphNode = componentEntry.getHistoryGraphNode();
            componentHandle = componentEntry.getComponent();
            firstConfigGN = componentEntry.getItemId().getUuidValue();

        }
        // Loose beginnings are the suffix start states not yet matched to a selected state; an
        // item is resolved once its set is empty.
        Map<UUID, Set<IVState>> looseBeginningsTable = new HashMap<UUID, Set<IVState>>();
        for (Map.Entry<UUID, IVersionableHandle> entry : itemHandleTable
                .entrySet()) {
            UUID itemId = entry.getKey();
            VItemHistory suffixHistory = (VItemHistory) itemHistoryTable
                    .get(itemId);
            Set<IVState> looseBeginnings = new HashSet<IVState>(suffixHistory
                    .startStates());
            looseBeginningsTable.put(itemId, looseBeginnings);
        }

        Map<UUID, IVersionableHandle> unresolvedItemHandleTable = new HashMap<UUID, IVersionableHandle>(
                itemHandleTable);
        Map.Entry<HistoryGraphNode, ChangeSet> recent = null;

        Merger.ScmPagedIterator<Map.Entry<HistoryGraphNode, ChangeSet>> iterator = null;
        try {
            boolean iteratingThroughActive = true;
            boolean modified = false;
            while (true) {
                Map<UUID, StateSelection> stateSelections = null;
                ConfigurationHandle configHandle = null;
                // The first pass reads the configuration for the starting point; later passes read
                // the configuration of the node of the most recently visited change set. A null
                // configuration means no selections are consulted on that pass.
                if (recent == null) {
                    configHandle = rtc.getConfigForHistoryGraphNode(firstConfigGN);
                } else {
                    configHandle = rtc.getConfigForHistoryGraphNode(recent
                            .getKey().getHashIdentifier());
                }
                if (configHandle != null) {
                    stateSelections = ScmServiceInternal
                            .internalRetrieveStateSelectionsForItems(configHandle,
                                    unresolvedItemHandleTable.values(), rtc);
                }

                Set<UUID> justResolvedItemIds = new HashSet<UUID>();
                for (Map.Entry<UUID, IVersionableHandle> entry : unresolvedItemHandleTable
                        .entrySet()) {
                    UUID itemId = entry.getKey();
                    VItemHistory suffixHistory = (VItemHistory) itemHistoryTable
                            .get(itemId);
                    Set<IVState> looseBeginnings = looseBeginningsTable
                            .get(itemId);
                    // Prepending eras changes a suffix's start states, so the loose beginnings are
                    // narrowed to the current start states each pass, discarding starts that
                    // earlier prepends already absorbed.
                    Set<IVState> entryStates = new HashSet<IVState>(suffixHistory
                            .startStates());
                    entryStates.retainAll(looseBeginnings);
                    looseBeginnings = entryStates;
                    looseBeginningsTable.put(itemId, looseBeginnings);
                    if (stateSelections != null) {
                        // While still walking through active change sets, items touched by them
                        // keep their loose beginnings; otherwise the selected state becomes the
                        // suffix's point state and stops counting as loose. Example: start state
                        // s1 selected in the configuration resolves the item at once.
                        if (!iteratingThroughActive
                                || !itemsInsertedAfterIncoming.contains(itemId)) {
                            StateSelection sel = stateSelections.get(itemId);
                            IVState state = new UUState(sel.getState());
                            looseBeginnings.remove(state);
                            suffixHistory.setPointState(state);
                        }
                    }

                    if (looseBeginnings.isEmpty()) {
                        justResolvedItemIds.add(itemId);
                    }
                }
                // modified records that the set of unresolved items shrank since the current
                // iterator was created.
                modified |= unresolvedItemHandleTable.keySet().removeAll(
                        justResolvedItemIds);
                if (unresolvedItemHandleTable.isEmpty()) {
                    break; // Found an ancestor in the change sets for every
                    // participant!
                }

                /**
                 * If we have discarded any items since we asked for a history
                 * graph node iterator, we may not be guaranteed to have
                 * reexamined all participants every time we have paged through
                 * a change set. If we replace the iterator now, we avoid
                 * issues.
                 */
                if (modified && iterator != null
                        && !iterator.pageHasNext(2048)) {
                    iterator.close();
                    iterator = null;
                    modified = false;
                }
                if (iterator == null) {
                    String node = null;
                    if (recent == null) {
                        node = historyGraphNode;
                    } else {
                        node = recent.getKey().getAncestorHash();
                    }
                    if (node != null) {
                        iterator = rtc
                                .getChangeSetsAffectingVersionableItemsIterator(
                                        node,
                                        unresolvedItemHandleTable
                                        .values()
                                        .toArray(
                                                new IVersionableHandle[unresolvedItemHandleTable
                                                                       .size()]), /* fetchLatest */
                                                                       false, /* ascending */
                                                                       true);
                    }
                }
                // Running out of change sets ends the walk. An item counts as a gap only if it has
                // several start states or a single non-absent one; an item whose only start is
                // absent (created inside the suffix) needs no ancestor. handleGap runs whether or
                // not any gap was recorded.
                if (iterator == null
                        || !iterator.hasNext(2048)) {
                    // Didn't find an ancestor...we have gaps.
                    boolean hasGaps = false;
                    for (Map.Entry<UUID, IVersionableHandle> entry : unresolvedItemHandleTable
                            .entrySet()) {
                        UUID itemId = entry.getKey();
                        VItemHistory suffixHistory = (VItemHistory) itemHistoryTable
                                .get(itemId);
                        if (suffixHistory.startStates().size() > 1
                                || (suffixHistory.startStates().size() == 1 && !suffixHistory
                                        .startState().isAbsent())) {
                            // Gap!
                            Set<IVState> beginnings = looseBeginningsTable
                                    .get(itemId);
                            Set<UUID> startStates = new HashSet<UUID>(beginnings
                                    .size());
                            for (IVState s : beginnings) {
                                startStates.add(s.getStateUUID());
                            }
                            collector.addGapInfo(
                                    componentHandle,
                                    itemHandleTable.get(itemId),
                                    startStates);
                            hasGaps = true;
                        }
                    }
                    collector.handleGap(componentHandle);
                    if (hasGaps) {
                        return true;
                    } else {
                        return false;
                    }
                }

                // Active change sets are passed over without prepending; the first closed one
                // switches off the active-walk rule above for all later passes.
                recent = iterator
                        .next(2048);
                if (!recent.getValue().isActive()) { // Prepend ancestor
                    // historical change sets.
                    iteratingThroughActive = false;
                    prependEraToHistorySuffixForAccept(
                            recent.getValue(),
                            itemHistoryTable,
                            rtc);
                }
            }
        } finally {
            if (iterator != null) {
                iterator.close();
            }
        }

        return false;
    }

    /**
     * Accepts the given set of incoming change sets and, for the given baselines or
     * component entries, replaces the component histories of the workspace.
     *
     * @param requestedEntries array of change sets to accept
     *
     * @param baselineOrGraphNodeHandles baselines or component entries to replace
     *            the component histories with
     * @throws TeamRepositoryException
     */
    public static CombinedAcceptResult acceptCombined(
            Workspace workspace,
            int flags,
            SourceWorkspace optionalSourceWorkspace,
            BaselineOrComponentEntry[] baselineOrGraphNodeHandles,
            IChangeSetHandle[] requestedEntries,
            WorkspaceOperationDescriptor operationDescriptor,
            final ScmTransactionContext rtc,
            IRepositoryProgressMonitorHandle repositoryMonitor)
                    throws TeamRepositoryException {

        // Bit 1 of flags selects preflight; bit 0x20 enables reduction of n-way end states into a
        // merge change set.
        final boolean preflight = (flags & 1) != 0;
        boolean reduceNWay = (flags & 0x20) != 0;
        final UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
        // The time dependency is registered before the state-before time is read, so the report's
        // starting point matches what the transaction depends on.
        rtc.addWorkspaceTimeDependency(workspace);
        updateReport.setStateBefore(workspace.getTime());

        // Change sets to close are grouped by component once, so each component's accept or
        // replace closes only its own sets.
        final Map<ComponentHandle, List<ChangeSet>> perComponentChangeSetsToClose = (optionalSourceWorkspace == null) ? Collections
                .<ComponentHandle, List<ChangeSet>> emptyMap()
                : ChangeSetUtils.organizeChangeSetsByComponent(
                        optionalSourceWorkspace.changeSetsToClose);


        Set<UUID> baselineComponentIds = new HashSet<UUID>();
        final ComponentHandle[] components = new ComponentHandle[baselineOrGraphNodeHandles.length];
        Map<ComponentHandle, LightWeightCompareReport> perComponentLocalVsBaseline = new TreeMap<ComponentHandle, LightWeightCompareReport>(
                ItemUtil.itemIdComparator);
        Map<ComponentHandle, LightWeightCompareReport> perComponentRemoteVsBaseline = new TreeMap<ComponentHandle, LightWeightCompareReport>(
                ItemUtil.itemIdComparator);

        // Fills baselineComponentIds, the components array in the same order as
        // baselineOrGraphNodeHandles, and the local-vs-basis and source-vs-basis compare reports;
        // naming one component twice throws.
        buildSyncReports(
                workspace,
                optionalSourceWorkspace,
                baselineOrGraphNodeHandles,
                rtc,
                baselineComponentIds,
                components,
                perComponentLocalVsBaseline,
                perComponentRemoteVsBaseline);

        //
        // 15. Compute a complete set of components mentioned (either as a basis for deliver or as an ingress accept.)
        //
        final Set<UUID> unseenComponentIds = determineUnseenComponentIds(
                requestedEntries,
                baselineComponentIds,
                rtc);

        //
        // 16. Organize the list of ingress change sets (from the previous step) into lists per component.
        //

        //
        // 17. Also compute all entries (the entries to do)
        //
        final Map<ComponentHandle, List<IChangeSetHandle>> perComponentRequestedEntries = new TreeMap<ComponentHandle, List<IChangeSetHandle>>(
                ItemUtil.itemIdComparator);
        final Map<ComponentHandle, List<IChangeSetHandle>> perComponentAllEntries = new TreeMap<ComponentHandle, List<IChangeSetHandle>>(
                ItemUtil.itemIdComparator);
        final Map<ComponentHandle, List<ChangeSet>> perComponentAllowedActive = new TreeMap<ComponentHandle, List<ChangeSet>>(
                ItemUtil.itemIdComparator);
        final Map<IComponentHandle, ComponentEntry> componentEntries = new TreeMap<IComponentHandle, ComponentEntry>(
                ItemUtil.itemIdComparator);

        // After this call unseenComponentIds holds only mentioned components with no entry in the
        // workspace, and every found component has a (possibly empty) requested entry list.
        organizeEntriesByComponent(
                workspace,
                requestedEntries,
                unseenComponentIds,
                perComponentLocalVsBaseline,
                perComponentRemoteVsBaseline,
                perComponentRequestedEntries,
                perComponentAllEntries,
                perComponentAllowedActive,
                componentEntries,
                rtc);

        // Holder array because the delta is set later on and read inside the runnable.
        final IScmDeltaSource[] operandDeltas = new IScmDeltaSource[1];

        // The first mentioned component missing from the workspace aborts before any change is
        // made.
        assertComponentsKnown(unseenComponentIds, rtc);

        final boolean useLca = rtc.service(IInternalScmService.class)
                .isLcaEnabled();

        // The whole per-component merge lives in one runnable so it can either run directly or be
        // handed to the process transaction as its block.
        RepositoryRunnable doAccept = new RepositoryRunnable() {

            public Object run(IProgressMonitor monitor)
                    throws TeamRepositoryException {

                Map<IComponentHandle, HistoryGraphNode> componentToSeedGraphNode = new TreeMap<IComponentHandle, HistoryGraphNode>(
                        ItemUtil.itemIdComparator);
                Map<IComponentHandle, HistoryGraphNode> componentToCurrentGraphNode = new TreeMap<IComponentHandle, HistoryGraphNode>(
                        ItemUtil.itemIdComparator);
                Map<IComponentHandle, BaselineOrComponentEntry> componentToBaseline = new TreeMap<IComponentHandle, BaselineOrComponentEntry>(
                        ItemUtil.itemIdComparator);

                // Seed and current graph nodes are only needed for components being replaced.
                if (baselineOrGraphNodeHandles.length > 0) {
                    buildMapsForReplace(
                            workspace,
                            components,
                            baselineOrGraphNodeHandles,
                            componentToSeedGraphNode,
                            componentToCurrentGraphNode,
                            componentToBaseline,
                            rtc);

                }
                AcceptChangeSetsWithGapsOperation portOperation = null;

                // Components are processed in item id order, since componentEntries is a TreeMap
                // with the item id comparator; cancellation is checked before each one.
                for (ComponentEntry workspaceComponentEntry : componentEntries
                        .values()) {
                    rtc.checkCancelled(repositoryMonitor);
                    Component component = rtc
                            .fetchLatest(workspaceComponentEntry
                                    .getComponent());

                    // The maps are keyed by handles but ordered by item id, so looking them up
                    // with the fetched Component finds the matching handle key.
                    List<ChangeSet> changeSetsToBeClosed = perComponentChangeSetsToClose
                            .get(component);

                    // make sure concurrently delivering does not get lost
                    rtc.addChangeHistoryTimeDependency(workspaceComponentEntry);

                    if (changeSetsToBeClosed == null) {
                        changeSetsToBeClosed = Collections.<ChangeSet> emptyList();
                    }

                    BaselineOrComponentEntry baselineOrGraphNode = componentToBaseline
                            .get(component);

                    // A component with no baseline or entry to replace with is a plain accept of
                    // its requested entries; an empty list skips the component.
                    if (baselineOrGraphNode == null) {
                        /*
                         * If we are not replacing, then simply accept.
                         */

                        List<IChangeSetHandle> entries = perComponentRequestedEntries
                                .get(component);

                        try {
                            if (!entries.isEmpty()) {
                                // Bit 0x40 of flags turns on delete/delete conflict reporting; no
                                // gap collector is passed, so detectGaps creates its own.
                                ItemReportStore itemUpdateReports = acceptIntoComponentSilo(
                                        workspaceComponentEntry,
                                        entries,
                                        optionalSourceWorkspace,
                                        Collections.<ChangeSet> emptyList(),
                                        /* preflight */preflight,/* validateComponent */
                                        true,
                                        (flags & 0x40) != 0,
                                        null,
                                        rtc,
                                        operationDescriptor);

                                itemUpdateReports.addToUpdateReport(updateReport);

                                ScmServiceInternal.updateAfterCommit(updateReport,
                                        workspaceComponentEntry, entries,
                                        preflight, rtc);
                            }
                            continue;
                        } catch (GapException ge) {
                            if (!preflight && !workspace.isStream()
                                    && (flags & 2) != 0) {
                                if (portOperation == null) {
                                    portOperation = new AcceptChangeSetsWithGapsOperation(
                                            rtc,
                                            (IWorkspaceHandle) workspace
                                            .getItemHandle(),
                                            operationDescriptor,
                                            updateReport,
                                            AcceptFlags
                                            .getCurrentPatchHandlingDirective(flags));
                                }
                                portOperation.portChangeSets(workspaceComponentEntry
                                        .getComponent(), entries, ge);
                            } else {
                                throw ge;
                            }
                            // Not a stream. Use gaps...
                            continue;
                        }
                    }

                    // Replace path: the component's history is rebuilt on the new basis with the
                    // requested entries and the workspace's own outgoing change sets applied on
                    // top.
                    LightWeightCompareReport localVsBaselineRpt = perComponentLocalVsBaseline
                            .get(component);

                    /* changes we *know* need to be folded into the re-baseline */
                    Set<UUID> toBeClosedUUIDs = new HashSet<UUID>();

                    for (ChangeSet cs : changeSetsToBeClosed) {
                        toBeClosedUUIDs.add(cs.getItemId());
                    }

                    HistoryGraphNode oldGN = componentToCurrentGraphNode
                            .get(component);

                    Map<UUID, Change> existingActiveChanges = new HashMap<UUID, Change>();

                    // Orders the change sets to apply and fills existingActiveChanges from the
                    // outgoing active sets; change sets already incoming in the basis are left
                    // out.
                    List<IChangeSetHandle> entriesToApply = determineChangeSetsToApply(
                            localVsBaselineRpt,
                            perComponentRequestedEntries.get(component),
                            toBeClosedUUIDs,
                            existingActiveChanges,
                            operationDescriptor,
                            oldGN.getHashIdentifier(),
                            rtc);

                    List<ChangeSet> changeSetsToApply = FetchUtil.fetchAllLatest(
                            entriesToApply, rtc);

                    UpdateReport compareReport = ScmDtoFactory.eINSTANCE.createUpdateReport();

                    HistoryGraphNode seedGN = componentToSeedGraphNode.get(component);

                    // oldConfig is the workspace's current configuration for this component; the
                    // seed configuration comes from the baseline's graph node or from the other
                    // component entry.
                    ConfigurationHandle oldConfig = rtc
                            .getConfigForComponentEntry(workspaceComponentEntry);
                    /*
                     * A read-only transaction must find the configuration.
                     */
                    if (rtc.isReadOnly() && oldConfig == null) {
                        throw new ScmAtomicityException("Configuration is not expected to be null"); //$NON-NLS-1$
                    }
                    ConfigurationHandle basisConfig;
                    if (baselineOrGraphNode.getBaseline() != null) {
                        basisConfig = getBasisConfiguration(
                                seedGN, true, rtc);
                    } else {
                        basisConfig = HistoryGraphUtil
                                .buildConfiguration(
                                        baselineOrGraphNode
                                        .getComponentEntry(),
                                        true, rtc);
                    }
                    Map<UUID, Conflict> conflictMap = ConflictUtils
                            .createConflictMap(workspaceComponentEntry);

                    // The item table combines items of the change sets to apply, every item that
                    // differs between basis and current configuration, and every conflicted item;
                    // compareReport receives those differences.
                    Map<UUID, IVersionableHandle> itemHandleTable = augmentItemHandleWithBasisInfo(
                            component,
                            rtc,
                            changeSetsToApply,
                            compareReport,
                            basisConfig,
                            oldConfig,
                            conflictMap);

                    SelectionTable originalSelections = null;
                    // Selections for outgoing items are captured before the configuration is
                    // replaced, so reduceNWayConflicts compares against the states the workspace
                    // had.
                    if (reduceNWay) {
                        // Gather all selections for outgoing changes for later comparison
                        originalSelections = getSelectionsForOutgoing(rtc, oldConfig, localVsBaselineRpt);
                    }

                    // Only a real run takes the writable entry, overwrites its configuration with
                    // the basis and refreshes the subcomponent cache from the basis selection (or
                    // clears it when the component has no subcomponent file).
                    if (!preflight) {
                        workspaceComponentEntry = rtc
                                .getWorkingCopy(
                                        workspaceComponentEntry,
                                        getOperationKind(operationDescriptor));
                        replaceConfigurationWithNewBasis(oldConfig,
                                basisConfig,
                                baselineOrGraphNode.getBaseline() != null, compareReport,
                                rtc);

                        // Create subcomponent aggregate if needed
                        IVersionableHandle subcomponentFile = SubcomponentUtils
                                .getSubcomponentFileHandle(workspaceComponentEntry
                                        .getComponent());
                        if (subcomponentFile == null) {
                            SubcomponentUtils
                            .updateSubcomponentInfoCacheForStateSelection(
                                    rtc, workspaceComponentEntry, null);
                        } else {
                            Map<UUID, StateSelection> selections = rtc
                                    .retrieveStateSelections(
                                            basisConfig,
                                            Collections
                                            .singletonList(subcomponentFile),
                                            null,
                                            2);
                            StateSelection stateSelection = selections
                                    .get(subcomponentFile.getItemId());
                            SubcomponentUtils
                            .updateSubcomponentInfoCacheForStateSelection(
                                    rtc, workspaceComponentEntry,
                                    stateSelection);
                        }
                    }

                    // Fresh histories are built for the replace; their point states come from the
                    // basis, and the change sets to apply are then appended on top.
                    ItemHistoryMap itemHistoryTable = ItemHistoryMap
                            .createItemHistoryMap(
                                    itemHandleTable,
                                    useLca);
                    ItemReportStore itemReportStore = new ItemReportStore(
                            component,
                            itemHandleTable);

                    // Point states come from the basis configuration.
                    setPointStates(
                            itemHistoryTable,
                            rtc.retrieveStateSelections(
                                    basisConfig,
                                    itemHandleTable.values(),
                                    null,
                                    6));

                    // Active change sets not being closed are appended as active changes, the rest
                    // as ordinary changes.
                    applyChanges(
                            changeSetsToApply,
                            itemHistoryTable,
                            toBeClosedUUIDs);

                    // Ensure we still have ancestor.
                    boolean gapDetected = detectGaps(
                            null,
                            seedGN.getHashIdentifier(),
                            component,
                            itemHandleTable,
                            Collections.<UUID> emptySet(),
                            itemHistoryTable,
                            rtc,
                            operationDescriptor,
                            null);

                    // The walk starts from the seed node with no item treated as active, and uses
                    // its own collector; a gap outside preflight is treated as illegal.
                    if (gapDetected && !preflight) {
                        // Really shouldn't get here. Gap was detected and
                        // operation was not prepared for that case, and it
                        // didn't do an abort
                        throw new IllegalStateException();
                    }

                    // Same state and parent gathering as in acceptIntoChangeHistory, but against
                    // oldConfig and with a default-sized mapping.
                    IVersionablePropertyCache stateMap;

                    stateMap = StateUtils.createVersionableMapping();

                    fetchNewStates(rtc, itemHandleTable, itemHistoryTable,
                            stateMap);
                    Map<UUID, IVersionableHandle> newParentHandles = new HashMap<UUID, IVersionableHandle>(
                            stateMap.size());
                    for (UUID stateId : stateMap.stateIds()) {
                        UUID parentId = stateMap.getParent(stateId);
                        if (parentId != null
                                && !newParentHandles.containsKey(parentId)) {
                            newParentHandles.put(parentId,
                                    (IVersionableHandle) IFolder.ITEM_TYPE
                                    .createItemHandle(
                                            parentId,
                                            null));
                        }
                    }

                    SelectionTable currentStateSelections = new SelectionTable();
                    rtc.retrieveStateSelections(oldConfig, itemHandleTable
                            .values(), currentStateSelections,
                            14);
                    rtc.retrieveStateSelections(oldConfig, newParentHandles
                            .values(), currentStateSelections,
                            6);

                    Map<UUID, ModifiedStateSelection> modifiedStateSelections = new HashMap<UUID, ModifiedStateSelection>(
                            currentStateSelections.size());
                    // N-way reduction only runs in a real run with the flag set and the outgoing
                    // selections captured.
                    if (!preflight && reduceNWay && originalSelections != null) {
                        ChangeSet nWayMerge = reduceNWayConflicts(
                                workspaceComponentEntry,
                                localVsBaselineRpt,
                                originalSelections,
                                itemHandleTable,
                                itemHistoryTable,
                                rtc);
                        if (nWayMerge != null) {
                            // A merge change set would sit on top of history while outgoing active
                            // sets also claim those items, so the two together are refused.
                            if (!existingActiveChanges.isEmpty()) {
                                // Merges will invalidate existing active change
                                // sets
                                throw new TeamRepositoryException(
                                        Messages.getString("AcceptImpl.9")); //$NON-NLS-1$
                            }
                            // The merge is appended to the histories as a closed change and added
                            // to the apply list so updateEra chains a node for it too.
                            applyChanges(Collections.singletonList(nWayMerge),
                                    itemHistoryTable, Collections.<UUID> emptySet());
                            changeSetsToApply.add(nWayMerge);
                        }
                    }

                    HistoryGraphUtil.ConflictHandler conflictHandler;
                    // With bit 0x40, incoming items are those of the requested entries plus the
                    // basis's incoming entries.
                    if ((flags & 0x40) != 0) {
                        Set<UUID> incomingItems = determineIncomingItems(
                                rtc,
                                localVsBaselineRpt,
                                perComponentRequestedEntries.get(component));
                        conflictHandler = new HistoryGraphUtil.ConflictHandlerWithDeleteDeleteConflicts(
                                conflictMap, incomingItems);
                    } else {
                        conflictHandler = new HistoryGraphUtil.ConflictHandler(conflictMap);
                    }

                    // Existing active changes from the outgoing sets take the place of the active
                    // change map used in a plain accept.
                    HistoryGraphUtil.processItemByItem(itemHandleTable,
                            itemHistoryTable,
                            itemReportStore,
                            currentStateSelections,
                            component.getRootFolder().getItemId(),
                            existingActiveChanges,
                            modifiedStateSelections,
                            stateMap,
                            conflictHandler,
                            new HistoryGraphUtil.ExceptionHandler(rtc,
                                    workspace, component, oldConfig),
                                    null);

                    Set<UUID> groupConflictedItemIds = new HashSet<UUID>(
                            conflictHandler.getMarkedAsConflicted());

                    // Uses this class's createEndStateMap rather than the HistoryGraphUtil one
                    // used in a plain accept.
                    List<IVersionableHandle> resolutions = conflictMap.isEmpty() ? Collections
                            .<IVersionableHandle> emptyList()
                            : ConflictUtils.analyzeIncidentalConflictsForResolution(
                                    rtc,
                                    oldConfig,
                                    conflictMap,
                                    createEndStateMap(itemHistoryTable,
                                            itemReportStore,
                                            currentStateSelections,
                                            conflictMap),
                                            stateMap,
                                            currentStateSelections,
                                            groupConflictedItemIds,
                                            component,
                                            modifiedStateSelections,
                                            itemReportStore);

                    /*
                     * Validate the group conflicts.
                     */
                    Set<UUID> existingItems = new HashSet<UUID>(conflictMap
                            .keySet());
                    groupConflictedItemIds.removeAll(existingItems);

                    // As in a plain accept, newly group-conflicted items need write access,
                    // otherwise ConflictsProhibitOperationException is thrown.
                    if (!groupConflictedItemIds.isEmpty()) {
                        IVersionableHandle[] versionables = new IVersionableHandle[groupConflictedItemIds
                                                                                   .size()];
                        int count = 0;
                        for (UUID uuid : groupConflictedItemIds) {
                            versionables[count++] = itemHandleTable.get(uuid);
                        }
                        try {
                            rtc.validateWriteAccess(component, versionables);
                        } catch (VersionablePermissionDeniedException e) {
                            throw new ConflictsProhibitOperationException(
                                    NLS
                                    .bind(
                                            Messages
                                            .getString("AcceptImpl.8"), //$NON-NLS-1$
                                            rtc
                                            .getLoggedInContributor()
                                            .getUserId()),
                                            e);

                        }
                    }

                    FinalizeStateSelectionsOperation op = new FinalizeStateSelectionsOperation(
                            rtc.fetchLatest(component),
                            modifiedStateSelections,
                            oldConfig,
                            currentStateSelections,
                            workspace,
                            rtc);

                    IFinalizedStateSelections finalizedStateSelections = op.run(null);

                    // Reports and state summaries are added in preflight too, so a preflight
                    // returns the same update report a real run would.
                    itemReportStore.addToUpdateReport(updateReport);

                    ScmServiceInternal.internalUpdateConfigurationStateSummaries(
                            updateReport,
                            workspaceComponentEntry,
                            preflight,
                            getOperationKind(operationDescriptor),
                            rtc);

                    // Preflight stops here for this component: no graph nodes, entry replacement,
                    // conflict updates, configuration changes or closing.
                    if (preflight) {
                        continue;
                    }

                    // Chains every change set to apply onto the seed node in order and returns the
                    // new head hash.
                    String graphNode = updateEra(
                            seedGN,
                            changeSetsToApply,
                            toBeClosedUUIDs,
                            workspace,
                            rtc);
                    IBaselineHandle basis = baselineOrGraphNode.getBasis(rtc);
                    IWorkspaceHandle sourceWorkspace = (optionalSourceWorkspace != null) ? optionalSourceWorkspace.workspace
                            : null;
                    // The entry is pointed at the new head, and its basis is the baseline or the
                    // replaced entry's own basis, with the source workspace recorded.
                    WorkspaceUtils.replaceComponentEntry(
                            workspaceComponentEntry,
                            graphNode,
                            (BaselineHandle) basis,
                            false,
                            sourceWorkspace,
                            rtc);

                    ConflictUtils.updateConflicts(workspaceComponentEntry,
                            itemReportStore,
                            resolutions,
                            rtc,
                            getOperationKind(operationDescriptor));

                    applyConfigurationChanges(
                            rtc,
                            oldConfig,
                            finalizedStateSelections);

                    SubcomponentUtils.updateSubcomponentInfoCache(rtc,
                            workspaceComponentEntry, finalizedStateSelections);
                    // Closing follows the rebuild, only for a local source and a non-empty
                    // per-component list.
                    if (!preflight && !changeSetsToBeClosed.isEmpty()
                            && optionalSourceWorkspace != null
                            && !optionalSourceWorkspace.isRemote) {
                        new CloseChangeSetsOperation(
                                optionalSourceWorkspace.workspace,
                                changeSetsToBeClosed,
                                rtc,
                                true,
                                true,
                                HistoricEntry.OperationKind.CLOSE_CHANGE_SET).run(null);

                    }
                }
                // After every component: a stream runs the change-history modification advisors
                // over the deltas computed against the operand delta set up before the runnable
                // ran; a workspace instead runs the shared port operation if any gap was ported.
                if (!preflight) {
                    if (workspace.isStream()) {
                        IScmDeltaSource changeHistoryModificationDeltas = DeltaHelper
                                .getChangeHistoryModificationDeltas(
                                        workspace,
                                        (optionalSourceWorkspace == null) ? null
                                                : optionalSourceWorkspace.workspace,
                                        updateReport,
                                        Collections.singleton(
                                        "com.ibm.team.scm.server.deliver"), //$NON-NLS-1$
                                        rtc,
                                        operandDeltas[0]);

                        ProcessUtils.runAdvisorsFor(
                                "com.ibm.team.scm.service.changehistory.modification", //$NON-NLS-1$
                                workspace, changeHistoryModificationDeltas,
                                ProcessUtils.EMPTY_BLOCK, rtc);
                    } else if (portOperation != null) {
                        portOperation.run(repositoryMonitor);
                    }
                }
                return updateReport;
            }
        };// end RepositoryRunnable

        // A real accept into a stream goes through the process layer: the operand delta is built
        // first and stored in the holder for the runnable, then the runnable runs as the block of
        // the deliver operation with a workspace-ownership override.
        if (!preflight && workspace.isStream()) {
            // over to process land:

            // setup the deltas
            IWorkspaceHandle sourceWs = null;
            if (optionalSourceWorkspace != null) {
                sourceWs = optionalSourceWorkspace.workspace;
            }
            // Only actual baselines are passed to the process layer; component-entry replacements
            // are left out.
            IBaselineHandle[] baselineHandles = getBaselines(baselineOrGraphNodeHandles);
            IScmDeltaSource deliverDelta = DeltaHelper
                    .getChangeHistoryAddOperandDelta(
                            createLegacyProcess(
                                    sourceWs,
                                    workspace,
                                    baselineHandles,
                                    requestedEntries, rtc),
                            workspace, sourceWs, perComponentRequestedEntries,
                            components, baselineHandles, perComponentLocalVsBaseline,
                            Collections.singleton("com.ibm.team.scm.server.deliver"), //$NON-NLS-1$
                            rtc);
            operandDeltas[0] = deliverDelta;
            // The action paths depend on whether any change sets were requested and whether any
            // baselines were given.
            String[] actions = ProcessUtils.computeDeliverActionPaths(
                    requestedEntries.length > 0,
                    baselineHandles.length > 0);
            WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(
                    (AbstractScmService) rtc.getServiceCalled(),
                    workspace,
                    rtc.getServiceCalled().getAuthenticatedContributor(),
                    false);
            IOperationReport report = runInProcessTransaction(
                    workspace,
                    null,
                    "com.ibm.team.scm.server.deliver", //$NON-NLS-1$
                    actions,
                    new String[0],
                    deliverDelta,
                    override,
                    false,
                    doAccept,
                    rtc,
                    repositoryMonitor);
            return new CombinedAcceptResult(updateReport, report);
        } else {
            // Preflight and non-stream accepts run the runnable directly, with no process report.
            doAccept.run(null);
            return new CombinedAcceptResult(updateReport, null);
        }
    }

    /**
     * Collects each item touched by an outgoing change set once (first handle wins) and reads its
     * current selection from the given configuration.
     */
    private static SelectionTable getSelectionsForOutgoing(
            ScmTransactionContext rtc,
            ConfigurationHandle config,
            LightWeightCompareReport compareRpt)
                    throws TeamRepositoryException {

        List<ChangeSet> changeSets = FetchUtil.fetchAllLatest(compareRpt.outgoingEntries(), rtc);
        Map<UUID, IVersionableHandle> items = new HashMap<UUID, IVersionableHandle>();

        for (ChangeSet changeSet : changeSets) {
            for (final Change change : changeSet.changes()) {
                if (!items.containsKey(change.getItem().getItemId())) {
                    items.put(change.getItem().getItemId(), change.getItem());
                }
            }
        }
        SelectionTable table = new SelectionTable();
        rtc.retrieveStateSelections(config, items.values(), table, 2);
        return table;
    }

    /*
     * Determine if a set of local changesets defines n-way states (changes made since the newly delivered set).  If this is the case,
     * then create a new change set which is a merge of the old change sets.
     */
    private static ChangeSet reduceNWayConflicts(
            ComponentEntry entry,
            LightWeightCompareReport localVsBaselineRpt,
            SelectionTable currentStateSelections,
            Map<UUID, IVersionableHandle> itemHandleTable,
            ItemHistoryMap itemHistoryTable,
            ScmTransactionContext rtc)
                    throws TeamRepositoryException {
        // Keep track of all the conflicting states by item
        Map<UUID, Set<UUID>> nWayConflicts = new HashMap<UUID, Set<UUID>>();

        // Now go through all the affected/modified items to see if the pointed to version results in a conflict
        for (UUID itemId : itemHandleTable.keySet()) {

            VItemHistory itemHistory = (VItemHistory) itemHistoryTable.get(itemId);

            // Now get the 'edited' states
            List<IVState> endStates = itemHistory.endStates();

            // if the endstates are more than 2 then we know we have potential n-way conflicts
            if (endStates.size() > 2) { // create a merge change set for outgoing changes that may be conflicting

                Set<UUID> conflicts = nWayConflicts.get(itemId);
                if (conflicts == null) {
                    conflicts = new HashSet<UUID>();
                    nWayConflicts.put(itemId, conflicts);
                }

                for (IVState state : endStates) {
                    conflicts.add(state.getStateUUID());
                }
            }
        }

        // No item with more than two end states means no merge change set; the caller then applies
        // nothing extra.
        if (nWayConflicts.isEmpty()) {
            // No conflicts
            return null;
        }

        Map<UUID, Change> newChanges = new HashMap<UUID, Change>();
        Map<UUID, IVersionableHandle> toFetch = new HashMap<UUID, IVersionableHandle>();
        // Now we should gather up all new changes
        List<ChangeSet> changeSets = FetchUtil.fetchAllLatest(localVsBaselineRpt.outgoingEntries(), rtc);
        for (ChangeSet changeSet : changeSets) {
            for (Change change : changeSet.changes()) {
                UUID itemId = change.item().getItemId();
                Set<UUID> conflictStates = nWayConflicts.get(itemId);

                // If we don't have any conflicting states then this can't be a conflict
                if (conflictStates == null || conflictStates.isEmpty()) {
                    continue;
                }

                UUID currentState = currentStateSelections.getState(itemId);
                UUID afterState;
                if (change.afterState() == null) {
                    afterState = null;
                } else {
                    afterState = change.afterState().getStateId();
                }

                // Either this is the expected version or its not a conflict
                if (equalStates(afterState, currentState)) {
                    continue;
                }

                // If it is a conflict then we add to the merge
                if (conflictStates.contains(afterState)) {
                    Change merge = newChanges.get(itemId);
                    if (merge == null) {
                        merge = ScmFactory.eINSTANCE.createChange();
                        merge.setItem(change.item());
                        merge.setKind(2);
                        merge.setBefore(currentState);
                        merge.setAfter(currentState);
                        newChanges.put(itemId, merge);
                        toFetch.put(currentState,
                                (IVersionableHandle) change.item().getItemType()
                                .createItemHandle(
                                        change.item().getItemId(),
                                        currentState));
                    }
                    MergeState mergeState = ScmFactory.eINSTANCE.createMergeState();
                    mergeState.setState(afterState);
                    mergeState.setKind(2);
                    if (afterState != null) {
                        toFetch.put(afterState,
                                (IVersionableHandle) change.item().getItemType()
                                .createItemHandle(
                                        change.item().getItemId(),
                                        afterState));
                    }
                    merge.getMerges().add(mergeState);
                }
            }
        }

        // Now we are going to have to calculate change kind
        StateMap stateCache = new StateMap();
        // Before, after and merge states are fetched so the change kind calculator can compare
        // their parents, names and content.
        StateUtils.fetchStatesAcrossTypes(toFetch.values(), rtc, stateCache);
        ChangeKindCalculator ckc = new ChangeKindCalculator() {
            @Override
            protected UUID getParent(UUID stateId) {
                return stateCache.getParent(stateId);
            }

            @Override
            protected String getName(UUID stateId) {
                return stateCache.getName(stateId);
            }

            @Override
            protected EObject getEObject(UUID stateId) {
                return (EObject) stateCache.get(stateId);
            }

        };

        // Calculate change kinds
        for (Map.Entry<UUID, Change> changeEntry : newChanges.entrySet()) {
            Change change = changeEntry.getValue();
            change.setKind(ckc.calculateChangeKind(change.item(), change.getBefore(), change.getAfter()));
            for (Object o : change.getMerges()) {
                MergeState state = (MergeState) o;
                state.setKind(ckc.calculateChangeKind(change.item(), state.getState(), change.getAfter()));
            }
        }

        // OK we should have our new change set. Lets update the history graph node
        ChangeSet newChangeSet = ChangeSetUtils.createNewChangeSet(rtc, entry.getComponent());
        newChangeSet.setComment(Messages.getString("AcceptImpl.10")); //$NON-NLS-1$
        newChangeSet.changes().addAll(newChanges.values());

        // A node for the merge is created and a historic entry recorded while the entry points at
        // it; the entry is then set back to the old node, since updateEra chains the change set
        // again later.
        HistoryGraphNode currentNode = rtc.fetchHistoryGraphNode(entry.getHistoryGraphNode());
        HistoryGraphNode newNode = rtc.createGraphNode(newChangeSet, currentNode);
        entry.setHistoryGraphNode(newNode.getHashIdentifier());
        rtc.createHistoricBasisEntry(entry, HistoricEntry.OperationKind.CREATE_CHANGE_SET);
        entry.setHistoryGraphNode(currentNode.getHashIdentifier());

        return newChangeSet;
    }

    /*
     * Check if 2 states are equal.
     */
    private static boolean equalStates(UUID afterState, UUID currentState) {
        if (afterState == null) {
            if (afterState == currentState) {
                return true;
            } else {
                return false;
            }
        }

        if (currentState != null) {
            return afterState.equals(currentState);
        }
        return false;
    }

    /**
     * Runs block inside a process-advised operation on the fully fetched target item, with the
     * given actions and override; a secondary process area and its action paths are set only when
     * newArea is non-null. Returns the report produced by processExec.
     */
    protected static IOperationReport runInProcessTransaction(
            IItemHandle targetHandle,
            IProcessArea newArea,
            String operationId,
            String[] actions,
            String[] targetActions,
            Object operationData,
            ProcessOverride override,
            boolean readOnly,
            RepositoryRunnable block,
            ScmTransactionContext rtc,
            IRepositoryProgressMonitorHandle repoMonitor)
                    throws TeamRepositoryException {
        IProcessServerService processService = (IProcessServerService) rtc
                .getServiceCalled().getService(IProcessServerService.class);
        IRepositoryItemService itemService = (IRepositoryItemService) rtc
                .getServiceCalled().getService(IRepositoryItemService.class);
        IContributorHandle authenticatedContributor = rtc.getServiceCalled()
                .getAuthenticatedContributor();
        IItem target = itemService.fetchItem(targetHandle,
                IRepositoryItemService.COMPLETE);
        RunnableAdvisableOperation operation = new ServerAdvisableOperation(
                rtc.getServiceCalled(),
                processService,
                itemService,
                (IScmQueryService) rtc.getServiceCalled().getService(
                        IScmQueryService.class),
                        authenticatedContributor, operationId,
                        operationData, target);
        operation.setBlock(block);
        operation.setAction(actions);
        operation.setProcessOverride(override);
        if (null != newArea) {
            operation.setSecondaryProcessAreas(new IProcessArea[] { newArea });
            operation.setSecondaryActionPaths(targetActions);
        }
        return operation.processExec();
    }

    /**
     * Builds the data the process layer receives for a deliver: a proxy rooted at the repository
     * root item, the latest source (null when there is none) and target workspaces, the baselines
     * and the requested change sets.
     */
    private static LegacyDeliverOperationData createLegacyProcess(
            IWorkspaceHandle source, IWorkspaceHandle target,
            IBaselineHandle[] baselineHandles,
            IChangeSetHandle[] outgoingChangeSetHandles, ScmTransactionContext rtc)
                    throws TeamRepositoryException {
        IProcessServerService processService = (IProcessServerService) rtc
                .getServiceCalled().getService(IProcessServerService.class);
        IRepositoryItemService itemService = rtc.getServiceCalled()
                .getRepositoryItemServiceForScm();
        IContributorHandle authenticatedContributor = rtc.getServiceCalled()
                .getAuthenticatedContributor();

        ServerProcessProxy proxy = new ServerProcessProxy(itemService
                .getRepositoryRoot().getItemId(), rtc.getServiceCalled(),
                processService,
                itemService, (IScmQueryService) rtc.getServiceCalled()
                .getService(IScmQueryService.class),
                authenticatedContributor);
        return new LegacyDeliverOperationData(proxy,
                (source == null) ? null : rtc.fetchLatest(source),
                        rtc.fetchLatest(target),
                        baselineHandles, outgoingChangeSetHandles);

    }

    /**
     * Prepares the selection changes that turn the current configuration into the seed
     * configuration while keeping locks. Items whose new state is absent become deletions, or
     * updates carrying only the lock when locked; items with a new state take the seed's selection
     * as an addition or update. Locked items not in the report are re-added. The configuration is
     * then overwritten with the seed and these changes recorded.
     */
    private static void replaceConfigurationWithNewBasis(
            ConfigurationHandle config, ConfigurationHandle seedConfig,
            boolean mayFormBasis, UpdateReport compareReport, ScmTransactionContext rtc)
                    throws TeamRepositoryException {

        List<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>(
                compareReport.getUpdates().size());
        final List<StateSelection> deletions = new ArrayList<StateSelection>();
        final List<StateSelection> additions = new ArrayList<StateSelection>();
        final List<StateSelection> updates = new ArrayList<StateSelection>();

        /*
         * Here we have to do a lot of careful selection of values coming from 2 different sources.
         */

        Map<UUID, StateSelection> lockedSelections;
        lockedSelections = rtc.retrieveStateSelectionsForLockedItems(config);

        for (IItemUpdateReport r : compareReport.getUpdates()) {
            IVersionableHandle item = r.item();
            UUID itemId = item.getItemId();
            if (r.getNewCurrentState() != null) {
                toFetch.add(r.getNewCurrentState());
            } else {
                // Removing from lockedSelections marks the lock as handled, so only locks of items
                // not in the compare report remain for the loop below.
                StateSelection ss = lockedSelections.remove(itemId);
                StateSelection sel = ScmFactory.eINSTANCE.createStateSelection();
                sel.setItem(item);

                if (ss == null) {
                    deletions.add(sel);
                } else {
                    sel.setLockedBy(ss.getLockedBy());
                    updates.add(sel);
                }
            }
        }

        final Map<UUID, StateSelection> sels = rtc.retrieveStateSelections(seedConfig,
                toFetch, /* not fetching VERSIONABLES */null, 2);
        // The list is no longer needed once the seed selections are fetched.
        toFetch = null;

        for (IItemUpdateReport r : compareReport.getUpdates()) {
            if (r.getNewCurrentState() != null) {
                UUID itemId = r.getNewCurrentState().getItemId();
                StateSelection sel = sels.get(itemId);

                lockedSelections.remove(itemId);

                if (r.getPreviousState() == null) {
                    additions.add(sel);
                } else {
                    updates.add(sel);
                }
            }
        }
        for (StateSelection sel : lockedSelections.values()) {
            if (sel.getState() == null) {
                additions.add(sel);
            } else {
                updates.add(sel);
            }
        }
        rtc.overwriteConfiguration(config,
                seedConfig, true);

        rtc.addConfigurationChanges(config,
                new IFinalizedStateSelections() {
            public Collection<StateSelection> getAdditions() {
                return additions;
            }

            public Collection<StateSelection> getDeletions() {
                return deletions;
            }

            public Collection<StateSelection> getModifications() {
                return updates;
            }
        });
    }

    /**
     * Fills compareReport with differences between seed and old configuration, then returns a
     * table of items from the change sets to apply, plus differing items, plus conflicted items;
     * when an item appears twice, the first handle found is kept.
     */
    private static Map<UUID, IVersionableHandle> augmentItemHandleWithBasisInfo(
            Component component,
            ScmTransactionContext rtc,
            List<ChangeSet> changeSetsToApply,
            UpdateReport compareReport,
            ConfigurationHandle seedConfig,
            ConfigurationHandle oldConfig,
            Map<UUID, Conflict> conflictMap)
                    throws TeamRepositoryException {
        /*
         * All state changes (from configuration comparison) plus the items
         * of the change sets and conflicts.
         */
        ConfigurationUtils.compareChangeHistoryConfigurations(component,
                seedConfig, oldConfig, compareReport, rtc);

        Map<UUID, IVersionableHandle> itemHandleTable = ConfigUtil
                .affectedItemsMap(changeSetsToApply);

        for (IItemUpdateReport iur : compareReport.getUpdates()) {
            IVersionableHandle item = iur.item();
            UUID itemId = item.getItemId();
            if (!itemHandleTable.containsKey(itemId)) {
                itemHandleTable.put(itemId, item);
            }
        }
        for (Conflict c : conflictMap.values()) {
            IVersionableHandle item = c.getVersionable();
            UUID itemId = item.getItemId();
            if (!itemHandleTable.containsKey(itemId)) {
                itemHandleTable.put(itemId, item);
            }
        }
        return itemHandleTable;
    }

    /**
     * Orders the change sets to apply on top of the basis. Ids already incoming in the basis are
     * skipped. For history harmonization, requested sets come before closed outgoing ones;
     * otherwise requested sets are first checked against the current history, then closed outgoing
     * sets come first. Active outgoing sets are always last. Example: outgoing [O1 closed, O2
     * active], requested [R] gives [O1, R, O2] for a normal accept.
     */
    protected static List<IChangeSetHandle> determineChangeSetsToApply(
            LightWeightCompareReport localVsBaselineRpt,
            List<IChangeSetHandle> requestedEntries,
            Set<UUID> toBeClosed,
            Map<UUID, Change> existingActiveChanges,
            WorkspaceOperationDescriptor op,
            String historyGraphNode,
            ScmTransactionContext rtc)
                    throws TeamRepositoryException {
        if (localVsBaselineRpt == null || requestedEntries == null
                || rtc == null) {
            throw new IllegalArgumentException();
        }
        // Outgoing handles are put after requested ones, so for a shared id the outgoing handle is
        // returned.
        Map<UUID, IChangeSetHandle> entryMap = new HashMap<UUID, IChangeSetHandle>();
        for (IChangeSetHandle e : requestedEntries) {
            entryMap.put(e.getItemId(), e);
        }
        for (IChangeSetHandle e : localVsBaselineRpt.outgoingEntries()) {
            entryMap.put(e.getItemId(), e);
        }
        Set<UUID> encountered = new HashSet<UUID>();
        // The active content is taken from the outgoing change sets only.
        List<ChangeSet> activeChangeSets = new ArrayList<ChangeSet>();
        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>();
        List<ChangeSet> outgoing = FetchUtil.fetchAllLatest(
                localVsBaselineRpt.outgoingEntries(), rtc);
        List<ChangeSet> additionalRequestedChangeSets = FetchUtil.fetchAllLatest(
                requestedEntries, rtc);

        // We also need to mark all change sets we will touch as being touched.
        for (IChangeSetHandle cs : localVsBaselineRpt.incomingEntries()) {
            encountered.add(cs.getItemId());
        }
        // Order here MAY be important...
        if (op instanceof HarmonizeHistoryOperationDescriptor) {
            // always take the new incoming entries and add them first.
            determineRequested(toBeClosed, entryMap, encountered, result,
                    additionalRequestedChangeSets);
            determineOutgoing(existingActiveChanges, entryMap, encountered,
                    activeChangeSets, result, outgoing);
        } else {
            checkForDuplicatesInHistory(historyGraphNode,
                    additionalRequestedChangeSets, op, rtc);
            determineOutgoing(existingActiveChanges, entryMap, encountered,
                    activeChangeSets, result, outgoing);
            determineRequested(toBeClosed, entryMap, encountered, result,
                    additionalRequestedChangeSets);
        }
        for (ChangeSet cs : activeChangeSets) {
            result.add(entryMap.get(cs.getItemId()));
        }
        return result;

    }

    /**
     * Collects ids of items touched by the requested change sets and by the basis's incoming
     * change sets; the delete/delete conflict handler takes these as the incoming items.
     */
    private static Set<UUID> determineIncomingItems(ScmTransactionContext rtc,
            LightWeightCompareReport localVsBaselineRpt,
            List<IChangeSetHandle> incomingChangeSets) throws TeamRepositoryException {
        List<IChangeSetHandle> changeSetsToFetch = new ArrayList<IChangeSetHandle>();
        for (IChangeSetHandle e : incomingChangeSets) {
            changeSetsToFetch.add(e);
        }
        for (IChangeSetHandle e : localVsBaselineRpt.incomingEntries()) {
            changeSetsToFetch.add(e);
        }
        List<ChangeSet> changeSetsToApply = FetchUtil.fetchAllLatest(changeSetsToFetch, rtc);
        Set<UUID> result = new HashSet<UUID>();
        for (ChangeSet changeSet : changeSetsToApply) {
            for (Object o : changeSet.changes()) {
                result.add(((Change) o).getItem().getItemId());
            }
        }
        return result;
    }

    /**
     * Adds each requested set not seen yet; a requested active set that is not being closed
     * throws, since only outgoing sets may stay active on a replace.
     */
    private static void determineRequested(Set<UUID> toBeClosed,
            Map<UUID, IChangeSetHandle> entryMap, Set<UUID> encountered,
            List<IChangeSetHandle> result, List<ChangeSet> additionalRequestedChangeSets)
                    throws TeamRepositoryException {
        for (ChangeSet cs : additionalRequestedChangeSets) {
            if (!encountered.contains(cs.getItemId())) {
                if (cs.isActive() && !toBeClosed.contains(cs.getItemId())) {
                    throw ChangeSetUtils.ACTIVE_CHANGE_SETS
                    .createException(Messages.getString("AcceptImpl.5"),
                            cs);
                }
                result.add(entryMap.get(cs.getItemId()));
                encountered.add(cs.getItemId());
            }
        }
    }

    /**
     * Closed outgoing sets not seen yet go straight into the result; active ones are held back to
     * be appended last, and their changes are recorded per item, later sets overwriting earlier
     * ones.
     */
    private static void determineOutgoing(
            Map<UUID, Change> existingActiveChanges,
            Map<UUID, IChangeSetHandle> entryMap, Set<UUID> encountered,
            List<ChangeSet> activeChangeSets, List<IChangeSetHandle> result,
            List<ChangeSet> outgoing) {
        for (ChangeSet cs : outgoing) {
            if (!encountered.contains(cs.getItemId())) {
                if (cs.isActive()) {
                    activeChangeSets.add(cs);
                    // Record the changes of the outgoing active change sets.
                    for (Change c : cs.getChanges()) {
                        existingActiveChanges.put(c.getItem().getItemId(), c);
                    }
                } else {
                    encountered.add(cs.getItemId());
                    result.add(entryMap.get(cs.getItemId()));
                }
            }
        }
    }

    /**
     * Chains a node for each change set onto predecessor in list order and returns the last hash.
     * Active sets being closed get a node from a bare id handle; all others from the full change
     * set. Example: seed S, [A, B] gives S→A→B and returns B's hash.
     */
    protected static String updateEra(
            HistoryGraphNode predecessor,
            List<ChangeSet> toApply,
            Set<UUID> toBeClosed,
            Workspace workspace,
            ScmTransactionContext rtc)
                    throws TeamRepositoryException {

        if (rtc == null || toApply == null || predecessor == null) {
            throw new IllegalArgumentException();
        }

        for (ChangeSet cs : toApply) {
            if (cs.isActive() && toBeClosed.contains(cs.getItemId())) {
                IChangeSetHandle csh = (IChangeSetHandle) IChangeSet.ITEM_TYPE
                        .createItemHandle(cs.getItemId(), null);
                predecessor = rtc.createGraphNodeFromStateHandle(csh, predecessor);
            } else {
                predecessor = rtc.createGraphNode(cs, predecessor);
            }
        }
        return predecessor.getHashIdentifier();
    }

    /**
     * Records the finalized selections on the configuration.
     */
    protected static void applyConfigurationChanges(ScmTransactionContext rtc,
            ConfigurationHandle newConfig,
            IFinalizedStateSelections finalizedStateSelections)
                    throws TeamRepositoryException {
        rtc.addConfigurationChanges(newConfig, finalizedStateSelections);
    }

    /**
     * Every item touched by these change sets must already have a suffix in the table. Active sets
     * not being closed are appended as active changes, everything else as ordinary changes.
     */
    protected static void applyChanges(List<ChangeSet> changeSets,
            Map<UUID, VItemHistory> itemHistoryTable, Set<UUID> toBeClosed) {
        for (ChangeSet cs : changeSets) {
            for (Iterator i = cs.changes().iterator(); i.hasNext();) {
                Change change = (Change) i.next();
                UUID itemId = change.getItem().getItemId();
                VItemHistory suffix = itemHistoryTable.get(itemId);
                IVChange ch = ScmServiceInternal.convertChange(cs, change);
                if (cs.isActive() && !toBeClosed.contains(cs.getItemId())) {
                    suffix.appendActiveChange(ch);
                } else {
                    suffix.appendChange(ch);
                }
            }
        }
    }

    /**
     * Every history must have a basis selection; a null selected state becomes a point state built
     * from null.
     */
    protected static void setPointStates(
            Map<UUID, VItemHistory> itemHistoryTable,
            Map<UUID, StateSelection> basisSelections) {
        for (Map.Entry<UUID, VItemHistory> e : itemHistoryTable.entrySet()) {
            UUID itemId = e.getKey();
            VItemHistory suffix = e.getValue();
            StateSelection ss = basisSelections.get(itemId);
            suffix.setPointState(new UUState(ss.getState()));
        }
    }

    /**
     * Reads the configuration for an existing graph node without creating one.
     */
    protected static ConfigurationHandle getBasisConfiguration(
            HistoryGraphNode basisGN, boolean knownToBeSane,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        return HistoryGraphUtil.buildConfiguration(
                /* create */false,
                basisGN.getHashIdentifier(), knownToBeSane, rtc);
    }

    /**
     * Only the first missing component is named in the exception.
     */
    protected static void assertComponentsKnown(Set<UUID> unseenComponentIds,
            ScmTransactionContext rtc)
                    throws TeamRepositoryException {
        if (!unseenComponentIds.isEmpty()) {
            UUID componentId = unseenComponentIds.iterator().next();

            throw new TeamRepositoryException(NLS.bind(Messages
                    .getString("AcceptImpl.6"), ComponentUtils //$NON-NLS-1$
                    .nameTag((IComponentHandle) IComponent.ITEM_TYPE
                            .createItemHandle(componentId, null), rtc)));
        }
    }

    /**
     * Fetches requested change sets in pages of 2048 and adds each one's component to the baseline
     * component ids. Example: 5000 handles are fetched as 2048, 2048 and 904.
     */
    protected static Set<UUID> determineUnseenComponentIds(
            IChangeSetHandle[] requestedEntries,
            Set<UUID> baselineComponentIds,
            ScmTransactionContext rtc)
                    throws TeamRepositoryException {

        /*
         * 15. Compute a complete set of components mentioned (either as a basis
         * for deliver or as an ingress accept.)
         */
        // Fetch in pages.
        List<IChangeSetHandle> toFetch = new ArrayList<IChangeSetHandle>(
                requestedEntries.length);
        Set<UUID> unseenComponentIds = new HashSet<UUID>(baselineComponentIds);

        for (int i = 0; i < requestedEntries.length; ++i) {
            toFetch.add(requestedEntries[i]);
        }
        int left = toFetch.size();
        int i = 0;
        while (left > 0) {
            int from = i
                    * 2048;
            int size = Math
                    .min(
                            2048
                            , left);
            List<ChangeSet> cs = rtc.fetchLatest(toFetch.subList(from, from
                    + size));
            for (ChangeSet changeSet : cs) {
                unseenComponentIds.add(changeSet.getComponent().getItemId());
            }
            left -= size;
            ++i;
        }
        return unseenComponentIds;
    }

    /**
     * Registers each baseline or entry under its component and builds the local-vs-basis report,
     * plus a source-vs-basis report when a local source workspace is given.
     */
    protected static void buildSyncReports(
            Workspace workspace,
            SourceWorkspace optionalSourceWorkspace,
            BaselineOrComponentEntry[] baselinesOrEras,
            ScmTransactionContext rtc,
            Set<UUID> baselineComponentIds,
            ComponentHandle[] components,
            Map<ComponentHandle, LightWeightCompareReport> perComponentLocalVsBaseline,
            Map<ComponentHandle, LightWeightCompareReport> perComponentRemoteVsBaseline)
                    throws TeamRepositoryException {

        for (int i = 0; i < baselinesOrEras.length; ++i) {
            BaselineOrComponentEntry entry = baselinesOrEras[i];
            ComponentHandle component = (ComponentHandle) entry
                    .getComponent(rtc);

            // A second baseline or entry for the same component would make the replace ambiguous,
            // so it is rejected.
            if (!baselineComponentIds.add(component.getItemId())) {
                throw new TeamRepositoryException(new IllegalArgumentException(
                "Only one baseline or era per component may be specified")); //$NON-NLS-1$
            }
            components[i] = component;
            perComponentLocalVsBaseline.put(component,
                    WorkspaceUtils.compareToBaselineOrEraAsEntries(workspace,
                            entry, rtc));
            if (optionalSourceWorkspace != null
                    && !optionalSourceWorkspace.isRemote) {
                perComponentRemoteVsBaseline.put(component, WorkspaceUtils
                        .compareToBaselineOrEraAsEntries(
                                optionalSourceWorkspace.workspace, entry, rtc));
            }
        }
    }

    /**
     * For each mentioned component present in the workspace, removes it from unseenComponentIds,
     * records the entry and collects the requested handles whose change set is in that component,
     * fetching each requested change set again for every component. It also lists all entries and
     * every local outgoing change set as allowed active.
     */
    protected static void organizeEntriesByComponent(
            IWorkspaceHandle workspace,
            IChangeSetHandle[] requestedEntries,
            Set<UUID> unseenComponentIds,
            Map<ComponentHandle, LightWeightCompareReport> perComponentLocalVsBaseline,
            Map<ComponentHandle, LightWeightCompareReport> perComponentRemoteVsBaseline,
            Map<ComponentHandle, List<IChangeSetHandle>> perComponentRequestedEntries,
            Map<ComponentHandle, List<IChangeSetHandle>> perComponentAllEntries,
            Map<ComponentHandle, List<ChangeSet>> perComponentAllowedActive,
            Map<IComponentHandle, ComponentEntry> componentEntries,
            ScmTransactionContext rtc)
                    throws TeamRepositoryException {

        Set<UUID> requestedIds = new HashSet<UUID>();

        for (IChangeSetHandle csh : requestedEntries) {
            requestedIds.add(csh.getItemId());
        }

        List<IComponentHandle> components = new ArrayList<IComponentHandle>(
                unseenComponentIds.size());

        for (UUID id : unseenComponentIds) {
            components.add((IComponentHandle) IComponent.ITEM_TYPE
                    .createItemHandle(id, null));
        }
        Collection<ComponentEntry> entries = WorkspaceUtils
                .findComponentEntriesForComponentsInWorkspace(workspace,
                        components, rtc);
        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            ComponentEntry workspaceComponentEntry = (ComponentEntry) iter
                    .next();
            ComponentHandle component = (ComponentHandle) workspaceComponentEntry
                    .getComponent();
            unseenComponentIds.remove(component.getItemId());
            componentEntries.put(component, workspaceComponentEntry);
            perComponentRequestedEntries.put(component,
                    new ArrayList<IChangeSetHandle>());
            for (int i = 0; i < requestedEntries.length; i++) {
                ComponentHandle entryComponent = null;
                ChangeSet changeSet = rtc.fetchLatest(requestedEntries[i]);
                entryComponent = (ComponentHandle) changeSet.getComponent();
                if (entryComponent.sameItemId(component)) {
                    List<IChangeSetHandle> l = perComponentRequestedEntries
                            .get(component);
                    l.add(requestedEntries[i]);
                    perComponentRequestedEntries.put(component, l);
                }
            }
            LightWeightCompareReport localVsBaseline = perComponentLocalVsBaseline
                    .get(component);
            perComponentAllEntries.put(component,
                    new ArrayList<IChangeSetHandle>());
            perComponentAllowedActive.put(component, new ArrayList<ChangeSet>());
            // Without a local-vs-basis report, all requested entries are the full entry list.
            if (localVsBaseline == null) {
                // Against a logically null baseline - everything requested
                // is incoming.
                perComponentAllEntries.put(component, perComponentRequestedEntries.get(component));
            } else {
                LightWeightCompareReport remoteVsBaseline = perComponentRemoteVsBaseline
                        .get(component);

                // Source outgoing sets are kept when the target also has them outgoing or they
                // were requested; local outgoing sets the source does not have are then added as
                // copies.
                if (remoteVsBaseline != null) {
                    // Remote outgoing change sets that are also local outgoing
                    // or were requested.
                    for (IChangeSetHandle changeSet : remoteVsBaseline
                            .outgoingEntries()) {
                        if (HistoryGraphUtil.changeSetInEntryList(changeSet,
                                localVsBaseline.outgoingEntries())
                                || requestedIds.contains(changeSet.getItemId())) {
                            List<IChangeSetHandle> l = perComponentAllEntries
                                    .get(component);
                            l.add(changeSet);
                            perComponentAllEntries.put(component, l);
                        }
                    }
                }

                // Local outgoing change sets.

                for (IChangeSetHandle changeSet : localVsBaseline
                        .outgoingEntries()) {
                    if (remoteVsBaseline == null
                            || !HistoryGraphUtil.changeSetInEntryList(
                                    changeSet, remoteVsBaseline
                                    .outgoingEntries())) {
                        List<IChangeSetHandle> l = perComponentAllEntries
                                .get(component);
                        perComponentAllEntries.get(component).add(
                                (IChangeSetHandle) EcoreUtil.copy((EObject) changeSet));
                        perComponentAllEntries.put(component, l);
                    }
                    List<ChangeSet> l = perComponentAllowedActive
                            .get(component);
                    l.add(rtc.fetchLatest(changeSet));
                    perComponentAllowedActive.put(component, l);
                }
            }
        }
    }

    /**
     * Basis incoming entries come first, then the requested ones; either argument may be null.
     */
    protected static List<IChangeSetHandle> incomingEntriesForCombined(
            List<IChangeSetHandle> requestedEntries,
            LightWeightCompareReport lightWeightCompareReport)
                    throws TeamRepositoryException {
        List<IChangeSetHandle> incomingEntries = new ArrayList<IChangeSetHandle>();
        if (lightWeightCompareReport != null) {
            incomingEntries.addAll(lightWeightCompareReport.incomingEntries());
        }
        if (requestedEntries != null) {
            incomingEntries.addAll(requestedEntries);
        }

        return incomingEntries;
    }

    /**
     * Prepends each change of a historic change set to its item's suffix with no change set id, so
     * an era found during the walk becomes part of the history to merge.
     */
    protected static void prependEraToHistorySuffixForAccept(IChangeSet cs,
            ItemHistoryMap result, ScmTransactionContext rtc)
                    throws TeamRepositoryException {
        List<Change> changes = cs.changes();
        for (Change change : changes) {
            UUID itemId = change.getItem().getItemId();
            IVChange convertChange = ScmServiceInternal.convertChange(null,
                    change);
            VItemHistory suffixHistory = (VItemHistory) result.get(itemId);
            suffixHistory.prependChange(convertChange);
        }
    }

    /**
     * Wraps each baseline; a null element throws IllegalArgumentException.
     */
    public static BaselineOrComponentEntry[] createBaselineOrGraphNodes(
            Baseline[] baselines) {
        BaselineOrComponentEntry[] result = new BaselineOrComponentEntry[baselines.length];
        int i = 0;
        for (Baseline b : baselines) {
            result[i++] = new BaselineOrComponentEntry(b);
        }
        return result;
    }

    /**
     * Returns only the entries that name a baseline, in order; component-entry entries are
     * dropped.
     */
    public static IBaselineHandle[] getBaselines(
            BaselineOrComponentEntry[] eras) {
        List<IBaselineHandle> bh = new ArrayList<IBaselineHandle>();
        for (BaselineOrComponentEntry bogn : eras) {
            if (bogn.getBaseline() != null) {
                bh.add(bogn.getBaseline());
            }
        }
        return bh.toArray(new IBaselineHandle[bh.size()]);
    }

    /**
     * components and baselineOrGraphNodes are parallel arrays. Every component must be in the
     * workspace, otherwise the first missing one is reported. Each component then maps to its seed
     * graph node, its baseline or entry, and the graph node of its current workspace entry.
     */
    private static void buildMapsForReplace(
            IWorkspaceHandle workspace,
            IComponentHandle[] components,
            BaselineOrComponentEntry[] baselineOrGraphNodes,
            Map<IComponentHandle, HistoryGraphNode> componentToParallelSeedGraphNode,
            Map<IComponentHandle, HistoryGraphNode> componentToCurrentGraphNode,
            Map<IComponentHandle, BaselineOrComponentEntry> componentToBaseline,
            ScmTransactionContext rtc)
                    throws TeamRepositoryException {

        Collection<ComponentEntry> wce = WorkspaceUtils
                .findComponentEntriesForComponentsInWorkspace(workspace,
                        Arrays.asList(components), rtc);

        /* Also make sure all these components are in the workspace */
        Map<UUID, ComponentEntry> componentMap = new HashMap<UUID, ComponentEntry>();
        Map<UUID, IComponentHandle> componentsMissing = new HashMap<UUID, IComponentHandle>();
        for (IComponentHandle c : components) {
            componentsMissing.put(c.getItemId(), c);
        }
        for (ComponentEntry ce : wce) {
            componentMap.put(ce.getComponent().getItemId(), ce);
            componentsMissing.remove(ce.getComponent().getItemId());
        }
        if (!componentsMissing.isEmpty()) {
            ComponentUtils.throwNotInWorkspaceException(componentsMissing
                    .values().iterator().next(), rtc);
        }
        componentsMissing = null;

        for (int i = 0; i < components.length; ++i) {
            BaselineOrComponentEntry bogn = baselineOrGraphNodes[i];

            HistoryGraphNode gn = rtc.fetchHistoryGraphNode(bogn
                    .getGraphNode(rtc));
            componentToParallelSeedGraphNode.put(components[i], gn);
            componentToBaseline.put(components[i], bogn);
            ComponentEntry ce = componentMap.get(components[i].getItemId());

            componentToCurrentGraphNode.put(components[i], rtc.fetchHistoryGraphNode(ce
                    .getHistoryGraphNode()));
        }
    }

    /**
     * Gives each currently selected item its possible end states: the reported selected state when
     * the item has a report; otherwise the conflict's selected contributor state, plus the
     * proposed state if incidental; otherwise the current state. A conflicted item with a report
     * and an unambiguous history is marked merged. Incidental conflicts for items without a
     * selection are added after.
     */
    public static EndStateMapping createEndStateMap(ItemHistoryMap itemHistories,
            ItemReportStore itemReportPieces,
            SelectionTable currentStateSelections,
            Map<UUID, Conflict> existingConflicts) {
        EndStateMapping result = new EndStateMapping();

        for (Map.Entry<UUID, StateSelection> e : currentStateSelections
                .entrySet()) {
            UUID itemId = e.getKey();
            Set<UUID> endStates = new HashSet<UUID>(2);
            Conflict c = existingConflicts.get(itemId);
            VItemHistory h = (VItemHistory) itemHistories.get(itemId);
            if (itemReportPieces.containsKey(itemId)) {
                endStates.add(itemReportPieces.getSelectedCurrent(itemId));
            } else if (c != null) {
                // Resolved or unresolved group conflict.
                endStates.add(c.getSelectedContributorStateId());
                if (c.isIncidental()) {
                    endStates.add(ConflictUtils.getProposedStateForIncidental(c));
                }
            } else {
                endStates.add(e.getValue().getState());
            }
            if ((h != null) && c != null && itemReportPieces.containsKey(itemId)
                    && !h.isAmbiguous()) {
                // A conflicted item with an unambiguous history is merged.
                result.setMerged(itemId);
            }
            result.put(itemId, endStates);
        }
        // In partial sync, items may have resolved themselves during the
        // acceptance phase. Consider them later end states for later
        // group conflict detection purposes.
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
     * Merges patch state changes into one component without committing anything. It builds
     * suffixes from the state changes, fetches states and selections, runs the item-by-item merge
     * with no active changes, and analyses incidental conflicts when some exist; the reports are
     * returned.
     */
    public static ItemReportStore prepareUpdateReportStoreForPatch(
            UUID patchId,
            ComponentEntry entry,
            IVersionableChangeInput[] versionableStateChanges,
            WorkspaceOperationDescriptor operation,
            GapInfoCollector collector,
            ScmTransactionContext rtc)
                    throws TeamRepositoryException {

        ConfigurationHandle configHandle = rtc
                .getConfigForComponentEntry(entry);
        IComponentHandle componentHandle = entry.getComponent();
        IWorkspaceHandle workspaceHandle = entry.getWorkspace();

        List<Conflict> conflicts = entry.getConflicts();

        Map<UUID, Change> activeChangeMap = new HashMap<UUID, Change>();

        Map<UUID, IVersionableHandle> affectedItemHandles = new HashMap<UUID, IVersionableHandle>();

        for (IVersionableChangeInput vsc : versionableStateChanges) {
            affectedItemHandles.put(vsc.getVersionable().getItemId(), vsc
                    .getVersionable());
        }
        ItemHistoryMap itemHistories = computeItemHistorySuffixesForPatch(
                patchId,
                entry,
                affectedItemHandles,
                versionableStateChanges,
                conflicts,
                activeChangeMap,
                rtc,
                operation,
                collector);

        ItemReportStore itemUpdateReportPieces = new ItemReportStore(
                componentHandle, affectedItemHandles);
        IVersionablePropertyCache stateMap;

        stateMap = StateUtils.createVersionableMapping((int) (itemHistories.size() / 0.75));

        fetchNewStates(rtc, affectedItemHandles, itemHistories, stateMap);
        Map<UUID, IVersionableHandle> newParentHandles = new HashMap<UUID, IVersionableHandle>(
                stateMap.size());
        for (UUID stateId : stateMap.stateIds()) {
            UUID parentId = stateMap.getParent(stateId);
            if (parentId != null && !newParentHandles.containsKey(parentId)) {
                newParentHandles.put(parentId,
                        (IVersionableHandle) IFolder.ITEM_TYPE
                        .createItemHandle(parentId, null));
            }
        }

        SelectionTable currentStateSelections = new SelectionTable();
        rtc.retrieveStateSelections(configHandle, affectedItemHandles
                .values(), currentStateSelections,
                14);
        rtc.retrieveStateSelections(configHandle, newParentHandles.values(),
                currentStateSelections, 6);

        Component component = rtc.fetchLatest(componentHandle);

        Map<UUID, ModifiedStateSelection> modifiedStateSelections = new HashMap<UUID, ModifiedStateSelection>();
        Map<UUID, Conflict> conflictMap = ConflictUtils.createConflictMap(conflicts);
        HistoryGraphUtil.ConflictHandler conflictHandler;
        conflictHandler = new HistoryGraphUtil.ConflictHandler(conflictMap);
        HistoryGraphUtil.processItemByItem(affectedItemHandles,
                itemHistories,
                itemUpdateReportPieces,
                currentStateSelections,
                component.getRootFolder().getItemId(),
                new HashMap<UUID, Change>(),
                modifiedStateSelections,
                stateMap,
                conflictHandler,
                new HistoryGraphUtil.ExceptionHandler(rtc, workspaceHandle,
                        component, configHandle), collector);
        if (!conflictMap.isEmpty()) {
            Set<UUID> groupConflictedItemIds = new HashSet<UUID>(conflictHandler
                    .getMarkedAsConflicted());

            ConflictUtils.analyzeIncidentalConflictsForResolution(
                    rtc,
                    configHandle,
                    conflictMap,
                    HistoryGraphUtil.createEndStateMap(itemHistories, itemUpdateReportPieces,
                            currentStateSelections, conflictMap),
                    stateMap,
                    currentStateSelections,
                    groupConflictedItemIds,
                    component,
                    modifiedStateSelections,
                    itemUpdateReportPieces);
        }
        return itemUpdateReportPieces;
    }

    /**
     * Like the accept variant, but each item's suffix gets ordinary changes built from the patch's
     * before and after states. No item is treated as active, and the gap result is not returned;
     * the collector records any gaps.
     */
    protected static ItemHistoryMap computeItemHistorySuffixesForPatch(
            UUID patchId,
            ComponentEntry componentEntry,
            Map<UUID, IVersionableHandle> itemHandleTable,
            IVersionableChangeInput[] versionableStateChanges,
            List<Conflict> conflicts,
            Map<UUID, Change> activeChangeMap,
            ScmTransactionContext rtc,
            WorkspaceOperationDescriptor operation,
            GapInfoCollector collector)
                    throws TeamRepositoryException {
        boolean useLca = rtc.service(IInternalScmService.class).isLcaEnabled();
        ItemHistoryMap itemHistoryTable = ItemHistoryMap
                .createItemHistoryMap(
                        itemHandleTable,
                        useLca);

        for (Conflict c : conflicts) { // Set proposed edit points
            VItemHistory h = (VItemHistory) itemHistoryTable
                    .get(c.getVersionable().getItemId());
            if (h != null) {
                Change chg = activeChangeMap.get(c.getVersionable().getItemId());
                UUID proposed = ConflictUtils.getProposedState(c, chg, rtc.getLog());
                h.setProposedPointState(proposed == null ? UUState.NULL_STATE
                        : new UUState(proposed));
            }
        }

        if (itemHandleTable.isEmpty()) {
            return itemHistoryTable;
        }

        for (IVersionableChangeInput change : versionableStateChanges) {
            UUID itemId = change.getVersionable().getItemId();

            //
            // Look it up--changes from undeclared items may have been
            // passed in.
            //
            VItemHistory suffixHistory = (VItemHistory) itemHistoryTable
                    .get(itemId);
            if (suffixHistory != null) {
                IVChange chg = convertChange(patchId, change);
                suffixHistory.appendChange(chg);
            }
        }

        Set<UUID> itemsInActiveChangeSets = new HashSet<UUID>();

        // Gaps are reported through the collector.
        detectGaps(
                componentEntry,
                /* historyGraphNode */null,
                null,
                itemHandleTable,
                itemsInActiveChangeSets,
                itemHistoryTable,
                rtc,
                operation,
                collector);

        return itemHistoryTable;
    }

    /**
     * Builds a history change with no merge states; a null patch id yields a change with no change
     * set item.
     */
    public static IVChange convertChange(UUID uuid, IVersionableChangeInput change) {
        IVItem uuChangeSet = null;
        if (uuid != null) {
            uuChangeSet = new UUItem(uuid);
        }
        IVItem uuItem = new UUItem(change.getVersionable().getItemId());
        IVState uuBefore = new UUState(change.getBeforeStateId());
        IVState[] uuMerges = new IVState[0];
        IVState uuAfter = new UUState(change.getAfterStateId());
        return VChange.create(uuChangeSet, uuItem, uuBefore, uuMerges, uuAfter);
    }

}
