package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.util.ReviewUtil;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;

/**
 * Section in which the review is managed: its banner carries the overall status and the
 * start/pause/finalize actions, its content the review details, participants and artifacts.
 */
public class ManageReviewSection extends ReviewSection {

	public ManageReviewSection(Composite parent, ClientSideReview review, boolean isEditable,
			ResourceManager resourceManager, boolean expandable) {
		super(parent, review, isEditable, resourceManager, expandable);
	}

	@Override
	protected ReviewComposite createContent() {
		// Passing this section as parent is what lets ManageReviewComposite.getEditor cast its
		// parent to ReviewSection.
		return new ManageReviewComposite(this, getReview(), isEditable(), getResourceManager());
	}

	@Override
	protected ReviewSectionBanner createBanner() {
		// The banner's actions follow the current user's manage permission, not the section's
		// editable flag.
		boolean canManage = ReviewUtil.canCurrentUserManageReview(getReview());
		return new ManageReviewSectionBanner(this, getReview(), getResourceManager(), canManage, isExpandable());
	}

	@Override
	public SectionID getSectionID() {
		// MANAGE identifies this section among the review editor's sections.
		return SectionID.MANAGE;
	}
}
