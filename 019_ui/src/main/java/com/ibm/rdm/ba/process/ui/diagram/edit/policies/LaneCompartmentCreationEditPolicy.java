/*
 * Restricts a lane compartment to add requests and decides which moved children it accepts. Tasks,
 * events, subprocesses, text annotations, groups, gateways and data objects are accepted when the
 * lane sits directly under the diagram edit part, and otherwise only when their element has an
 * associated pool.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Pool;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.DataObjectEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.EventEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GatewayEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GroupEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessDiagramEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.SubProcessEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TaskEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TextAnnotationEditPart;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;

public class LaneCompartmentCreationEditPolicy extends CompartmentCreationEditPolicy {

	@Override
	protected boolean canReparentEditPart(EditPart ep) {
		// Any edit part outside these seven kinds is refused.
		if (ep instanceof TaskEditPart || ep instanceof EventEditPart || ep instanceof SubProcessEditPart || ep instanceof TextAnnotationEditPart || ep instanceof GroupEditPart || ep instanceof GatewayEditPart || ep instanceof DataObjectEditPart){
		  // A lane placed directly on the diagram accepts the child; otherwise the child must belong to a pool.
      if( getHost().getParent().getParent() instanceof ProcessDiagramEditPart){
        return true;
      }else{
        // For example, when the lane's grandparent is not the diagram edit part, a task whose
        // element has no associated pool is refused.
        Pool parentPool = ProcessSemanticUtil.getAssociatedPool((BaseElement)((GraphicalEditPart)ep).resolveSemanticElement());
        if(parentPool == null){
          return false;
        }
        return true;
      }
		}
		return false;
	}
	
	/**
	 * Only add requests are understood.
	 */
	@Override
  public boolean understandsRequest(Request req) {
	  // Creation and every other request type are not understood, so this policy contributes
	  // nothing to them.
	  if(REQ_ADD.equals(req.getType())){
	    return true;
	  }
	  return false;
  }

}
