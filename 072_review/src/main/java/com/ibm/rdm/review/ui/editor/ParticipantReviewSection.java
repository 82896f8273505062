package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.review.model.ClientSideReview;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;

/**
 * Section of the current user taking part in the review: the banner shows their state and the
 * Done button, the content the artifacts to review with their result for each.
 */
public class ParticipantReviewSection extends ReviewSection {

	public ParticipantReviewSection(Composite parent, ClientSideReview review, boolean isEditable,
			ResourceManager resourceManager) {
		// Only built beside a manage section, so it can always be collapsed.
		super(parent, review, isEditable, resourceManager, true);
	}

	@Override
	protected ReviewComposite createContent() {
		// The content gets the same review, editable flag and resource manager as the banner, so
		// both parts agree on what the user may change.
		return new ParticipantReviewComposite(this, getReview(), isEditable(), getResourceManager());
	}

	@Override
	protected ReviewSectionBanner createBanner() {
		return new ParticipantReviewSectionBanner(this, getReview(), getResourceManager(), isEditable(), isExpandable());
	}

	@Override
	public SectionID getSectionID() {
		// The constant name is used as it is spelled in SectionID.
		return SectionID.PARTICPATE;
	}
}
