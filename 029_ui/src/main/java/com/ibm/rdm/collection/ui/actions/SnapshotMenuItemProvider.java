/*
 * Supplies the toolbar menu entry for associating a project snapshot with a collection, with its
 * title and version icon.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.collection.ui.AbstractManageCollectionToolbarMenuItemProvider;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.Icons;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class SnapshotMenuItemProvider extends AbstractManageCollectionToolbarMenuItemProvider{
	private IAction action;
	
	@Override
	public IAction getAction(IWorkbenchPart part, ISelectionProvider provider) {
		// Built once, on the first request, and kept, so the parts and providers passed in later
		// calls are not used.
		if(action == null){
			action = new AssociateProjectSnapshotAction(part);
		}
		return action;
	}

	@Override
	public String getActionTitle() {
		return CollectionUIMessages.CollectionMessage_5;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return Icons.SET_VERSION;
	}

}
