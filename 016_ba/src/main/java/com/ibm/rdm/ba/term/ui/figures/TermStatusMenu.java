/*
 * Builds the context menu for the button shown on a term figure: a separator and then three status
 * actions, each looked up by id from the ActionService of the viewer that holds the owning edit
 * part.
 */
package com.ibm.rdm.ba.term.ui.figures;

import com.ibm.rdm.ba.ui.figures.ButtonWithContextMenu;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class TermStatusMenu extends ButtonWithContextMenu {

	public TermStatusMenu(GraphicalEditPart gep) {
		super(gep);
	}

	@Override
	protected MenuManager getMenuManager() {
        MenuManager menuManager = new MenuManager("StatusMenu");
        menuManager.add(new Separator());
        // The actions come from the viewer's context, so the parent edit part must already sit in
        // a viewer when the menu is built. The draft, published and deprecated actions are added
        // in that order.
        EditPartViewer viewer = getParentEditPart().getViewer();
        UIContext context = GraphicalViewerContext.contextFor(viewer);
        ActionService actionService = (ActionService) context.getService(ActionService.class);
        menuManager.add(actionService.findAction("com.ibm.rdm.glossary.draft"));
        menuManager.add(actionService.findAction("com.ibm.rdm.glossary.published"));
        menuManager.add(actionService.findAction("com.ibm.rdm.glossary.deprecated"));
        return menuManager;                               
	}

}
