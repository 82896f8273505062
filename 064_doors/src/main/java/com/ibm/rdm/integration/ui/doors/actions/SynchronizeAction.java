/*
 * Pushes the associated document to DOORS again. The action saves the editor, asks only for
 * credentials through a one-page wizard, runs SyncToDoorsOperation under a progress dialog, and
 * reports the result. The Messages imported here are those of the core DOORS plugin, not the UI
 * plugin's Messages class.
 */
package com.ibm.rdm.integration.ui.doors.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.doors.DoorsAssociation;
import com.ibm.rdm.integration.doors.DoorsIntegrationPlugin;
import com.ibm.rdm.integration.doors.Messages;
import com.ibm.rdm.integration.doors.op.SyncToDoorsOperation;
import com.ibm.rdm.integration.ui.doors.wizard.AssociationWizard;
import com.ibm.rdm.integration.ui.doors.wizard.AuthenticationPage;
import com.ibm.rdm.repository.client.query.model.Entry;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IEditorPart;

public class SynchronizeAction extends DoorsAction {

	public static final String ID = "com.ibm.rdm.integration.ui.doors.SynchronizeAction"; //$NON-NLS-1$

	public SynchronizeAction(DoorsAssociation assoc, IEditorPart editor) {
		super(assoc, editor);
		setId(ID);
		setText(Messages.SynchronizeAction_Synchronize_Now);
	}

	public void run() {

		if (!saveOpenEditor()) {
			return;
		}

		// The anonymous subclass replaces the wizard's pages with a single AuthenticationPage,
		// built on the wizard's connection field.
		AssociationWizard wizard = new AssociationWizard(Arrays.asList(new Entry[]{getEntry()})) {

			public void addPages() {
				this.addPage(new AuthenticationPage(connection));
			}

			public boolean canFinish() {
				// Finishing depends only on the authentication page. The cast assumes a page is
				// registered under the name "AuthenticationPage".
				return ((AuthenticationPage) this.getPage("AuthenticationPage")).isPageComplete(); //$NON-NLS-1$
			}
		};
		wizard.setWindowTitle(Messages.SynchronizeAction_Synchronize);
		WizardDialog wizardDialog = new WizardDialog(getShell(), wizard);
		// Any result other than OK, such as cancelling the dialog, ends the action without
		// syncing.
		if (wizardDialog.open() != IDialogConstants.OK_ID) {
			return;
		}

		// getEntry is called again here, which fetches the entry's properties a second time.
		SyncToDoorsOperation op = new SyncToDoorsOperation(Arrays.asList(new Entry[]{getEntry()}));

		try {
			ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(getShell());
			progressDialog.run(true, false, op);
		} catch (InvocationTargetException e) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(),e);
		} catch (InterruptedException e) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(),e);
		}
		if (op.getStatus().isSuccess()) {
			MessageDialog.openInformation(getShell(), Messages.SynchronizeAction_Synchronize_Complete, Messages.SynchronizeAction_Updated);
		} else {
			MessageDialog.openError(getShell(), op.getStatus().getTitle(), op.getStatus().getMessage());
		}

	}
}
