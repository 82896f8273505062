/*
 * Semantic policy for the use case editor that gives association links their own reorient command
 * and leaves every other relationship to the base policy.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.requests.ReorientRelationshipRequest;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BaseSemanticEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.commands.AssociationReorientCommand;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;

import org.eclipse.gef.commands.Command;

/**
 * Semantic policy for the use-case diagram editor
 *
 */
public class UseCaseSemanticEditPolicy extends BaseSemanticEditPolicy {

	@Override
	protected Command getReorientRelationshipCommand(ReorientRelationshipRequest req) {
		// The class is compared for identity, so only objects whose eClass is exactly Association
		// use the custom command; any subclass would take the superclass path.
		if (req.getRelationship().eClass() == UsecasecontextPackage.Literals.ASSOCIATION) {
			AssociationReorientCommand cmd = new AssociationReorientCommand(req.getEditingDomain(),
						req.getLabel(), req.getRelationship(), req.getDirection(), req
								.getOldRelationshipEnd(), req.getNewRelationshipEnd());
			return new RDCommandProxy(cmd);
		}
		return super.getReorientRelationshipCommand(req);
	}
	
}
