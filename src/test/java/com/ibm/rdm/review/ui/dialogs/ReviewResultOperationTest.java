/*
 * Checks that ReviewResultOperation.run reports a failed save to its caller as an
 * InvocationTargetException. The review has no project, and reflection sets its results field to
 * an empty list. With one participant added and an empty doRun, the operation has no result to
 * save.
 */
package com.ibm.rdm.review.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Changing one participant's results: a save that fails reaches the caller.
 */
class ReviewResultOperationTest {

	@Test
	void aFailedSaveIsThrownToTheCaller() throws Exception {
		// The review has no project, and its URL points at port 1 on localhost.
		ClientSideReview review = new ClientSideReview("http://localhost:1/rm/reviews/R1", null);
		Field results = ClientSideReview.class.getDeclaredField("results");
		results.setAccessible(true);
		results.set(review, new ArrayList<ParticipantResult>());
		ParticipantInfo alice = new ParticipantInfo(review);
		alice.setUserId("alice");
		review.getReviewInfo().addParticipant(alice);
		// doRun makes no result for alice, so there is none to save
		ReviewResultOperation operation = new ReviewResultOperation(review, alice) {
			protected String getTaskName() {
				return "results";
			}
			protected int getTaskLength() {
				return 3;
			}
			protected void doRun() {
			}
		};
		// run is given a null progress monitor.
		assertThrows(InvocationTargetException.class, () -> operation.run(null));
	}
}
