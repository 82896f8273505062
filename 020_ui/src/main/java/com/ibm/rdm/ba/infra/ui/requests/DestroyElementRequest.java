package com.ibm.rdm.ba.infra.ui.requests;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import org.eclipse.emf.ecore.EObject;

/**
 * A request to destroy a model element: remove it from its container and clear the references to
 * and from it. Without an element, the element of the edit part asked is destroyed.
 */
public class DestroyElementRequest extends AbstractEditCommandRequest {

	/** The type of destroy requests. */
	public static final String REQ_DESTROY_ELEMENT = "destroy_element"; //$NON-NLS-1$

	/**
	 * Null means the element of the edit part the request is sent to is destroyed.
	 */
	private EObject elementToDestroy;

	private boolean confirmationRequired;

	public DestroyElementRequest(TransactionalEditingDomainImpl editingDomain) {
		this(editingDomain, null);
	}

	public DestroyElementRequest(TransactionalEditingDomainImpl editingDomain, EObject elementToDestroy) {
		super(REQ_DESTROY_ELEMENT, editingDomain);
		this.elementToDestroy = elementToDestroy;
	}

	/**
	 * The element stays null here; this is the only constructor that sets the confirmation flag,
	 * so the others leave it false.
	 */
	public DestroyElementRequest(TransactionalEditingDomainImpl editingDomain, boolean confirmationRequired) {
		this(editingDomain, null);
		this.confirmationRequired = confirmationRequired;
	}

	public EObject getElementToDestroy() {
		return elementToDestroy;
	}

	public void setElementToDestroy(EObject elementToDestroy) {
		this.elementToDestroy = elementToDestroy;
	}

	public boolean isConfirmationRequired() {
		return confirmationRequired;
	}

	@Override
	protected String getDefaultLabel() {
		return "Destroy"; //$NON-NLS-1$
	}
}
