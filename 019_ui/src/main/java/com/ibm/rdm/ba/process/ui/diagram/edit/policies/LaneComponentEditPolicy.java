/*
 * Turns deleting a lane into commands. Deleting the view goes to the parent class unchanged.
 * Deleting the model element instead collects a delete command from each child shown in the lane's
 * compartment. shouldDeleteSemantic reports whether the lane holds any such children. Both of
 * these methods find the compartment the same way: they scan the host's children and take the
 * first LaneCompartmentEditPart.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneCompartmentEditPart;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.GroupRequest;

public class LaneComponentEditPolicy extends ProcessComponentEditPolicy{

    
    /**
     * delete from diagram will only remove from diagram
     * delete from model or context menu delete will delete the children in the lane 
     */
    protected Command createDeleteViewCommand(GroupRequest deleteRequest) {
        return super.createDeleteViewCommand(deleteRequest);
    }
    
    /**
     * Builds one request aimed at all of the compartment's children and asks each child for its
     * own command. Only non-null, executable commands are added. Per GEF, unwrap returns the bare
     * command when exactly one was added, the compound when several were added, and
     * UnexecutableCommand when none were, so an empty lane gives an unexecutable delete.
     */
    protected Command createDeleteSemanticCommand(GroupRequest deleteRequest) {
        CompoundCommand cc = new CompoundCommand();

        LaneCompartmentEditPart compartment = null;
        for (Object laneChild : getHost().getChildren()) {
        	if (laneChild instanceof LaneCompartmentEditPart) {
        		compartment = (LaneCompartmentEditPart) laneChild;
        		break;
        	}
        }
        
        GroupRequest deleteLaneChildren = new GroupRequest();
        // Copying the type and extended data makes the children handle the same kind of delete,
        // with the same options, as the lane request.
        deleteLaneChildren.setType(deleteRequest.getType());
        deleteLaneChildren.setEditParts(compartment.getChildren());
        deleteLaneChildren.setExtendedData(deleteRequest.getExtendedData());
        
        for (Object child : compartment.getChildren()) {
            if (child instanceof EditPart) {
                Command cmd = ((GraphicalEditPart)child).getCommand(deleteLaneChildren);
                if (cmd != null && cmd.canExecute()) {
                    cc.add(cmd);
                }
            }
        }

        return cc.unwrap();
    }
    
    /**
     * Returns true only when the host has a notation view and its compartment has at least one
     * child; an empty lane or a missing view gives false.
     */
    protected boolean shouldDeleteSemantic() {
        boolean deleteSemantic = false; 
        if(getView()!=null)
        {
        	LaneCompartmentEditPart compartment = null;
	        for (Object laneChild : getHost().getChildren()) {
	        	if (laneChild instanceof LaneCompartmentEditPart) {
	        		compartment = (LaneCompartmentEditPart) laneChild;
	        		break;
	        	}
	        }
	        
	        if(compartment != null && compartment.getChildren() != null && compartment.getChildren().size() != 0)
	        	return true;
	        else
	        	return deleteSemantic;
        }
        return deleteSemantic;
    }
    
}
