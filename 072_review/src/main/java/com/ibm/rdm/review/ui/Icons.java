/*
 * Loads each review image from the review UI plugin's bundle once, when the class is first
 * initialised, into static ImageDescriptor constants, and maps review model values to those
 * constants. Each constant is built by getImageDescriptor, which falls back to JFace's
 * missing-image descriptor when a path is not found, so a bad path shows a placeholder instead of
 * failing. The getIconFor methods turn an artifact status, participant type or review state into
 * one of these constants, with a fixed default for null or unmatched input. ReviewUIPlugin's
 * default instance must exist before first use, because every field initialiser calls into it.
 */
package com.ibm.rdm.review.ui;

import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ParticipantType;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Centralizes all of the icons so that they are easy to find and manage.
 */
public class Icons {
	/**
	 * Toolbar and action images, mostly from the etool folder. Paths are relative to the plugin
	 * bundle root, and a wrong path fails silently as a placeholder image.
	 */
	public static final ImageDescriptor DIVIDER = getImageDescriptor("images/review-divider.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SAVE = getImageDescriptor("icons/full/etool/save.gif"); //$NON-NLS-1$
	public static final ImageDescriptor HEADER_REVIEW_OVERLAY = getImageDescriptor("icons/full/ovr16/review-ovr-hdr.gif"); //$NON-NLS-1$
	public static final ImageDescriptor REVIEW_OVERLAY = getImageDescriptor("icons/full/ovr16/review_ovr.gif"); //$NON-NLS-1$
	public static final ImageDescriptor REVIEW_EDITOR_HEADER = getImageDescriptor("icons/full/obj16/review_hdr.png"); //$NON-NLS-1$
	public static final ImageDescriptor ABSTAINED_TOOLBAR = getImageDescriptor("icons/full/etool/abstain.gif"); //$NON-NLS-1$
	public static final ImageDescriptor APPROVED_TOOLBAR = getImageDescriptor("icons/full/etool/approve.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DISAPPROVED_TOOLBAR = getImageDescriptor("icons/full/etool/disapprove.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DISPLAY_DETAILS = getImageDescriptor("icons/full/etool/display-details.gif"); //$NON-NLS-1$
	public static final ImageDescriptor PAUSE = getImageDescriptor("icons/full/etool/pause-review.gif"); //$NON-NLS-1$
	public static final ImageDescriptor REVIEWED_TOOLBAR = getImageDescriptor("icons/full/etool/reviewed.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SHOW_ACTIVE_REVIEWS = getImageDescriptor("icons/full/etool/show-active-reviews.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SHOW_ALL_REVIEWS = getImageDescriptor("icons/full/etool/show-all-reviews.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SHOW_MY_REVIEWS = getImageDescriptor("icons/full/etool/show-my-reviews.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SORT_GROUP = getImageDescriptor("icons/full/etool/sort-group.gif"); //$NON-NLS-1$
	public static final ImageDescriptor GROUP_BY_ROLE = getImageDescriptor("icons/full/etool/grp-role.gif"); //$NON-NLS-1$
	public static final ImageDescriptor GROUP_BY_STATE = getImageDescriptor("icons/full/etool/grp-status.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SORT_BY_REVIEW = getImageDescriptor("icons/full/etool/sort-by-review.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SORT_BY_ROLE = getImageDescriptor("icons/full/etool/sort-by-role.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SORT_BY_STATE = getImageDescriptor("icons/full/etool/sort-by-state.gif"); //$NON-NLS-1$
	public static final ImageDescriptor START_REVIEW = getImageDescriptor("icons/full/etool/start-review.gif"); //$NON-NLS-1$

	/**
	 * Object images for per-artifact review results, participant roles and due dates.
	 */
	public static final ImageDescriptor ABSTAINED = getImageDescriptor("icons/full/obj16/art-rev-abstain.gif"); //$NON-NLS-1$
	public static final ImageDescriptor APPROVED = getImageDescriptor("icons/full/obj16/art-rev-approve.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DISAPPROVED = getImageDescriptor("icons/full/obj16/art-rev-disapprove.gif"); //$NON-NLS-1$
	public static final ImageDescriptor NOT_STARTED = getImageDescriptor("icons/full/obj16/art-rev-not-started.gif"); //$NON-NLS-1$
	public static final ImageDescriptor REVIEWED = getImageDescriptor("icons/full/obj16/art-rev-reviewed.gif"); //$NON-NLS-1$
	public static final ImageDescriptor STARTED_STATE = getImageDescriptor("icons/full/obj16/review-started.gif"); //$NON-NLS-1$
	public static final ImageDescriptor STARTED_STATE_NO_FOCUS = getImageDescriptor("icons/full/obj16/review-started-nofocus.gif"); //$NON-NLS-1$
	public static final ImageDescriptor NEW_REVIEW = getImageDescriptor("icons/full/etool/new-review.gif"); //$NON-NLS-1$
	public static final ImageDescriptor ROLE_APPROVER = getImageDescriptor("icons/full/obj16/role-approver.gif"); //$NON-NLS-1$
	public static final ImageDescriptor ROLE_OPTIONAL_REVIEWER = getImageDescriptor("icons/full/obj16/role-opt-reviewer.gif"); //$NON-NLS-1$
	public static final ImageDescriptor ROLE_OWNER = getImageDescriptor("icons/full/obj16/role-owner.gif"); //$NON-NLS-1$
	public static final ImageDescriptor ROLE_REVIEWER = getImageDescriptor("icons/full/obj16/role-reviewer.gif"); //$NON-NLS-1$
	public static final ImageDescriptor CALENDAR = getImageDescriptor("icons/full/etool/select-date.gif"); //$NON-NLS-1$
	public static final ImageDescriptor OVERDUE = getImageDescriptor("icons/full/obj16/overdue.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DUE_DATE = getImageDescriptor("icons/full/obj16/due-date.gif"); //$NON-NLS-1$
	public static final ImageDescriptor MY_REVIEW = getImageDescriptor("icons/full/obj16/my-review.gif"); //$NON-NLS-1$

	/**
	 * Review state images, several paired with a variant loaded from a nofocus file.
	 */
	public static final ImageDescriptor DRAFT = getImageDescriptor("icons/full/obj16/review-draft.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DRAFT_NOT_FOCUSED = getImageDescriptor("icons/full/obj16/review-draft-nofocus.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FINALIZED = getImageDescriptor("icons/full/obj16/review-finalized.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FINALIZED_NOT_FOCUSED = getImageDescriptor("icons/full/obj16/review-finalized-nofocus.gif"); //$NON-NLS-1$
	public static final ImageDescriptor REVIEWED_STATE = getImageDescriptor("icons/full/obj16/review-reviewed.gif"); //$NON-NLS-1$
	public static final ImageDescriptor REVIEWED_STATE_NOT_FOCUSED = getImageDescriptor("icons/full/obj16/review-review-nofocus.gif"); //$NON-NLS-1$
	public static final ImageDescriptor HISTORY = getImageDescriptor("icons/full/obj16/review-history.gif"); //$NON-NLS-1$
	public static final ImageDescriptor OVERALL = getImageDescriptor("icons/full/obj16/Review-overall.gif"); //$NON-NLS-1$
	public static final ImageDescriptor PAUSED = getImageDescriptor("icons/full/obj16/review-paused.gif"); //$NON-NLS-1$
	public static final ImageDescriptor REVIEW_EDITOR = getImageDescriptor("icons/full/view/review-editor.gif"); //$NON-NLS-1$
	public static final ImageDescriptor ARROW = getImageDescriptor("icons/full/obj16/state-arrows.gif"); //$NON-NLS-1$
	public static final ImageDescriptor IN_PROGRESS = getImageDescriptor("icons/full/obj16/art-rev-in-progress.gif"); //$NON-NLS-1$
	public static final ImageDescriptor REVIEW_FROM_COLLECTION_ACTION = getImageDescriptor("icons/full/reviewFromCollectionAction.gif"); //$NON-NLS-1$
	/**
	 * A PNG like REVIEW_EDITOR_HEADER; the loader reads GIF and PNG the same way through
	 * createFromURL.
	 */
	public static final ImageDescriptor REVIEW_WIZBAN = getImageDescriptor("icons/full/wizban/new-review_wiz.png"); //$NON-NLS-1$
	public static final ImageDescriptor ADD_TO_REVIEW = getImageDescriptor("icons/full/etool/add-to-review.gif"); //$NON-NLS-1$
	public static final ImageDescriptor BANNER_EXPAND = getImageDescriptor("icons/full/obj16/expand.gif"); //$NON-NLS-1$
	public static final ImageDescriptor BANNER_COLLAPSE = getImageDescriptor("icons/full/obj16/collapse.gif"); //$NON-NLS-1$

	/**
	 * Package-private so the field initialisers can call it. It resolves the path with
	 * FileLocator.find against the plugin bundle, with no substitution map, and never returns
	 * null.
	 */
	static ImageDescriptor getImageDescriptor(String imagePath) {
		ImageDescriptor imageDescriptor = null;
		// Takes the bundle from ReviewUIPlugin.getDefault(), so it only works once the plugin
		// instance exists.
		URL url = FileLocator.find(ReviewUIPlugin.getDefault().getBundle(),
				new Path(imagePath),
				null);
		// A null URL means the file is not in the bundle. Returning the missing-image descriptor
		// spares every caller a null check.
		if (url != null) {
			imageDescriptor = ImageDescriptor.createFromURL(url);
		} else {
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}
		return imageDescriptor;
	}
	
	/**
	 * Null, or any status other than the five listed, gets DUE_DATE instead of an artifact-status
	 * image.
	 */
	public static ImageDescriptor getIconForStatus(ArtifactStatus status){
		if (status != null){
			// Each check compares against one distinct constant by identity, so the order of the
			// checks does not change the result.
			if (status== ArtifactStatus.InProgress)
				return IN_PROGRESS;
			if (status == ArtifactStatus.Abstained)
				return ABSTAINED;
			if (status == ArtifactStatus.Reviewed)
				return REVIEWED;
			if (status == ArtifactStatus.Approved)
				return APPROVED;
			if (status == ArtifactStatus.Disapproved)
				return DISAPPROVED;
		}
		return DUE_DATE;
	}
	
	/**
	 * Null, Reviewer and any unlisted type all get ROLE_REVIEWER, so they look alike; ROLE_OWNER
	 * is not returned from here.
	 */
	public static ImageDescriptor getIconForParticipantType(ParticipantType type){
		if (type != null){
			if (type == ParticipantType.Approver)
				return ROLE_APPROVER;
			if (type == ParticipantType.Reviewer)
				return ROLE_REVIEWER;
			if (type == ParticipantType.OptionalReviewer)
				return ROLE_OPTIONAL_REVIEWER;
		}
		return ROLE_REVIEWER;
	}
	
	/**
	 * Looks up the state by its display text and delegates. If findByDisplayText gives null for
	 * unknown text, the result is STARTED_STATE.
	 */
	public static ImageDescriptor getIconForState(String stateText){
		return getIconForState(ClientSideReviewStatus.findByDisplayText(stateText));
	}
	
	/**
	 * Example: Complete maps to REVIEWED_STATE rather than a separate completed image. Only the
	 * focused images are returned, never the nofocus variants.
	 */
	public static ImageDescriptor getIconForState(ClientSideReviewStatus state){
		if (state != null){
			if (state == ClientSideReviewStatus.Started)
				return STARTED_STATE;
			if (state == ClientSideReviewStatus.Draft)
				return DRAFT;
			if (state == ClientSideReviewStatus.Finalized)
				return FINALIZED;
			if (state == ClientSideReviewStatus.Paused)
				return PAUSED;
			if (state == ClientSideReviewStatus.Complete)
				return REVIEWED_STATE;
		}
		// Null or unlisted states are shown as started.
		return STARTED_STATE;
	}
}
