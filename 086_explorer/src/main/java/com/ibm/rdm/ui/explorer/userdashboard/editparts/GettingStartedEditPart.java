/*
 * Supplies the buttons figure of the getting-started area and installs no edit policies. The
 * figure gets a bold font derived from the parent edit part's figure, the viewer's resource
 * manager, and this edit part.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.ui.explorer.userdashboard.figures.GettingStartedButtonFigure;
import com.ibm.rdm.ui.explorer.userdashboard.util.UserDashboardUtil;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.graphics.Font;

/**
 *EditPart for the figure that has the buttons
 * 
 * 
 */
public class GettingStartedEditPart extends AbstractGraphicalEditPart {
	protected IFigure createFigure() {
		IFigure firstSection = ((GraphicalEditPart)getParent()).getFigure();
		Font boldFont = UserDashboardUtil.getBoldFont(firstSection, getViewer().getResourceManager());
		return new GettingStartedButtonFigure(getViewer().getResourceManager(), this, boldFont);
	}

	protected void createEditPolicies() {

	}
}
