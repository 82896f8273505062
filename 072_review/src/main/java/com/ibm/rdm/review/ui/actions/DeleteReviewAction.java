/*
 * Deletes one review, identified by the URL given at construction, after the user confirms. The
 * action is enabled only for a non-null URL that is not a revision. run finds the JFS repository
 * registered for the URL and sends the delete through the review service client. On HTTP 200 it
 * broadcasts a ReviewEvent; any other code or an I/O failure shows an error dialog instead. In
 * both cases it then closes the workbench part as an editor without saving.
 */
package com.ibm.rdm.review.ui.actions;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.ReviewServiceClient;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.review.ReviewEvent;
import com.ibm.rdm.review.ui.Messages;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DeleteReviewAction extends SelectionAction {

	public static final String ID = "com.ibm.rdm.review.ui.DeleteReview"; //$NON-NLS-1$
	
	private URL url;
	
	public DeleteReviewAction(IWorkbenchPart part, URL url) {
		super(part);
		setText(Messages.DeleteReviewAction_Delete);
		setId(ID);
		this.url = url;
	}

	/*
	 * Reviews cannot be deleted on revisions.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#calculateEnabled()
	 */
	@Override
	protected boolean calculateEnabled() {
		return url != null && !ResourceUtil.isRevision(url.toString());
	}

	private Repository getRepository() {
		// Returns null when no registered repository matches the URL.
		com.ibm.rdm.repository.client.Repository repo = RepositoryList
				.getInstance().findRepositoryForResource(url);
		if (repo != null) {
			return repo.getJFSRepository();
		}
		return null;
	}
	
	public void run() {
		Shell shell = PlatformUI.getWorkbench()
			.getActiveWorkbenchWindow().getShell();
			
		boolean confirmedDelete = 
			MessageDialog.openQuestion(shell, Messages.DeleteReviewAction_Delete_Review,
				Messages.DeleteReviewAction_Delete_Review_Question);
		
		if (!confirmedDelete) return;
		
		Repository jfsRepository = getRepository();
		RestMethodObject rmo = new RestMethodObject();
		// -1 never equals HTTP 200, so an IOException makes the check below treat the request as
		// failed.
		int httpResponseCode = -1; 
		try {
			ReviewServiceClient.delete(jfsRepository, rmo, url.toString());
			httpResponseCode = rmo.getResponseCode();
		} catch (IOException e) {
			httpResponseCode = -1;
			RDMPlatform.log("com.ibm.rdm.review.ui", Messages.DeleteReviewAction_Could_Not_Delete, e, IStatus.ERROR); //$NON-NLS-1$
		}
		// Only exactly 200 counts as success; a 204 reply, for example, is reported as a failure.
		if (httpResponseCode != HttpURLConnection.HTTP_OK){
			MessageDialog.openError(shell, Messages.DeleteReviewAction_Delete_Review_Failed,
				Messages.DeleteReviewAction_Review_Not_Deleted);
		} else {
			notifyDeleted();
		}
		// Runs after success and failure alike. The workbench part must be an IEditorPart, and
		// passing false closes it without a save prompt.
		closeEditor();
	}
	private void notifyDeleted() {
		ResourceEvent event = new ReviewEvent(url, "", 1); //$NON-NLS-1$
		// Listeners registered with the shared notifier learn of the deletion through this event.
		ResourceChangeNotifier.getInstance().notifyListeners(event);
	}
	private void closeEditor() {
		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage activePage = workbenchWindow.getActivePage();
		activePage.closeEditor((IEditorPart) getWorkbenchPart(), false);
	}
}
