/*
 * Overrides one artifact's status across every participant of a review and records the override as
 * a comment on that artifact. run drives a fixed sequence: load the latest participant results,
 * clear every participant's done flag, set the review back to Started and save it, write a
 * role-adjusted status into each participant's result for the artifact, save all participant
 * results, add a high-priority comment, then reload the review. Cancellation is checked only after
 * the fetch and after the result saves, so once the review has been saved the results are also
 * changed and saved. Any exception ends the run with an error dialog instead of propagating.
 */
package com.ibm.rdm.review.ui.dialogs;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentsList;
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
import com.ibm.rdm.review.ui.editorCustomizations.ReviewCommentDecorator;
import com.ibm.rdm.ui.widget.SidebarContentComposite;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

public class OverrideArtifactStatusOperation implements
		IRunnableWithProgress {

	private ClientSideReview review;
	private ArtifactInfo artifact;
	/**
	 * Comment attached to the artifact at the end of the run; it is given high priority and
	 * decorated with the review.
	 */
	private Comment comment;
	/**
	 * Status requested by the user; getStatusBasedOnRole turns it into each participant's actual
	 * status.
	 */
	private ArtifactStatus status;
	
	public OverrideArtifactStatusOperation(ClientSideReview review,
			ArtifactInfo artifact, Comment comment, ArtifactStatus status) {
		super();
		this.review = review;
		this.artifact = artifact;
		this.comment = comment;
		this.status = status;
	}
	
	/**
	 * One work unit per participant for the result saves, plus three for the fetch, the status
	 * reset and the comment; saving the review reports no work. With four participants the task
	 * length is 7.
	 */
	private int calculateTotalWork(){
		int result = 0;
		result += review.getReviewInfo().getParticipants().size();
		result += 3;
		return result;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		
		monitor.beginTask(NLS.bind(Messages.OverrideArtifactStatusOperation_Override_Status_For, artifact.getName()), calculateTotalWork());
		try {
			// Results are loaded first so the per-participant changes below are applied to the
			// latest stored results.
			fetchParticipantResults(monitor);
			if (monitor.isCanceled())
				return;
			updateAndSaveReview(monitor);
			setStatusInResults(monitor);
			saveResults(monitor);
			if (monitor.isCanceled())
				return;
			addComment(monitor);
			// Reloading makes the in-memory review reflect what was saved.
			review.reload();
		} catch (Exception e) {
		    // Errors are reported to the user here, so a failing step ends run with a normal
		    // return rather than an InvocationTargetException.
		    MessageDialog.openError(ReviewUIPlugin
                    .getActiveShell(),
                    Messages.ReviewEditor_Save_Failed,
                    NLS.
                    bind(
                    Messages.ReviewEditor_Review_Not_Saved,
                    e.getMessage()));
		}
	}

	private void updateAndSaveReview(IProgressMonitor monitor) throws Exception {
		// setting all done to false
		List<ParticipantInfo> participants = review.getReviewInfo().getParticipants();
		for (ParticipantInfo participant : participants) {
			participant.setDone(false);
		}
		// The review is set back to Started and saved before any result is touched.
		review.setStatus(ClientSideReviewStatus.Started);
		review.save();
	}

	private void saveResults(IProgressMonitor monitor) throws Exception {
		List<ParticipantResult> results = review.getParticipantResults();
		for (ParticipantResult result : results) {
			monitor.setTaskName(NLS.bind(Messages.OverrideArtifactStatusOperation_Saving_Result_For,
					result.getParticipant().getUserId()));
			result.save();
			monitor.worked(1);
		}
	}

	private void addComment(IProgressMonitor monitor) {
		monitor.setTaskName(Messages.OverrideArtifactStatusOperation_Adding_Comment);
		URI uri = URI.createURI(artifact.getURI());
		// trimQuery drops any query part of the artifact URI, so the comment is created against
		// the plain artifact address.
		CommentsList.createComment(uri.trimQuery(), SidebarContentComposite.getArtifactLocationId(), comment);
		comment.setPriority(Comment.Priority.HIGH.toString());
		ReviewCommentDecorator.doDecorateComment(comment, review);
		monitor.worked(1);
	}

	private void setStatusInResults(IProgressMonitor monitor) {
		monitor.setTaskName(Messages.OverrideArtifactStatusOperation_Resetting_Artifact_Status);
		List<ParticipantInfo> participants = review.getReviewInfo().getParticipants();
		for (ParticipantInfo participant : participants) {
			// A participant without a stored result gets a new one added to the review, and a
			// missing result for this artifact is likewise created, so every participant ends up
			// with a status for it.
			ParticipantResult pResult = review.getParticpantResult(participant);
			if (pResult == null) {
				pResult = new ParticipantResult(review, participant);
				review.getParticipantResults().add(pResult);
			}
			// setting all done to false
			pResult.setDone(false);
			ArtifactResult aResult = pResult.getResultForArtifact(artifact);
			if (aResult == null) {
				aResult = new ArtifactResult(artifact, review);
				pResult.getArtifactResults().add(aResult);
			}

			ArtifactStatus status = getStatusBasedOnRole(participant.getType());
			// force setting - regardless of previous status
			aResult.setStatus(status);
		}
		// A single unit is reported for the whole loop, whatever the participant count.
		monitor.worked(1);
	}

	private void fetchParticipantResults(IProgressMonitor monitor) throws Exception {
		monitor.setTaskName(Messages.OverrideArtifactStatusOperation_Fetching_Latest);
		review.loadResults();
		monitor.worked(1);
	}
	
	/**
	 * NotStarted and Abstained apply unchanged to every role; any other status applies as given
	 * only to approvers, while reviewers, optional reviewers and any other type get Reviewed. For
	 * example, Disapproved stays Disapproved for an approver and becomes Reviewed for a reviewer.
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

}
