/*
 * Adapts an ICommand to a GEF command so it can run on a GEF command stack. Execute, undo and redo
 * call the wrapped command with a new null progress monitor and no info. Cancellation, whether
 * reported as a status or as the cause of an ExecutionException, becomes
 * OperationCanceledException.
 */
package com.ibm.rdm.ba.infra.ui.commands;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.gef.commands.Command;

/**
 * Runs an {@link ICommand} as a GEF command.
 */
public class ICommandProxy extends Command {

	private final ICommand command;

	public ICommandProxy(ICommand command) {
		super(command.getLabel());
		this.command = command;
	}

	/**
	 * The command run by this proxy.
	 */
	public ICommand getICommand() {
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
	public void execute() {
		try {
			check(command.execute(new NullProgressMonitor(), null));
		} catch (ExecutionException e) {
			throw failure(e);
		}
	}

	@Override
	public void undo() {
		try {
			check(command.undo(new NullProgressMonitor(), null));
		} catch (ExecutionException e) {
			throw failure(e);
		}
	}

	@Override
	public void redo() {
		try {
			check(command.redo(new NullProgressMonitor(), null));
		} catch (ExecutionException e) {
			throw failure(e);
		}
	}

	private static void check(IStatus status) {
		// Only cancel severity is acted on here; other returned severities raise nothing.
		if (status != null && status.getSeverity() == IStatus.CANCEL) {
			throw new OperationCanceledException(status.getMessage());
		}
	}

	private static RuntimeException failure(ExecutionException e) {
		// An ExecutionException caused by a CoreException whose status severity is CANCEL becomes
		// OperationCanceledException. Any other is wrapped in an unchecked RuntimeException, since
		// the GEF methods declare no checked exceptions.
		if (e.getCause() instanceof CoreException
				&& ((CoreException) e.getCause()).getStatus().getSeverity() == IStatus.CANCEL) {
			return new OperationCanceledException(e.getLocalizedMessage());
		}
		return new RuntimeException(e);
	}

	@Override
	public void dispose() {
		command.dispose();
	}
}
