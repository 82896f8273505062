/*
 * Builds a context menu for a template link with two entries in order: a rename action acting on
 * the link figure, then a delete action acting on the edit part.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.ui.explorer.actions.DeleteTemplateAction;
import com.ibm.rdm.ui.explorer.actions.RenameTemplateAction;
import com.ibm.rdm.ui.figures.LinkedTemplateFigure;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.MenuManager;

final class TemplateActionMenu extends MenuManager {

	public TemplateActionMenu(LinkedTemplateFigure link, GraphicalEditPart part) {
		super("TemplateActionMenu"); //$NON-NLS-1$
		add(new RenameTemplateAction(link));
		add(new DeleteTemplateAction(part));
	}

}
