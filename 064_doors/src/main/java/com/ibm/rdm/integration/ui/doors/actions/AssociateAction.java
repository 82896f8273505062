/*
 * Links the edited document to a DOORS module. The action first makes sure the editor is saved,
 * then collects the module, document name and description through AssociationWizard. It then runs
 * SyncToDoorsOperation under a progress dialog and reports the operation's status to the user. The
 * action is offered only while the document has no association.
 */
package com.ibm.rdm.integration.ui.doors.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.doors.DoorsAssociation;
import com.ibm.rdm.integration.doors.DoorsIntegrationPlugin;
import com.ibm.rdm.integration.doors.op.SyncToDoorsOperation;
import com.ibm.rdm.integration.ui.doors.Messages;
import com.ibm.rdm.integration.ui.doors.wizard.AssociationWizard;
import com.ibm.rdm.repository.client.query.model.Entry;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IEditorPart;

public class AssociateAction extends DoorsAction {

	public static final String ID = "com.ibm.rdm.integration.ui.doors.AssociateAction"; //$NON-NLS-1$

	public AssociateAction(DoorsAssociation assoc, IEditorPart editor) {
		super(assoc, editor);
		setId(ID);
		setText(Messages.AssociateAction_Associate);
	}

	/**
	 * Reverses the inherited calculateEnabled rule, so this action is enabled only when no
	 * existing association is found.
	 */
	public boolean isEnabled() {
		return !isAlreadyAssociated();
	}

	public void run() {

		// Stops when the user declines to save or the save fails, so the wizard is never shown for
		// unsaved edits.
		if (!saveOpenEditor()) {
			return;
		}

		// The one-element list built here is passed to both the wizard and the operation, so both
		// act on the same entry.
		List<Entry> entries = Arrays.asList(getEntry());
		AssociationWizard wizard = new AssociationWizard(entries);
		WizardDialog wizardDialog = new WizardDialog(getShell(), wizard);
		
		if (wizardDialog.open() == IDialogConstants.OK_ID) {

			SyncToDoorsOperation op = new SyncToDoorsOperation(entries);
			// The wizard getters are read only after OK, once the user has finished every page.
			op.init(wizard.getSelectedDoorsModule(),wizard.getDocumentName(), wizard.getDescription());

			try {
				ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(getShell());
				// The first argument forks the operation onto a separate thread, and false makes
				// it non-cancelable. Exceptions are logged, and the status check below still runs,
				// so the user always sees a result dialog.
				progressDialog.run(true, false, op);
			} catch (InvocationTargetException e) {
				RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(),e);
			} catch (InterruptedException e) {
				RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(),e);
			}
			if (op.getStatus().isSuccess()) {
				MessageDialog.openInformation(getShell(), Messages.AssociateAction_Associatation_Comlete, Messages.AssociateAction_Associate_Success);
			} else {
				MessageDialog.openError(getShell(), op.getStatus().getTitle(), op.getStatus().getMessage());
			}

		}

	}

}
