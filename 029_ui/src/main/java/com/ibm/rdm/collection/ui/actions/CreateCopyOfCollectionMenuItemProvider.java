/*
 * Supplies the toolbar menu entry for making a copy of a collection: its title, its copy icon and
 * a CreateCollectionFromCollectionAction.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.collection.ui.AbstractManageCollectionToolbarMenuItemProvider;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.Icons;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class CreateCopyOfCollectionMenuItemProvider extends AbstractManageCollectionToolbarMenuItemProvider{
	private IAction action;

	@Override
	public IAction getAction(IWorkbenchPart part, ISelectionProvider provider) {
		// The action is built once, on the first request, and then reused; the part given in later
		// calls and the provider are both ignored.
		if(action == null){
			action = new CreateCollectionFromCollectionAction(part);
		}
		return action;
	}

	@Override
	public String getActionTitle() {
		return CollectionUIMessages.CreateCollectionFromCollectionAction_CreateCollectionCopy;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return Icons.COLLECTION_COPY;
	}

}
