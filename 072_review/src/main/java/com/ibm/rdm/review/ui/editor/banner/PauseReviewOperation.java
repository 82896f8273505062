/*
 * Moves a review to the Paused status and saves it, restoring the status read before the change
 * when the save fails. Notifications are queued from the start of run and held until a finally
 * block fires them, so listeners also get them when something throws. doSave turns any exception
 * from save into a log entry, an error dialog and a false result.
 */
package com.ibm.rdm.review.ui.editor.banner;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

public class PauseReviewOperation implements IRunnableWithProgress {

	private ClientSideReview review;

	public PauseReviewOperation(ClientSideReview review){
		this.review = review;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		try {
			review.queueNotificaitons();
			monitor.beginTask(Messages.PauseReviewOperation_Pausing_Review, 2);

			// Captured before setStatus, so that a failed save can restore it.
			ClientSideReviewStatus originalStatus = review.getStatus();

			// The first unit is reported before anything is saved, and the second only after a
			// successful save.
			monitor.worked(1);
		
			review.setStatus(ClientSideReviewStatus.Paused);
		

			if (!doSave()) {
				// The review was not saved, roll back the status
				review.setStatus(originalStatus);
			} else {
				 monitor.worked(1);
			}
		} finally {
			review.fireQueuedNotifications();
		}
	}

	private boolean doSave() {
		boolean result;

		try {
			review.save();
			result = true;
		} catch (Exception e) {
			RDMPlatform.log("com.ibm.rdm.review.ui", e.getMessage(), e,
					IStatus.ERROR);
			MessageDialog
					.openError(
							ReviewUIPlugin.getActiveShell(),
							Messages.ReviewEditor_Save_Failed,
							NLS.bind(Messages.ReviewEditor_Review_Not_Saved,
									e.getMessage()));

			result = false;
		}

		return result;
	}
}
