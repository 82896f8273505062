/*
 * Shows one project's summary as a figure built from its MyProjectsInfo model, using a bold
 * version of the parent figure's font and the viewer's resource manager.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.ui.explorer.userdashboard.figures.MyProjectFigure;
import com.ibm.rdm.ui.explorer.userdashboard.util.UserDashboardUtil;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;

/**
 *Each of the 'My Projects' figures 
 *
 */
public class MyProjectEditPart extends DashboardRefreshEditpart {
	public MyProjectEditPart(MyProjectsInfo info) {
		super();
		setModel(info);
	}

	
	protected IFigure createFigure() {
		Font font = ((GraphicalEditPart)getParent()).getFigure().getFont();
		Font boldFont = UserDashboardUtil.getBoldFont(font, getViewer().getResourceManager());
		return new MyProjectFigure((MyProjectsInfo)getModel(), getViewer().getResourceManager(), boldFont);
	}
	
	/**
	 * The figure's dispose runs before the superclass removal, each time this edit part is removed
	 * from the viewer.
	 */
	public void removeNotify() {
		((MyProjectFigure)getFigure()).dispose();
		super.removeNotify();
	}
}
