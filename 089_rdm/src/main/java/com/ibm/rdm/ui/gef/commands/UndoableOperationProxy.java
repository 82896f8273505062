/*
 * Adapts a GEF Command to the operations framework's IUndoableOperation so it can go on an
 * operation history. getUndoableOperationProxy returns the command itself or its adapter when it
 * can, and otherwise wraps it. The wrapper forwards execute, undo, redo, canExecute, canUndo and
 * dispose to the command and reports OK_STATUS after each run.
 */
package com.ibm.rdm.ui.gef.commands;

import java.util.Iterator;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

public class UndoableOperationProxy extends AbstractOperation {

	private Command command;

	/**
	 * Null gives false. A CompoundCommand gives true only if every child passes recursively, and
	 * false if a child is not a Command; any other command answers with its canUndo.
	 */
	@SuppressWarnings("unchecked")
	public static boolean canRedo(Command command) {
		if (command == null) return false;
		if(command instanceof CompoundCommand) {
			Iterator iter = ((CompoundCommand)command).getCommands().iterator();
			while (iter.hasNext()) {
				try {
					if (!canRedo((Command)iter.next())) {
						return false;
					}
				} catch (ClassCastException e) {
					return false;
				}
			}
			return true;
		} else {
			return command.canUndo();
		}
	}

	/**
	 * Tried in order: the command as it is, then its IUndoableOperation adapter, then a new
	 * wrapper.
	 */
	public static IUndoableOperation getUndoableOperationProxy(Command cmd) {
		if(cmd instanceof IUndoableOperation)
			return (IUndoableOperation)cmd;
		else if(cmd instanceof IAdaptable) {
			IUndoableOperation op = ((IAdaptable)cmd).getAdapter(IUndoableOperation.class);
			if(op != null) {
				return op;
			}
		}
		return new UndoableOperationProxy(cmd);		
	}
	
	private UndoableOperationProxy(Command command) {
		// A null label becomes an empty string for the operation's label.
		super(command.getLabel() == null ? "" : command.getLabel()); //$NON-NLS-1$
		this.command = command;
	}
	
	public boolean canUndo() {
		return command.canUndo();
	}

	public boolean canRedo() {
		return canRedo(command);
	}
	
	public boolean canExecute() {
		return command.canExecute();
	}

	public void dispose() {
		super.dispose();
		command.dispose();
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info)	throws ExecutionException {
		command.execute();
		return Status.OK_STATUS;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		command.redo();
		return Status.OK_STATUS;
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		command.undo();
		return Status.OK_STATUS;
	}

	
	
	
}
