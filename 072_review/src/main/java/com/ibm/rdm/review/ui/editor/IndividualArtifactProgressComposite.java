/*
 * Computes the percentage that the ProgressComposite base shows for one artifact, reading
 * participants and their results from the review the base holds, and reacts only to result,
 * results-done and participant changes.
 */
package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.model.ReviewProperties;

import java.util.List;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;

/**
 * Progress of one artifact through the review: the share of the review's participants who have
 * given it a result other than Not Started or In Progress.
 */
public class IndividualArtifactProgressComposite extends ProgressComposite {

	private ArtifactInfo artifact;

	public IndividualArtifactProgressComposite(Composite parent, ResourceManager resourceManager, ClientSideReview review, ArtifactInfo artifact) {
		super(parent, resourceManager, review);
		this.artifact = artifact;
	}

	@Override
	public boolean caresAboutChange(Object property) {
		return property == ReviewProperties.RESULTS || property == ReviewProperties.RESULTS_DONE
				|| property == ReviewProperties.PARTIPCANTS;
	}

	@Override
	public int getPercent() {
		List<ParticipantInfo> participants = getReview().getReviewInfo().getParticipants();
		// An empty participant list gives 0, which avoids dividing by zero.
		if (participants.isEmpty())
			return 0;
		int finished = 0;
		for (ParticipantInfo participant : participants) {
			ParticipantResult result = getReview().getParticpantResult(participant);
			// A participant with no result object counts as unfinished.
			if (result != null && IndividualProgressComposite.isFinished(result.getResultForArtifact(artifact)))
				finished++;
		}
		// Integer division rounds down: 2 finished of 3 gives 200 / 3 = 66.
		return finished * 100 / participants.size();
	}
}
