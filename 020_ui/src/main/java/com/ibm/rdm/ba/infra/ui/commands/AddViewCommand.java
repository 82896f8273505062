/*
 * Reparents a view as a transactional command. Its canExecute check keeps out missing views and a
 * view added to itself.
 */
package com.ibm.rdm.ba.infra.ui.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Moves a view into another container view (at the end of its children).
 */
public class AddViewCommand extends AbstractTransactionalCommand {

	private final View container;

	private final View child;

	public AddViewCommand(TransactionalEditingDomainImpl domain, View container, View child) {
		super(domain, "Add"); //$NON-NLS-1$
		this.container = container;
		this.child = child;
	}

	@Override
	public boolean canExecute() {
		// Refuses null views and self-insertion before asking the transactional base.
		return container != null && child != null && child != container && super.canExecute();
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// A view already held directly by the container keeps its place rather than moving to the
		// end. Otherwise EMF containment takes it out of its old container.
		if (child.eContainer() != container) {
			container.insertChild(child);
		}
		return Status.OK_STATUS;
	}
}
