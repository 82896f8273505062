package com.ibm.rdm.ba.infra.ui.commands;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A command that can never be executed: it stands for an edit that is refused.
 */
public final class UnexecutableCommand extends AbstractOperation implements ICommand {

	/**
	 * The private constructor makes this the only instance, so every refusal is the same object.
	 */
	public static final UnexecutableCommand INSTANCE = new UnexecutableCommand();

	private UnexecutableCommand() {
		super("Unexecutable"); //$NON-NLS-1$
	}

	@Override
	public boolean canExecute() {
		return false;
	}

	@Override
	public boolean canUndo() {
		return false;
	}

	@Override
	public boolean canRedo() {
		return false;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
		return Status.CANCEL_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
		return Status.CANCEL_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
		return Status.CANCEL_STATUS;
	}

	public ICommand compose(IUndoableOperation operation) {
		// The given operation is dropped and this command comes back unchanged, so composing
		// anything with a refused edit still yields a refused edit.
		return this;
	}

	public ICommand reduce() {
		return this;
	}
}
