/*
 * Editor context for a palette viewer, with its own context id, that turns the key binding of the
 * Properties action on or off for an editor site.
 */
package com.ibm.rdm.ba.ui.diagram.editors;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.actions.ActionFactory;

public class PaletteContext extends EditorContext {

	private static final String CONTEXT_PALETTE = "rdm.context.palette"; //$NON-NLS-1$

	public PaletteContext(EditPartViewer viewer) {
		super(viewer);
	}

	public String getContextId() {
		return CONTEXT_PALETTE;
	}

	/**
	 * Registers the Properties action from the site's action registry with the key binding
	 * service. Nothing happens when the registry has no such action.
	 */
	public void restoreGlobalActions (IEditorSite editorSite) {
		
		ActionRegistry actionRegistry = getActionRegistry(editorSite);
		IAction propertiesAction = actionRegistry.getAction(ActionFactory.PROPERTIES.getId());
		if (propertiesAction != null) {
			editorSite.getKeyBindingService().registerAction(propertiesAction);
		}
	}

	
	/**
	 * Counterpart of restoreGlobalActions: unregisters the same action under the same null check.
	 */
	public void updateGlobalActions (IEditorSite editorSite) {
		
		ActionRegistry actionRegistry = getActionRegistry(editorSite);
		IAction propertiesAction = actionRegistry.getAction(ActionFactory.PROPERTIES.getId());
		if (propertiesAction != null) {
			editorSite.getKeyBindingService().unregisterAction(propertiesAction);
		}
	}
	
	
}
