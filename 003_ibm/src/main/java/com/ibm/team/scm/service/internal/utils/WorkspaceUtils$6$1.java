/*
 * Presents three lists to an SCM transaction as finalized state selections: additions and
 * deletions under their own names and updates as modifications, each returned as the very list
 * object given to the constructor.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;

import java.util.Collection;
import java.util.List;

class WorkspaceUtils$6$1 implements IFinalizedStateSelections {
	final WorkspaceUtils$6 outer;
	private final List additions;
	private final List deletions;
	private final List updates;

	WorkspaceUtils$6$1(WorkspaceUtils$6 outer, List additions, List deletions, List updates) {
		this.outer = outer;
		this.additions = additions;
		this.deletions = deletions;
		this.updates = updates;
	}

	@Override
	public Collection<StateSelection> getAdditions() {
	    return additions;
	}

	@Override
	public Collection<StateSelection> getDeletions() {
	    return deletions;
	}

	@Override
	public Collection<StateSelection> getModifications() {
	    return updates;
	}
}
