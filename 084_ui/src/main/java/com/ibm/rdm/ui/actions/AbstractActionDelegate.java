/*
 * Base for workbench window action delegates: init stores the window, selectionChanged keeps the
 * latest structured selection, dispose drops both references, and subclasses implement run using
 * these fields.
 */
package com.ibm.rdm.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Abstract delegating action to implement
 * org.eclipse.ui.IWorkbenchWindowActionDelegate
 */
public abstract class AbstractActionDelegate implements IWorkbenchWindowActionDelegate {
	protected IWorkbenchWindow window;
	protected IStructuredSelection selection;

	public abstract void run(IAction action);

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Other selection kinds are ignored, so the previous structured selection stays in the
		// field.
		if (selection instanceof IStructuredSelection) {
			this.selection =  (IStructuredSelection) selection;
		}
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
		this.selection = null;
		this.window = null;
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
}
