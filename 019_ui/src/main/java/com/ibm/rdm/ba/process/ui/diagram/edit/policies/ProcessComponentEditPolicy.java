/*
 * Handles the update-bounds request by writing the figure's current bounds back to the notation
 * view. Only the parts that differ from the model are written. All other requests go to the
 * inherited component policy.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.commands.SetBoundsCommand;
import com.ibm.rdm.ba.infra.ui.editpolicies.ComponentEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessComponentEditPart;
import com.ibm.rdm.ba.process.ui.diagram.requests.ProcessRequestConstants;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;

/**
 * ComponentEditPolicy that writes the figure bounds back to the model bounds
 * on an update-bounds request.
 */
@SuppressWarnings("restriction")
public class ProcessComponentEditPolicy extends ComponentEditPolicy {
	@SuppressWarnings("rawtypes")
	public Command getCommand(Request request) {
		// The request type is compared by reference with the constant.
		if (request.getType() == ProcessRequestConstants.REQ_UPDATE_BOUNDS) {
			SetBoundsCommand result = null;
			ProcessComponentEditPart ep = (ProcessComponentEditPart)getHost();
			Rectangle figureRect = ep.getFigure().getBounds();
			Rectangle modelRect = ep.getModelBounds();
			
			// A width or height of -1 means the model holds no explicit size, so only the location
			// is synchronized.
			if (modelRect.width == -1 || modelRect.height == -1) {
				if (!figureRect.getLocation().equals(modelRect.getLocation())) {
					result = new SetBoundsCommand(ep.getEditingDomain(), null, ep.getNotationView(), figureRect.getLocation());
					return new RDCommandProxy(result);
				}
			} else {
				if (!figureRect.equals(modelRect)) {
					// Picks the narrowest update. For example, figure (10,10,100,50) against model
					// (10,10,80,50) writes only the size, while a change in location alone writes
					// only the location.
					if (figureRect.getLocation().equals(modelRect.getLocation())) {
						result = new SetBoundsCommand(ep.getEditingDomain(), null, ep.getNotationView(), figureRect.getSize());
					} else if (figureRect.getSize().equals(modelRect.getSize())) {
						result = new SetBoundsCommand(ep.getEditingDomain(), null, ep.getNotationView(), figureRect.getLocation());
					} else {
						result = new SetBoundsCommand(ep.getEditingDomain(), null, ep.getNotationView(), figureRect);
					}
					return new RDCommandProxy(result);
				}
			}
			// A null result means figure and model already agree and nothing needs to run.
			return null;
		}				
		return super.getCommand(request);
	}
}
