/*
 * Control figure for the getting-started area whose content is rooted at a new getting-started
 * edit part each time one is requested. The parent composite, the dashboard and the resource
 * manager are all handled by the base control figure.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;
import com.ibm.rdm.ui.explorer.userdashboard.editparts.GettingStartedEditPart;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;

public class GettingStartedControlFigure extends ControlFigure {

	public GettingStartedControlFigure(Composite parent,
			UserDashboard dashboard, ResourceManager resourceManager) {
		super(parent, dashboard, resourceManager);
	}

	protected EditPart getRootEditPart() { 
		return new GettingStartedEditPart();
	}
}
