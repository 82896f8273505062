/*
 * Unit test for ImportExportUtils.replaceAttr, checking that an XHTML div with nested spans around
 * its text comes back with exactly one span.
 */
package com.ibm.rdm.client.api.tests.importer;

import com.ibm.rdm.fronting.server.rrs.importer.utils.ImportExportUtils;

import junit.framework.TestCase;

public class ImportExportUtilsTest extends TestCase{

	/**
	 * This tests the method replaceAttr: nested span tags collapse into a single span.
	 */
	public void testSpanTags() throws Exception{
		
		String startText = "<div xmlns=\"http://www.w3.org/1999/xhtml\"><span><span>m1r1x</span></span></div>";
		String expected = "<div xmlns=\"http://www.w3.org/1999/xhtml\"><span>m1r1x</span></div>";

		String actual = ImportExportUtils.replaceAttr(startText);
		assertEquals(expected, actual);
		
		// Three levels of nesting must give the same single-span output, so more than one extra
		// level collapses.
		startText = "<div xmlns=\"http://www.w3.org/1999/xhtml\"><span><span><span>m1r1x</span></span></span></div>";
		actual = ImportExportUtils.replaceAttr(startText);
		assertEquals(expected, actual);
	}
}
