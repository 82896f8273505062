/*
 * Runs a list of undoable operations as one. canExecute, canUndo and canRedo are true only when
 * every child agrees, which is true for an empty list. Execute stops at a cancel, an exception or
 * an error status, and undoes in reverse the children already done. Contexts added to the
 * composite are pushed to its children, including children added later. Child statuses that are
 * not OK are gathered into one multi-status under the command's label.
 */
package com.ibm.rdm.ba.infra.ui.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * A command made of other operations, executed and redone in order and undone in reverse order.
 * When a child fails to execute, the children already executed are undone.
 */
public class CompositeCommand extends AbstractOperation implements ICommand, ICompositeOperation,
		Iterable<IUndoableOperation> {

	private static final String PLUGIN_ID = "com.ibm.rdm.ba.infra.ui"; //$NON-NLS-1$

	/**
	 * Children are kept in execution order. Only add and remove change the list, since the getters
	 * return unmodifiable views.
	 */
	private final List<IUndoableOperation> children = new ArrayList<IUndoableOperation>();

	public CompositeCommand(String label) {
		super(label == null ? "" : label); //$NON-NLS-1$
	}

	public CompositeCommand(String label, List<? extends IUndoableOperation> children) {
		this(label);
		for (IUndoableOperation child : children) {
			add(child);
		}
	}

	/**
	 * Adds an operation at the end (null is ignored).
	 */
	public void add(IUndoableOperation operation) {
		if (operation != null) {
			children.add(operation);
			// A child added after contexts were set receives them too, so it stays in the
			// composite's undo histories.
			for (IUndoContext context : getContexts()) {
				operation.addContext(context);
			}
		}
	}

	public void remove(IUndoableOperation operation) {
		children.remove(operation);
	}

	public boolean isEmpty() {
		return children.isEmpty();
	}

	public int size() {
		return children.size();
	}

	public Iterator<IUndoableOperation> iterator() {
		return Collections.unmodifiableList(children).iterator();
	}

	public List<IUndoableOperation> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public ListIterator<IUndoableOperation> listIterator() {
		return Collections.unmodifiableList(children).listIterator();
	}

	public ICommand compose(IUndoableOperation operation) {
		add(operation);
		return this;
	}

	public ICommand reduce() {
		// A composite holding one ICommand collapses to that child's own reduction. For example, a
		// composite whose only child is a composite of one command X reduces to X.reduce(). An
		// empty or larger composite, or one whose single child is not an ICommand, returns itself.
		if (children.size() == 1) {
			IUndoableOperation only = children.get(0);
			if (only instanceof ICommand) {
				return ((ICommand) only).reduce();
			}
		}
		return this;
	}

	@Override
	public void addContext(IUndoContext context) {
		super.addContext(context);
		for (IUndoableOperation child : children) {
			child.addContext(context);
		}
	}

	@Override
	public void removeContext(IUndoContext context) {
		super.removeContext(context);
		for (IUndoableOperation child : children) {
			child.removeContext(context);
		}
	}

	@Override
	public boolean canExecute() {
		for (IUndoableOperation child : children) {
			if (!child.canExecute()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean canUndo() {
		for (IUndoableOperation child : children) {
			if (!child.canUndo()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean canRedo() {
		for (IUndoableOperation child : children) {
			if (!child.canRedo()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		IProgressMonitor pm = monitor == null ? new NullProgressMonitor() : monitor;
		List<IStatus> statuses = new ArrayList<IStatus>();
		// Children that finished without error, in order. Only these are undone on rollback, so a
		// failing child is not undone by this composite.
		List<IUndoableOperation> done = new ArrayList<IUndoableOperation>();
		for (IUndoableOperation child : children) {
			// Cancel is checked before each child. With children A, B and C and a cancel seen
			// before C, B and then A are undone and CANCEL_STATUS is returned.
			if (pm.isCanceled()) {
				rollback(done, pm, info);
				return Status.CANCEL_STATUS;
			}
			IStatus status;
			try {
				status = child.execute(pm, info);
			} catch (ExecutionException e) {
				rollback(done, pm, info);
				throw e;
			} catch (RuntimeException e) {
				rollback(done, pm, info);
				throw e;
			}
			statuses.add(status);
			// Info and warning statuses let execution go on and end up in the aggregate. An error
			// or cancel status undoes the earlier children and is returned as is, so later
			// children never run.
			if (status != null && (status.getSeverity() >= IStatus.ERROR || status.getSeverity() == IStatus.CANCEL)) {
				rollback(done, pm, info);
				return status;
			}
			done.add(child);
		}
		return aggregate(statuses);
	}

	private void rollback(List<IUndoableOperation> done, IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// Going backward undoes the latest change first. Children that cannot undo are skipped.
		for (int i = done.size() - 1; i >= 0; i--) {
			IUndoableOperation op = done.get(i);
			if (op.canUndo()) {
				op.undo(monitor, info);
			}
		}
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		IProgressMonitor pm = monitor == null ? new NullProgressMonitor() : monitor;
		List<IStatus> statuses = new ArrayList<IStatus>();
		// Undo walks the children backward and redo walks them forward. Each child's status is
		// collected.
		for (int i = children.size() - 1; i >= 0; i--) {
			statuses.add(children.get(i).undo(pm, info));
		}
		return aggregate(statuses);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		IProgressMonitor pm = monitor == null ? new NullProgressMonitor() : monitor;
		List<IStatus> statuses = new ArrayList<IStatus>();
		for (IUndoableOperation child : children) {
			statuses.add(child.redo(pm, info));
		}
		return aggregate(statuses);
	}

	private IStatus aggregate(List<IStatus> statuses) {
		MultiStatus result = null;
		for (IStatus status : statuses) {
			// With no non-OK status, OK_STATUS is returned. Otherwise the multi-status takes the
			// severity of the worst child added.
			if (status != null && !status.isOK()) {
				if (result == null) {
					result = new MultiStatus(PLUGIN_ID, 0, getLabel(), null);
				}
				result.add(status);
			}
		}
		return result == null ? Status.OK_STATUS : result;
	}

	@Override
	public void dispose() {
		for (IUndoableOperation child : children) {
			child.dispose();
		}
	}
}
