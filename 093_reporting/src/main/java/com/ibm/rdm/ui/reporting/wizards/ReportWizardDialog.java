/*
 * A JFace wizard dialog that passes the parent shell and wizard straight to WizardDialog, adding
 * nothing.
 */
package com.ibm.rdm.ui.reporting.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class ReportWizardDialog extends WizardDialog {

	public ReportWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}
	
}
