/*
 * Creation policy for a pool's compartment. It refuses create-child requests and allows
 * reparenting only for tasks, events, subprocesses, gateways and data objects, and only when the
 * host's parent resolves to a semantic element.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.BaseElement;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.DataObjectEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.EventEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GatewayEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.SubProcessEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TaskEditPart;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;

public class PoolCompartmentCreationEditPolicy extends
		CompartmentCreationEditPolicy {
	
	@Override
	protected boolean canReparentEditPart(EditPart ep) {
		boolean validEditPart =  ep instanceof TaskEditPart || ep instanceof EventEditPart
		|| ep instanceof SubProcessEditPart || ep instanceof GatewayEditPart || ep instanceof DataObjectEditPart;
		if(validEditPart)
		{
			 BaseElement elem = (BaseElement) ((GraphicalEditPart)ep).resolveSemanticElement();
			 ProcessSemanticUtil.getAssociatedPool(elem);
			 EditPart parent = getHost().getParent();
			 if (parent instanceof GraphicalEditPart) {
				 EObject eObj = ((GraphicalEditPart)parent).resolveSemanticElement();
				 if (eObj != null) {
				    return true;
				 }
			 }
		}
		return false;
	}


	public boolean understandsRequest(Request request) {
	    // Reporting REQ_CREATE_CHILD as not understood leaves those requests to other policies;
	    // all other types go to the parent check.
	    if (REQ_CREATE_CHILD.equals(request.getType()))
	        return false;
	    return super.understandsRequest(request);
	}

}
