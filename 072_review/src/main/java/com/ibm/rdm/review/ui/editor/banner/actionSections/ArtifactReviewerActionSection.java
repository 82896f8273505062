/*
 * Builds the reviewed and abstain buttons that a reviewer sees for one artifact in the review
 * banner. Both buttons are made through the inherited createButton, which handles the comment
 * dialog and saving the status.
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

public class ArtifactReviewerActionSection extends ArtifactReviewActionSection {

	/**
	 * Passes everything to the superclass, whose constructor calls createContents, so
	 * doCreateContents runs before this constructor returns.
	 */
	public ArtifactReviewerActionSection(Composite parent, int style, ClientSideReview review, ArtifactInfo artifact, RepositoryUtil.RepositoryUser user, ArtifactResult artifactResult, ResourceManager resourceManager) {
		super(parent, style, review, artifact, user, artifactResult, resourceManager);		
	}

	@Override
	protected void doCreateContents() {						
		// Both buttons are enabled only when the review is not Paused or Finalized, the current
		// user's participation is not done, and ReviewUtil allows the user to take part; otherwise
		// the section shows both buttons disabled.
		boolean enabled = review.getStatus() != ClientSideReviewStatus.Paused && review.getStatus() != ClientSideReviewStatus.Finalized && !isDone() && ReviewUtil.canUserParticpateInReview(review);		
		createButton(Messages.ReviewActionSection_reviewed, Icons.REVIEWED_TOOLBAR, CommentDialogInfo.REVIEWED_COMMENT_DIALOG_INFO, ArtifactStatus.Reviewed).setEnabled(enabled);
		createButton(Messages.ReviewActionSection_abstain, Icons.ABSTAINED_TOOLBAR, CommentDialogInfo.ABSTAINED_COMMENT_DIALOG_INFO, ArtifactStatus.Abstained).setEnabled(enabled);		
	}

}
