package com.ibm.rdm.ba.infra.ui.requests;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import org.eclipse.gef.Request;

/**
 * A request to change the semantic model, made in an editing domain.
 */
public abstract class AbstractEditCommandRequest extends Request {

	private final TransactionalEditingDomainImpl editingDomain;

	private String label;

	protected AbstractEditCommandRequest(Object type, TransactionalEditingDomainImpl editingDomain) {
		super(type);
		this.editingDomain = editingDomain;
	}

	public TransactionalEditingDomainImpl getEditingDomain() {
		return editingDomain;
	}

	/**
	 * The label of the command made for this request.
	 */
	public String getLabel() {
		// A null label falls back to the subclass default on every call, so setLabel(null)
		// restores the default label.
		return label == null ? getDefaultLabel() : label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	protected abstract String getDefaultLabel();
}
