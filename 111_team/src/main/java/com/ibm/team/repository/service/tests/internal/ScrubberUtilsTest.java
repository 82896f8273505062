/*
 * Checks that ScrubberUtils turns expiration values given in seconds into millisecond Timestamps
 * without overflowing an int. It covers three cases: the default, a per-item-type spec
 * ("Contributor:") and a per-category spec ("testCategory:").
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.internal.util.ScrubberUtils;

import java.sql.Timestamp;

import junit.framework.TestCase;

public class ScrubberUtilsTest extends TestCase {
	
	//
	// + Guarantees that a parameter that is interpreted as a coefficient of 1000
	// + is valid up to MAX_INT/1000
	//
	public void testLargeTimestamps() {
		
		// Each value times 1000 exceeds Integer.MAX_VALUE (2,147,483,647). For example, 2,500,000
		// × 1000 = 2,500,000,000, which an int multiplication would wrap to a negative number.
		int defaultTimestamp = 2500000;
		int contribTimestamp = 2600000;
		int testcatTimestamp = 2700000; 
		
		String contribSpec = "Contributor:" + contribTimestamp;
		String testcatSpec = "testCategory:" + testcatTimestamp;
		ScrubberUtils scrubberUtil = new ScrubberUtils(defaultTimestamp, contribSpec, testcatSpec);
		
		// The parameter is in seconds, the returned timestamp in milliseconds
		Timestamp expectedTimestamp = new Timestamp((long)defaultTimestamp*(long)1000); 
		assertTrue(scrubberUtil.changeEventExpirationDefault().equals(expectedTimestamp));
		
		// The type name must match the "Contributor" prefix in contribSpec for the
		// 2,600,000-second value to apply.
		IItemType contributorType = ItemUtil.nameToItemType("Contributor");
		Timestamp typeTimestamp = scrubberUtil.changeEventExpirationByType(contributorType); 
		// Both operands are widened to long before multiplying, so the expected value is exact.
		expectedTimestamp = new Timestamp((long)contribTimestamp*(long)1000); 
		assertTrue(typeTimestamp.equals(expectedTimestamp));
		
		// The key "testCategory" matches the prefix of testcatSpec.
		Timestamp catTimestamp = scrubberUtil.changeEventExpirationByCategory("testCategory");
		expectedTimestamp = new Timestamp((long)testcatTimestamp*(long)1000); 
		assertTrue(catTimestamp.equals(expectedTimestamp));
	}
}
