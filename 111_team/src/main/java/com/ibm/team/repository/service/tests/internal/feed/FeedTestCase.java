/*
 * Tests the attribute list of Feed through TestFeed: added pairs come back as attributes, bad
 * names or null values are refused, and the returned list cannot be modified.
 */
package com.ibm.team.repository.service.tests.internal.feed;

import com.ibm.team.repository.service.feed.internal.FeedAttribute;
import com.ibm.team.repository.service.feed.internal.IFeedAttribute;

import junit.framework.TestCase;

public class FeedTestCase extends TestCase {

	private TestFeed feed;

	@Override
	public void setUp() {
		// Each test starts from a feed with no attributes, so counts begin at zero.
		feed = new TestFeed();
	}

	public void testAddAttribute() {
		feed.addAttribute("foo", "bar");
		feed.addAttribute("bar", "foo");
		assertEquals(2, feed.getAttributes().size());
		// Order is not assumed: each attribute is checked by name, and any name other than foo
		// must be the bar pair.
		for (IFeedAttribute feedAttribute : feed.getAttributes()) {
			if (feedAttribute.getName().equals("foo")) {
				assertEquals("bar", feedAttribute.getValue());
			} else {
				assertEquals("bar", feedAttribute.getName());
				assertEquals("foo", feedAttribute.getValue());
			}
		}
	}

	public void testAddAttribute_nullName() {
		try {
			feed.addAttribute(null, "foo");
			fail();
		} catch (IllegalArgumentException e) {}
	}

	public void testAddAttribute_emptyName() {
		try {
			feed.addAttribute("", "foo");
			fail();
		} catch (IllegalArgumentException e) {}
	}

	public void testAddAttribute_nullValue() {
		try {
			feed.addAttribute("foo", null);
			fail();
		} catch (IllegalArgumentException e) {}
	}

	public void testGetAttributes_unmodifiable() {
		try {
			// Attributes enter only through addAttribute; the list from getAttributes is expected
			// to throw on add.
			feed.getAttributes().add(new FeedAttribute("foo", "bar"));
			fail();
		} catch (UnsupportedOperationException e) {}
	}

}
