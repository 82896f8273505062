/*
 * Supplies the command used when an end of a relationship attached to a system boundary is moved.
 * Associations get an association-specific reorient command wrapped in RDCommandProxy, and all
 * other relationship types fall through to the base semantic policy.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.requests.ReorientRelationshipRequest;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BaseSemanticEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.commands.AssociationReorientCommand;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;

import org.eclipse.gef.commands.Command;

public class SystemBoundarySemanticEditPolicy extends BaseSemanticEditPolicy {
	@Override
	protected Command getReorientRelationshipCommand(
        ReorientRelationshipRequest req){
        // The eClass is compared by identity, so only instances whose class is exactly ASSOCIATION
        // use the association reorient command.
        if (req.getRelationship().eClass() == UsecasecontextPackage.Literals.ASSOCIATION) {
        	AssociationReorientCommand cmd = 
        		new AssociationReorientCommand(req.getEditingDomain(), req.getLabel(), req
					.getRelationship(), req.getDirection(), req
					.getOldRelationshipEnd(), req.getNewRelationshipEnd());
            return new RDCommandProxy(cmd);
        }
		return super.getReorientRelationshipCommand(req);
	}
}
