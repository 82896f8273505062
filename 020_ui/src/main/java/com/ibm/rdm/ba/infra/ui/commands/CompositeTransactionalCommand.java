/*
 * A composite command that also carries the editing domain its children change. Execution, undo
 * and redo are those of CompositeCommand; the domain is only stored and returned.
 */
package com.ibm.rdm.ba.infra.ui.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * A composite command whose children change the models of one editing domain.
 */
public class CompositeTransactionalCommand extends CompositeCommand {

	private final TransactionalEditingDomainImpl domain;

	public CompositeTransactionalCommand(TransactionalEditingDomainImpl domain, String label) {
		super(label);
		this.domain = domain;
	}

	public CompositeTransactionalCommand(TransactionalEditingDomainImpl domain, String label,
			List<? extends IUndoableOperation> children) {
		super(label, children);
		this.domain = domain;
	}

	/**
	 * AbstractTransactionalCommand.compose builds one of these with its own domain.
	 */
	public TransactionalEditingDomainImpl getEditingDomain() {
		return domain;
	}
}
