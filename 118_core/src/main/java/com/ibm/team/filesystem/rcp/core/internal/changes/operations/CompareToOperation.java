/*
 * Refreshes the comparison data held by a list of CompareToNode objects, each comparing an
 * outgoing connection with an incoming one for a single component. For each node, execute first
 * checks whether the compare flags or the connections' sync IDs have changed, and skips the node
 * when neither has. Otherwise it runs one of three queries (custom, active change sets or change
 * history) to fill the node's change set handles, baselines and conflict reports. It then resolves
 * the handles into workspace node contents, fetches both bases and records the new sync IDs and
 * flags so the next refresh can detect staleness. computeItemsAndChildren must be called before
 * the operation runs, because execute reads the elements and context it stores.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.DilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ChangeInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.CompareInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentBaselineUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentFlowUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SyncCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SyncIDWorkspace;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.CompareToNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ModelUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.MultiComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IQueryContext;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CompareToOperation extends FileSystemOperation {

    /**
     * Nodes to refresh; execute casts every entry to CompareToNode, so the list must hold only
     * that type.
     */
    List elements;
    /**
     * Query context shared by all nodes in one run; it supplies the fetch cache and receives the
     * state, added and removed notifications.
     */
    IQueryContext context;
    /**
     * Set by useActiveChangeSetsQuery when the incoming side is unusable, and reset at the start
     * of each node in execute, so it always describes the node currently being processed.
     */
    private boolean incomingSyncCleared;

    public CompareToOperation(DilemmaHandler dilemmaHandler) {
        super(dilemmaHandler);
    }

    /**
     * Only stores the arguments; the actual work is done later by execute.
     */
    public void computeItemsAndChildren(@SuppressWarnings("rawtypes") List elements, IQueryContext context) {
        this.elements = elements;
        this.context = context;
    }

    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        long traceBegin = 0l;
        if (ModelUtil.TRACE_REFRESH) {
            traceBegin = ModelUtil.logBegin(new StringBuilder("CompareToNode.computeItemsAndChildren elements size ").append(elements.size()).toString()); //$NON-NLS-1$
        }
        try {
            // The total work is elements.size() * 100 units, so three nodes give 300 units, and
            // each node's steps take sub-monitors out of that total.
            monitor.beginTask(Messages.CompareToNode_4, elements.size() * 100);
            for (Iterator iter = elements.iterator(); iter.hasNext();) {
                CompareToNode node = (CompareToNode) iter.next();
                incomingSyncCleared = false;
                // New flags come from the model and old flags from what updateVTimes recorded for
                // the node last time; a difference forces a requery even when the connections are
                // unchanged.
                int newFlags = ((ComponentSyncModel) node.model.getComponentSyncModel()).getCompareToFlags();
                int oldFlags = node.compareToFlags;
                // A null result means both sync IDs exist and match the stored ones.
                SyncIDWorkspace[] vTimes = refreshConnections(node, new SubProgressMonitor(monitor, 1));
                // The node is skipped only when both the flags and the sync IDs are unchanged, so
                // a node with a missing or logged-out side is always requeried.
                if (newFlags == oldFlags && vTimes == null) {
                    continue;
                }
                // Owners and workspace nodes must be refreshed before the query, because the
                // queries read the workspace nodes (for example, when building baseline groups).
                updateWorkspaceOwners(node, context, new SubProgressMonitor(monitor, 5));
                // A custom query takes priority; useActiveChangeSetsQuery also returns false for
                // custom nodes, but it is not even called for them.
                if (node.customQuery) {
                    compareCustomQuery(node, context, new SubProgressMonitor(monitor, 85));
                } else if (useActiveChangeSetsQuery(node, new SubProgressMonitor(monitor, 1))) {
                    activeChangeSetsQuery(node, context, new SubProgressMonitor(monitor, 85));
                } else {
                    compareChangeHistoryQuery(node, context, new SubProgressMonitor(monitor, 85));
                }
                // update resolves the handles chosen by the query, and updateBasis then reads the
                // sync report that the query set or cleared, so these calls must follow the query.
                update(node, context, new SubProgressMonitor(monitor, 5));
                updateBasis(node, context, new SubProgressMonitor(monitor, 5));
                node.fromWorkspaceNode.updateConflictItems();
                // When the incoming side was unusable, no incoming sync ID is recorded, so the
                // next refresh sees a mismatch and queries the node again.
                if (incomingSyncCleared && vTimes != null) {
                    vTimes[1] = null;
                }
                updateVTimes(node, vTimes, newFlags);
            }
        } finally {
            monitor.done();
            if (ModelUtil.TRACE_REFRESH) {
                ModelUtil.logEnd("CompareToNode.computeItemsAndChildren", traceBegin); //$NON-NLS-1$
            }
        }
    }

    /**
     * When vTimes is null the stored IDs already match, so only the flags are updated; otherwise
     * both IDs are replaced, and either one may be null.
     */
    void updateVTimes(CompareToNode src, SyncIDWorkspace[] vTimes, int flags) {
        if (vTimes != null) {
            src.vTimeFrom = vTimes[0];
            src.vTimeTo = vTimes[1];
        }
        src.compareToFlags = flags;
    }

    void updateBasis(CompareToNode src, IQueryContext context, IProgressMonitor monitor) throws TeamRepositoryException {
        // Two units of work: one for opening the incoming connection and one for each baseline
        // fetch.
        SubMonitor progress = SubMonitor.convert(monitor, Messages.CompareToNode_6, 2);
        try {
            ComponentSyncInfo info = src.model.getComponentSyncInfo();
            // Without sync info there is no component whose bases could be looked up, so both
            // bases are cleared.
            if (info == null) {
                src.fromBasis = null;
                src.toBasis = null;
                return;
            }
            IChangeHistorySyncReport report = src.changeHistorySyncReport;
            IBaselineHandle fromBasis = null;
            IBaselineHandle toBasis = null;
            // Default repositories come from the workspace nodes; the workspace branch below
            // replaces them with the connection's own repository when it finds a basis there.
            ITeamRepository fromRepo = ComponentSyncUtil.getTeamRepository2(src.fromWorkspaceNode);
            ITeamRepository toRepo = ComponentSyncUtil.getTeamRepository2(src.toWorkspaceNode);
            // The report is null after a custom or active change sets query, because both clear
            // it; in that case each basis is read directly from the workspace's component info.
            if (report == null) {
                if (src.getOutgoingConnection() instanceof IWorkspaceConnection) {
                    try {
                        IWorkspaceConnection workspaceConnection = (IWorkspaceConnection)src.getOutgoingConnection();
                        // If the component is not in this workspace, the exception is swallowed
                        // and fromBasis stays null, which later clears src.fromBasis.
                        fromBasis = workspaceConnection.getComponentInfo(info.getComponent()).basis();
                        fromRepo = workspaceConnection.teamRepository();
                    } catch (ComponentNotInWorkspaceException e) {
                        // ignore
                    }
                }
                IConnection incomingConnection = null;
                try {
                    // A logged-out incoming side is only logged; the connection stays null, the
                    // instanceof test fails and toBasis stays null.
                    incomingConnection = src.getIncomingConnectionDescriptor().getConnection(progress.newChild(1));
                } catch (NotLoggedInException e) {
                    StatusUtil.log(this, e);
                }
                if (incomingConnection instanceof IWorkspaceConnection) {
                    try {
                        IWorkspaceConnection workspaceConnection = (IWorkspaceConnection)incomingConnection;
                        toBasis = workspaceConnection.getComponentInfo(info.getComponent()).basis();
                        toRepo = workspaceConnection.teamRepository();
                    } catch (ComponentNotInWorkspaceException e) {
                        // ignore
                    }
                }
            } else {
                // With a sync report, both bases come from its local and remote maps keyed by
                // component; a component absent from a map yields null.
                fromBasis = (IBaselineHandle)report.localBases().get(info.getComponent());
                toBasis = (IBaselineHandle)report.remoteBases().get(info.getComponent());
            }
            if (fromBasis != null) {
                // The handle is resolved to a full baseline through the shared cache, using the
                // repository that matches its side.
                src.fromBasis = (IBaseline)context.getCache().fetchCurrent(fromRepo,fromBasis,progress.newChild(1));
            } else {
                src.fromBasis = null;
            }
            if (toBasis != null) {
                src.toBasis = (IBaseline)context.getCache().fetchCurrent(toRepo,toBasis,progress.newChild(1));
            } else {
                src.toBasis = null;
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Runs before every query so that the workspace nodes reflect the current owners and change
     * set lists, and tells the context that the node's state is starting over.
     */
    void updateWorkspaceOwners(CompareToNode src, IQueryContext context, IProgressMonitor monitor) {        
        monitor.beginTask(Messages.CompareToNode_7, 100);
        try {
            src.fromOwnerHandle = CompareToNode.getOwner(src.from);
            src.toOwnerHandle = CompareToNode.getOwner(src.to);
            // clean is given the same monitor that this method finishes in its finally block.
            src.clean(context.getCache(),monitor);
            src.fromWorkspaceNode.update(src.outgoingFileChangeSets, src.outgoingBaselines, src.from, src.fromOwner);
            src.toWorkspaceNode.update(src.incomingFileChangeSets, src.incomingBaselines, src.getIncomingConnectionDescriptor(), src.toOwner);
            context.newState(src);
        } finally {
            monitor.done();
        }
    }

    /**
     * Works on copies of the current change set lists and assigns them back only after both sides
     * have been processed, so the node's lists are swapped in at the end instead of changing
     * during the update.
     */
    void update(CompareToNode src, IQueryContext context, IProgressMonitor monitor) {
        monitor.beginTask(Messages.CompareToNode_8, 100);
        try {
            List outgoingFileChangeSets = new ArrayList(src.outgoingFileChangeSets);
            List incomingFileChangeSets = new ArrayList(src.incomingFileChangeSets);
            // The outgoing connection is passed directly, whereas the incoming one has to be
            // opened from its descriptor and can fail.
            ComponentSyncContext.update(outgoingFileChangeSets,src.outgoingChangeSetHandles,src.getOutgoingConnection(), src.fromWorkspaceNode, context);
            try {
                // If the incoming connection cannot be opened, the incoming copy keeps the node's
                // previous incoming change sets, which are written back unchanged below.
                ComponentSyncContext.update(incomingFileChangeSets,src.incomingChangeSetHandles,src.getIncomingConnectionDescriptor().getConnection(monitor), src.toWorkspaceNode, context);
            } catch (NotLoggedInException e) {
                // ignore
            } catch (TeamRepositoryException e) {
                StatusUtil.log(this, e);
            }
            src.outgoingFileChangeSets = outgoingFileChangeSets;
            src.incomingFileChangeSets = incomingFileChangeSets;

            // The workspace nodes are updated a second time, now with the change sets resolved
            // above.
            src.fromWorkspaceNode.update(src.outgoingFileChangeSets, src.outgoingBaselines, src.from, src.fromOwner);
            src.toWorkspaceNode.update(src.incomingFileChangeSets, src.incomingBaselines, src.getIncomingConnectionDescriptor(), src.toOwner);
            List newChangeSets = new ArrayList();
            newChangeSets.addAll(src.incomingFileChangeSets);
            newChangeSets.addAll(src.outgoingFileChangeSets);
            // Slot 0 holds the change sets, with incoming entries first and outgoing entries after
            // them; slot 1 is filled with baselines by compareChangeHistoryQuery.
            src.children[0] = newChangeSets;
        } finally {
            monitor.done();
        }
    }

    /**
     * Decides whether the node should list active change sets instead of running a change history
     * comparison; it returns true when the incoming side is absent or unusable, when both sides
     * use the same connection, or when the component is missing on either side.
     */
    boolean useActiveChangeSetsQuery(CompareToNode src, IProgressMonitor monitor) throws TeamRepositoryException {
        /*
         * Two conditions for needing to use the new component query.
         *   1. We are comparing two workspaces, but newly created
         *   2. The remote node is has one or more new components.
         */
        if (src.customQuery) {
            return false;
        }
        IConnection incomingConnection = null;
        try {
            incomingConnection = src.getIncomingConnectionDescriptor().getConnection(monitor);
            // The incoming side counts as usable only when it exists, its repository is logged in
            // and its error state is 0.
            if (incomingConnection != null && incomingConnection.teamRepository().loggedIn() && incomingConnection.teamRepository().getErrorState() == 0) {
                // report is valid
            } else {
                // start the lazy query
                src.vTimeTo = null;
                incomingSyncCleared = true;
                return true;
            }
        } catch (NotLoggedInException e) {
            // When the connection cannot be opened, the exception is only logged,
            // incomingConnection stays null and the checks below continue with null.
            StatusUtil.log(this, e);
        }
        // A baseline on either side is always compared by change history, even when the component
        // is missing on one side.
        if (src.getOutgoingConnection() instanceof IBaselineConnection || incomingConnection instanceof IBaselineConnection) {
            return false;
        }
        // Comparing a connection with itself gives no flow to compute, so active change sets are
        // listed instead.
        if (src.getOutgoingConnection() == incomingConnection) {
            return true;
        } else if (incomingConnection == null) {
            return true;
        }
        ComponentSyncInfo info = src.model.getComponentSyncInfo();
        IComponentHandle component = info.getComponent();
        boolean existsLocal = ModelUtil.hasComponent(src.getOutgoingConnection(), component);
        boolean existsRemote = incomingConnection == null ? false : ModelUtil.hasComponent(incomingConnection, component);
        // For example, a component present locally but absent remotely gives !true || !false,
        // which is true, so the active change sets query is used.
        return !existsLocal || !existsRemote;
    }

    /**
     * Builds fresh sync IDs for both sides; the outgoing ID is built only for a flow node
     * connection, and the incoming ID only for a flow node connection whose repository is logged
     * in.
     */
    SyncIDWorkspace[] refreshConnections(CompareToNode src, IProgressMonitor monitor) throws TeamRepositoryException {
        IFlowNodeConnection from = null, to = null;
        if (src.getOutgoingConnection() instanceof IFlowNodeConnection) {
            from = (IFlowNodeConnection) src.getOutgoingConnection();
        }
        IConnection incomingConnection = null;
        try {
            incomingConnection = src.getIncomingConnectionDescriptor().getConnection(monitor);
        } catch (NotLoggedInException e) {
            StatusUtil.log(this, e);
        }
        if (incomingConnection instanceof IFlowNodeConnection && RepositoryUtils.isRepositoryLoggedIn(incomingConnection.teamRepository())) {
            to = (IFlowNodeConnection) incomingConnection;
        }
        SyncIDWorkspace vTimeFrom = from != null ? new SyncIDWorkspace(from) : null;
        SyncIDWorkspace vTimeTo = to != null ? new SyncIDWorkspace(to) : null;
        // Returns the new pair when the node uses a custom query, when either ID is missing or
        // when either differs from the stored one; only two present and unchanged IDs yield null.
        if (src.customQuery || vTimeFrom == null || !vTimeFrom.equals(src.vTimeFrom) || vTimeTo == null || !vTimeTo.equals(src.vTimeTo)) {
            return new SyncIDWorkspace[] { vTimeFrom, vTimeTo };
        }
        return null;
    }

    void activeChangeSetsQuery(CompareToNode src, IQueryContext context, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, Messages.CompareToNode_9, 100);
        try {
            // The outgoing side must be a workspace connection, while the incoming side is
            // optional and a logged-out incoming side is ignored.
            IWorkspaceConnection teamPlaceFrom = ComponentSyncContext.checkWorkspaceConnection(src.getOutgoingConnection());
            IWorkspaceConnection teamPlaceTo = null;
            try {
                IConnection incomingConnection = src.getIncomingConnectionDescriptor().getConnection(progress.newChild(1));
                if (incomingConnection != null) {
                    teamPlaceTo = ComponentSyncContext.checkWorkspaceConnection(incomingConnection);
                }
            } catch (NotLoggedInException e) {
                // ignore
            }
            // The read lock is held while the flow type, the active change sets and the cached
            // conflict reports are read, and it is released in finally even if the fetch fails.
            FlowNodeLock workspaceReadLock = WorkspaceLockUtil.acquireRead(teamPlaceFrom, progress.newChild(1));
            try {
                ComponentSyncInfo info = src.model.getComponentSyncInfo();
                src.componentFlowType = ComponentFlowUtil.getComponentFlowType(info);
                src.outgoingChangeSetHandles = teamPlaceFrom.activeChangeSets(info.getComponent());
                // Most of the progress (99 of 100 units) goes to fetching the workspace's sync
                // data, from which only the two conflict reports are used here.
                SyncCache.SyncDataWorkspace data = SyncCache.get().fetch(teamPlaceFrom, progress.newChild(99));
                src.conflictReport = data.conflictReport;
                src.logicalConflictReport = data.logicalConflictReport;
                // Clearing the sync report makes updateBasis read each basis from the workspace
                // component info; the flow-only reports do not apply to this query.
                src.changeHistorySyncReport = null;
                src.freeFlightLogicalConflictReport = null;
                src.nWayConflictReports = null;
            } finally {
                WorkspaceLockUtil.release(workspaceReadLock);
            }
            // When both sides use the same connection, the incoming list stays empty so the same
            // active change sets do not appear as both outgoing and incoming.
            if (teamPlaceTo != teamPlaceFrom) {
                // no incoming changes for this flow type
                if (src.componentFlowType == 4) {
                    src.incomingChangeSetHandles = Collections.EMPTY_LIST;
                } else {
                    src.incomingChangeSetHandles = teamPlaceTo != null ? teamPlaceTo.activeChangeSets(src.model.getComponent()) : Collections.EMPTY_LIST;
                }
            } else {
                src.incomingChangeSetHandles = Collections.EMPTY_LIST;
            }
            // This query produces no baselines, so the existing baseline groups are reported as
            // removed and then cleared.
            context.setRemoved(src.incomingBaselines);
            context.setRemoved(src.outgoingBaselines);
            src.incomingBaselines = Collections.EMPTY_LIST;
            src.outgoingBaselines = Collections.EMPTY_LIST;
        } finally {
            monitor.done();
        }
    }

    /**
     * True only for component flow types 3 and 5, the two types that newComponentQuery accepts; a
     * node without sync info gives false.
     */
    boolean useNewComponentQuery(CompareToNode src) throws TeamRepositoryException {
        ComponentSyncInfo info = src.model.getComponentSyncInfo();
        if (info == null) {
            return false;
        }
        int type = ComponentFlowUtil.getComponentFlowType(info);
        if (type == 3 || type == 5) {
            return true;
        }
        return false;
    }

    void newComponentQuery(CompareToNode src, IQueryContext context, IProgressMonitor progress) throws TeamRepositoryException {
        // One unit for reading the history; flow type 5 raises it to two units, one for opening
        // the incoming connection.
        SubMonitor monitor = SubMonitor.convert(progress, Messages.CompareToNode_10, 1);
        try {
            ComponentSyncInfo info = src.model.getComponentSyncInfo();
            if (info == null) {
                throw new IllegalArgumentException();
            }
            src.componentFlowType = ComponentFlowUtil.getComponentFlowType(info);
            IConnection connection = null;
            // Type 3 reads the history from the outgoing connection and type 5 from the incoming
            // one; any other type throws, so callers must check useNewComponentQuery first.
            switch (src.componentFlowType) {
            case 3:
                connection = src.getOutgoingConnection();
                break;
            case 5:
                monitor.setWorkRemaining(2);
                connection = src.getIncomingConnectionDescriptor().getConnection(monitor.newChild(1));
                break;
            default:
                throw new IllegalArgumentException();
            }
            List changeSets = new ArrayList();
            IChangeHistory changeHistory = ModelUtil.changeHistory(connection, info.getComponent());
            // Every recent history entry contributes its change set, so the whole recent history
            // is listed on one side.
            List recent = changeHistory.recent(monitor.newChild(1));
            for (Iterator iRecent = recent.iterator(); iRecent.hasNext();) {
                IChangeHistoryEntryChange entry = (IChangeHistoryEntryChange) iRecent.next();
                changeSets.add(entry.changeSet());
            }
            List outgoing, incoming;
            // The side is chosen by connection identity, so the change sets are outgoing for type
            // 3 and incoming for type 5, and the other side is left empty.
            if (connection == src.getOutgoingConnection()) {
                outgoing = changeSets;
                incoming = Collections.EMPTY_LIST;
            } else {
                outgoing = Collections.EMPTY_LIST;
                incoming = changeSets;
            }
            src.outgoingChangeSetHandles = outgoing;
            src.incomingChangeSetHandles = incoming;
        } finally {
            monitor.done();
        }
    }

    void compareCustomQuery(CompareToNode src, IQueryContext context, IProgressMonitor monitor) throws TeamRepositoryException {
        long traceBegin = 0;
        if (ModelUtil.TRACE_REFRESH) {
            traceBegin = ModelUtil.logBegin(Messages.CompareToNode_11);
        }
        monitor.beginTask(Messages.CompareToNode_12, 100);
        try {
            // Assumes that a custom query node's parent context is a MultiComponentSyncContext;
            // the cast fails otherwise.
            MultiComponentSyncContext mcsc = (MultiComponentSyncContext) src.model.getParentContext();
            ChangeInput changeInput = mcsc.getChangeInput();
            // When the change input is not a CompareInput, nothing is changed and the node keeps
            // its previous handles.
            if (changeInput instanceof CompareInput) {
                CompareInput input = (CompareInput) changeInput;
                if (!input.useCustomQuery()) {
                    throw new IllegalArgumentException("Must be a custom query"); //$NON-NLS-1$
                }
                src.changeHistorySyncReport = null;
                src.freeFlightLogicalConflictReport = null;
                src.nWayConflictReports = null;
                // The boolean selects the side: true gives the outgoing changes and false the
                // incoming changes for this component.
                src.outgoingChangeSetHandles = mcsc.getCustomChanges(src.component, true);
                src.incomingChangeSetHandles = mcsc.getCustomChanges(src.component, false);
            }

        } finally {
            monitor.done();
            if (ModelUtil.TRACE_REFRESH) {
                ModelUtil.logEnd("CompareToNode.compareCustomQuery", traceBegin); //$NON-NLS-1$
            }
        }
    }

    void compareChangeHistoryQuery(CompareToNode src, IQueryContext context, IProgressMonitor monitor) throws TeamRepositoryException {
        long traceBegin = 0;
        if (ModelUtil.TRACE_REFRESH) {
            traceBegin = ModelUtil.logBegin("CompareToNode.compareChangeHistoryQuery"); //$NON-NLS-1$
        }
        SubMonitor progress = SubMonitor.convert(monitor, Messages.CompareToNode_16, 100);
        try {
            // One unit for opening the incoming connection; a logged-out incoming side is not
            // caught here and propagates to the caller.
            IConnection incomingConnection = src.getIncomingConnectionDescriptor().getConnection(progress.newChild(1));
            // The workspace-to-workspace case uses the cached flow data, which supplies baselines
            // and extra conflict reports; any other pairing, such as one involving a baseline,
            // uses a direct per-component comparison with flags 0.
            boolean allWorkspaces = src.getOutgoingConnection() instanceof IWorkspaceConnection && incomingConnection instanceof IWorkspaceConnection;
            FlowNodeLock workspaceLock = null;
            if (src.getOutgoingConnection() instanceof IWorkspaceConnection) {
                // Only a workspace on the outgoing side is read-locked, and the lock is released
                // in the inner finally block.
                workspaceLock = WorkspaceLockUtil.acquireRead(src.getOutgoingConnection(), progress.newChild(5));
            }
            try {
                ComponentSyncInfo info = src.model.getComponentSyncInfo();
                src.componentFlowType = ComponentFlowUtil.getComponentFlowType(info);
                IComponent component = src.component;
                IChangeHistorySyncReport report;
                SyncCache.SyncDataFlow dataFlow = null;
                int flags = 0;
                if (allWorkspaces) {
                    flags = ((ComponentSyncModel) src.model.getComponentSyncModel()).getCompareToFlags();
                    dataFlow = SyncCache.get().fetch((IWorkspaceConnection) src.getOutgoingConnection(), (IWorkspaceConnection) incomingConnection, flags, progress.newChild(30));
                    report = dataFlow.syncReport;
                } else {
                    flags = 0;
                    report = ModelUtil.compareTo(src.getOutgoingConnection(), incomingConnection, flags, component, progress.newChild(50));
                }
                // The flags actually used are stored, so a non-workspace pair records 0.
                src.compareToFlags = flags;
                src.changeHistorySyncReport = report;

                src.incomingChangeSetHandles = new ArrayList();
                src.outgoingChangeSetHandles = new ArrayList();
                if (allWorkspaces) {
                    // For two workspaces only change sets after the basis are listed; otherwise
                    // all of the component's incoming and outgoing change sets are listed.
                    src.outgoingChangeSetHandles = new ArrayList(report.outgoingChangeSetsAfterBasis(component));
                    src.incomingChangeSetHandles = new ArrayList(report.incomingChangeSetsAfterBasis(component));
                } else {
                    src.outgoingChangeSetHandles = new ArrayList(report.outgoingChangeSets(component));
                    src.incomingChangeSetHandles = new ArrayList(report.incomingChangeSets(component));
                }
                // With no local components and a baseline as the incoming side, the change sets of
                // all components in the report are appended to the component's lists.
                if (report.localComponents().isEmpty() && incomingConnection instanceof IBaselineConnection) {
                    // No local components and a baseline on the incoming side: take all change sets
                    src.outgoingChangeSetHandles.addAll(report.outgoingChangeSets());
                    src.incomingChangeSetHandles.addAll(report.incomingChangeSets());

                }
                if (allWorkspaces) {
                    List newBaselineHandles = report.outgoingBaselines(component);
                    List baselines = new ArrayList(src.outgoingBaselines);
                    // Both the outgoing and incoming baseline groups are built relative to the
                    // same common baseline, so the two sides are grouped against one ancestor.
                    IBaselineHandle oldestAncestor = report.commonBaseline(component);
                    List newBaselines = ComponentBaselineUtil.createBaselineGroups(newBaselineHandles, src.fromWorkspaceNode, oldestAncestor, progress.newChild(10));
                    // The new groups are reconciled with a copy of the previous groups before the
                    // context is told which groups were removed and which were added.
                    ComponentBaselineUtil.updateBaselineGroups(baselines, newBaselines);
                    context.setRemoved(src.outgoingBaselines);
                    src.outgoingBaselines = newBaselines;
                    context.setAdded(src.outgoingBaselines);
    
                    newBaselineHandles = report.incomingBaselines(component);
                    newBaselines = ComponentBaselineUtil.createBaselineGroups(newBaselineHandles, src.toWorkspaceNode, oldestAncestor, progress.newChild(10));
                    baselines = new ArrayList(src.incomingBaselines);
                    ComponentBaselineUtil.updateBaselineGroups(baselines, newBaselines);
                    context.setRemoved(src.incomingBaselines);
                    src.incomingBaselines = newBaselines;
                    context.setAdded(src.incomingBaselines);
                    List children = new ArrayList();
                    children.addAll(src.outgoingBaselines);
                    children.addAll(src.incomingBaselines);
                    // Slot 1 holds the baseline groups, outgoing first, just as slot 0 holds the
                    // change sets built by update.
                    src.children[1] = children;
    
                    IWorkspaceConnection wcFrom = (IWorkspaceConnection) src.getOutgoingConnection();
                    // The plain conflict reports come from the outgoing workspace's cache entry,
                    // and the free-flight and n-way reports come from the flow data fetched above,
                    // which is always non-null in this branch.
                    SyncCache.SyncDataWorkspace data = SyncCache.get().fetch(wcFrom, progress.newChild(20));
                    src.conflictReport = data.conflictReport;
                    src.logicalConflictReport = data.logicalConflictReport;
        
                    src.freeFlightLogicalConflictReport = dataFlow.freeFlightLogicalConflictReport;
                    src.nWayConflictReports = dataFlow.nWayConflictReports;
                } else {
                    // Outside the workspace-to-workspace case only the flow-specific reports are
                    // cleared; conflictReport and logicalConflictReport keep their earlier values.
                    src.freeFlightLogicalConflictReport = null;
                    src.nWayConflictReports = null;
                }
            } finally {
                if (workspaceLock != null) {
                    WorkspaceLockUtil.release(workspaceLock);
                }
            }
        } finally {
            monitor.done();
            if (ModelUtil.TRACE_REFRESH) {
                ModelUtil.logEnd("CompareToNode.compareChangeHistoryQuery", traceBegin); //$NON-NLS-1$
            }
        }
    }

}
