/*
 * Model node pairing a baseline with an ancestor baseline inside one activity source, holding an
 * activity list and a single child-list slot. Its shared query hands lists of these nodes to a
 * BaselineGroupOperation. The node reaches the model through its source's ComponentSyncContext,
 * whose mutator it reports as its own and asks to mark it dirty. Fields are public and mostly
 * volatile, so other code reads and writes them directly.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.operations.BaselineGroupOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IItemCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IModelMutator;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IQuery;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IQueryContext;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaseline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class BaselineGroupNode implements IMutate, IBaselineGroup {

    public final IBaseline baseline;
    public final IBaseline ancestor;
    final IActivitySource source;
    private final ITeamRepository repo;
    
    /**
     * Volatile covers only the list reference: a list swapped in by one thread is seen by others,
     * but its contents get no such guarantee.
     */
    public volatile List activities = new ArrayList();
    /**
     * A one-slot array that getChildren returns as-is, so writing children[0] through it changes
     * this node.
     */
    public List[] children = new List[1];
    public volatile boolean resolve;
    public volatile boolean isResolved;
    public volatile int id;

    /**
     * Holds no state and is shared by every node. Each call builds a new BaselineGroupOperation,
     * loads it with the elements and query context, then runs it under the monitor.
     */
    static final IQuery QUERY = new IQuery() {
        public void computeItemsAndChildren(List elements,  IQueryContext agent, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
            BaselineGroupOperation operation = new BaselineGroupOperation(null);
            operation.computeItemsAndChildren(elements, agent);
            operation.run(monitor);
        }
    };

    
    public BaselineGroupNode(IBaseline baseline, IBaseline ancestor, IActivitySource activitySource, ITeamRepository repo) {
        this.baseline = baseline;
        this.ancestor = ancestor;
        this.source = activitySource;
        this.repo = repo;
    }
    public IQuery getQuery() {
        return QUERY;
    }
    /**
     * The source's model must be a ComponentSyncContext, or the cast fails. markDirty passes this
     * node to that same mutator.
     */
    public IModelMutator getModelMutator() {
        ComponentSyncContext context = (ComponentSyncContext) source.getModel();
        return context.mutator;
    }

    public void markDirty() {
        getModelMutator().markDirty(this);
    }

    public List[] getChildren() {
        return children;
    }

    /**
     * Always the immutable empty list; this node keeps its data in activities and children
     * instead.
     */
    public List getItems() {
        return Collections.EMPTY_LIST;
    }

    public void clean(IItemCache cache, IProgressMonitor monitor) {
    }

    public List getActivities() {
        return activities;
    }

    public IActivitySource getActivitySource() {
        return source;
    }

    public boolean getResolve() {
        return resolve;
    }

    public boolean isResolved() {
        return isResolved;
    }
    public IBaseline getBaseline() {
        return baseline;
    }
    public IBaseline getAncestor() {
        return ancestor;
    }

    public void setResolve(boolean resolve) {
        this.resolve = resolve;
    }

    /**
     * Declares TeamRepositoryException but only returns the repository given to the constructor.
     */
    public ITeamRepository getRepository() throws TeamRepositoryException {
        return this.repo;
    }
    
}
