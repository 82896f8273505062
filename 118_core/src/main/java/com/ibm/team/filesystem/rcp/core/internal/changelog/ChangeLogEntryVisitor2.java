package com.ibm.team.filesystem.rcp.core.internal.changelog;

import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogChangeSetEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogWorkItemEntryDTO;

import java.util.Stack;

/**
 * 
 * Basic Change Log Entry Visitor
 * 
 * 
 */
public abstract class ChangeLogEntryVisitor2 {

	/**
	 * Visits this item and its children using the given visitor.
	 * 
	 * @param visitor
	 *            visitor
	 */
	public static void visit(ChangeLogEntryVisitor2 visitor, ChangeLogEntryDTO root) {
		// The ancestors stack starts empty, so the root is visited with no ancestors.
		visitInternal(visitor, new Stack<ChangeLogEntryDTO>(), root);
	}

	private static void visitInternal(ChangeLogEntryVisitor2 visitor, Stack<ChangeLogEntryDTO> ancestors, ChangeLogEntryDTO item) {
		// Returning false skips the entry's work items and children, pruning that subtree.
		if (!visitor.visit(ancestors, item))
			return;
		// Pushed only after the entry's own visit, so a visitor sees its ancestors but not itself;
		// popped again once the subtree is done.
		ancestors.push(item);

		// Need to handle work items as if they were children
		if (item instanceof ChangeLogChangeSetEntryDTO) {
			ChangeLogChangeSetEntryDTO cs = (ChangeLogChangeSetEntryDTO) item;
			for (ChangeLogWorkItemEntryDTO wi : cs.getWorkItems()) {
				visitInternal(visitor, ancestors, wi);
			}
		}
		// Visit children
		for (ChangeLogEntryDTO child : item.getChildEntries()) {
			visitInternal(visitor, ancestors, child);
		}
		ancestors.pop();
	}

	public abstract boolean visit(Stack<ChangeLogEntryDTO> ancestors, ChangeLogEntryDTO entry);
}
