/*
 * Styles an ExLabel as a link for an action. After the base setup, it shows the action's image if
 * there is one, created through the given ResourceManager, underlines the text, and colours it
 * with the menu selection colour.
 */
package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ResourceManager;

public class ActionLinkConfigurator extends ActionFigureConfigurator<ExLabel> {
	public ActionLinkConfigurator(ExLabel fig, IAction action, EditPartViewer viewer) {
		super(fig, action, viewer);
	}
	
	protected void configureActionFigure(ResourceManager mgr) {
		super.configureActionFigure(mgr);
		
		if (action.getImageDescriptor() != null)
			fig.setIcon(mgr.createImage(action.getImageDescriptor()));

		fig.setUnderline(true);
		fig.setForegroundColor(ColorConstants.menuBackgroundSelected);
	}
}
