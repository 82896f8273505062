package com.ibm.rdm.integration.ui;

import com.ibm.rdm.integration.ui.dialogs.ResultsDialog;
import com.ibm.rdm.integration.ui.wizards.CreateRequirementsWizard;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.integration.IRequirementIntegration;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The ReqPro commands of the client that work on a selection of requirements.
 */
public class ReqProIntegration implements IRequirementIntegration {

	private static final ReqProIntegration INSTANCE = new ReqProIntegration();

	private ReqProIntegration() {
	}

	public static ReqProIntegration getInstance() {
		return INSTANCE;
	}

	/**
	 * Opens the wizard that creates the requirements in ReqPro, then shows what it did. When the
	 * entries hold no requirement that can be managed or the project has no connection, shows why;
	 * userSelected tells the user chose the entries, for the message.
	 */
	public void manageRequirements(Shell shell, List<Entry> entries, Boolean userSelected) {
		try {
			CreateRequirementsWizard wizard = new CreateRequirementsWizard();
			wizard.setSelectedEntries(entries, userSelected);
			WizardDialog dialog = new WizardDialog(shell, wizard);
			// Results are shown after Finish only; Cancel shows nothing.
			if (dialog.open() != WizardDialog.CANCEL) {
				new ResultsDialog(shell, wizard.getResults()).open();
			}
		} catch (Exception e) {
			MessageDialog.openError(shell, Messages.Error, e.getMessage());
		}
	}

	/**
	 * Entries given this way always count as chosen by the user.
	 */
	public void manageRequirements(Shell shell, List<Entry> selectedRequirements) {
		manageRequirements(shell, selectedRequirements, Boolean.TRUE);
	}
}
