/*
 * Opens the report-generation wizard for the given project and selection, and shows any exception
 * from building or opening it in an error dialog instead of passing it to the caller.
 */
package com.ibm.rdm.ui.reporting.utils;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.reporting.Messages;
import com.ibm.rdm.ui.reporting.wizards.ReportResourceWizard;
import com.ibm.rdm.ui.utils.IReportingLauncher;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;

public class ReportWizardLauncher implements IReportingLauncher{

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.utils.IReportingLauncher#run(org.eclipse.ui.IWorkbench, org.eclipse.swt.widgets.Shell, com.ibm.rdm.repository.client.Project, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void run(IWorkbench workbench, Shell shell, Project project,	IStructuredSelection selection) {
		try{
			ReportResourceWizard wizard = new ReportResourceWizard();
			// The same project serves as context and default, and init runs with the selection
			// before the dialog is built around the wizard.
			wizard.setContextProject(project); 
			wizard.setDefaultProject(project);
			wizard.init(workbench, selection);
			WizardDialog dialog = new WizardDialog(shell, wizard);
			dialog.open();
		}
		 catch(Exception ex)
	       {
	           // Any Exception, checked or runtime, ends here; its message fills the localized
	           // error text.
	           MessageDialog.openError(
	               shell, Messages.ReportAction_ReportGeneration, 
	               NLS.bind(Messages.ReportAction_CannotStartReportingWizard, ex.getMessage()));
	       }
	}

}
