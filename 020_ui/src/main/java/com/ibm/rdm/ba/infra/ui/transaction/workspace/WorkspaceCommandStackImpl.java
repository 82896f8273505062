/*
 * Puts an EMF command stack on a shared workbench operation history. execute wraps each command in
 * an EMFCommandOperation that carries the domain's undo context and runs it through the history.
 * Undo, redo, the undo and redo commands and the save state are then read from the history by that
 * context, not from the inherited stack. A history listener notifies this stack's listeners and
 * adds the context to other operations that touch the domain. The context exists only after
 * setEditingDomain; until then canUndo and canRedo answer false.
 */
package com.ibm.rdm.ba.infra.ui.transaction.workspace;

import com.ibm.rdm.ba.infra.ui.commands.EditingDomainUndoContext;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import java.util.EventObject;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * The EMF command stack of an editing domain, kept on a workbench operation history: commands are
 * executed as operations of the history, and every operation of the history that changes the
 * domain's resources gets the domain's undo context, so undo and redo of that context are those of
 * the history.
 */
public class WorkspaceCommandStackImpl extends BasicCommandStack {

	private final IOperationHistory history;

	private TransactionalEditingDomainImpl domain;

	private IUndoContext defaultContext;

	private Command mostRecent;

	private IUndoableOperation savepoint;

	/**
	 * Hears every event of the shared history, including events of operations from other stacks.
	 * On DONE it tags an operation that affects this domain, so it joins this domain's undo list,
	 * and then notifies. Undone, redone and removed events only notify.
	 */
	private final IOperationHistoryListener historyListener = new IOperationHistoryListener() {
		public void historyNotification(OperationHistoryEvent event) {
			IUndoableOperation operation = event.getOperation();
			switch (event.getEventType()) {
			case OperationHistoryEvent.DONE:
				if (operation != null && affectsDomain(operation)) {
					// The context is added before notifyChanged, so the hasContext check there
					// already sees it.
					operation.addContext(getDefaultUndoContext());
				}
				notifyChanged(operation);
				break;
			case OperationHistoryEvent.UNDONE:
			case OperationHistoryEvent.REDONE:
			case OperationHistoryEvent.OPERATION_REMOVED:
				notifyChanged(operation);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The listener is registered here, so the stack hears events even before a domain is set;
	 * affectsDomain then answers false.
	 */
	public WorkspaceCommandStackImpl(IOperationHistory history) {
		this.history = history;
		history.addOperationHistoryListener(historyListener);
	}

	/**
	 * Binds this stack to its domain; called by the domain.
	 */
	public void setEditingDomain(TransactionalEditingDomainImpl domain) {
		this.domain = domain;
		this.defaultContext = new EditingDomainUndoContext(domain);
	}

	public TransactionalEditingDomainImpl getDomain() {
		return domain;
	}

	public IOperationHistory getOperationHistory() {
		return history;
	}

	/**
	 * The undo context of the domain, which the operations changing its resources get.
	 */
	public IUndoContext getDefaultUndoContext() {
		return defaultContext;
	}

	/**
	 * Matches an EMF operation of this very domain, or any operation that reports changing a
	 * resource held in the domain's resource set. Both checks compare identities.
	 */
	private boolean affectsDomain(IUndoableOperation operation) {
		if (domain == null) {
			return false;
		}
		if (operation instanceof AbstractEMFOperation && ((AbstractEMFOperation) operation).getEditingDomain() == domain) {
			return true;
		}
		for (Resource resource : ResourceUndoContext.getAffectedResources(operation)) {
			if (resource.getResourceSet() == domain.getResourceSet()) {
				return true;
			}
		}
		return false;
	}

	private void notifyChanged(IUndoableOperation operation) {
		// Listeners are told when the event has no operation, when no context exists yet, or when
		// the operation carries this domain's context. Events of unrelated operations are ignored.
		if (operation == null || defaultContext == null || operation.hasContext(defaultContext)) {
			notifyListeners();
		}
	}

	/**
	 * Executes the EMF command as an operation of the history.
	 */
	@Override
	public void execute(final Command command) {
		// A null or non-executable command never reaches the history. A non-executable one is
		// disposed here because nothing else takes it.
		if (command == null || !command.canExecute()) {
			if (command != null) {
				command.dispose();
			}
			return;
		}
		EMFCommandOperation operation = new EMFCommandOperation(command);
		// The context is added before executing, so the DONE event already finds it.
		// history.execute then calls EMFCommandOperation.execute, which runs the command.
		operation.addContext(getDefaultUndoContext());
		try {
			history.execute(operation, null, null);
			// Set only when the history did not throw; a failure is logged by handleError and
			// leaves the previous value.
			mostRecent = command;
		} catch (ExecutionException e) {
			handleError(e);
		}
	}

	@Override
	public boolean canUndo() {
		// Read from the history, so this also covers operations tagged by the listener, not only
		// commands executed here.
		return defaultContext != null && history.canUndo(defaultContext);
	}

	@Override
	public boolean canRedo() {
		return defaultContext != null && history.canRedo(defaultContext);
	}

	@Override
	public void undo() {
		try {
			history.undo(defaultContext, null, null);
		} catch (ExecutionException e) {
			handleError(e);
		}
	}

	@Override
	public void redo() {
		try {
			history.redo(defaultContext, null, null);
		} catch (ExecutionException e) {
			handleError(e);
		}
	}

	@Override
	public Command getUndoCommand() {
		IUndoableOperation operation = defaultContext == null ? null : history.getUndoOperation(defaultContext);
		// Only operations made by execute hold an EMF command. An operation tagged by the listener
		// yields null here even while canUndo is true.
		return operation instanceof EMFCommandOperation ? ((EMFCommandOperation) operation).command : null;
	}

	@Override
	public Command getRedoCommand() {
		IUndoableOperation operation = defaultContext == null ? null : history.getRedoOperation(defaultContext);
		return operation instanceof EMFCommandOperation ? ((EMFCommandOperation) operation).command : null;
	}

	@Override
	public Command getMostRecentCommand() {
		return mostRecent;
	}

	@Override
	public boolean isSaveNeeded() {
		// Compares the identity of the top undo operation. If saveIsDone marked operation A,
		// executing B puts B on top and a save is needed; undoing B brings A back on top and no
		// save is needed.
		IUndoableOperation current = defaultContext == null ? null : history.getUndoOperation(defaultContext);
		return current != savepoint;
	}

	@Override
	public void saveIsDone() {
		savepoint = defaultContext == null ? null : history.getUndoOperation(defaultContext);
	}

	@Override
	public void flush() {
		if (defaultContext != null) {
			// Drops this context's undo and redo operations and the context itself from the
			// history. With savepoint cleared below, both values are null, so isSaveNeeded then
			// answers false.
			history.dispose(defaultContext, true, true, true);
		}
		mostRecent = null;
		savepoint = null;
		super.flush();
	}

	/**
	 * Stops following the history.
	 */
	public void dispose() {
		// The listener is removed first, so the removal events from the flush below no longer
		// reach this stack's listeners.
		history.removeOperationHistoryListener(historyListener);
		if (defaultContext != null) {
			history.dispose(defaultContext, true, true, true);
		}
	}

	@Override
	protected void handleError(Exception exception) {
		// Failures of execute, undo and redo are only written to the EMF Edit plug-in log; callers
		// get no exception.
		org.eclipse.emf.edit.EMFEditPlugin.INSTANCE.log(exception);
	}

	@Override
	protected void notifyListeners() {
		// listeners is the list inherited from BasicCommandStack. Each element is cast to
		// CommandStackListener and gets its own event whose source is this stack.
		for (Object listener : listeners) {
			((org.eclipse.emf.common.command.CommandStackListener) listener).commandStackChanged(new EventObject(this));
		}
	}

	/**
	 * An EMF command run as an operation of the history.
	 */
	private static final class EMFCommandOperation extends org.eclipse.core.commands.operations.AbstractOperation {
		private final Command command;

		EMFCommandOperation(Command command) {
			// The operation label must not be null, so a command with no label gets an empty one.
			super(command.getLabel() == null ? "" : command.getLabel()); //$NON-NLS-1$
			this.command = command;
		}

		@Override
		public boolean canUndo() {
			// The EMF command methods return nothing, so the methods below report OK. An exception
			// thrown by the command goes on to the history.
			return command.canUndo();
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
			command.execute();
			return Status.OK_STATUS;
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
			command.undo();
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
			command.redo();
			return Status.OK_STATUS;
		}

		@Override
		public void dispose() {
			// When the history drops this operation and disposes it, the wrapped command is
			// disposed too.
			command.dispose();
		}
	}
}
