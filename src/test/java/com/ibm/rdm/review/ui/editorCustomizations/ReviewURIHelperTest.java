package com.ibm.rdm.review.ui.editorCustomizations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;

/**
 * The artifact URI an editor of a review edits: the review query taken off.
 */
class ReviewURIHelperTest {

	@Test
	void reviewQueryAfterAnotherParameterIsRemoved() {
		// The review parameter follows another one, so removing it must also drop the joining
		// ampersand and leave revision=3 untouched.
		URI uri = URI.createURI("http://localhost:1/rm/resources/A1?revision=3&rrc:review=R7");
		assertEquals("http://localhost:1/rm/resources/A1?revision=3", new ReviewURIHelper().getURIForEditing(uri).toString());
	}
}
