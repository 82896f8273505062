/*
 * Builds the same create-review action as its parent factory but relabels it for an "add to new
 * review" entry. The group and ID are inherited, so this entry and the plain create-review entry
 * share one action ID.
 */
package com.ibm.rdm.review.ui.actions;

import com.ibm.rdm.review.ui.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class AddToNewReviewActionFactory extends CreateReviewActionFactory {

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.review.ui.actions.CreateReviewActionFactory#createAction
	 * (org.eclipse.ui.IWorkbenchPart,
	 * org.eclipse.jface.viewers.ISelectionProvider)
	 */
	@Override
	public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
		IAction action = new CreateReviewAction(part, provider);
		// Replaces only the label set by the CreateReviewAction constructor; enablement, icon and
		// run behavior stay the same.
		action.setText(Messages.AddToNewReviewActionFactory_Add_To_New_Review);
		return action;
	}

}
