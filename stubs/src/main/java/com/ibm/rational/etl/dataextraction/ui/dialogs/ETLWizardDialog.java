// Stand-in for the wizard dialog of the document-generation engine's data-extraction (ETL) user
// interface, which no registry serves. Only what the plug-ins call is here.
package com.ibm.rational.etl.dataextraction.ui.dialogs;

import com.ibm.rational.etl.dataextraction.ui.wizards.internal.BaseDataExtractionWizardPage;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard dialog that lets a data-extraction page write its input when the user leaves it with
 * Next or Finish.
 */
public class ETLWizardDialog extends WizardDialog {

	public ETLWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	@Override
	protected void nextPressed() {
		finishCurrentPage();
		super.nextPressed();
	}

	@Override
	protected void finishPressed() {
		finishCurrentPage();
		super.finishPressed();
	}

	private void finishCurrentPage() {
		IWizardPage page = getCurrentPage();
		if (page instanceof BaseDataExtractionWizardPage) {
			((BaseDataExtractionWizardPage) page).performPageFinish();
		}
	}
}
