/*
 * Marks one review participant as done. The action is disabled once that participant already has a
 * done result. On run, a dialog asks for an artifact status. On OK, a SetDoneOperation runs in a
 * progress dialog while the review's notifications are queued. RESULTS_DONE is notified only after
 * the operation finishes, and the queued notifications are then fired.
 */
package com.ibm.rdm.review.ui.actions;

import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.dialogs.SetDoneOperation;
import com.ibm.rdm.review.ui.dialogs.SetParticpantStatusToDoneDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SetToDoneAction extends Action {
	
	private ClientSideReview review;
	private ParticipantInfo participant;

	public SetToDoneAction(ClientSideReview review, ParticipantInfo info) {
		
		setText(Messages.SetToDoneAction_Set_To_Done);
		this.review = review;
		this.participant = info;
	}
	
	@Override
	public boolean isEnabled() {
		// A participant with no result yet counts as not done, so the action stays enabled.
		ParticipantResult result = review.getParticpantResult(participant);
		if (result != null && result.isDone())
			return false;
		
		return true;
	}
	
	public void run(){
		Shell shell = ReviewUIPlugin.getActiveShell();
		SetParticpantStatusToDoneDialog dialog = new SetParticpantStatusToDoneDialog(shell);
		int result = dialog.open();
		// Cancelling or closing the dialog leaves the review untouched.
		if (result == Window.OK){
			ArtifactStatus status = dialog.getArtifactStatus();
			SetDoneOperation operation = new SetDoneOperation(review, participant, status);
			ProgressMonitorDialog progress = new ProgressMonitorDialog(shell);
			
			try {
				// Notifications are held while the operation runs and released in finally, so they
				// are fired even when the operation fails; failures of the operation are reported to the user.
				review.queueNotificaitons();
				// fork=false runs the operation on the UI thread, and cancelable=false hides the
				// cancel button.
				progress.run(false, false, operation);
				review.notify(ReviewProperties.RESULTS_DONE);
				
			} catch (InvocationTargetException e) {
				// Falls back to the wrapper when there is no target exception, and to toString
				// when the cause has no localized message.
				Throwable cause = e.getTargetException() != null ? e.getTargetException() : e;
				String message = cause.getLocalizedMessage() != null ? cause.getLocalizedMessage() : cause.toString();
				MessageDialog.openError(shell, getText(), message);
			} catch (InterruptedException e) {
				
			} finally{
				review.fireQueuedNotifications();
			}
		}
	}
}
