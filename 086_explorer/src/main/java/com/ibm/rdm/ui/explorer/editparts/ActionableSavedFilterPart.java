/*
 * Edit part for a saved filter whose figure reacts to selection and which supports direct editing
 * through a saved-filter policy. It needs to sit in a SavedFilterViewer, because
 * createEditPolicies casts the viewer to that type.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.editparts.policies.SavedFilterEditPolicy;
import com.ibm.rdm.ui.explorer.figures.ActionableSavedFilterFigure;
import com.ibm.rdm.ui.explorer.model.SavedFilter;

import org.eclipse.draw2d.IFigure;

public class ActionableSavedFilterPart extends SavedFilterPart {

	public ActionableSavedFilterPart(SavedFilter savedFilter) { 
		super(savedFilter);
	}

	@Override
	protected IFigure createFigure(){
		return new ActionableSavedFilterFigure(getModel(), this);
	}
	
	public void setSelected(int value) {
		// Any nonzero state, primary or secondary, marks the figure as selected.
		super.setSelected(value);
		((ActionableSavedFilterFigure) getFigure()).setSelected(value !=0);		
	}
	
	protected void createEditPolicies() {
		installEditPolicy("DirectEditPolicy", new SavedFilterEditPolicy((AbstractArtifactsPage.SavedFilterViewer) getViewer(), this)); //$NON-NLS-1$
	}
}
