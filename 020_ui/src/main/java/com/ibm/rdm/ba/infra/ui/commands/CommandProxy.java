/*
 * Adapts a GEF command to ICommand so it can join composites and the operation history. Each call
 * is forwarded to the wrapped command. The monitor and info arguments are ignored, and OK is
 * returned whenever the GEF call returns normally.
 */
package com.ibm.rdm.ba.infra.ui.commands;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.Command;

/**
 * Runs a GEF command as an {@link ICommand}.
 */
public class CommandProxy extends AbstractOperation implements ICommand {

	private final Command command;

	public CommandProxy(Command command) {
		// A null GEF label becomes the empty operation label.
		super(command.getLabel() == null ? "" : command.getLabel()); //$NON-NLS-1$
		this.command = command;
	}

	/**
	 * The GEF command run by this proxy.
	 */
	public Command getCommand() {
		return command;
	}

	@Override
	public boolean canExecute() {
		return command.canExecute();
	}

	@Override
	public boolean canUndo() {
		return command.canUndo();
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// GEF execute reports nothing, so success is assumed unless it throws.
		command.execute();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		command.undo();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		command.redo();
		return Status.OK_STATUS;
	}

	public ICommand compose(IUndoableOperation operation) {
		if (operation == null) {
			return this;
		}
		// A plain, non-transactional composite holds this proxy first and the operation second. A
		// null operation returns the proxy itself.
		CompositeCommand composite = new CompositeCommand(getLabel());
		composite.add(this);
		composite.add(operation);
		return composite;
	}

	public ICommand reduce() {
		return this;
	}

	@Override
	public void dispose() {
		command.dispose();
	}
}
