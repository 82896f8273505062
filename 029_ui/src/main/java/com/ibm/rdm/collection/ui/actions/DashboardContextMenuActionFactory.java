/*
 * Creates the dashboard context-menu action for making a new collection, labelled with the
 * dashboard text and placed in the "group.add" menu group under the CreateCollectionAction id.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.ui.actions.ActionFactory;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class DashboardContextMenuActionFactory implements ActionFactory {
	public String getID() {
		return "com.ibm.rdm.collection.ui.actions.CreateCollectionAction"; //$NON-NLS-1$
	}
	public IAction createAction(IWorkbenchPart part, ISelectionProvider provider) {
		// Each call builds a fresh action; none is cached.
		IAction collectionAction = new CreateCollectionAction(part, provider);
		collectionAction.setText(CollectionUIMessages.CreateCollectionOperation_DashboardContext);
		return collectionAction;
	}
	public String getGroup() {
		return "group.add"; //$NON-NLS-1$
	}
}
