/*
 * Checks that ReviewServerUtil.getReview builds a ClientSideReview from the RDF/XML a local HTTP
 * server answers with for the review and for its participants' results. Before each test a fresh
 * server and a project bound to it are created, and the server is closed after each test. The
 * helpers build Jena models for the review and for the results collection and serialize them as
 * response bodies. The first test registers the review, the results collection and one result
 * resource; the second requests a path with no registered answer.
 */
package com.ibm.rdm.review.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC_11;
import com.ibm.rdm.client.api.ClientFactory;
import com.ibm.rdm.client.api.LocalServer;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.model.ParticipantType;

import java.io.StringWriter;
import java.lang.reflect.Constructor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A review is read from the RDF the server keeps of it, its participants' results from the RDF of
 * their result resources.
 */
class ReviewServerUtilTest {

	/**
	 * Lives for one test only: start creates it and stop closes it, so answers registered in one
	 * test never reach another.
	 */
	private LocalServer server;
	private Project project;

	@BeforeEach
	void start() throws Exception {
		server = new LocalServer();
		// The repository points at the server's /rm/ root, so the review and result URLs built
		// from server.url resolve against this same server.
		Repository repository = ClientFactory.INSTANCE.createRepository("local", server.url("/rm/"), "alice", "secret");
		// Project is built through reflection with access checks turned off; the three trailing
		// nulls fill its last three String parameters.
		Constructor<Project> constructor = Project.class.getDeclaredConstructor(Repository.class, String.class, String.class,
				String.class, String.class, String.class);
		constructor.setAccessible(true);
		project = constructor.newInstance(repository, server.url("/jts/process/project-areas/A"), "A", null, null, null);
	}

	@AfterEach
	void stop() {
		server.close();
	}

	private static String rdf(Model model) {
		StringWriter out = new StringWriter();
		// The tests pass this RDF/XML string to the server as a response body.
		model.write(out, "RDF/XML");
		return out.toString();
	}

	/**
	 * Builds the review as the server keeps it: a review-typed resource with title, description,
	 * due date, status id and formal flag, two artifact entries and one participant entry.
	 */
	private String savedReview(String reviewUrl) {
		Model model = ModelFactory.createDefaultModel();
		Resource review = model.createResource(reviewUrl, RRMReviews.reviewClass);
		review.addProperty(RRMReviews.title, "Sprint review");
		review.addProperty(RRMReviews.description, "Check the new requirements.");
		review.addProperty(RRMReviews.reviewDueDate, "2026-12-31T12:00:00.000Z");
		review.addProperty(RRMReviews.reviewStatus, ClientSideReviewStatus.Started.getId());
		review.addProperty(RRMReviews.formal, "true");
		String[] names = { "Login", "Logout" };
		// Each artifact entry records its position as artifactIndex, "0" then "1", and the test
		// expects Login at index 0 and Logout at index 1.
		for (int i = 0; i < names.length; i++) {
			Resource artifact = model.createResource(RRMReviews.reviewArtifactClass);
			artifact.addProperty(RRMReviews.title, names[i]);
			artifact.addProperty(DC_11.format, "application/x-com.ibm.rdm.requirement+xml");
			artifact.addProperty(RRMReviews.artifact, model.createResource(server.url("/rm/resources/" + names[i])));
			artifact.addProperty(RRMReviews.artifactIndex, Integer.toString(i));
			review.addProperty(RRMReviews.hasArtifactReview, artifact);
		}
		Resource participant = model.createResource(RRMReviews.reviewParticipantInfoClass);
		// The participant is linked to a user resource URL, and the test expects the loaded
		// participant's user id to be "bob".
		participant.addProperty(DC_11.contributor, model.createResource(server.url("/jts/users/bob")));
		participant.addProperty(RRMReviews.reviewRole, ParticipantType.Reviewer.getId());
		participant.addProperty(RRMReviews.isDone, "false");
		review.addProperty(RRMReviews.hasParticipant, participant);
		return rdf(model);
	}

	/**
	 * Builds the results collection: one participant result at the review URL plus "/results/bob",
	 * holding a single approved artifact result.
	 */
	private String savedResults(String reviewUrl) {
		Model model = ModelFactory.createDefaultModel();
		Resource result = model.createResource(reviewUrl + "/results/bob", RRMReviews.participantResultClass);
		result.addProperty(RRMReviews.hasParticipant, model.createResource(server.url("/jts/users/bob")));
		result.addProperty(RRMReviews.isDone, "false");
		Resource artifactResult = model.createResource(RRMReviews.artifactResultClass);
		// The artifact is named by a relative id, and the test expects this result to resolve to
		// the review's Login artifact.
		artifactResult.addProperty(RRMReviews.artifactId, "../resources/Login");
		artifactResult.addProperty(RRMReviews.participantResultStatus, ArtifactStatus.Approved.getId());
		result.addProperty(RRMReviews.hasArtifactResult, artifactResult);
		return rdf(model);
	}

	@Test
	void aSavedReviewIsLoadedWithItsArtifactsParticipantsAndResults() throws Exception {
		String reviewUrl = server.url("/rm/reviews/R1");
		server.on("/rm/reviews/R1", 200, savedReview(reviewUrl), "ETag", "\"7\"");
		server.on("/rm/reviews/R1/results", 200, savedResults(reviewUrl));
		// The single result resource answers with no body, only an ETag; the test expects this
		// value on the loaded result, not the review's "7".
		server.on("/rm/reviews/R1/results/bob", 200, null, "ETag", "\"3\"");

		ClientSideReview review = ReviewServerUtil.getReview(project, reviewUrl);

		assertEquals("Sprint review", review.getReviewInfo().getName());
		assertEquals("Check the new requirements.", review.getReviewInfo().getDescription());
		assertEquals(ClientSideReviewStatus.Started, review.getStatus());
		assertTrue(review.getReviewInfo().isFormal());
		assertEquals("Login", review.getReviewInfo().getArtifacts().get(0).getName());
		assertEquals("Logout", review.getReviewInfo().getArtifacts().get(1).getName());
		assertEquals("bob", review.getReviewInfo().getParticipants().get(0).getUserId());
		assertEquals(ParticipantType.Reviewer, review.getReviewInfo().getParticipants().get(0).getType());
		ParticipantResult result = review.getParticipantResults().get(0);
		assertEquals("bob", result.getParticipant().getUserId());
		assertEquals(ArtifactStatus.Approved, result.getArtifactResults().get(0).getStatus());
		assertEquals("Login", result.getArtifactResults().get(0).getArtifact().getName());
		assertEquals("\"3\"", result.getETag());
	}

	@Test
	void aReviewTheServerDoesNotHaveIsNotLoaded() {
		// No answer is registered for this path, and getReview is expected to return null rather
		// than throw.
		assertNull(ReviewServerUtil.getReview(project, server.url("/rm/reviews/gone")));
	}
}
