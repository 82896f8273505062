/*
 * An undo context identified by its editing domain. Two instances made for the same domain object
 * are equal and match each other, so operations tagged with either share one undo history.
 */
package com.ibm.rdm.ba.infra.ui.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import org.eclipse.core.commands.operations.IUndoContext;

/**
 * The undo context of an editing domain: it matches every context of the same domain.
 */
public class EditingDomainUndoContext implements IUndoContext {

	private final TransactionalEditingDomainImpl domain;

	public EditingDomainUndoContext(TransactionalEditingDomainImpl domain) {
		this.domain = domain;
	}

	public TransactionalEditingDomainImpl getEditingDomain() {
		return domain;
	}

	public String getLabel() {
		return domain == null || domain.getID() == null ? "" : domain.getID(); //$NON-NLS-1$
	}

	public boolean matches(IUndoContext context) {
		return equals(context);
	}

	@Override
	public boolean equals(Object obj) {
		// Domains are compared by identity, and hashCode hashes that same domain, so equal
		// contexts hash alike.
		return obj instanceof EditingDomainUndoContext && ((EditingDomainUndoContext) obj).domain == domain;
	}

	@Override
	public int hashCode() {
		return domain == null ? 0 : domain.hashCode();
	}
}
