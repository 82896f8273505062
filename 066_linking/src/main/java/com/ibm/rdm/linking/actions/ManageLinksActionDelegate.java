package com.ibm.rdm.linking.actions;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A simple delegate to hook the Manage Links action to the context menu
 *
 */
public class ManageLinksActionDelegate implements IObjectActionDelegate{
	
	private IWorkbenchPart workbenchPart;
	private EditPart editpart;


	/**
	 * Context-menu delegate; the selection must already hold an EditPart, as the cast in
	 * selectionChanged fails otherwise.
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		workbenchPart = targetPart;
	}

	public void run(IAction action) {
		// A new action per invocation, so each one installs its own decoration manager.
		ManageLinksAction manageLinksAction = new ManageLinksAction(workbenchPart, editpart.getViewer());
		manageLinksAction.update(); //make it check if it is enabled for the given selection
		if (manageLinksAction.isEnabled())
			manageLinksAction.run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		editpart = (EditPart)((IStructuredSelection)selection).getFirstElement();
	}
}
