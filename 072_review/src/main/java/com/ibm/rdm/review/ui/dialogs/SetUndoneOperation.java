/*
 * Marks one participant as no longer done with a review. The inherited run loads results, clears
 * the done flag on the participant's result and saves that result. Afterwards the review is
 * reloaded and paused, the participant's own done flag is cleared, and the review is saved. A
 * failure in the inherited run propagates as an InvocationTargetException and skips the second
 * phase, while a failure in the second phase shows an error dialog.
 */
package com.ibm.rdm.review.ui.dialogs;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.util.ReviewUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;

public class SetUndoneOperation extends ReviewResultOperation {

	public SetUndoneOperation(ClientSideReview review, ParticipantInfo participant) {
		super(review, participant);
	}

	@Override
	protected int getTaskLength() {
		// Four units: result fetch, doRun, result save, and the review save reported in run.
		return 4;
	}

	@Override
	protected String getTaskName() {
		return Messages.SetUndoneOperation_Setting_Results_Undone;
	}

	@Override
	protected void doRun() throws Exception {
		getMonitor().setTaskName(Messages.SetUndoneOperation_Setting_State_To_Undone);
		// A participant without a stored result gets a new one, so the inherited run always has a
		// result to save.
		ParticipantResult pResult = getReview().getParticpantResult(getParticpant());
		if (pResult == null) {
			pResult = new ParticipantResult(getReview(), getParticpant());
			getReview().getParticipantResults().add(pResult);
		}
		pResult.setDone(false);
		getMonitor().worked(1);
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		// A base failure is thrown, so the review is paused and saved only once the result save
		// happened.
		super.run(monitor);
        try {
            // reload, then pause the review and save it
            getReview().reload();
            getReview().setStatus(ClientSideReviewStatus.Paused);
            // Clears the flag on the review's own participant entry, separately from the result
            // flag cleared in doRun.
            getParticpant().setDone(false);
            getReview().save();
            getMonitor().worked(1);
            ReviewUtil.waitOnLoading();
        } catch (Exception e) {
            MessageDialog.openError(ReviewUIPlugin
                    .getActiveShell(),
                    Messages.ReviewEditor_Save_Failed,
                    NLS.
                    bind(
                    Messages.ReviewEditor_Review_Not_Saved,
                    e.getMessage()));
            return;
        }
	}
}
