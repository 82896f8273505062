/*
 * Shows a create project section figure for a repository. It uses a bold font derived from the
 * parent figure.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.userdashboard.figures.CreateProjectFigure;
import com.ibm.rdm.ui.explorer.userdashboard.util.UserDashboardUtil;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;

public class CreateProjectEditPart extends DashboardRefreshEditpart {

	private Repository repo;
	
	public CreateProjectEditPart(Repository repo){
		this.repo = repo;
	}
	
	protected IFigure createFigure() {
		// Requires the parent to be a GraphicalEditPart whose figure already exists.
		IFigure parentFigure = ((GraphicalEditPart) getParent()).getFigure();
		Font boldFont = UserDashboardUtil.getBoldFont(parentFigure,
				getViewer().getResourceManager());

		return new CreateProjectFigure( getViewer().getResourceManager(), this, boldFont, repo);
	}
}
