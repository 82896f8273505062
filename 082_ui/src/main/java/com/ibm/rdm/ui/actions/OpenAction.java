/*
 * Window action delegate that opens an artifact found by search. The workbench supplies the window
 * through init and the selection through selectionChanged. run shows a resource query dialog with
 * open-specific labels. On OK it opens an editor for the first chosen URI, passing the first
 * returned entry along with it.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.ResourceQueryDialog;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class OpenAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;
	private ISelection selection;
	
	/**
	 * Returns this action's workbench window.
	 * @return the window
	 */
	protected IWorkbenchWindow getWindow() {
		return window;
	}
	
	/**
	 * Return this action's selection.
	 * @return the selection
	 */
	protected ISelection getSelection() {
		return selection;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
		// After dispose getWindow returns null, so run needs init to have been called again before
		// it can reach a shell.
		window = null;
		selection = null;		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// Criteria are requested on every run rather than kept in a field.
		ResourceQueryUtil.ResourceQueryCriteria queryCriteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
		
		ResourceQueryDialog dialog = new ResourceQueryDialog(getWindow().getShell(), queryCriteria, false);
		dialog.setShellText(RDMUIMessages.OpenDocumentDialog_title);
		dialog.setOKButtonLabel(RDMUIMessages.OpenAction_open);
		dialog.setSearchFieldLabel(RDMUIMessages.OpenAction_enter_term);
		dialog.setResultsLabel(RDMUIMessages.OpenAction_Select_an_artifact);
		
		if (dialog.open()==Window.OK) {
			// Only the first result is used, paired with the first entry the dialog returns; a
			// null URI opens nothing.
			URI uri = dialog.getResult()[0];
			if (uri!=null)
				// Retrieve Entry so that we can determine format
				EditorInputHelper.openEditor(getWindow(), uri, dialog.getEntries().get(0));
		}
	}
	

	
}
