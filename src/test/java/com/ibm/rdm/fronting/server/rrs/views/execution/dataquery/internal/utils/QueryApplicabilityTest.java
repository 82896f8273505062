/*
 * Checks how QueryApplicability classifies a query from the FieldApplicability flags of its fields
 * and from where each field is used: filter, selection or sort. Each test sets flags on a fresh
 * instance and reads the classification predicates; a later call adds to what earlier calls
 * recorded.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryApplicability.FieldLocation;

import org.junit.jupiter.api.Test;

class QueryApplicabilityTest {

	/** An attribute of the artifact alone: the artifact flag without the reusable one. */
	private static final int ARTIFACT_ONLY = FieldApplicability.ArtifactResourceReusable & FieldApplicability.NotReusable;

	@Test
	void aModuleAttributeInTheFilterMakesAModuleQuery() {
		QueryApplicability query = new QueryApplicability();
		query.setApplicability(FieldApplicability.BindingResource, FieldLocation.FILTER);
		// An artifact-only field in the selection does not make the query artifact-based. Together
		// with the module field in the filter, it makes the query self-contradicting.
		query.setApplicability(ARTIFACT_ONLY, FieldLocation.SELECTION);

		assertTrue(query.isModuleBasedQuery());
		assertFalse(query.isArtifactBasedQuery());
		assertTrue(query.isSelfContradicting());
	}

	@Test
	void anArtifactAttributeInTheFilterMakesAnArtifactQueryUnlessItIsReusable() {
		QueryApplicability artifactQuery = new QueryApplicability();
		artifactQuery.setApplicability(ARTIFACT_ONLY, FieldLocation.FILTER);
		assertTrue(artifactQuery.isArtifactBasedQuery());
		assertFalse(artifactQuery.isModuleBasedQuery());

		// a reusable attribute is also the bindings' attribute: the filter then names both kinds
		QueryApplicability reusedQuery = new QueryApplicability();
		// The reusable flag alone in the filter makes neither kind of query, and no contradiction.
		reusedQuery.setApplicability(FieldApplicability.ArtifactResourceReusable, FieldLocation.FILTER);
		assertFalse(reusedQuery.isArtifactBasedQuery());
		assertFalse(reusedQuery.isModuleBasedQuery());
		assertFalse(reusedQuery.isSelfContradicting());
	}

	@Test
	void onlyASelectedLinkMakesALinkQueryButEveryLinkTellsItsDirection() {
		QueryApplicability query = new QueryApplicability();
		query.setApplicability(FieldApplicability.Link_Outgoing, FieldLocation.FILTER);
		// A link in the filter only records the outgoing direction. The query is not a link query,
		// yet it is no longer common.
		assertFalse(query.isLinkBasedQuery());
		assertTrue(query.isOutgoingLinkQuery());
		assertFalse(query.isIncomingLinkQuery());
		assertFalse(query.isCommonQuery());

		// Selecting an incoming link makes it a link query. The outgoing direction recorded
		// earlier still stands.
		query.setApplicability(FieldApplicability.Link_Incoming, FieldLocation.SELECTION);
		assertTrue(query.isLinkBasedQuery());
		assertTrue(query.isIncomingLinkQuery());
	}

	@Test
	void aQueryOnCommonAttributesOnlyIsCommon() {
		QueryApplicability query = new QueryApplicability();
		query.setApplicability(FieldApplicability.Resource, FieldLocation.FILTER);
		// The same Resource flag in filter and sort leaves the query common and of neither kind.
		query.setApplicability(FieldApplicability.Resource, FieldLocation.SORT);

		assertTrue(query.isCommonQuery());
		assertFalse(query.isArtifactBasedQuery());
		assertFalse(query.isModuleBasedQuery());
	}
}
