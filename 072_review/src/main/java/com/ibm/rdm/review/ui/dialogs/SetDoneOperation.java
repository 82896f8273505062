/*
 * Marks one participant as done with a review. run first pauses and saves the review and waits for
 * loading to finish. The inherited run then loads results, runs doRun and saves the participant's
 * result, and the review is reloaded whether or not that succeeded. doRun sets the participant's
 * result to done and gives every review artifact a result, filling in a role-adjusted status only
 * where none has been decided yet.
 */
package com.ibm.rdm.review.ui.dialogs;

import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ArtifactResult;
import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.model.ParticipantType;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.util.ReviewUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;

public class SetDoneOperation extends ReviewResultOperation {

	/**
	 * Status chosen for the participant, before role adjustment.
	 */
	private ArtifactStatus status;
	
	public SetDoneOperation(ClientSideReview review, ParticipantInfo participant, ArtifactStatus status) {
		super(review, participant);
		this.status = status;
	}

	protected void doRun() throws Exception {
		getMonitor().setTaskName(Messages.SetDoneOperation_Setting_State_To_Done);
		// This local status shadows the field and holds the role-adjusted value.
		ArtifactStatus status = getStatusBasedOnRole(getParticpant().getType());
		ParticipantResult pResult = getReview().getParticpantResult(getParticpant());
		if (pResult == null) {
			pResult = new ParticipantResult(getReview(), getParticpant());
			getReview().getParticipantResults().add(pResult);
		}
		pResult.setDone(true);
		List<ArtifactInfo> artifacts = getReview().getReviewInfo().getArtifacts();
		for (ArtifactInfo artifact : artifacts) {
		    ArtifactResult aResult = pResult.getResultForArtifact(artifact);
            if (aResult == null) {
                aResult = new ArtifactResult(artifact, getReview());
                pResult.getArtifactResults().add(aResult);
            }
            // Only empty, NotStarted or InProgress results are overwritten, and a status already
            // decided, such as Approved, is kept. For a reviewer whose chosen status is Approved,
            // an untouched artifact becomes Reviewed.
            if (aResult.getStatus() == null || ArtifactStatus.NotStarted == aResult.getStatus() || ArtifactStatus.InProgress == aResult.getStatus())
                aResult.setStatus(status);
        }
		getMonitor().worked(1);
	}

	/**
	 * One unit each for the result fetch, doRun and the result save.
	 */
	protected int getTaskLength() {
		return 3;
	}

	protected String getTaskName() {
		return Messages.SetDoneOperation_Setting_Results_To_Done;
	}
	
	/**
	 * NotStarted and Abstained apply to every role, other statuses apply as chosen only to
	 * approvers, and every other type gets Reviewed.
	 */
	private ArtifactStatus getStatusBasedOnRole(ParticipantType type){
        if (status == ArtifactStatus.NotStarted || status == ArtifactStatus.Abstained)
            return status;
        if (type == ParticipantType.Approver)
            return status;
        if (type == ParticipantType.Reviewer || type == ParticipantType.OptionalReviewer)
            return ArtifactStatus.Reviewed;
        // default
        return ArtifactStatus.Reviewed;
    }
	
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		// The review is paused and saved before any result changes; if that save fails the user
		// sees an error dialog and no result is touched.
		getReview().setStatus(ClientSideReviewStatus.Paused);
        try {
            getReview().save();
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
        try {
            super.run(monitor);
        } finally {
            // Reloads even when super.run failed, so the UI shows what is actually stored.
            getReview().reload();
        }
        // Reached whenever the inherited run returns, including after a cancellation; an
        // InvocationTargetException from it propagates after the reload and skips this line.
        monitor.worked(1);
	}
}
