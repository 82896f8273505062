/*
 * Adds a compare-collection-versions entry to the collection toolbar menu, supplying its title,
 * icon and a CompareCollectionAction built for the part.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.collection.ui.AbstractManageCollectionToolbarMenuItemProvider;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.Icons;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class CompareCollectionsMenuItemProvider extends AbstractManageCollectionToolbarMenuItemProvider {

    private IAction action;

	@Override
	public IAction getAction(IWorkbenchPart part, ISelectionProvider provider) {
	    // Built on the first call only; later calls return it even if a different part is passed.
	    if (action == null) {
	        action = new CompareCollectionAction(part);
	    }
	    
		return action;
	}

    @Override
    public String getActionTitle() {
       return CollectionUIMessages.Compare_Collection_Versions;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return Icons.COLLECTION_COMPARE;
    }
}
