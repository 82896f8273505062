/*
 * Turns move requests inside a compartment into a use case move command, which gets the editing
 * domain, label, target container and elements to move. The undoable operation is wrapped in
 * RDCommandProxy so GEF can run it.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.requests.MoveRequest;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BaseSemanticEditPolicy;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.commands.UseCaseMoveCommand;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.gef.commands.Command;

public class CompartmentSemanticEditPolicy extends BaseSemanticEditPolicy {

    protected Command getMoveCommand(MoveRequest moveRequest) {
    	IUndoableOperation cmd =
    		new UseCaseMoveCommand(moveRequest.getEditingDomain(), moveRequest.getLabel(),
    				moveRequest.getTargetContainer(), moveRequest.getElementsToMove());
        return new RDCommandProxy(cmd);
    }

}
