/*
 * Wraps an Eclipse undoable operation so it can run on a GEF command stack, forwarding each GEF
 * call to it with a fresh NullProgressMonitor and null adaptable info. The checked
 * ExecutionException the operation may throw is traced, logged and rethrown unchecked, since GEF's
 * execute, undo and redo declare no checked exceptions. Disposing the proxy also disposes the
 * wrapped operation, so the proxy owns it.
 */
package com.ibm.rdm.ba.ui.diagram.commands;

import com.ibm.rdm.ba.infra.ui.util.Log;
import com.ibm.rdm.ba.infra.ui.util.Trace;
import com.ibm.rdm.ba.ui.CommonUIPlugin;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.gef.commands.Command;

/**
 * Adapts an IUndoableOperation to a GEF command.
 */
@Deprecated
public class RDCommandProxy extends Command {

	private IUndoableOperation command;
	
	public RDCommandProxy(IUndoableOperation command) {
		// GEF commands are given a non-null label, so a missing operation label becomes the empty
		// string.
		super(command.getLabel() == null ? "" : command.getLabel()); //$NON-NLS-1$
		this.command = command;		
	}
	
	public void dispose() {
		super.dispose();
		// The wrapped operation is disposed together with the proxy and must not be reused
		// afterwards.
		command.dispose();
	}

	public boolean canExecute() {
		return command.canExecute();
	}

	public boolean canUndo() {
		return command.canUndo();
	}

	public void execute() {
		try {
			command.execute(new NullProgressMonitor(), null);
		} catch (ExecutionException e) {
			Trace.catching(CommonUIPlugin.getPlugin(), "com.ibm.rdm.ba.ui/debug/exceptions/catching", //$NON-NLS-1$
					getClass(), "execute", e); //$NON-NLS-1$
			Log.error(CommonUIPlugin.getPlugin(), 1, e.getLocalizedMessage(), e);
			// A cause that is a CoreException with CANCEL severity becomes an
			// OperationCanceledException, so callers can tell a user cancel from a failure; any
			// other cause is wrapped in a RuntimeException.
			if(e.getCause() instanceof CoreException && ((CoreException)e.getCause()).getStatus().getSeverity() == IStatus.CANCEL) {
				throw new OperationCanceledException(e.getLocalizedMessage());
			}
			throw new RuntimeException(e);
		}
	}

	public void redo() {
		try {
			command.redo(new NullProgressMonitor(), null);
		} catch (ExecutionException e) {
			Trace.catching(CommonUIPlugin.getPlugin(), "com.ibm.rdm.ba.ui/debug/exceptions/catching", //$NON-NLS-1$
					getClass(), "execute", e); //$NON-NLS-1$
			Log.error(CommonUIPlugin.getPlugin(), 1, e.getLocalizedMessage(), e);
			if(e.getCause() instanceof CoreException && ((CoreException)e.getCause()).getStatus().getSeverity() == IStatus.CANCEL) {
				throw new OperationCanceledException(e.getLocalizedMessage());
			}
			throw new RuntimeException(e);
		}
	}

	public void undo() {
		try {
			command.undo(new NullProgressMonitor(), null);
		} catch (ExecutionException e) {
			Trace.catching(CommonUIPlugin.getPlugin(), "com.ibm.rdm.ba.ui/debug/exceptions/catching", //$NON-NLS-1$
					getClass(), "execute", e); //$NON-NLS-1$
			Log.error(CommonUIPlugin.getPlugin(), 1, e.getLocalizedMessage(), e);
			if(e.getCause() instanceof CoreException && ((CoreException)e.getCause()).getStatus().getSeverity() == IStatus.CANCEL) {
				throw new OperationCanceledException(e.getLocalizedMessage());
			}
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * @return the wrapped command.
	 */
	public IUndoableOperation getWrappedCommand() {
		return command;
	}
}
