/*
 * Reuses the inherited percent and, once it reaches 100, replaces the inherited label with a tally
 * of the participant's result for each artifact into approved, disapproved, abstained and
 * reviewed. A unanimous tally picks one of the four "all" messages; otherwise the non-zero counts
 * are joined with commas.
 */
package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ArtifactResult;
import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.ui.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;

/**
 * A participant's progress in the participants table. While results are missing it shows the
 * percent complete; once every artifact has a final result it tells the outcome instead: "All
 * approved" (disapproved, abstained, reviewed) when all results agree, else the count of each
 * result given.
 */
public class OverallParticipantProgressComposite extends IndividualProgressComposite {

	public OverallParticipantProgressComposite(Composite parent, ClientSideReview review, ResourceManager resourceManager, ParticipantInfo participant) {
		super(parent, resourceManager, review, participant);
	}

	@Override
	public String getDisplayLabel() {
		List<ArtifactInfo> artifacts = getReview().getReviewInfo().getArtifacts();
		// The percent is finished * 100 / size, which reaches 100 only when every artifact has a
		// finished result: 99 of 100 gives 99. Past this check the participant result exists and
		// each artifact's result and status are non-null, so the loop reads them unchecked.
		if (artifacts.isEmpty() || getPercent() < 100)
			return super.getDisplayLabel();
		int approved = 0, disapproved = 0, abstained = 0, reviewed = 0;
		ParticipantResult pResult = getReview().getParticpantResult(getParticipant());
		for (ArtifactInfo artifact : artifacts) {
			ArtifactResult result = pResult.getResultForArtifact(artifact);
			// Any finished status other than the three named ones counts as reviewed.
			if (result.getStatus() == ArtifactStatus.Approved)
				approved++;
			else if (result.getStatus() == ArtifactStatus.Disapproved)
				disapproved++;
			else if (result.getStatus() == ArtifactStatus.Abstained)
				abstained++;
			else
				reviewed++;
		}
		int total = artifacts.size();
		// With at least one artifact at most one count can equal the total, so the order of these
		// checks doesn't matter.
		if (approved == total)
			return Messages.OverallParticipantProgressComposite_All_Approved;
		if (disapproved == total)
			return Messages.OverallParticipantProgressComposite_All_Diasapproved;
		if (abstained == total)
			return Messages.OverallParticipantProgressComposite_All_Abstained;
		if (reviewed == total)
			return Messages.OverallParticipantProgressComposite_All_Reviewed;
		// Parts go in the order approved, disapproved, reviewed, abstained; for 3 approved and 1
		// abstained of 4 the label is the approved part with 3, a comma, then the abstained part
		// with 1.
		List<String> parts = new ArrayList<String>();
		if (approved > 0)
			parts.add(NLS.bind(Messages.OverallParticipantProgressComposite_Num_Approved, Integer.toString(approved)));
		if (disapproved > 0)
			parts.add(NLS.bind(Messages.OverallParticipantProgressComposite_Num_Disapproved, Integer.toString(disapproved)));
		if (reviewed > 0)
			parts.add(NLS.bind(Messages.OverallParticipantProgressComposite_Num_Reviewed, Integer.toString(reviewed)));
		if (abstained > 0)
			parts.add(NLS.bind(Messages.OverallParticipantProgressComposite_Num_Abstained, Integer.toString(abstained)));
		StringBuilder label = new StringBuilder();
		for (String part : parts) {
			if (label.length() > 0)
				label.append(", "); //$NON-NLS-1$
			label.append(part);
		}
		return label.toString();
	}
}
