package com.ibm.rdm.ba.infra.ui.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;

import java.util.Map;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * A command that changes the models of an editing domain; its changes are recorded so it can be
 * undone and redone.
 */
public abstract class AbstractTransactionalCommand extends AbstractEMFOperation implements ICommand {

	public AbstractTransactionalCommand(TransactionalEditingDomainImpl domain, String label) {
		super(domain, label);
	}

	public AbstractTransactionalCommand(TransactionalEditingDomainImpl domain, String label, Map<?, ?> options) {
		super(domain, label, options);
	}

	public ICommand compose(IUndoableOperation operation) {
		// A null operation composes to this command itself; no composite is made.
		if (operation == null) {
			return this;
		}
		// The composite shares this command's domain and label. This command runs first, then the
		// operation.
		CompositeTransactionalCommand composite = new CompositeTransactionalCommand(getEditingDomain(), getLabel());
		composite.add(this);
		composite.add(operation);
		return composite;
	}

	public ICommand reduce() {
		return this;
	}
}
