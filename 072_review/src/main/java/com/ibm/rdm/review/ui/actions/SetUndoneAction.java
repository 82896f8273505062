/*
 * Reverts a participant's done state. The action is enabled only while the participant has a done
 * result. On run, the user confirms first. A SetUndoneOperation then runs in a progress dialog,
 * and the review notifies RESULTS when the operation completes.
 */
package com.ibm.rdm.review.ui.actions;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.dialogs.SetUndoneOperation;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SetUndoneAction extends Action {
	
	private ClientSideReview review;
	private ParticipantInfo participant;

	public SetUndoneAction(ClientSideReview review, ParticipantInfo info) {
		
		setText(Messages.SetUndoneAction_Undone_Action_Text);
		this.review = review;
		this.participant = info;
	}
	
	@Override
	public boolean isEnabled() {
		// The mirror of SetToDoneAction.isEnabled: a null result counts as not done, which
		// disables the action.
		ParticipantResult result = review.getParticpantResult(participant);
		if (result != null && result.isDone())
			return true;
		
		return false;
	}
	
	public void run(){
		Shell shell = ReviewUIPlugin.getActiveShell();
		boolean confirm = MessageDialog.openConfirm(shell, Messages.Set_Participant_Status, 
				Messages.SetUndoneAction_Undone_Description);
		if (confirm)
			doRun();
	}

	private void doRun() {
		SetUndoneOperation op = new SetUndoneOperation(review, participant);
		
		// The progress dialog is parented on the workbench's active window shell, while the
		// confirmation used ReviewUIPlugin.getActiveShell.
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		ProgressMonitorDialog progress = new ProgressMonitorDialog(shell);
		
		try {
			// Runs on the UI thread without cancel; errors are reported and RESULTS is then not
			// notified. Unlike set-to-done, notifications are not queued.
			progress.run(false, false, op);
			review.notify(ReviewProperties.RESULTS);
			
		} catch (InvocationTargetException e) {
			// The cause falls back to the wrapper when there is no target exception. The stack
			// trace goes to standard error before the dialog shows the cause's localized message.
			Throwable cause = e.getTargetException() != null ? e.getTargetException() : e;
			cause.printStackTrace();
			MessageDialog.openError(shell, Messages.Set_Participant_Status, cause.getLocalizedMessage());
		} catch (InterruptedException e) {
		}
	}

}
