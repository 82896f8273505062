/*
 * Runs GEF commands through an Eclipse operation history, so undo, redo, dirtiness and listener
 * events all come from that history, filtered by one undo context. Each command is converted by
 * getICommand, tagged with the context and executed on the history. A save mark records the top
 * undo operation, and isDirty compares the current top against it. Stack listeners are wrapped as
 * history listeners and kept in stackToManager so they can be removed again.
 */
package com.ibm.rdm.ba.infra.ui.parts;

import com.ibm.rdm.ba.infra.ui.commands.CommandProxy;
import com.ibm.rdm.ba.infra.ui.commands.CompositeCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * The GEF command stack of a diagram editor, kept on the workbench operation history: commands run
 * as operations of the history under the editor's undo context, and undo and redo are those of
 * that context.
 */
public class DiagramCommandStack extends CommandStack {

	/** The history listeners standing for the command stack listeners. */
	protected final Map<CommandStackListener, IOperationHistoryListener> stackToManager = new HashMap<CommandStackListener, IOperationHistoryListener>();

	private IOperationHistory history;

	private IUndoContext undoContext;

	/** The operation last executed, undone or redone; marks the saved state. */
	private IUndoableOperation savedOperation;

	/**
	 * False until markSaveLocation runs and after flush; it decides which test isDirty uses, since
	 * a null savedOperation alone cannot tell an empty saved history from no save.
	 */
	private boolean saveLocationMarked;

	public IOperationHistory getOperationHistory() {
		if (history == null) {
			history = OperationHistoryFactory.getOperationHistory();
		}
		return history;
	}

	public void setOperationHistory(IOperationHistory history) {
		this.history = history;
	}

	public IUndoContext getUndoContext() {
		if (undoContext == null) {
			// The default context belongs to this stack alone, so other stacks sharing the history
			// do not affect its undo, redo or dirty state.
			undoContext = new ObjectUndoContext(this);
		}
		return undoContext;
	}

	public void setUndoContext(IUndoContext undoContext) {
		this.undoContext = undoContext;
	}

	@Override
	public void execute(Command command) {
		execute(command, null);
	}

	/**
	 * Executes the GEF command as an operation of the history.
	 */
	public void execute(Command command, IProgressMonitor progressMonitor) {
		// Null or unexecutable commands never reach the history, and listeners hear nothing.
		if (command == null || !command.canExecute()) {
			return;
		}
		execute(getICommand(command), progressMonitor);
	}

	/**
	 * Executes the command on the history under this stack's undo context.
	 */
	protected void execute(ICommand command, IProgressMonitor progressMonitor) {
		if (command == null) {
			return;
		}
		// The context must be added before executing, because canUndo, undo, isDirty and the
		// listener filter find this stack's operations only through it.
		command.addContext(getUndoContext());
		try {
			getOperationHistory().execute(command, progressMonitor, null);
		} catch (ExecutionException e) {
			// Wrapped unchecked because GEF's execute declares no checked exception; undo and redo
			// do the same.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The operation a GEF command runs as: the command of a proxy, a composite for a compound
	 * command, else a proxy of the command.
	 */
	public static ICommand getICommand(Command command) {
		// A proxy is unwrapped rather than wrapped again, and the children of a compound command
		// are converted recursively, in order.
		if (command instanceof ICommandProxy) {
			return ((ICommandProxy) command).getICommand();
		}
		if (command instanceof CompoundCommand) {
			CompositeCommand composite = new CompositeCommand(command.getLabel());
			for (Object child : ((CompoundCommand) command).getCommands()) {
				composite.add(getICommand((Command) child));
			}
			return composite.reduce();
		}
		return new CommandProxy(command);
	}

	@Override
	public boolean canUndo() {
		return getOperationHistory().canUndo(getUndoContext());
	}

	@Override
	public boolean canRedo() {
		return getOperationHistory().canRedo(getUndoContext());
	}

	@Override
	public void undo() {
		try {
			getOperationHistory().undo(getUndoContext(), null, null);
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void redo() {
		try {
			getOperationHistory().redo(getUndoContext(), null, null);
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Command getUndoCommand() {
		IUndoableOperation operation = getOperationHistory().getUndoOperation(getUndoContext());
		return operation == null ? null : new OperationCommand(operation);
	}

	@Override
	public Command getRedoCommand() {
		IUndoableOperation operation = getOperationHistory().getRedoOperation(getUndoContext());
		return operation == null ? null : new OperationCommand(operation);
	}

	@Override
	public void flush() {
		// Drops this context's undo and redo operations, then resets the save mark so isDirty
		// falls back to treating any undo operation as dirty.
		getOperationHistory().dispose(getUndoContext(), true, true, false);
		savedOperation = null;
		saveLocationMarked = false;
		notifyListeners();
	}

	@Override
	public boolean isDirty() {
		IUndoableOperation current = getOperationHistory().getUndoOperation(getUndoContext());
		// Example: saving after A records A; executing B makes B the top, so dirty; undoing B
		// brings A back, clean.
		return saveLocationMarked ? current != savedOperation : current != null;
	}

	@Override
	public void markSaveLocation() {
		// Null when there is nothing to undo, so undoing back to an empty history later reads as
		// clean.
		savedOperation = getOperationHistory().getUndoOperation(getUndoContext());
		saveLocationMarked = true;
		notifyListeners();
	}

	@Override
	public void addCommandStackListener(final CommandStackListener listener) {
		// Each stack listener gets one history listener; a second add is ignored, so one remove
		// detaches it.
		if (stackToManager.containsKey(listener)) {
			return;
		}
		IOperationHistoryListener historyListener = new IOperationHistoryListener() {
			public void historyNotification(OperationHistoryEvent event) {
				int type = event.getEventType();
				// Only done, undone, redone or removed operations of this context reach the
				// listener; the context is read at event time.
				if ((type == OperationHistoryEvent.DONE || type == OperationHistoryEvent.UNDONE
						|| type == OperationHistoryEvent.REDONE || type == OperationHistoryEvent.OPERATION_REMOVED)
						&& event.getOperation().hasContext(getUndoContext())) {
					listener.commandStackChanged(new EventObject(DiagramCommandStack.this));
				}
			}
		};
		stackToManager.put(listener, historyListener);
		getOperationHistory().addOperationHistoryListener(historyListener);
	}

	@Override
	public void removeCommandStackListener(CommandStackListener listener) {
		IOperationHistoryListener historyListener = stackToManager.remove(listener);
		if (historyListener != null) {
			getOperationHistory().removeOperationHistoryListener(historyListener);
		}
	}

	@Override
	protected void notifyListeners() {
		// Iterates over a copy so listeners may add or remove stack listeners while being
		// notified.
		for (CommandStackListener listener : stackToManager.keySet().toArray(new CommandStackListener[0])) {
			listener.commandStackChanged(new EventObject(this));
		}
	}

	@Override
	public void dispose() {
		for (CommandStackListener listener : stackToManager.keySet().toArray(new CommandStackListener[0])) {
			removeCommandStackListener(listener);
		}
	}

	/**
	 * A GEF command standing for an operation of the history (for its label).
	 */
	private static final class OperationCommand extends Command {
		private final IUndoableOperation operation;

		OperationCommand(IUndoableOperation operation) {
			super(operation.getLabel());
			this.operation = operation;
		}

		/**
		 * Undoability follows the live operation, while the label was copied when this command was
		 * made.
		 */
		@Override
		public boolean canUndo() {
			return operation.canUndo();
		}
	}
}
