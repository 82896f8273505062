/*
 * Records a match result for each comparison kind of a type mapping. Only kinds that were added
 * can later be updated. The overall match needs every added kind to match, and the log string
 * prints each kind as MATCH or NO MATCH.
 */
package com.ibm.rdm.fronting.server.common.types.mapping;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TypeComparisonDeltaTest {

	@Test
	void mappingMatchesOnlyWhenEveryComparisonMatches() {
		TypeComparisonDelta delta = new TypeComparisonDelta();
		delta.addComparisonValue(TypeComparisonDelta.TITLE, true);
		delta.updateComparisonValue(TypeComparisonDelta.ROLES, false); // never added: ignored

		assertTrue(delta.allMatch());
		// An absent kind counts as a match for matchIfPresent but as a failure for
		// matchExpectPresent.
		assertTrue(delta.matchIfPresent(TypeComparisonDelta.ROLES));
		assertFalse(delta.matchExpectPresent(TypeComparisonDelta.ROLES));

		delta.addComparisonValue(TypeComparisonDelta.ATTRDEF_CONTENT, true);
		// Updating an added kind to false makes allMatch return false.
		delta.updateComparisonValue(TypeComparisonDelta.ATTRDEF_CONTENT, false);

		assertFalse(delta.allMatch());
		assertFalse(delta.matchIfPresent(TypeComparisonDelta.ATTRDEF_CONTENT));
		assertTrue(delta.generateLogString().contains("ATTRDEF CONTENT = NO MATCH"));
		assertTrue(delta.generateLogString().contains("TITLE = MATCH"));
	}
}
