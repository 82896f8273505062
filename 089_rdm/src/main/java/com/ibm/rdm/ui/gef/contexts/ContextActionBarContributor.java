/*
 * Fills the editor's action bars. When the actions are built, subclasses add retarget actions
 * through contributeRetargetActions, and each one is registered with the superclass. When the
 * active editor is a RootContextEditor, the global action handlers come from the merged action map
 * of that editor's ActionService, and the bars are then refreshed. Any other editor goes to the
 * superclass unchanged.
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

/**
 * This class is intended to be extended by clients.
 */
public abstract class ContextActionBarContributor extends ActionBarContributor {
	protected void buildActions() {
	    List<RetargetAction> retargetActions = new ArrayList<RetargetAction>();
	    contributeRetargetActions(retargetActions);
	    for (RetargetAction action : retargetActions)
	    	addRetargetAction(action);
	}
	
	/**
	 * Hook for subclasses. The default adds nothing, so buildActions then registers no retarget
	 * actions.
	 */
	protected void contributeRetargetActions(List retargetActions) {
	}
	
	public void setActiveEditor(IEditorPart editor) {
		// If a RootContextEditor has no ActionService adapter, the bars are left as they were.
		// super.setActiveEditor is skipped for every RootContextEditor.
		if (editor instanceof RootContextEditor) {
			ActionService service = (ActionService) ((RootContextEditor) editor).getAdapter(ActionService.class);
			
			if (service != null) {
				ActionMap actionMap = service.getMergedGlobalActions();
				
				setGlobalActionHandlers(actionMap);
				updateActionBars();
			}
		}
		else {
			super.setActiveEditor(editor);
		}
	}
	
	void setGlobalActionHandlers(ActionMap actionMap) {
		IActionBars bars = getActionBars();
		Iterator<Map.Entry<String, IAction>> iter = actionMap.entryIterator();
		while (iter.hasNext()) {
			Map.Entry<String, IAction> entry = iter.next();
			bars.setGlobalActionHandler(entry.getKey(), entry.getValue());
		}
	}

	void updateActionBars() {
		getActionBars().updateActionBars();
	}

}
