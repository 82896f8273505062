/*
 * Represents the suspended activities of one workspace connection as a node in the model mutator
 * tree. The node has no items of its own and one child list slot. markDirty passes the node to the
 * mutator that the context's suspended activity source holds. getQuery returns a single static
 * query that every node shares. That query hands the elements and query context to a
 * SuspendOperation and then runs it. Most fields are public and some are volatile, so other code
 * fills and reads them directly.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.operations.SuspendOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IItemCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IModelMutator;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IQuery;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IQueryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SuspendedNode implements IMutate {

	/**
	 * getChildren returns this same array rather than a copy, so a change to its single element is
	 * what callers see.
	 */
	public List[] children = new List[1];  // there is only a single list of suspended activities
	public final SuspendedActivitySource source;
	public volatile List suspendedChangeSets = new ArrayList();
	public final IComponentSyncContext model;
	public final IWorkspaceConnection teamPlace;
	volatile List suspendedChangeSetHandles;
	
	public SuspendedNode(IComponentSyncContext model, IWorkspaceConnection teamPlace, SuspendedActivitySource source) {
		this.model = model;
		this.teamPlace = teamPlace;
		this.source = source;
	}

	public IModelMutator getModelMutator() {
		// The mutator is looked up through the model's source on each call, not through the source
		// passed to the constructor; this local variable hides that field.
		SuspendedActivitySource source = (SuspendedActivitySource) model.getSuspendedActivitySource();
		return source.mutator;
	}
	
	public void markDirty() {
		getModelMutator().markDirty(this);
	}
	
	public IQuery getQuery() {
		return QUERY;
	}

	public List[] getChildren() {
		return children;
	}

	public List getItems() {
		return Collections.EMPTY_LIST;
	}

	public void clean(IItemCache cache, IProgressMonitor monitor) {
	}
	
	////////////////
	// Query stuff
	////////////////
	

	static final IQuery QUERY = new IQuery() {

		public void computeItemsAndChildren(List elements, IQueryContext context, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
			// computeItemsAndChildren is called before run, so the operation already has the
			// elements and context when it runs under the given monitor.
			SuspendOperation operation = new SuspendOperation(null);
			operation.computeItemsAndChildren(elements, context);
			operation.run(monitor);
		}
		
	};
	
}
