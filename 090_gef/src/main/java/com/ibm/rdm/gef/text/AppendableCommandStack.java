package com.ibm.rdm.gef.text;

/**
 * A command stack that lets the command on top of its undo stack take appended changes.
 */
public interface AppendableCommandStack {

	/**
	 * Applies the pending changes of the given command, when it is the command on top of the undo
	 * stack and there is nothing to redo.
	 */
	void executePending(AppendableCommand command);
}
