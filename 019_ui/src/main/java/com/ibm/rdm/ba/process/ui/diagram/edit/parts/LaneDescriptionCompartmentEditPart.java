package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.process.ui.diagram.figures.VerticalLabel;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.requests.SelectionRequest;

public class LaneDescriptionCompartmentEditPart extends ProcessDescriptionCompartmentEditPart {

	public LaneDescriptionCompartmentEditPart(EObject model) {
		super(model);
	}
	
	protected WrapLabel createWrapLabel() {
		// Vertical label, so lane names read sideways along the lane.
		return new VerticalLabel();
	}
	
	/**
	 * Overrides the default performRequest to change the
	 * direct editing behavior.
	 */
	public void performRequest(org.eclipse.gef.Request request) {
		//on double-click, the direct edit control is opened at the clicked location
		if(request instanceof SelectionRequest && RequestConstants.REQ_OPEN == request.getType()){
			performDirectEdit(((SelectionRequest)request).getLocation());
		}
		
		// a direct edit request is passed on to the direct edit handling
		if (RequestConstants.REQ_DIRECT_EDIT == request.getType()) {				
			performDirectEditRequest(request);
		}
	}

}
