/*
 * Registers the create-collection-from-review action: each createAction call builds a new
 * CreateCollectionFromReviewAction for the part, ignoring the selection provider, and the factory
 * reports a fixed group name and ID.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.ui.actions.ActionFactory;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class CreateCollectionFromReviewActionFactory implements ActionFactory {

	public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
		return new CreateCollectionFromReviewAction(part);
	}

	public String getGroup() {
		return "group.add"; //$NON-NLS-1$
	}

	public String getID() {
		// Same text as CreateCollectionFromReviewAction.ID, written out as a literal, so both must
		// change together.
		return "com.ibm.rdm.collection.ui.actions.CreateCollectionFromReviewAction"; //$NON-NLS-1$
	}
}
