/*
 * Registers the inherited extended actions, then replaces the generic description-editing action
 * with the use case variant. The new action's id is added to both the selection and stack action
 * lists, and its key bindings are registered on the part's site.
 */
package com.ibm.rdm.ba.usecase.ui.actions;

import com.ibm.rdm.ba.ui.actions.BAExtendedActions;
import com.ibm.rdm.ba.ui.diagram.decoration.EditElementDescriptionAction;

import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class BAUCExtendedActions extends BAExtendedActions {

	public BAUCExtendedActions(IEditorPart editor) {
		super(editor);
	}

	public void addExtendedActionsToRegistry(ActionRegistry registry,
			IWorkbenchPart part, EditPartViewer graphicalViewer,
			List selectionAction, List stackAction) {
		super.addExtendedActionsToRegistry(registry, part, graphicalViewer, selectionAction,
				stackAction);
		// GEF's ActionRegistry removes by action id, so a fresh instance is enough to drop the one
		// the superclass registered under that id.
		registry.removeAction(new EditElementDescriptionAction(part, graphicalViewer));
		IAction ucAction = new EditUCElementDescriptionAction(part, graphicalViewer);
		registry.registerAction(ucAction);
		selectionAction.add(ucAction.getId());
		stackAction.add(ucAction.getId());
		part.getSite().getKeyBindingService().registerAction(ucAction);
	}
}
