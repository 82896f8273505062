/*
 * Deletes one link on a background thread. It first makes sure the remote repository for the
 * target is connected, asking for credentials on the UI thread when it is not. It then removes the
 * back link at the target and the front link at the source, and wasSuccessful reports whether the
 * front link was deleted.
 */
package com.ibm.rdm.integration.calm.ui.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.CalmRepository;
import com.ibm.rdm.integration.calm.CalmRepositoryRegistry;
import com.ibm.rdm.integration.calm.ui.dialogs.UserCredentialsDialog;
import com.ibm.rdm.integration.calm.ui.preferences.CalmCredentialStorage;
import com.ibm.rdm.integration.calm.ui.preferences.CalmCredentials;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class DeleteCalmLinkOperation implements IRunnableWithProgress {

	private boolean successful;
	private URI sourceUri;
	private URI targetUri;
	private OSLCLinkType linkType;
	
	public DeleteCalmLinkOperation(URI sourceUri, URI targetUri, OSLCLinkType linkType) {
		this.sourceUri = sourceUri;
		this.targetUri = targetUri;
		this.linkType = linkType;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		successful = false;
		//make sure we're authenticated at the target server
		final CalmRepository calmRepo = CalmRepositoryRegistry.findRepositoryFor(targetUri, linkType);
		// The credentials dialog runs through syncExec, so this worker thread waits for the user
		// before the connection is checked again.
		if (!calmRepo.isConnected()) {

			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					// Stored credentials prefill the dialog, which tests them against the target
					// URI.
					CalmCredentials creds = CalmCredentialStorage.getInstance().
								getCalmCredentials(targetUri, linkType);
					UserCredentialsDialog dialog = new UserCredentialsDialog(
							Display.getDefault().getActiveShell(), 
							calmRepo,
							creds.getUsername(), creds.getPassword());
					dialog.setTestUri(targetUri);
					int rc = dialog.open();
					// Accepted credentials are stored under the repository URI and saved. A save
					// failure is shown and logged, and the operation still continues.
					if (rc == Window.OK) {
						CalmCredentials credentials = new CalmCredentials(
								dialog.getUsername(), dialog.getPassword(), calmRepo.getLinkType());
						CalmCredentialStorage.getInstance().putCalmCredentials(calmRepo.getUri(), credentials);
						try {
							CalmCredentialStorage.getInstance().saveCredentials();
							creds = credentials;
						} catch (IOException e) {
							MessageDialog.openError(Display.getDefault().getActiveShell(),
									CalmMessages.UserLoginWidget_UnableToSaveCredentialsTitle,
									CalmMessages.UserLoginWidget_UnableToSaveCredentialsMessage);
							RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
						}
					}
				}
			});
		} 
		// If the repository is still not connected, for example after Cancel, nothing is deleted
		// and no task is begun, so wasSuccessful stays false.
		if (calmRepo.isConnected()) {
			monitor.beginTask(CalmMessages.DeleteCalmLinkOperation_DeletingLink, 2);
			try { 
				// The back link is removed first; when that is refused the front link is kept and
				// the result stays false.
				boolean deletionAllowed = CalmLinkUtil.deleteBacklink(sourceUri, targetUri, linkType);
				if (deletionAllowed) {
					monitor.worked(1);
					successful = CalmLinkUtil.deleteFrontlink(sourceUri, targetUri);
					monitor.worked(1);
				}
			} catch (IOException e) {
				RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
				// The error is posted with asyncExec because this code runs off the UI thread; the
				// action then sees neither an exception nor success.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(),
								CalmMessages.DeleteCalmLinkAction_LinkDeletionFailedTitle,
								CalmMessages.DeleteCalmLinkAction_LinkDeletionFailedMessage);
					}
				});
			} finally {
				monitor.done();				
			}
		}
	}
	public boolean wasSuccessful() {
		return successful;
	}
}
