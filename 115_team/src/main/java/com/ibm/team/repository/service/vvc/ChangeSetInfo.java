/*
 * Describes one change set: its id, name, lifecycle state and creator, plus an optional last
 * modifier, parent stream id and component id. Fields are set only in the constructors and have no
 * setters. Equality and hashing use only the id, name, state and the creator's item id. So two
 * instances that differ only in modifier, stream or component are equal, and they collapse to one
 * key in hash-based maps and sets.
 */
package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;

public class ChangeSetInfo {
	/**
	 * The constants are lowercase because the second constructor builds them from a model state
	 * name with toLowerCase() and valueOf. A name with no matching constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	public enum State {
		open, completed, committed, discarded
	}

	private String changeSetId;
	private String changeSetName;
	private State state;
	private IContributor creator;
	private IContributor modifiedBy;
	private String parentStreamId;
	private String componentId;

	/**
	 * Leaves modifiedBy, parentStreamId and componentId null.
	 */
	public ChangeSetInfo(String changeSetId, String changeSetName, State state,
			IContributor creator) {
		this.changeSetId = changeSetId;
		this.changeSetName = changeSetName;
		this.state = state;
		this.creator = creator;
	}

	/**
	 * Info of a stored change set, with the contributor who last modified it and the ids of its
	 * parent stream and component (each may be null).
	 */
	public ChangeSetInfo(ChangeSet changeSet, IContributor creator, IContributor modifiedBy,
			String parentStreamId, String componentId) {
		// A null model state gives a null State instead of failing. For example, a state named
		// COMPLETED becomes "completed" and maps to State.completed.
		this(changeSet.getId(), changeSet.getName(),
				changeSet.getState() == null ? null : State.valueOf(changeSet.getState().getName().toLowerCase()), creator);
		this.modifiedBy = modifiedBy;
		this.parentStreamId = parentStreamId;
		this.componentId = componentId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((changeSetId == null) ? 0 : changeSetId.hashCode());
		result = prime * result + ((changeSetName == null) ? 0 : changeSetName.hashCode());
		// The creator is hashed by its item id, matching equals, so different contributor objects
		// for the same item hash alike.
		result = prime * result + ((creator == null) ? 0 : creator.getItemId().hashCode());
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChangeSetInfo other = (ChangeSetInfo) obj;
		if (changeSetId == null) {
			if (other.changeSetId != null)
				return false;
		} else if (!changeSetId.equals(other.changeSetId))
			return false;
		if (changeSetName == null) {
			if (other.changeSetName != null)
				return false;
		} else if (!changeSetName.equals(other.changeSetName))
			return false;
		if (creator == null) {
			if (other.creator != null)
				return false;
		} else if (other.creator == null || !creator.getItemId().equals(other.creator.getItemId()))
			return false;
		if (state != other.state)
			return false;
		return true;
	}

	public String getChangeSetId() {
		return changeSetId;
	}

	public String getChangeSetName() {
		return changeSetName;
	}

	public State getState() {
		return state;
	}

	public IContributor getCreator() {
		return creator;
	}

	public IContributor getModifiedBy() {
		return modifiedBy;
	}

	public String getParentStreamId() {
		return parentStreamId;
	}

	public String getComponentId() {
		return componentId;
	}
}
