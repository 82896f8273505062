/*
 * Wraps the deletion of one view in a transactional command labeled Delete. All the work of
 * doExecute is left to ViewUtil.destroy.
 */
package com.ibm.rdm.ba.infra.ui.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.util.ViewUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Deletes a view from its diagram, with the edges attached to it and to its children.
 */
public class DeleteCommand extends AbstractTransactionalCommand {

	private final View view;

	public DeleteCommand(TransactionalEditingDomainImpl domain, View view) {
		super(domain, "Delete"); //$NON-NLS-1$
		this.view = view;
	}

	@Override
	public boolean canExecute() {
		// A null view makes the command unexecutable. doExecute relies on this precondition and
		// has no null check of its own.
		return view != null && super.canExecute();
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		ViewUtil.destroy(view);
		return Status.OK_STATUS;
	}
}
