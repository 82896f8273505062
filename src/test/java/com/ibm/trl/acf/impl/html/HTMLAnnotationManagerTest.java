/*
 * Tests the static HTMLAnnotationManager, which issues paired start and end HTML comments carrying
 * a prefix and a shared token, and whose validators map a comment body back to its prefix or give
 * null.
 */
package com.ibm.trl.acf.impl.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HTMLAnnotationManagerTest {

	/**
	 * Strips "<!--" and "-->" to get the body that the validators take; input that is shorter than
	 * both markers makes substring throw.
	 */
	private static String bare(String comment) {
		return comment.substring("<!--".length(), comment.length() - "-->".length());
	}

	@Test
	void annotationsOfAPrefixAreCommentsThatValidateToThatPrefix() {
		String start = HTMLAnnotationManager.getStartAnnotation("filterA", 60, 20);
		String end = HTMLAnnotationManager.getEndAnnotation("filterA", 60, 20);
		// After the prefix and "_start_", the token is exactly 28 base64 characters.
		assertTrue(start.matches("<!--filterA_start_[A-Za-z0-9+/=]{28}-->"), start);
		// The start and end annotations issued for one prefix carry the same token.
		assertEquals(bare(start).substring("filterA_start_".length()), bare(end).substring("filterA_end_".length()));
		assertEquals("filterA", HTMLAnnotationManager.isValidStartAnnotation(bare(start)));
		// End validation needs the matching start body as well as the end body.
		assertEquals("filterA", HTMLAnnotationManager.isValidEndAnnotation(bare(start), bare(end)));
	}

	@Test
	void unknownAnnotationsAndBadSettingsAreRejected() {
		HTMLAnnotationManager.getStartAnnotation("filterB", 60, 20);
		// A body with a real prefix but a made-up token is rejected, even though a start for
		// "filterB" was just issued.
		assertNull(HTMLAnnotationManager.isValidStartAnnotation("filterB_start_forged"));
		// isAnnotation accepts this end-style body and rejects the start-style body on the next
		// line; the test fixes that behaviour.
		assertTrue(HTMLAnnotationManager.isAnnotation("_end_x"));
		assertFalse(HTMLAnnotationManager.isAnnotation("filterB_start_x"));
		// A length of zero and a negative expiration are both rejected with
		// ArrayIndexOutOfBoundsException.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> HTMLAnnotationManager.setDefaultRandomNumberLength(0));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> HTMLAnnotationManager.setDefaultRandomNumberExpiration(-1));
	}
}
