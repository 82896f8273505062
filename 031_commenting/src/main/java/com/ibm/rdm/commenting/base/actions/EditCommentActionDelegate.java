/*
 * Connects a workbench object contribution to EditCommentAction. The workbench reports the active
 * part and the selection, which are stored, and run then builds a new action over the selected
 * edit part's viewer, updates its state and runs it.
 */
package com.ibm.rdm.commenting.base.actions;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class EditCommentActionDelegate implements IObjectActionDelegate {

	private IWorkbenchPart workbenchPart;
	private EditPart editpart;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		workbenchPart = targetPart;
	}

	public void run(IAction action) {

		// selectionChanged must have stored an edit part before this runs, since its viewer
		// becomes the action's selection provider.
		EditCommentAction ecAction = new EditCommentAction(workbenchPart, editpart.getViewer());
		ecAction.update();
		ecAction.run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// The selection must be structured and its first element an EditPart, or the casts throw.
		editpart = (EditPart) ((IStructuredSelection) selection).getFirstElement();
	}

}
