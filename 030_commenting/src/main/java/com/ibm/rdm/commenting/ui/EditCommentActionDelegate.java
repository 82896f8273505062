package com.ibm.rdm.commenting.ui;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Performs the Add-Comment action within a standard Eclipse context menu.
 */
public class EditCommentActionDelegate implements IObjectActionDelegate {

	private IWorkbenchPart workbenchPart;
	private EditPart editpart;
	
    /** 
     * Sets the workbench part that this delegate can use. 
     */ 
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        workbenchPart = targetPart;
    }  
	
    /** 
     * @see org.eclipse.ui.IActionDelegate#run(IAction) 
     */ 
	public void run(IAction action) 
	{

		// Assumes selectionChanged has already stored an edit part; a new action is built on each
		// run from that part's viewer.
		EditCommentAction ecAction = new EditCommentAction(workbenchPart, editpart.getViewer());
		// update recomputes the enabled state for the current selection before running.
		ecAction.update();
		ecAction.run();
	}
	
    /** 
     * @see IActionDelegate#selectionChanged(IAction, ISelection) 
     */ 
	public void selectionChanged(IAction action, ISelection selection)
	{
		// Assumes a structured selection whose first element is an EditPart.
		editpart = (EditPart)((IStructuredSelection)selection).getFirstElement();
	}
}
