/*
 * Hosts the create project control figure, which wraps a control on the viewer's SWT composite.
 * The figure is disposed when the edit part is removed.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;
import com.ibm.rdm.ui.explorer.userdashboard.figures.CreateProjectControlFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.widgets.Composite;

public class CreateProjectControlEditPart extends DashboardRefreshEditpart {

	private UserDashboard userDashboard;
	
	public CreateProjectControlEditPart (Object model, UserDashboard userDashboard){
		setModel(model);
		this.userDashboard = userDashboard;
	}
	
	protected IFigure createFigure() {
		// The viewer's control is cast to Composite because the figure creates its widget on it.
		return new CreateProjectControlFigure((Composite) getViewer().getControl(), userDashboard, getViewer().getResourceManager());
	}
	
	public void removeNotify() {
		((CreateProjectControlFigure)getFigure()).dispose();
		super.removeNotify();
	}

}
