/*
 * Non-editable dashboard section for search. Its figure is a SearchSectionFigure built from this
 * part, the localized section name, the repository, and a bold font derived from the parent's
 * figure.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SearchSectionFigure;
import com.ibm.rdm.ui.explorer.userdashboard.util.UserDashboardUtil;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.graphics.Font;

public class SearchEditPart extends AbstractGraphicalEditPart {

	private Repository repo;

	public SearchEditPart(Repository repo) {
		this.repo = repo;
	}


	@Override
	protected IFigure createFigure() {
		// The part must already have a parent and a viewer, because both are read here to pick the
		// font.
		IFigure parentFigure = ((GraphicalEditPart) getParent()).getFigure();
		Font boldFont = UserDashboardUtil.getBoldFont(parentFigure, getViewer().getResourceManager());
		return new SearchSectionFigure(this, getSectionName(), boldFont, repo);
	}

	/**
	 * Subclasses can override this to change the section title passed to the figure.
	 */
	protected String getSectionName(){
		return ExplorerMessages.SearchEditPart_0;
	}

	@Override
	protected void createEditPolicies() {
		// we don't want this to be editable. 
	}
}
