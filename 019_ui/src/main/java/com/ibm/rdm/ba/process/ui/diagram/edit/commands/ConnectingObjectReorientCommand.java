/*
 * Moves one end of an existing sequence flow, message flow or data association to a different
 * element inside a transaction. The constructor copies the relationship, the direction and the old
 * and new ends from the reorient request. canExecute checks the relationship type and asks the
 * connection rules whether the new end may pair with the unchanged opposite end. doExecute repeats
 * that check and then writes the new end into the matching source or target reference feature.
 * Direction 1 moves the source and 2 moves the target, and any other value makes the command
 * non-executable.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.commands;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.DataAssociation;
import com.ibm.bpmn20.MessageFlow;
import com.ibm.bpmn20.SequenceFlow;
import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.requests.ReorientRelationshipRequest;
import com.ibm.rdm.ba.process.ui.util.FlowObjectConnectionRules;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class ConnectingObjectReorientCommand extends AbstractTransactionalCommand {

	private final EObject relationship;

	private final int reorientDirection;

	/**
	 * The element the moved end pointed at before the move; it is used only through the old-end
	 * getters.
	 */
	private final EObject oldEnd;

	/**
	 * The element the moved end should point at afterwards; it is cast to BaseElement when used,
	 * so canReorientSource and canReorientTarget check its type first.
	 */
	private final EObject newEnd;

	public ConnectingObjectReorientCommand(ReorientRelationshipRequest request) {
		super(request.getEditingDomain(), request.getLabel(), null);
		relationship = request.getRelationship();
		reorientDirection = request.getDirection();
		oldEnd = request.getOldRelationshipEnd();
		newEnd = request.getNewRelationshipEnd();
	}

	@Override
	public boolean canExecute() {

		// Relationships of any other type are refused here, which also keeps getSource and
		// getTarget from returning their null fallback later.
		if (!(relationship instanceof SequenceFlow) && !(relationship instanceof MessageFlow)
				&& !(relationship instanceof DataAssociation))
			return false;
		// 1 = reorient source
		if (reorientDirection == 1) {
			return canReorientSource();
		}
		// 2 = reorient target
		if (reorientDirection == 2) {
			return canReorientTarget();
		}
		return false;
	}

	protected boolean canReorientSource() {
		if (!(oldEnd instanceof BaseElement && newEnd instanceof BaseElement)) {
			return false;
		}
		// The new source is checked against the relationship's current target, so moving the
		// source to a node that may not feed that target is refused.
		return canConnect(getNewSource(), getTarget());
	}

	protected boolean canConnect(BaseElement source, BaseElement target) {
		// The relationship's EClass is passed so the rules can differ between sequence flows,
		// message flows and data associations.
		return FlowObjectConnectionRules.canConnect(source, target, relationship.eClass());
	}

	protected boolean canReorientTarget() {
		if (!(oldEnd instanceof BaseElement && newEnd instanceof BaseElement)) {
			return false;
		}
		return canConnect(getSource(), getNewTarget());
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Checked again here so that a command executed without a prior canExecute call fails with
		// an ExecutionException instead of writing an invalid end.
		if (!canExecute()) {
			throw new ExecutionException("Invalid arguments in reorient link command");//$NON-NLS-1$
		}

		if (reorientDirection == 1) {
			return reorientSource();
		}
		if (reorientDirection == 2) {
			return reorientTarget();
		}
		// Reached only if the direction is neither 1 nor 2, which canExecute has already rejected.
		throw new IllegalStateException();
	}

	protected IStatus reorientSource() throws ExecutionException {
		EStructuralFeature feature = null;
		// The feature is picked by the relationship's classifier ID; an ID with no case leaves
		// feature null, so the model is not touched and CANCEL_STATUS is returned.
		switch (relationship.eClass().getClassifierID()) {
		case 76: // sequence flow
			feature = Bpmn20Package.Literals.SEQUENCE_FLOW__SOURCE_REF;
			break;
		case 56: // message flow
			feature = Bpmn20Package.Literals.MESSAGE_FLOW__SOURCE_REF;
			break;
		case 21: // data association
			feature = Bpmn20Package.Literals.DATA_ASSOCIATION__SOURCE_REF;
			break;
		}

		if (feature != null) {
			relationship.eSet(feature, getNewSource());
			return Status.OK_STATUS;
		}
		return Status.CANCEL_STATUS;
	}

	protected IStatus reorientTarget() throws ExecutionException {
		EStructuralFeature feature = null;
		switch (relationship.eClass().getClassifierID())

		{
		case 76: // sequence flow
			feature = Bpmn20Package.Literals.SEQUENCE_FLOW__TARGET_REF;
			break;

		case 56: // message flow
			feature = Bpmn20Package.Literals.MESSAGE_FLOW__TARGET_REF;
			break;

		case 21: // data association
			feature = Bpmn20Package.Literals.DATA_ASSOCIATION__TARGET_REF;
			break;

		}

		if (feature != null) {
			relationship.eSet(feature, getNewTarget());
			return Status.OK_STATUS;
		}
		return Status.CANCEL_STATUS;
	}

	/**
	 * Reads the current source of whichever of the three relationship types this is, and returns
	 * null for any other type.
	 */
	protected BaseElement getSource() {
		if (relationship instanceof SequenceFlow)
			return ((SequenceFlow) relationship).getSourceRef();
		if (relationship instanceof MessageFlow)
			return ((MessageFlow) relationship).getSourceRef();
		if (relationship instanceof DataAssociation)
			return ((DataAssociation) relationship).getSourceRef();

		return null;
	}

	protected BaseElement getTarget() {
		if (relationship instanceof SequenceFlow)
			return ((SequenceFlow) relationship).getTargetRef();
		if (relationship instanceof MessageFlow)
			return ((MessageFlow) relationship).getTargetRef();
		if (relationship instanceof DataAssociation)
			return ((DataAssociation) relationship).getTargetRef();
		return null;
	}

	/**
	 * Both old-end getters return the same field, and so do both new-end getters, because one
	 * request carries only the end being moved.
	 */
	protected BaseElement getOldSource() {
		return (BaseElement) oldEnd;
	}

	protected BaseElement getNewSource() {
		return (BaseElement) newEnd;
	}

	protected BaseElement getOldTarget() {
		return (BaseElement) oldEnd;
	}

	protected BaseElement getNewTarget() {
		return (BaseElement) newEnd;
	}

}
