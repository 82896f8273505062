/*
 * Workbench action delegate whose run method builds a ConfigWizard inside a ConfigWizardDialog on
 * the workbench shell and opens it. Any exception from building or opening the dialog is logged as
 * a warning and also posted to the user. The selection, init and dispose callbacks do nothing.
 */
package com.ibm.rdm.app.config.ui.actions;

import com.ibm.rdm.app.config.ui.ConfigWizard;
import com.ibm.rdm.app.config.ui.ConfigWizardDialog;
import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * This class creates and opens the configuration wizard dialog
 */
public class UpdateConfiguration implements IWorkbenchWindowActionDelegate {
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
	    try {
	    	ConfigWizardDialog dialog = new ConfigWizardDialog(WorkbenchUtils.getShell(), new ConfigWizard());
	        dialog.open();
	    } catch(Exception e) {
	        // Catching every Exception here keeps a failure in building the wizard from
	        // propagating out of the action into the workbench.
	        RRCLogger.warn("Could not display view: " + e.getMessage(), e);
	        WorkbenchUtils.postMessage("Could not display view: " + e.getMessage(), 1);
	    }
	}

	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
	}
}
