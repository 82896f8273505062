/*
 * Models one component's comparison between a local workspace or baseline (the "from" side) and a
 * remote connection (the "to" side). It holds the sync results: incoming and outgoing change sets
 * and baselines, conflict reports, owners and bases. The constructor resolves the local context
 * and builds an outgoing and an incoming workspace node, registered together as activity sources.
 * The shared QUERY runs a CompareToOperation over the elements handed to it. clean() then fetches
 * current owners through the item cache and pushes the change-set and baseline lists into both
 * workspace nodes, and addActivity appends a locally created outgoing change set.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.CompareInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentFlowUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SyncIDWorkspace;
import com.ibm.team.filesystem.rcp.core.internal.changes.operations.CompareToOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IItemCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IModelMutator;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IQuery;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IQueryContext;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IItemNWayConflictReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class CompareToNode implements IMutate {
    public final IContextHandle from;
    public volatile IContextHandle to;
    /**
     * Two-slot array of child lists, returned as is by getChildren; addActivity rebuilds slot 0 as
     * incoming plus outgoing change sets and leaves slot 1 alone.
     */
    public List/* List[2] */[] children = new List[2];
    /**
     * These volatile lists are replaced wholesale rather than edited in place, as addActivity
     * does, so a reader holding a reference sees either the old or the new list, never a partly
     * built one.
     */
    public volatile List incomingFileChangeSets = new ArrayList();
    public volatile List/* <OutgoingChangeSetNode> */outgoingFileChangeSets = new ArrayList/* <OutgoingChangeSetNode> */();
    public volatile List/* <IBaseline> */incomingBaselines = new ArrayList/* <IBaseline> */();
    public volatile List/* <IBaseline> */outgoingBaselines = new ArrayList/* <IBaseline> */();
    public final IComponentSyncContext model;
    public SyncIDWorkspace vTimeFrom;
    public SyncIDWorkspace vTimeTo;
    public int compareToFlags;
    public IChangeHistorySyncReport changeHistorySyncReport;
    public IUpdateReport conflictReport;
    public ILogicalConflictReport logicalConflictReport;
    public ILogicalConflictReport freeFlightLogicalConflictReport;
    public List /*IChangeSetHandle*/outgoingChangeSetHandles;
    public List /*IChangeSetHandle*/incomingChangeSetHandles;
    public final IComponent component;
    public IAuditable fromOwner;
    public IAuditableHandle fromOwnerHandle;
    public IAuditable toOwner;
    public IAuditableHandle toOwnerHandle;
    public IBaseline fromBasis;
    public IBaseline toBasis;
    /**
     * Volatile because setIncomingConnectionDescriptor can swap the remote after construction,
     * while the outgoing connection stays fixed.
     */
    private volatile ConnectionFacade incomingConnectionDescriptor;
    private final IConnection outgoingConnection;

    @Override
    public IModelMutator getModelMutator() {
        // Assumes the model is a ComponentSyncContext; any other IComponentSyncContext
        // implementation throws ClassCastException here.
        return ((ComponentSyncContext) this.model).mutator;
    }

    @Override
    public void markDirty() {
        getModelMutator().markDirty(this);
    }

    public CompareToNode(final IComponentSyncContext model, final IConnection local, final ConnectionFacade remote,
            final IComponent component) {
        this.model = model;
        this.outgoingConnection = local;
        this.incomingConnectionDescriptor = remote;
        this.component = component;
        // Only workspace and baseline connections are accepted; any other connection type fails
        // construction, so from is never null.
        if (local instanceof IWorkspaceConnection) {
            this.from = ((IWorkspaceConnection) local).getResolvedWorkspace();
        } else if (local instanceof IBaselineConnection) {
            this.from = ((IBaselineConnection) local).getResolvedBaseline();
        } else {
            throw new IllegalArgumentException("Unsupported type " + local);
        }
        this.to = this.incomingConnectionDescriptor.connectionHandle;
        // The resolved context decides which OutgoingWorkspaceNode constructor is used, a
        // workspace or a baseline.
        if (this.from instanceof IWorkspace) {
            this.fromWorkspaceNode = new OutgoingWorkspaceNode(model, (IWorkspace) this.from);
        } else {
            this.fromWorkspaceNode = new OutgoingWorkspaceNode(model, (IBaseline) this.from);
        }
        this.toWorkspaceNode = new IncomingWorkspaceNode(model, this.incomingConnectionDescriptor);
        // A synchronized list with both nodes added inside one lock, so anyone iterating under
        // that lock sees both sources or neither.
        this.activitySources = Collections.synchronizedList(new ArrayList(2));
        synchronized (this.activitySources) {
            this.activitySources.add(this.fromWorkspaceNode);
            this.activitySources.add(this.toWorkspaceNode);
        }
        CompareInput input = null;
        if (model.getParentContext().getChangeInput() instanceof CompareInput) {
            input = (CompareInput) model.getParentContext().getChangeInput();
        }
        // True only when the parent context's change input is a CompareInput that asks for a
        // custom query; any other input type leaves it false.
        this.customQuery = input != null && input.useCustomQuery();
        ComponentSyncInfo info = model.getComponentSyncInfo();
        // If the flow type cannot be computed from the sync info, it falls back to 0 instead of
        // failing construction.
        try {
            this.componentFlowType = ComponentFlowUtil.getComponentFlowType(info);
        } catch (TeamRepositoryException e) {
            this.componentFlowType = 0;
        }
    }

    @Override
    public IQuery getQuery() {
        return QUERY;
    }

    /**
     * One stateless query shared by all nodes; each call builds its own CompareToOperation, so no
     * state carries over between calls.
     */
    static final IQuery QUERY = new IQuery() {

        @Override
        public void computeItemsAndChildren(final List elements, final IQueryContext agent, final IProgressMonitor monitor)
            throws FileSystemException, TeamRepositoryException {
            final CompareToOperation operation = new CompareToOperation(null);
            operation.computeItemsAndChildren(elements, agent);
            operation.run(monitor);
        }
    };
    public List<IItemNWayConflictReport> nWayConflictReports;
    public final OutgoingWorkspaceNode fromWorkspaceNode;
    public volatile IncomingWorkspaceNode toWorkspaceNode;
    volatile List activitySources;
    public int componentFlowType;
    public boolean customQuery;


    /**
     * Only a workspace context yields an owner; a baseline or any other context gives null.
     */
    public static IAuditableHandle getOwner(final IContextHandle auditable) {
        if (auditable instanceof IWorkspace) {
            return ((IWorkspace) auditable).getOwner();
        }
        return null;
    }

    @Override
    public List[] getChildren() {
        return this.children;
    }

    @Override
    public List getItems() {
        // The node has no items of its own; its content is exposed through children and the
        // workspace nodes.
        return Collections.EMPTY_LIST;
    }

    @Override
    public void clean(final IItemCache cache, final IProgressMonitor monitor) {
        // Two ticks, one per owner fetch; when a handle is null its tick is simply never used.
        final SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
        // With a null handle the owner field keeps whatever value it held before, rather than
        // being cleared.
        if (this.fromOwnerHandle != null) {
            this.fromOwner = cache.fetchCurrent(ComponentSyncUtil.getTeamRepository2(this.fromWorkspaceNode),
                    this.fromOwnerHandle, subMonitor.newChild(1));
        }
        if (this.toOwnerHandle != null) {
            this.toOwner = cache.fetchCurrent(ComponentSyncUtil.getTeamRepository2(this.toWorkspaceNode), this.toOwnerHandle,
                    subMonitor.newChild(1));
        }
        // Runs after the owner fetches so both workspace nodes receive the freshly fetched owners
        // with the current lists.
        this.fromWorkspaceNode.update(this.outgoingFileChangeSets, this.outgoingBaselines, this.from, this.fromOwner);
        this.toWorkspaceNode.update(this.incomingFileChangeSets, this.incomingBaselines, this.incomingConnectionDescriptor,
                this.toOwner);
    }

    public ConnectionFacade getIncomingConnectionDescriptor() {
        return this.incomingConnectionDescriptor;
    }

    public void setIncomingConnectionDescriptor(final ConnectionFacade incoming) {
        this.incomingConnectionDescriptor = incoming;
        // Resets vTimeTo so no value computed against the previous remote remains, and to is
        // re-pointed at the new handle.
        this.vTimeTo = null;
        this.to = incoming.connectionHandle;
        synchronized (this.activitySources) {
            // Removing the old incoming node and adding its replacement under the list's lock
            // keeps a reader from seeing two incoming nodes or none.
            this.activitySources.remove(this.toWorkspaceNode);
            this.toWorkspaceNode = new IncomingWorkspaceNode(this.model, incoming);
            this.activitySources.add(this.toWorkspaceNode);
        }
    }

    public OutgoingChangeSetNode addActivity(final IChangeSetHandle changeSet) {
        // Copy-on-write: the new node goes into a copy, which is then published through the
        // volatile field.
        final List old = new ArrayList(this.outgoingFileChangeSets);
        final OutgoingChangeSetNode node = new OutgoingChangeSetNode(getOutgoingConnection(), changeSet, this.fromWorkspaceNode);
        final IAuditable owner = this.fromWorkspaceNode.getOwner();
        if (owner instanceof IContributor) {
            // A new change set is credited to the outgoing side's owner, but only when that owner
            // is a contributor.
            node.modifiedBy = (IContributor) owner;
        }
        ((ComponentSyncContext) this.model).mutator.setAdded(Collections.singletonList(node));
        // The id is the negated count before insertion: with 3 outgoing change sets present the
        // node gets -3, and the first one ever added gets 0.
        node.id = -old.size();
        old.add(node);
        this.outgoingFileChangeSets = old;
        // The outgoing node is refreshed with the new list and the owner already held in
        // fromOwner, without fetching again.
        this.fromWorkspaceNode.update(this.outgoingFileChangeSets, this.outgoingBaselines, this.from, this.fromOwner);
        // Slot 0 is rebuilt with incoming change sets first and outgoing ones after, including the
        // node just added.
        final List changes = new ArrayList();
        changes.addAll(this.incomingFileChangeSets);
        changes.addAll(this.outgoingFileChangeSets);
        this.children[0] = changes;
        return node;
    }

    public IConnection getOutgoingConnection() {
        return this.outgoingConnection;
    }

    /**
     * A match needs the same item id and the same component id in one report; a null or empty
     * report list means no conflict.
     */
    public boolean hasNWayConflict(final IComponentHandle component, final IVersionableHandle item) {
        if (this.nWayConflictReports == null || this.nWayConflictReports.isEmpty()) {
            return false;
        }
        for (final Iterator iterator = this.nWayConflictReports.iterator(); iterator.hasNext();) {
            final IItemNWayConflictReport report = (IItemNWayConflictReport) iterator.next();
            if (report.item().sameItemId(item) && report.getComponent().sameItemId(component)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any report belongs to this component, whatever its item.
     */
    public boolean hasNWayConflict(final IComponent component) {
        if (this.nWayConflictReports == null || this.nWayConflictReports.isEmpty()) {
            return false;
        }
        for (final Iterator iterator = this.nWayConflictReports.iterator(); iterator.hasNext();) {
            final IItemNWayConflictReport report = (IItemNWayConflictReport) iterator.next();
            if (report.getComponent().sameItemId(component)) {
                return true;
            }
        }
        return false;
    }
}
