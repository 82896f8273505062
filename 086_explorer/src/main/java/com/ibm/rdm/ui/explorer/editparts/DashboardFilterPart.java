/*
 * Edit part that shows one dashboard filter through a DashboardFilterFigure.
 * refresh(DashboardFilter) swaps in a new model and then redraws, and refreshVisuals pushes the
 * model into the figure only after the figure has been created.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.ui.explorer.figures.DashboardFilterFigure;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/*
 * Dashboard filter part
 * 
 */

public class DashboardFilterPart extends AbstractGraphicalEditPart {
	
	public DashboardFilterPart(DashboardFilter dashboardFilter) {
		this.setModel(dashboardFilter);
	}


	@Override
	protected IFigure createFigure() {
		return new DashboardFilterFigure(getModel(), this);
	}

	@Override
	protected void createEditPolicies() {
		// none at this time
	
	}
	
	
	
	public DashboardFilter getModel() {
		return (DashboardFilter) super.getModel();
	}
	
	public void refresh(DashboardFilter dashboardFilter) {
		// Sets the model before refreshing, so refreshVisuals sees the new filter.
		this.setModel(dashboardFilter);
		super.refresh();
	}
	@Override
	protected void refreshVisuals() {
		// The figure is created lazily, so it may still be null here; skipping avoids a
		// NullPointerException.
		if (getDashboardFilterFigure() != null) {
			getDashboardFilterFigure().refresh(getModel());
		}
		
	}
	public DashboardFilterFigure getDashboardFilterFigure() {
		// Reads the field directly instead of calling getFigure, so it returns null before
		// creation rather than creating the figure.
		return (DashboardFilterFigure)this.figure;
	}
}
