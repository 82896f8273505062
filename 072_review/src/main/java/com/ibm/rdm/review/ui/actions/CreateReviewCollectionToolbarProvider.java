/*
 * Supplies the toolbar entry for creating a review of a collection, with its title and icon. The
 * action is created lazily on the first getAction call and reused afterwards.
 */
package com.ibm.rdm.review.ui.actions;

import com.ibm.rdm.collection.ui.AbstractCollectionToolbarProvider;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;

import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class CreateReviewCollectionToolbarProvider extends AbstractCollectionToolbarProvider {
	
	private WorkbenchPartAction action;

	public WorkbenchPartAction getAction(IWorkbenchPart part,
			ISelectionProvider provider) {
		// The action is cached on first use. Later calls return the same instance even when a
		// different part or provider is passed.
		if (action == null) {
			action = new CreateReviewFromCollectionAction(part, provider);
		}
		return action;
	}

	public String getActionTitle() {
		return Messages.CreateReviewAction_Create_Review;
	}

	public ImageDescriptor getImageDescriptor() {
		return Icons.REVIEW_FROM_COLLECTION_ACTION;
	}

	public boolean needsSave() {
		return true;
	}

}
