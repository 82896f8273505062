/*
 * Creation and reparent policy for process diagram compartments. It only changes the view when the
 * new parent has no semantic element, and it never lets labels be reparented.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.LabelEditPart;

import org.eclipse.gef.EditPart;

public class ProcessDiagramCreationEditPolicy extends CompartmentCreationEditPolicy{

    @Override
    protected ICommand getReparentCommand(IGraphicalEditPart gep) {
        // A null parent falls through to the inherited semantic reparent.
        if ((gep.getParent() != null && ((GraphicalEditPart)gep.getParent()).resolveSemanticElement() == null)) {
            // the parent has no semantic element, so only the view is reparented
            return getReparentViewCommand(gep);
        } else {           
            return super.getReparentCommand(gep);
        }
    }
    
    @Override
    protected boolean canReparentEditPart(EditPart ep) {
        // Label parts stay with their owning shape and are refused as reparent targets.
        return !(ep instanceof LabelEditPart);
    }
}
