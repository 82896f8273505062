package com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.Params;

/** 
 * GridViewState holds the runtime state supplied to the view at runtime.
 * 
 *
 */
public class GridViewState extends ViewState {

	public GridViewState() {
		super();
	}

	public GridViewState(Model model) {
		super(model);
	}

	public GridViewState(Model model, Resource subject) {
		super(model, subject);
	}	

	public GridViewState(Params params) {
		super(params);
	}	

	public String getSelectedDirection() {
		return getString(GridViewParams.SELECTED_DIRECTION);
	}
	public void setSelectedDirection(String selectedDirection) {
		setString(GridViewParams.SELECTED_DIRECTION, selectedDirection);
	}
	
	public String getSelectedLinkType() {
		return getString(GridViewParams.SELECTED_LINK_TYPE);
	}
	public void setSelectedLinkType(String selectedLinkType) {
		setString(GridViewParams.SELECTED_LINK_TYPE, selectedLinkType);
	}

	public String[] getSelectedObjects() {
		return getStrings(GridViewParams.SELECTED_OBJECT);
	}
	public void setSelectedObjects(String[] selectedObject) {
		setStrings(GridViewParams.SELECTED_OBJECT, selectedObject);
	}
	
	/**
	 * Needs a selection plus summary mode turned on; isFullLinkRequest covers the same selection
	 * with summary turned off.
	 */
	public boolean isSummaryLinkRequest() {
		
		// The request comprises of pushing the summary button on
		// a drill down grid
		if (isLinkRequest() && isSummaryEnabled())
			return true;

		return false;
	}

	public boolean isFullLinkRequest() {
		// The request comprises of pushing the + var in a
		// drill down grid
		if (isLinkRequest() && !isSummaryEnabled())
			return true;
		return false;
	}

	public boolean isLinkRequest() {

		// A link request is made when there are selected objects
		if (getSelectedObjects() != null)
			return true;

		return false;
	}
	
}
