/*
 * Holds a single JUnit 3 test that always passes.
 */
package com.ibm.rdm.client.api.tests.dummy;

import junit.framework.TestCase;

public class Dummy extends TestCase {

	public void testDummy() {
		assertTrue(true);
	}
}
