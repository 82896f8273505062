package com.ibm.team.filesystem.rcp.core.internal.changelog;

import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogChangeSetEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogWorkItemEntryDTO;

/**
 * Walks a change log entry tree depth first: each entry is first handed to visitChild (the entry
 * given to acceptInto has no parent), then entered; while it is entered its work items (for a
 * change set) and then its children are walked, and it is exited afterwards. An entry whose enter
 * answers false is exited without walking what is below it.
 */
public abstract class ChangeLogEntryVisitor {

	/**
	 * The root is reported to visitChild with a null parent, so visitChild must accept null.
	 */
	public static void acceptInto(ChangeLogEntryDTO entry, ChangeLogEntryVisitor visitor) {
		accept(null, entry, visitor);
	}

	private static void accept(ChangeLogEntryDTO parent, ChangeLogEntryDTO entry, ChangeLogEntryVisitor visitor) {
		// visitChild comes before enter, and exit runs whether or not enter answered true, so each
		// visitChild is matched by exactly one exit.
		visitor.visitChild(parent, entry);
		if (visitor.enter(entry)) {
			// A change set's work items are walked before its child entries.
			if (entry instanceof ChangeLogChangeSetEntryDTO) {
				for (ChangeLogWorkItemEntryDTO workItem : ((ChangeLogChangeSetEntryDTO) entry).getWorkItems()) {
					accept(entry, workItem, visitor);
				}
			}
			for (ChangeLogEntryDTO child : entry.getChildEntries()) {
				accept(entry, child, visitor);
			}
		}
		visitor.exit(entry);
	}

	public abstract boolean enter(ChangeLogEntryDTO item);

	public abstract void exit(ChangeLogEntryDTO item);

	public abstract void visitChild(ChangeLogEntryDTO parent, ChangeLogEntryDTO child);
}
