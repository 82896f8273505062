package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ArtifactResult;
import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.model.ReviewProperties;

import java.util.List;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;

/**
 * Progress of one participant through the review: the share of the review's artifacts for which
 * the participant has given a result other than Not Started or In Progress.
 */
public class IndividualProgressComposite extends ProgressComposite {

	private ParticipantInfo participant;

	public IndividualProgressComposite(Composite parent, ResourceManager resourceManager, ClientSideReview review, ParticipantInfo participant) {
		super(parent, resourceManager, review);
		this.participant = participant;
	}

	@Override
	public boolean caresAboutChange(Object property) {
		// Artifacts are the denominator here, so changes to them redraw.
		return property == ReviewProperties.RESULTS || property == ReviewProperties.RESULTS_DONE
				|| property == ReviewProperties.ARTIFACTS;
	}

	@Override
	public int getPercent() {
		List<ArtifactInfo> artifacts = getReview().getReviewInfo().getArtifacts();
		// No artifacts gives 0 rather than a division by zero.
		if (artifacts.isEmpty())
			return 0;
		ParticipantResult pResult = getReview().getParticpantResult(participant);
		// A participant with no result object has finished nothing.
		if (pResult == null)
			return 0;
		int finished = 0;
		for (ArtifactInfo artifact : artifacts) {
			if (isFinished(pResult.getResultForArtifact(artifact)))
				finished++;
		}
		// Multiplying before dividing keeps the fraction and truncates: 1 of 3 artifacts gives 33,
		// while dividing first would give 0.
		return finished * 100 / artifacts.size();
	}

	protected ParticipantInfo getParticipant() {
		return participant;
	}

	/**
	 * A result counts once it is neither Not Started nor In Progress.
	 */
	static boolean isFinished(ArtifactResult result) {
		// A missing result, or one without a status, counts as unfinished just like Not Started.
		return result != null && result.getStatus() != null && result.getStatus() != ArtifactStatus.NotStarted
				&& result.getStatus() != ArtifactStatus.InProgress;
	}
}
