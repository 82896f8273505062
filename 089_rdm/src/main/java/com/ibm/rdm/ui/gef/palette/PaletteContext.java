package com.ibm.rdm.ui.gef.palette;

import com.ibm.rdm.ui.gef.editor.EditorContext;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.actions.ActionFactory;

/**
 * {@link PaletteContext} is a specialized version of {@link EditorContext} for
 * the palette viewer of a GEF editor.
 */
public class PaletteContext extends EditorContext {

	/**
	 * Returned as this context's id by getContextId.
	 */
	private static final String CONTEXT_PALETTE = "rdm.context.palette"; //$NON-NLS-1$
	
	public PaletteContext(EditPartViewer viewer) {
		super(viewer);
	}

	public String getContextId() {
		return CONTEXT_PALETTE;
	}
	
	public void restoreGlobalActions(IEditorSite editorSite)
	{
		ActionRegistry actionRegistry = getActionRegistry(editorSite);
		
		/*
		 * Register the "Properties..." global action with the key binding service
		 */
		IAction action = actionRegistry.getAction(ActionFactory.PROPERTIES.getId());
		// The registry may not hold a Properties action, so the key binding is registered only
		// when one exists.
		if (action != null)
			editorSite.getKeyBindingService().registerAction(action);
	}
	
	public void updateGlobalActions(IEditorSite editorSite)
	{
		ActionRegistry actionRegistry = getActionRegistry(editorSite);

		/*
		 * Unregister the "Properties..." global action from the key binding service
		 */
		IAction action = actionRegistry.getAction(ActionFactory.PROPERTIES.getId());
		// Skipped when no Properties action is registered, mirroring restoreGlobalActions so only
		// an action that could have been registered is unregistered.
		if (action != null)
			editorSite.getKeyBindingService().unregisterAction(action);
	}
}
