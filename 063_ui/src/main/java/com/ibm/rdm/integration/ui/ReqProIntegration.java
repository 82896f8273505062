package com.ibm.rdm.integration.ui;

import com.ibm.rdm.integration.ui.dialogs.ResultsDialog;
import com.ibm.rdm.integration.ui.wizards.CreateRequirementsWizard;
import com.ibm.rdm.repository.client.query.model.Entry;

import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The ReqPro commands of the client that work on a selection of requirements.
 */
public class ReqProIntegration {

	private static final ReqProIntegration INSTANCE = new ReqProIntegration();

	private ReqProIntegration() {
	}

	public static ReqProIntegration getInstance() {
		return INSTANCE;
	}

	/**
	 * Opens the wizard that creates the requirements in ReqPro, then shows what it did. Throws
	 * when the entries hold no requirement that can be managed or the project has no connection;
	 * userSelected tells the user chose the entries, for the message.
	 */
	public void manageRequirements(Shell shell, List<Entry> entries, boolean userSelected) throws Exception {
		CreateRequirementsWizard wizard = new CreateRequirementsWizard();
		wizard.setSelectedEntries(entries, userSelected);
		WizardDialog dialog = new WizardDialog(shell, wizard);
		if (dialog.open() != WizardDialog.CANCEL) {
			new ResultsDialog(shell, wizard.getResults()).open();
		}
	}
}
