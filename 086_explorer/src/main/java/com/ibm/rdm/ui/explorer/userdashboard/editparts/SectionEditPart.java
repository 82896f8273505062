/*
 * Base class for feed-driven dashboard sections. It builds a SectionFigure titled by the
 * subclass's getSectionName in a bold font derived from the parent figure, and routes child
 * figures into that figure's section contents.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionFigure;
import com.ibm.rdm.ui.explorer.userdashboard.util.UserDashboardUtil;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;

public abstract class SectionEditPart extends FeedBasedEditPart {

	public SectionEditPart(Repository repo) {
		super(repo);
	}

	@Override
	protected IFigure createFigure() {
		// The parent must already be attached, because the bold font is derived from its figure
		// and the viewer's resource manager.
		IFigure parentFigure = ((GraphicalEditPart) getParent()).getFigure();
		Font boldFont = UserDashboardUtil.getBoldFont(parentFigure, getViewer().getResourceManager());
		return new SectionFigure(this, getSectionName(), boldFont);
	}

	protected abstract String getSectionName();


	@Override
	public IFigure getContentPane(){
		// The cast holds only while createFigure returns a SectionFigure.
		return ((SectionFigure) getFigure()).getSectionContents();
	}
}
