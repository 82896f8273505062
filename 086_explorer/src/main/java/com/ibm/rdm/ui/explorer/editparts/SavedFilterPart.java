/*
 * Shows one saved filter as a SavedFilterFigure. refresh swaps in a new model and repaints;
 * refreshVisuals pushes the model into the figure once it exists.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.ui.explorer.figures.SavedFilterFigure;
import com.ibm.rdm.ui.explorer.model.SavedFilter;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class SavedFilterPart extends AbstractGraphicalEditPart {

	public SavedFilterPart(SavedFilter savedFilter){
		setModel(savedFilter);
	}

	@Override
	protected IFigure createFigure() {
		return new SavedFilterFigure(getModel(), this);
	}

	@Override
	protected void createEditPolicies() {
	}

	@Override
	public SavedFilter getModel(){
		return (SavedFilter) super.getModel();
	}

	/**
	 * Replaces the model before the refresh, so the figure shows the new filter.
	 */
	public void refresh(SavedFilter savedFilter){
		setModel(savedFilter);
		super.refresh();
	}

	@Override
	protected void refreshVisuals() {
		// Skipped until the figure exists, since refresh can run before createFigure.
		if (getSavedFilterFigure() != null){
			getSavedFilterFigure().refresh(getModel());
		}
	}

	public SavedFilterFigure getSavedFilterFigure(){
		return (SavedFilterFigure) figure;
	}

}
