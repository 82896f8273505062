/*
 * Builds the row of approve, disapprove and abstain buttons that an approver sees for one artifact
 * in the review banner. Each button is made by the inherited createButton, so a click opens the
 * comment dialog and records the matching ArtifactStatus for this artifact.
 */
package com.ibm.rdm.review.ui.editor.banner.actionSections;

import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ArtifactResult;
import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.dialogs.CommentDialogInfo;
import com.ibm.rdm.review.ui.util.ReviewUtil;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;

public class ArtifactApproverActionSection extends ArtifactReviewActionSection {

	
	/**
	 * All arguments go to the superclass constructor, which calls createContents, so
	 * doCreateContents below runs while this object is still being constructed.
	 */
	public ArtifactApproverActionSection(Composite parent, int style, ClientSideReview review, ArtifactInfo artifact, RepositoryUtil.RepositoryUser user, ArtifactResult artifactResult, ResourceManager resourceManager) {
		super(parent, style, review, artifact, user, artifactResult, resourceManager);
	}

	@Override
	protected void doCreateContents() {
		// All three buttons share one rule: the review must be neither Paused nor Finalized, the
		// current user must not have marked their participation done, and ReviewUtil must allow
		// the user to take part. For example, in a Finalized review all three buttons are
		// disabled.
		boolean enabled = review.getStatus() != ClientSideReviewStatus.Paused && review.getStatus() != ClientSideReviewStatus.Finalized && !isDone() && ReviewUtil.canUserParticpateInReview(review);
		createButton(Messages.ReviewActionSection_approve, Icons.APPROVED_TOOLBAR, CommentDialogInfo.APPROVED_COMMENT_DIALOG_INFO, ArtifactStatus.Approved).setEnabled(enabled);
		createButton(Messages.ReviewActionSection_disapprove, Icons.DISAPPROVED_TOOLBAR, CommentDialogInfo.DISAPPROVED_COMMENT_DIALOG_INFO, ArtifactStatus.Disapproved).setEnabled(enabled);
		createButton(Messages.ReviewActionSection_abstain, Icons.ABSTAINED_TOOLBAR, CommentDialogInfo.ABSTAINED_COMMENT_DIALOG_INFO, ArtifactStatus.Abstained).setEnabled(enabled);
	}

}
