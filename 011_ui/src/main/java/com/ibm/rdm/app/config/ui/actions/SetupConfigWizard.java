/*
 * Opens a ConfigWizardDialog around a new ConfigWizard on the workbench shell each time the action
 * runs. The other delegate methods do nothing, so no window or selection state is kept.
 */
package com.ibm.rdm.app.config.ui.actions;

import com.ibm.rdm.app.config.ui.ConfigWizard;
import com.ibm.rdm.app.config.ui.ConfigWizardDialog;
import com.ibm.rdm.app.config.ui.util.WorkbenchUtils;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Action delegate that opens the configuration wizard
 */
public class SetupConfigWizard implements IWorkbenchWindowActionDelegate {

    public void dispose() {
    }

    public void init(IWorkbenchWindow window) {
    }

    public void run(IAction action) {
        // A fresh wizard is built on every run, so no page state carries over between openings.
        ConfigWizardDialog dialog = new ConfigWizardDialog(WorkbenchUtils.getShell(), new ConfigWizard());
        dialog.open();        
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }

}
