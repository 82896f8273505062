/*
 * Checks that FeedAttribute keeps the name and value it is given, and that it rejects a null or
 * empty name and a null value with IllegalArgumentException.
 */
package com.ibm.team.repository.service.tests.internal.feed;

import com.ibm.team.repository.service.feed.internal.FeedAttribute;

import junit.framework.TestCase;

import org.junit.Test;

public class FeedAttributeTestCase extends TestCase {

	private FeedAttribute feedAttribute;

	@Test
	public void testFeedAttribute() {
		feedAttribute = new FeedAttribute("foo", "bar");
		assertEquals("foo", feedAttribute.getName());
		assertEquals("bar", feedAttribute.getValue());
	}

	@Test
	public void testFeedAttribute_nullName() {
		try {
			feedAttribute = new FeedAttribute(null, "bar");
			// Reached only if the constructor accepted the null name; the expected exception skips
			// it.
			fail();
		} catch (IllegalArgumentException e) {}
	}

	@Test
	public void testFeedAttribute_emptyName() {
		try {
			feedAttribute = new FeedAttribute("", "bar");
			// An empty name counts as invalid, not just a null one.
			fail();
		} catch (IllegalArgumentException e) {}
	}

	@Test
	public void testFeedAttribute_nullValue() {
		try {
			feedAttribute = new FeedAttribute("foo", null);
			fail();
		} catch (IllegalArgumentException e) {}
	}

}
