package com.ibm.rdm.ba.infra.ui.commands;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * An undoable operation of the diagram editors that can be combined with others.
 */
public interface ICommand extends IUndoableOperation {

	/**
	 * Returns a command that runs this command and then the given operation.
	 */
	ICommand compose(IUndoableOperation operation);

	/**
	 * Returns the simplest command equivalent to this one (a composite of one command is that
	 * command).
	 */
	ICommand reduce();

	/**
	 * Sets the label shown for this command (in undo and redo menus).
	 */
	void setLabel(String label);
}
