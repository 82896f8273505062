/*
 * Editor action bar contributor whose global handlers come from the context action services. For a
 * RootContextEditor, it asks the editor's ActionService for its merged global map and installs
 * each entry on the shared action bars. Other editors get GEF's default handling. Subclasses add
 * retarget actions through contributeRetargetActions.
 */
package com.ibm.rdm.ui.gef.contexts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.ui.actions.ActionBarContributor;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.RetargetAction;

public abstract class ContextActionBarContributor extends ActionBarContributor {

	@Override
	protected void buildActions() {
		List<RetargetAction> actions = new ArrayList<RetargetAction>();
		// Subclasses fill the list; each entry is then registered with GEF's retarget support.
		contributeRetargetActions(actions);
		for (RetargetAction a : actions) {
			addRetargetAction(a);
		}
	}

	protected void contributeRetargetActions(List retargetActions) {
		
	}

	public void setActiveEditor(IEditorPart editor) {
		if (editor instanceof RootContextEditor) {
			ActionService actionService = (ActionService)((RootContextEditor)editor).getAdapter(ActionService.class);
			if (actionService != null) {
				UpdateActionMap actions = actionService.getMergedGlobalActions();
				// The merged map includes any overrides that child contexts currently hold, so
				// switching back to this editor reinstalls the handlers of its focused inner
				// context.
				setGlobalActionHandlers(actions);
				updateActionBars();
			}
		}
		else {
			super.setActiveEditor(editor);
		}
	}
	
	void setGlobalActionHandlers(ActionMap actions) {
		IActionBars actionBars = getActionBars();
		Iterator<Map.Entry<String, IAction>> iter = actions.entryIterator();
		while (iter.hasNext()) {
			Map.Entry<String, IAction> e = iter.next();			
			// A null action clears the workbench handler for that id, which is how restore maps
			// remove earlier handlers.
			actionBars.setGlobalActionHandler(e.getKey(), e.getValue());
		}		
	}

	void updateActionBars() {
		getActionBars().updateActionBars();
	}
}
