/*
 * Layout policy for lanes that refuses creation and ties layout to the enclosing BPMN process.
 * getProcess finds that process in one of two ways. When the lane sits on the diagram, it takes
 * the first process associated with the diagram's Definitions. When the lane sits in a pool
 * compartment, it takes the process from the pool element. The process's flow elements become the
 * contained objects. The layout origin comes from the diagram figure's XYLayout, and no bounds
 * restriction applies.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.Pool;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolCompartmentEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessDiagramEditPart;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementShapeEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.policies.FeedbackLayoutEditPolicy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.CreateRequest;

public class LaneLayoutEditPolicy extends ProcessContainerLayoutEditPolicy {

    /**
     * Returning the unexecutable command blocks creating children directly in a lane through this
     * policy.
     */
    protected Command getCreateCommand(CreateRequest request) {
			return UnexecutableCommand.INSTANCE;
    }
    
	/**
	 * Returns null when the host has no parent, when the parent is neither a diagram nor a pool
	 * compartment, when no process is associated, or when the pool edit part is absent.
	 */
	private com.ibm.bpmn20.Process getProcess() {
		com.ibm.bpmn20.Process process = null;
		EditPart parent = getHost().getParent();
		if (parent != null) {
		  if (parent instanceof ProcessDiagramEditPart) {
			Definitions def = (Definitions)((GraphicalEditPart)parent).getNotationView().getElement();
		    List<com.ibm.bpmn20.Process> processList = ProcessSemanticUtil.getAssociatedProcess(def);
		    if(processList != null && processList.size() > 0) {
				// When several processes are associated, only the first is used.
				process = processList.get(0);
			}
		  } else if (parent instanceof PoolCompartmentEditPart) {
		    // The pool compartment's parent is cast to PoolEditPart, so a pool compartment is
		    // expected to sit directly inside a pool.
		    PoolEditPart poolEP = (PoolEditPart)parent.getParent(); 
		    if (poolEP != null) {
			  Pool pool = (Pool)poolEP.resolveSemanticElement();
			  process = pool.getProcess();
		    }
		  }
		}
		return process;
	}
    
    protected List<? extends EObject> getContainedEObjects() {
    	com.ibm.bpmn20.Process process = getProcess();
    	
		if(process != null) {
			return process.getFlowElement();
		} else {
	        // Returning an empty list rather than null lets callers iterate without a check.
	        return new ArrayList();
		}
       
    }
    
    protected Rectangle getContainerBoundsRestriction() {
        return FeedbackLayoutEditPolicy.NULL_BOUNDS_RESTRICTION;
    }
    
    /**
     * Steps over one DecoratedElementShapeEditPart level to reach the diagram. For a diagram
     * parent it reads the origin of the diagram figure's XYLayout, which the cast requires; any
     * other parent leaves the origin at (0, 0).
     */
    protected Point getLayoutOrigin() {
        Point point = new Point();
        Object parent = getHost().getParent();
        if (parent instanceof DecoratedElementShapeEditPart) {
        	parent = ((DecoratedElementShapeEditPart)parent).getParent();
        }
        if (parent instanceof ProcessDiagramEditPart) {
            IFigure figure = ((ProcessDiagramEditPart)parent).getFigure();
            XYLayout layout = (XYLayout)figure.getLayoutManager();
            point = layout.getOrigin(figure);
        }
        return point;
    }

}
