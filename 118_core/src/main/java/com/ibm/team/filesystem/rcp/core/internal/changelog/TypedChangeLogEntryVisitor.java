/*
 * Sends each change log entry to a per-type hook chosen by its entry type string, while tracking
 * nesting depth and whether the walk is inside a change set or work item. enter and exit raise and
 * lower the depth and set or clear the two flags. visitChild hands the current depth to the
 * output, then calls the matching hook, which does nothing here. Subclasses override the hooks to
 * write through the shared output.
 */
package com.ibm.team.filesystem.rcp.core.internal.changelog;

import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogBaselineEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogChangeSetEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogComponentEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogDirectionEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogOslcLinkEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogVersionableEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogWorkItemEntryDTO;

public class TypedChangeLogEntryVisitor extends ChangeLogEntryVisitor {

	protected IChangeLogOutput out;
	/**
	 * A single flag, not a count: entering any change set sets it and exiting any change set
	 * clears it.
	 */
	private boolean inChangeSet = false;
	private boolean inWorkItem = false;

	public TypedChangeLogEntryVisitor(IChangeLogOutput out) {
		this.out = out;
	}

	/**
	 * Incremented in enter and decremented in exit. With ChangeLogStreamOutput, only the first
	 * writeLine after visitChild uses it, because writeLine resets the indent.
	 */
	int indent = 0;

	/**
	 * Always returns true. The |= keeps a flag that is already set when a nested entry of another
	 * type is entered.
	 */
	public boolean enter(ChangeLogEntryDTO item) {
		indent++;
		inChangeSet |= "clentry_changeset".equals(item.getEntryType()); //$NON-NLS-1$
		inWorkItem |= "clentry_workitem".equals(item.getEntryType()); //$NON-NLS-1$
		return true;
	}

	public void exit(ChangeLogEntryDTO item) {
		indent--;
		if (inChangeSet && "clentry_changeset".equals(item.getEntryType())) inChangeSet = false; //$NON-NLS-1$
		if (inWorkItem && "clentry_workitem".equals(item.getEntryType())) inWorkItem = false; //$NON-NLS-1$
	}

	/**
	 * Each cast needs the DTO class to match its type string, and an unrecognized type goes to
	 * visitUnknown. Work items also receive the change set flag, so a hook can tell one under a
	 * change set from one elsewhere.
	 */
	public void visitChild(ChangeLogEntryDTO parent, ChangeLogEntryDTO child) {
		out.setIndent(indent);
		String entryType = child.getEntryType();
		if ("clentry_root".equals(entryType)) { //$NON-NLS-1$
			visitRoot(parent, child);
		} else if ("clentry_direction".equals(entryType)) { //$NON-NLS-1$
			ChangeLogDirectionEntryDTO dto = (ChangeLogDirectionEntryDTO) child;
			visitDirection(parent, dto);
		} else if ("clentry_component".equals(entryType)) { //$NON-NLS-1$
			ChangeLogComponentEntryDTO dto = (ChangeLogComponentEntryDTO) child;
			visitComponent(parent, dto);
		} else if ("clentry_changeset".equals(entryType)) { //$NON-NLS-1$
			ChangeLogChangeSetEntryDTO dto = (ChangeLogChangeSetEntryDTO) child;
			visitChangeSet(parent, dto);
		} else if ("clentry_baseline".equals(entryType)) { //$NON-NLS-1$
			ChangeLogBaselineEntryDTO dto = (ChangeLogBaselineEntryDTO) child;
			visitBaseline(parent, dto);
		} else if ("clentry_versionable".equals(entryType)) { //$NON-NLS-1$
			ChangeLogVersionableEntryDTO dto = (ChangeLogVersionableEntryDTO) child;
			visitVersionable(parent, dto);
		} else if ("clentry_workitem".equals(entryType)) { //$NON-NLS-1$
			ChangeLogWorkItemEntryDTO dto = (ChangeLogWorkItemEntryDTO) child;
			visitWorkItem(parent, dto, inChangeSet);
		} else if ("clentry_oslc".equals(entryType)) { //$NON-NLS-1$
			ChangeLogOslcLinkEntryDTO dto = (ChangeLogOslcLinkEntryDTO) child;
			visitOslcLink(parent, dto);
		} else {
			visitUnknown(parent, child);
		}
	}

	protected void visitDirection(ChangeLogEntryDTO parent, ChangeLogDirectionEntryDTO dto) {
	}

	protected void visitVersionable(ChangeLogEntryDTO parent, ChangeLogVersionableEntryDTO dto) {
	}

	protected void visitWorkItem(ChangeLogEntryDTO parent, ChangeLogWorkItemEntryDTO dto, boolean inChangeSet) {
	}

	protected void visitOslcLink(ChangeLogEntryDTO parent, ChangeLogOslcLinkEntryDTO dto) {
	}

	protected void visitUnknown(ChangeLogEntryDTO parent, ChangeLogEntryDTO child) {
	}

	protected void visitChangeSet(ChangeLogEntryDTO parent, ChangeLogChangeSetEntryDTO dto) {
	}

	protected void visitBaseline(ChangeLogEntryDTO parent, ChangeLogBaselineEntryDTO dto) {
	}

	protected void visitComponent(ChangeLogEntryDTO parent, ChangeLogComponentEntryDTO dto) {
	}

	protected void visitRoot(ChangeLogEntryDTO parent, ChangeLogEntryDTO child) {
	}

	public boolean isInChangeSet() {
		return inChangeSet;
	}

	public boolean isInWorkItem() {
		return inWorkItem;
	}
}
