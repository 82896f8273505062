/*
 * Checks ReviewUtil's lookups of the signed-in user and of participants, and its review-query and
 * state-text helpers. The review is owned by "bob", and its only participant, "alice", is an
 * approver. The repository is created with user "alice", and the tests expect that user to be the
 * current participant.
 */
package com.ibm.rdm.review.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.client.api.ClientFactory;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantType;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Who the signed-in user is in a review and what the review lets them do.
 */
class ReviewUtilTest {

	private ClientSideReview review;

	@BeforeEach
	void createReview() throws Exception {
		// The current-user checks are expected to resolve to this repository's user name.
		Repository repository = ClientFactory.INSTANCE.createRepository("review-util-test", "http://localhost:1/rm/", "alice", "secret");
		Constructor<Project> constructor = Project.class.getDeclaredConstructor(Repository.class, String.class, String.class,
				String.class, String.class, String.class);
		constructor.setAccessible(true);
		Project project = constructor.newInstance(repository, "http://localhost:1/jts/process/project-areas/A", "A", null, null, null);
		review = new ClientSideReview("http://localhost:1/rm/reviews/R7", project);
		// The owner is not added as a participant, so getParticipantType returns null for it while
		// isUserCreator returns true.
		review.getReviewInfo().setOwner("bob");
		ParticipantInfo alice = new ParticipantInfo(review);
		alice.setUserId("alice");
		alice.setType(ParticipantType.Approver);
		review.getReviewInfo().addParticipant(alice);
	}

	@Test
	void participantsAndCreator() {
		assertSame(review.getReviewInfo().getParticipant("alice"), ReviewUtil.getCurrentUserParticipant(review));
		assertTrue(ReviewUtil.isCurrentUserParticipant(review));
		assertEquals(ParticipantType.Approver, ReviewUtil.getParticipantType("alice", review));
		assertNull(ReviewUtil.getParticipantType("bob", review));
		// A null user id gives null here, and false from isUserCreator, instead of an exception.
		assertNull(ReviewUtil.getParticipant(null, review));
		assertTrue(ReviewUtil.isUserCreator("bob", review));
		assertFalse(ReviewUtil.isUserCreator("alice", review));
		assertFalse(ReviewUtil.isUserCreator(null, review));
	}

	@Test
	void reviewQueryAndStateTexts() {
		// With no query in the URL the review parameter follows "?"; its value is the review URL's
		// last segment, R7.
		assertEquals("http://localhost:1/rm/resources/A1?rrc:review=R7",
				ReviewUtil.appendReviewQuery("http://localhost:1/rm/resources/A1", review));
		// When a query already exists, the review parameter is appended after "&".
		assertEquals("http://localhost:1/rm/resources/A1?revision=3&rrc:review=R7",
				ReviewUtil.appendReviewQuery("http://localhost:1/rm/resources/A1?revision=3", review));
		assertEquals(com.ibm.rdm.review.ui.Messages.ReviewState_Stopped,
				ReviewUtil.getDisplayNameForStatus(ClientSideReviewStatus.Paused.getDisplayText()));
		// Text that names no state gives a null tooltip.
		assertNull(ReviewUtil.getTooltipForState("no such state"));
		assertEquals(ParticipantType.Reviewer.getDisplayText(), ReviewUtil.getLabelForRole(ParticipantType.Reviewer));
	}
}
