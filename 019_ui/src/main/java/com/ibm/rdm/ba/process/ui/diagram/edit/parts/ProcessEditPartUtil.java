/*
 * Static helpers for process edit parts: a test for flow-element edit parts, the absolute bounds
 * of a part's figure, and a walk up the edit part parent chain.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

public class ProcessEditPartUtil {
	
	public static boolean isFlowElement(EditPart ep){
		return ( ep instanceof TaskEditPart
		|| ep instanceof DataObjectEditPart
		|| ep instanceof EventEditPart
		|| ep instanceof GatewayEditPart
		|| ep instanceof SubProcessEditPart );	
	}

	/**
	 * Precondition: host must be a GraphicalEditPart, or the cast throws ClassCastException. The
	 * bounds are copied into a PrecisionRectangle, so translating the copy leaves the figure's own
	 * bounds untouched.
	 */
	public static Rectangle getAbsoluteRect(EditPart host) {
		IFigure hostFigure = ((GraphicalEditPart) host).getFigure();
		Rectangle absolutePartRect = new PrecisionRectangle(hostFigure.getBounds());
		hostFigure.translateToAbsolute(absolutePartRect);
		return absolutePartRect;
	}
	

	/**
	 * Returns whether the given ancestor is the edit part itself or one of its parents.
	 */
	public static boolean isAncestor(EditPart ancestor, EditPart thisEditPart) {
		EditPart ep = thisEditPart;
		// The walk ends at the root, whose parent is null. If both arguments are the same part,
		// the result is true on the first pass.
		while(ep != null){
			if(ancestor == ep){
				return true;
			}
			ep = ep.getParent();
		}
				
		return false;
	}
}
