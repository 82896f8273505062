/*
 * Builds a review with two artifacts and two approvers, only the first of whom has a result, then
 * checks the percentages and labels of the progress composites and the widgets the artifact label
 * provider puts into a table. Setup skips each test when no DISPLAY variable is set, creates a
 * shell and a resource manager tied to it, and seeds the review's results field through
 * reflection. Teardown disposes the shell. The result helper appends artifact results to the first
 * participant's result, so each assertion sees that list as it stands at that moment.
 */
package com.ibm.rdm.review.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ArtifactResult;
import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.model.ParticipantType;
import com.ibm.rdm.review.ui.Messages;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The progress the review editor shows: a participant's share of the artifacts given a final
 * result, an artifact's share of the participants who gave one, and the participant's outcome once
 * all are given; the artifacts table holds one progress widget per artifact however often it is
 * refreshed. Needs a display.
 */
class ReviewProgressTest {

	private Shell shell;
	private LocalResourceManager resources;
	private ClientSideReview review;
	private ArtifactInfo a1, a2;
	private ParticipantInfo alice, bob;
	private ParticipantResult aliceResult;

	@BeforeEach
	void createReview() throws Exception {
		// A failed assumption marks the test skipped, not failed; the shell then stays null, which
		// dispose checks before disposing.
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		shell = new Shell(Display.getDefault());
		// Resources allocated through this manager are tied to the shell and released when it is
		// disposed.
		resources = new LocalResourceManager(JFaceResources.getResources(), shell);
		review = new ClientSideReview("http://localhost:1/rm/reviews/R1", null);
		a1 = artifact("A1");
		a2 = artifact("A2");
		alice = participant("alice");
		bob = participant("bob");
		// the results as loaded from the server: alice has begun, bob has none
		aliceResult = new ParticipantResult(review, alice);
		Field results = ClientSideReview.class.getDeclaredField("results");
		results.setAccessible(true);
		// Wrapping List.of in an ArrayList gives the review a list that can still be modified.
		results.set(review, new ArrayList<ParticipantResult>(List.of(aliceResult)));
	}

	@AfterEach
	void dispose() {
		if (shell != null)
			shell.dispose();
	}

	@Test
	void progressCountsFinalResultsOnly() {
		IndividualProgressComposite individual = new IndividualProgressComposite(shell, resources, review, alice);
		IndividualArtifactProgressComposite artifact = new IndividualArtifactProgressComposite(shell, resources, review, a1);
		assertEquals(0, individual.getPercent());

		result(a1, ArtifactStatus.InProgress);
		// An in-progress result is not final, so with one of two artifacts touched the percent
		// stays 0.
		assertEquals(0, individual.getPercent());
		result(a2, ArtifactStatus.Abstained);
		// One final result (abstained) out of two artifacts gives 50; the A1 composite still reads
		// 0 because that participant's A1 result is only in progress.
		assertEquals(50, individual.getPercent());
		assertEquals(0, artifact.getPercent());

		aliceResult.getResultForArtifact(a1).setStatus(ArtifactStatus.Approved);
		// After approval both artifacts have final results, so 2 of 2 gives 100.
		assertEquals(100, individual.getPercent());
		// alice of alice and bob
		assertEquals(50, artifact.getPercent());
	}

	@Test
	void overallLabelTellsTheOutcomeOnceComplete() {
		OverallParticipantProgressComposite overall = new OverallParticipantProgressComposite(shell, review, resources, alice);
		result(a1, ArtifactStatus.Approved);
		// With one of two artifacts approved, the label is the percent-complete message bound to
		// "50".
		assertEquals(NLS.bind(Messages.ProgressComposite_Percent_Complate, "50"), overall.getDisplayLabel());

		result(a2, ArtifactStatus.Approved);
		assertEquals(Messages.OverallParticipantProgressComposite_All_Approved, overall.getDisplayLabel());

		aliceResult.getResultForArtifact(a2).setStatus(ArtifactStatus.Abstained);
		// Once every artifact has a final result, the label counts the outcomes instead of showing
		// a percent.
		assertEquals("1 approved, 1 abstained", overall.getDisplayLabel());
	}

	@Test
	void refreshingTheArtifactsTableKeepsOneProgressWidgetPerArtifact() {
		TableViewer viewer = new TableViewer(shell);
		for (int i = 0; i < 3; i++)
			new TableColumn(viewer.getTable(), SWT.NONE);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new ManageReviewArtifactLabelProvider(review, viewer.getTable(), resources));
		viewer.setInput(review.getReviewInfo().getArtifacts());
		viewer.refresh();
		viewer.refresh();
		// After two refreshes the table holds two child widgets for two artifacts, so a refresh
		// does not add a second widget for an artifact.
		assertEquals(2, viewer.getTable().getChildren().length);
	}

	/**
	 * Registers the artifact with the review info under the test host, in call order, so A1 comes
	 * before A2.
	 */
	private ArtifactInfo artifact(String name) {
		ArtifactInfo artifact = new ArtifactInfo(review);
		artifact.setURI("http://localhost:1/rm/resources/" + name);
		artifact.setName(name);
		review.getReviewInfo().addArtifact(artifact);
		return artifact;
	}

	private ParticipantInfo participant(String userId) {
		ParticipantInfo participant = new ParticipantInfo(review);
		participant.setUserId(userId);
		// Every participant made here is an approver.
		participant.setType(ParticipantType.Approver);
		review.getReviewInfo().addParticipant(participant);
		return participant;
	}

	/**
	 * Appends to the first participant's artifact results; each call adds an entry and never
	 * replaces an earlier one.
	 */
	private void result(ArtifactInfo artifact, ArtifactStatus status) {
		ArtifactResult result = new ArtifactResult(artifact, review);
		result.setStatus(status);
		aliceResult.getArtifactResults().add(result);
	}
}
