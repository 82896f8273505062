/*
 * Factory that registers the create-baseline action in the GEF edit group, building a new action
 * for each part and selection provider under the action's own ID.
 */
package com.ibm.rdm.baseline.ui.actions;

import com.ibm.rdm.ui.actions.ActionFactory;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class CreateBaselineActionFactory implements ActionFactory {

	public IAction createAction(IWorkbenchPart part, ISelectionProvider selectionProvider) {
		return new CreateBaselineAction(part, selectionProvider);
	}

	public String getGroup() {
		return "org.eclipse.gef.group.edit";
	}

	public String getID() {
		return CreateBaselineAction.ID;
	}

}
