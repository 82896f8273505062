/*
 * Runs GEF commands through the platform's shared operation history. execute wraps each command in
 * a CommandOperation tagged with this stack's own undo context. Undo, redo and their can-checks
 * ask the history about that context only. Listeners still get GEF's pre- and post-execute events,
 * plus a plain change notice after execute, undo and redo. flush and dispose remove this context's
 * entries from the history before the base class clears itself.
 */
package com.ibm.rdm.ui.search.views;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;

/**
 * A GEF command stack that runs its commands as operations of the platform's operation history,
 * under an undo context of its own, so undo and redo of the result viewers go through the history.
 */
public class OperationHistoryCommandStack extends CommandStack {

	/**
	 * Keyed on this stack, so each stack's operations stay separate within the one shared history.
	 */
	private final IUndoContext undoContext = new ObjectUndoContext(this);

	private static class CommandOperation extends AbstractOperation {
		private final Command command;

		CommandOperation(Command command, IUndoContext context) {
			// A null command label becomes an empty operation label.
			super(command.getLabel() == null ? "" : command.getLabel()); //$NON-NLS-1$
			this.command = command;
			addContext(context);
		}

		public boolean canExecute() {
			return command.canExecute();
		}

		public boolean canUndo() {
			return command.canUndo();
		}

		/**
		 * Returns OK_STATUS whatever the command did.
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
			command.execute();
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
			command.redo();
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
			command.undo();
			return Status.OK_STATUS;
		}

		public void dispose() {
			command.dispose();
		}
	}

	protected IOperationHistory getOperationHistory() {
		return OperationHistoryFactory.getOperationHistory();
	}

	public IUndoContext getUndoContext() {
		return undoContext;
	}

	/**
	 * Null or non-executable commands are ignored without any listener event.
	 */
	public void execute(Command command) {
		if (command == null || !command.canExecute())
			return;
		notifyListeners(command, PRE_EXECUTE);
		try {
			getOperationHistory().execute(new CommandOperation(command, undoContext), null, null);
		} catch (ExecutionException e) {
			// CommandStack.execute declares no checked exception, so the failure is rethrown
			// unchecked. The finally block still fires POST_EXECUTE first.
			throw new IllegalStateException(e);
		} finally {
			notifyListeners(command, POST_EXECUTE);
		}
		notifyListeners();
	}

	public boolean canUndo() {
		return getOperationHistory().canUndo(undoContext);
	}

	public boolean canRedo() {
		return getOperationHistory().canRedo(undoContext);
	}

	public void undo() {
		try {
			getOperationHistory().undo(undoContext, null, null);
		} catch (ExecutionException e) {
			throw new IllegalStateException(e);
		}
		notifyListeners();
	}

	public void redo() {
		try {
			getOperationHistory().redo(undoContext, null, null);
		} catch (ExecutionException e) {
			throw new IllegalStateException(e);
		}
		notifyListeners();
	}

	public void flush() {
		// flushContext is false here, so the context stays usable after its undo and redo entries
		// are dropped. dispose passes true to remove it entirely.
		getOperationHistory().dispose(undoContext, true, true, false);
		super.flush();
	}

	public void dispose() {
		getOperationHistory().dispose(undoContext, true, true, true);
		super.dispose();
	}
}
