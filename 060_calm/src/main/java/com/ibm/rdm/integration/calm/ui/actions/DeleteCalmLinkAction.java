/*
 * Asks the user to confirm, then deletes one link between a source URI and a target URI by running
 * a DeleteCalmLinkOperation forked and non-cancelable in the active workbench window. Only a
 * successful deletion removes the target from the optional links model.
 */
package com.ibm.rdm.integration.calm.ui.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.ui.ICalmLinksModel;
import com.ibm.rdm.ui.Icons;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DeleteCalmLinkAction extends Action {

	public static final String ID = "com.ibm.rdm.integration.calm.ui.actions.DeleteCalmLinkAction"; //$NON-NLS-1$
	private URI sourceUri;
	private URI targetUri;
	private OSLCLinkType linkType;
	private ICalmLinksModel linksModel;

	public DeleteCalmLinkAction(URI sourceUri, URI targetUri, ICalmLinksModel linksModel, OSLCLinkType linkType) {
		super(CalmMessages.DeleteCalmLinkAction_DeleteLink, Icons.REMOVE_ICON);
		setId(ID);
		this.linksModel = linksModel;
		this.sourceUri = sourceUri;
		this.targetUri = targetUri;
		this.linkType = linkType;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		MessageDialog d = new MessageDialog(
				window.getShell(),
				CalmMessages.DeleteCalmLinkAction_ConfirmDeleteLinkTitle,
				null,
				CalmMessages.DeleteCalmLinkAction_ConfirmDeleteLinkMessage,
				MessageDialog.QUESTION,
				new String[] {
						IDialogConstants.YES_LABEL,
						IDialogConstants.NO_LABEL },
				0);

		if (d.open() == Window.OK) {			
			boolean success = false;
			boolean failed = false;
			try {				
				DeleteCalmLinkOperation dcop = new DeleteCalmLinkOperation(sourceUri, targetUri, linkType);
				// run forked and non-cancelable
				window.run(true, false, dcop);
				success = dcop.wasSuccessful();
				
			} catch (InvocationTargetException e) {
				RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
				failed = true;
			} catch (InterruptedException e) {
				RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
				failed = true;
			}
			
			// Only an exception from the operation shows this failure dialog. A run that ends
			// unsuccessful without an exception shows nothing here, because the operation either
			// reported its own error or never got connected.
			if (failed) {
				MessageDialog.openError(window.getShell(),
						CalmMessages.DeleteCalmLinkAction_LinkDeletionFailedTitle,
						CalmMessages.DeleteCalmLinkAction_LinkDeletionFailedMessage);
			} else if (success) {
				if (linksModel != null) {					
					// The model changes only after the remote deletion succeeded, so the sidebar
					// follows the server.
					linksModel.removeLink(targetUri, linkType);
				}
			}
		}
	}

	
}
