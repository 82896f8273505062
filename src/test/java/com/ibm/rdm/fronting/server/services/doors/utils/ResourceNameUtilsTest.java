/*
 * Checks ResourceNameUtils: a data URL yields its percent-decoded path after doorsdata, that path
 * maps to one name without slashes or spaces and back, and segments are percent-encoded and
 * decoded one at a time.
 */
package com.ibm.rdm.fronting.server.services.doors.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ResourceNameUtilsTest {

	@Test
	void aDoorsPathIsOneStorageNameAndBack() throws Exception {
		// The query is dropped and %20 is decoded, while + stays as it is.
		String path = ResourceNameUtils.getDoorsPathFromFrontingUrl("https://h:9443/rm/doorsdata/db/My%20Module/m+1.mod?x=1");
		assertEquals("db/My Module/m+1.mod", path);

		String jazz = ResourceNameUtils.doorsHttpToJazz(path);
		assertFalse(jazz.contains("/"));
		assertFalse(jazz.contains(" "));
		assertEquals(path, ResourceNameUtils.jazzToDoorsHttp(jazz));
	}

	@Test
	void segmentsAreEncodedOneByOne() throws Exception {
		String encoded = ResourceNameUtils.urlEncodeSegments("db/My Module/m+1.mod");
		// + becomes %2B and spaces become %20, while the slashes between segments stay.
		assertEquals("db/My%20Module/m%2B1.mod", encoded);
		assertEquals("db/My Module/m+1.mod", ResourceNameUtils.urlDecodeSegments(encoded));
	}

	@Test
	void aUrlWithoutAResourceGivesAnEmptyPath() throws Exception {
		assertEquals("", ResourceNameUtils.getDoorsPathFromFrontingUrl("/rm/doorsdata"));
	}
}
