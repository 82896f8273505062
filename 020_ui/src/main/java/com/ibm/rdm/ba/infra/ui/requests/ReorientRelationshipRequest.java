package com.ibm.rdm.ba.infra.ui.requests;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import org.eclipse.emf.ecore.EObject;

/**
 * A request to change the source or the target of a relationship element.
 */
public class ReorientRelationshipRequest extends AbstractEditCommandRequest {

	/** The type of reorient requests. */
	public static final String REQ_REORIENT_RELATIONSHIP = "reorient_relationship"; //$NON-NLS-1$

	/** The source end changes. */
	public static final int REORIENT_SOURCE = 1;

	/** The target end changes. */
	public static final int REORIENT_TARGET = 2;

	private final EObject relationship;

	/**
	 * The end the relationship points to after the change; oldRelationshipEnd is the one it
	 * leaves.
	 */
	private final EObject newRelationshipEnd;

	private final EObject oldRelationshipEnd;

	/**
	 * Holds REORIENT_SOURCE or REORIENT_TARGET; the constructor accepts any int without checking
	 * it.
	 */
	private final int direction;

	public ReorientRelationshipRequest(TransactionalEditingDomainImpl editingDomain, EObject relationship,
			EObject newRelationshipEnd, EObject oldRelationshipEnd, int direction) {
		super(REQ_REORIENT_RELATIONSHIP, editingDomain);
		this.relationship = relationship;
		this.newRelationshipEnd = newRelationshipEnd;
		this.oldRelationshipEnd = oldRelationshipEnd;
		this.direction = direction;
	}

	public EObject getRelationship() {
		return relationship;
	}

	public EObject getNewRelationshipEnd() {
		return newRelationshipEnd;
	}

	public EObject getOldRelationshipEnd() {
		return oldRelationshipEnd;
	}

	/**
	 * {@link #REORIENT_SOURCE} or {@link #REORIENT_TARGET}.
	 */
	public int getDirection() {
		return direction;
	}

	@Override
	protected String getDefaultLabel() {
		return "Reorient"; //$NON-NLS-1$
	}
}
