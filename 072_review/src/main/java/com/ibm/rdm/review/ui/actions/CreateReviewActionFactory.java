/*
 * Creates a new create-review action on every call, placed in the "group.add" group and identified
 * by that action's ID.
 */
package com.ibm.rdm.review.ui.actions;

import com.ibm.rdm.ui.actions.ActionFactory;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class CreateReviewActionFactory implements ActionFactory {

	public IAction createAction(IWorkbenchPart part,
			ISelectionProvider provider) {
		return new CreateReviewAction(part, provider);
	}

	public String getGroup() {
		return "group.add"; //$NON-NLS-1$
	}

	public String getID() {
		return CreateReviewAction.ID;
	}

}
