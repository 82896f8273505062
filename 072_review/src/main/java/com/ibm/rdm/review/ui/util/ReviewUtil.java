package com.ibm.rdm.review.ui.util;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentsList;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ArtifactResult;
import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.model.ParticipantType;
import com.ibm.rdm.review.model.util.ReviewServerUtil;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.rdm.ui.widget.SidebarContentComposite;

import java.util.List;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;

/**
 * Static helpers of the review UI: who the current user is in a review, what that user may do,
 * loading reviews and results, and the labels, icons and tooltips of roles and states.
 */
public class ReviewUtil {

	/**
	 * The query parameter that marks an artifact URL as opened through a review; its value is the
	 * review id (the last segment of the review URI).
	 */
	private static final String REVIEW_QUERY = "rrc:review="; //$NON-NLS-1$

	private ReviewUtil() {
	}

	/**
	 * The signed-in user of the review's repository, or null when the review has no project.
	 */
	private static String getCurrentUserId(ClientSideReview review) {
		// This is the client API project held by the review info, not the repository Project
		// imported above; isAllowed maps one to the other through ProjectUtil.
		com.ibm.rdm.client.api.Project project = review.getReviewInfo().getProject();
		if (project == null || project.getRepository() == null) {
			return null;
		}
		return project.getRepository().getUserName();
	}

	/**
	 * Whether the server lets the signed-in user perform the operation in the review's project. A
	 * review whose project is not among the known repositories allows nothing.
	 */
	private static boolean isAllowed(ClientSideReview review, String operationId) {
		Project project = ProjectUtil.getInstance().getProject(review.getReviewInfo().getProject());
		if (project == null) {
			return false;
		}
		UserOperationsUtil.Permission permission = project.getPermission(operationId);
		// A permission the project does not list counts as denied.
		return permission != null && permission.getIsAllowed();
	}

	/**
	 * Returns the participant entry of userId, or null when the user takes no part in the review.
	 */
	public static ParticipantInfo getParticipant(String userId, ClientSideReview review) {
		// getCurrentUserId returns null for a review without a project, so every current-user
		// check then finds no participant.
		if (userId == null) {
			return null;
		}
		return review.getReviewInfo().getParticipant(userId);
	}

	public static ParticipantInfo getCurrentUserParticipant(ClientSideReview review) {
		return getParticipant(getCurrentUserId(review), review);
	}

	public static boolean isCurrentUserParticipant(ClientSideReview review) {
		return getCurrentUserParticipant(review) != null;
	}

	/**
	 * The role of userId in the review, or null when the user is no participant.
	 */
	public static ParticipantType getParticipantType(String userId, ClientSideReview review) {
		ParticipantInfo participant = getParticipant(userId, review);
		return participant == null ? null : participant.getType();
	}

	/**
	 * Whether userId created (owns) the review.
	 */
	public static boolean isUserCreator(String userId, ClientSideReview review) {
		// Calling equals on userId keeps a null owner from throwing; a null userId is never the
		// creator.
		return userId != null && userId.equals(review.getReviewInfo().getOwner());
	}

	/**
	 * Only the creator manages a review (starts, pauses, finalizes it, renames it), and only while
	 * the server lets them save reviews.
	 */
	public static boolean canCurrentUserManageReview(ClientSideReview review) {
		return isUserCreator(getCurrentUserId(review), review)
				&& isAllowed(review, UserOperationsUtil.MODIFY_REVIEW);
	}

	/**
	 * A finalized review is closed; any other one may be changed by a user whom the server lets
	 * save reviews.
	 */
	public static boolean canEditReview(ClientSideReview review) {
		// Short-circuit: a finalized review is refused without looking up the permission.
		return review.getStatus() != ClientSideReviewStatus.Finalized
				&& isAllowed(review, UserOperationsUtil.MODIFY_REVIEW);
	}

	/**
	 * A participant takes part (records results) only while the server lets them save review
	 * approvals.
	 */
	public static boolean canUserParticpateInReview(ClientSideReview review) {
		return isCurrentUserParticipant(review)
				&& isAllowed(review, UserOperationsUtil.MODIFY_REVIEW_APPROVAL);
	}

	/**
	 * The participant's results, or null when the participant is null or has none. With
	 * loadIfNeeded the results are fetched from the server if the review holds none yet.
	 */
	public static ParticipantResult getParticpantResult(ClientSideReview review, ParticipantInfo participant, boolean loadIfNeeded) {
		if (participant == null) {
			return null;
		}
		List<ParticipantResult> results = review.getParticipantResults(loadIfNeeded);
		if (results == null) {
			return null;
		}
		for (ParticipantResult result : results) {
			// Matched by user id rather than by object, so a result still matches when its
			// participant is not the same instance as the review's entry.
			if (result.getParticipant().getUserId().equals(participant.getUserId())) {
				return result;
			}
		}
		return null;
	}

	public static ArtifactResult getArtifactResultForParticipant(ClientSideReview review, ParticipantInfo participant, ArtifactInfo artifact, boolean loadIfNeeded) {
		ParticipantResult result = getParticpantResult(review, participant, loadIfNeeded);
		return result == null ? null : result.getResultForArtifact(artifact);
	}

	/**
	 * Records status as the current user's result on each artifact, saves the result and adds the
	 * comment from the result dialog (its text holds the optional body) to each artifact. A failed
	 * save is shown to the user and adds no comment.
	 */
	public static void setArtifactReviewStatus(ClientSideReview review, ArtifactStatus status, Comment comment, Body optionalComment, List<ArtifactInfo> artifacts) {
		ParticipantInfo participant = getCurrentUserParticipant(review);
		if (participant == null) {
			return;
		}
		try {
			// start from the latest results so others' changes are not overwritten
			review.loadResults();
			ParticipantResult pResult = getParticpantResult(review, participant, true);
			if (pResult == null) {
				// A participant who has recorded nothing yet gets a new result, added to the
				// review's list so later lookups find it.
				pResult = new ParticipantResult(review, participant);
				review.getParticipantResults().add(pResult);
			}
			for (ArtifactInfo artifact : artifacts) {
				ArtifactResult aResult = pResult.getResultForArtifact(artifact);
				if (aResult == null) {
					// Same for an artifact without a result; an existing result is overwritten
					// with the new status.
					aResult = new ArtifactResult(artifact, review);
					pResult.getArtifactResults().add(aResult);
				}
				aResult.setStatus(status);
			}
			// One save covers all the artifacts passed in.
			pResult.save();
		} catch (Exception e) {
			// The error is logged and shown, not rethrown; the return keeps comments off artifacts
			// whose result was not saved.
			RDMPlatform.log(ReviewUIPlugin.getPluginId(), e);
			MessageDialog.openError(ReviewUIPlugin.getActiveShell(), Messages.ReviewEditor_Save_Failed,
					NLS.bind(Messages.ReviewEditor_Review_Not_Saved, e.getMessage()));
			return;
		}
		// Null when the user wrote no comment; the status is still saved.
		if (comment != null) {
			for (ArtifactInfo artifact : artifacts) {
				// The query is trimmed so the comment is attached to the artifact itself, not to
				// the review-specific URL built by appendReviewQuery.
				CommentsList.createComment(URI.createURI(artifact.getURI()).trimQuery(),
						SidebarContentComposite.getArtifactLocationId(), comment);
			}
		}
	}

	/**
	 * Adds the review query to the artifact URI, so the artifact opens as the review captured it.
	 */
	public static String appendReviewQuery(String artifactURI, ClientSideReview review) {
		URI reviewURI = URI.createURI(review.getReviewInfo().getURI());
		// For a review URI ending in "/reviews/42" the id is "42".
		String reviewId = reviewURI.segment(reviewURI.segmentCount() - 1);
		// "/a" becomes "/a?rrc:review=42"; "/a?x=1" already has a query and becomes
		// "/a?x=1&rrc:review=42".
		char separator = artifactURI.indexOf('?') > -1 ? '&' : '?';
		return artifactURI + separator + REVIEW_QUERY + reviewId;
	}

	/**
	 * Blocks until the running editor load jobs (among them review loads) have ended.
	 */
	public static void waitOnLoading() {
		try {
			// With a null monitor this cannot be cancelled from here; called on the UI thread it
			// blocks the UI until the loads end.
			Job.getJobManager().join(EditorUtil.EDITOR_LOAD_FAMILY, null);
		} catch (OperationCanceledException e) {
			// stop waiting
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * All reviews of the project, as listed by the server (without their artifacts).
	 */
	public static List<ClientSideReview> getReviews(Project project) {
		return ReviewServerUtil.getAllReviews(project.getJFSProject());
	}

	/**
	 * Loads the review at uri, or returns null when the server has none there.
	 */
	public static ClientSideReview getReview(Project project, String uri) {
		return ReviewServerUtil.getReview(project.getJFSProject(), uri);
	}

	/**
	 * The group label of a role group: a role shows its display text, the owner and
	 * non-participant groups their own text.
	 */
	public static String getLabelForRole(Object role) {
		if (role instanceof ParticipantType) {
			return ((ParticipantType) role).getDisplayText();
		}
		return role == null ? null : role.toString();
	}

	/**
	 * The icon of a role group from its label; the non-participant group has none.
	 */
	public static ImageDescriptor getIconForRole(String roleText) {
		// Groups are matched by their label text, so this only works while getLabelForRole and
		// these lookups use the same display strings.
		ParticipantType type = ParticipantType.findTypeByDisplayText(roleText);
		if (type != null) {
			return Icons.getIconForParticipantType(type);
		}
		if (Messages.ReviewEntrySidebarContentComposite_OwnerGroupText.equals(roleText)) {
			return Icons.ROLE_OWNER;
		}
		return null;
	}

	/**
	 * The group label of a review state, from the state's display text; text of no known state is
	 * shown as it is.
	 */
	public static String getDisplayNameForStatus(String statusText) {
		ClientSideReviewStatus status = ClientSideReviewStatus.findByDisplayText(statusText);
		if (status == ClientSideReviewStatus.Draft)
			return Messages.ReviewState_Draft;
		if (status == ClientSideReviewStatus.Started)
			return Messages.ReviewState_Started;
		if (status == ClientSideReviewStatus.Paused)
			return Messages.ReviewState_Stopped;
		if (status == ClientSideReviewStatus.Finalized)
			return Messages.ReviewState_Finalized;
		// Complete, and text of no known state, come back unchanged.
		return statusText;
	}

	/**
	 * The tooltip of a review state, from the state's display text; null for text of no known
	 * state. A complete review is still running, so it shares the started tooltip.
	 */
	public static String getTooltipForState(String statusText) {
		ClientSideReviewStatus status = ClientSideReviewStatus.findByDisplayText(statusText);
		if (status == ClientSideReviewStatus.Draft)
			return Messages.ReviewStateTooltip_Draft;
		if (status == ClientSideReviewStatus.Started || status == ClientSideReviewStatus.Complete)
			return Messages.ReviewStateTooltip_Started;
		if (status == ClientSideReviewStatus.Paused)
			return Messages.ReviewStateTooltip_Stopped;
		if (status == ClientSideReviewStatus.Finalized)
			return Messages.ReviewStateTooltip_Finalized;
		return null;
	}
}
