/*
 * Checks ContributorRecordParser against XML fixtures loaded from the classpath beside this class.
 * A single-record document is parsed and every field of the resulting struct is compared with
 * expected values. A two-record document must be rejected by the single-record parse with
 * SAXException, then accepted by parseMultiple, and each result is routed by name to the validator
 * holding its expected values. Those validators mirror the fixture files exactly, so an edit to
 * either XML file needs the same edit here. Every stream is closed in a finally block.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.service.internal.ContributorRecordParser;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import junit.framework.TestCase;

import org.xml.sax.SAXException;

public class ContributorRecordParserTest extends TestCase {
	/**
	 * Both names are resolved relative to this class's package by createInputStream.
	 */
	private static final String RECORD_DOC = "contributorRecord.xml";
	private static final String MULTIPLE_RECORD_DOC = "contributorRecord_multiple.xml";
	
	public void testParse() throws Exception {
		ContributorRecordParser parser = new ContributorRecordParser();
		ContributorRecordParser.ContributorRecordStruct contrib;
		{
			InputStream docStream = createInputStream(RECORD_DOC);
			try {
				contrib = parser.parse(docStream);
			} finally {
				docStream.close();
			}
		}
		validateTestJazzUser2(contrib);
	}

	public void testParseMultiple() throws Exception {
		ContributorRecordParser parser = new ContributorRecordParser();
		List<ContributorRecordParser.ContributorRecordStruct> contribs;

		// First, test that the non-multiple parse function fails
		{
			InputStream docStream = createInputStream(MULTIPLE_RECORD_DOC);
			try {
				// This stream is consumed and closed here, so the same fixture is reopened below
				// for parseMultiple.
				parser.parse(docStream);
				
				fail("should throw an error about multiple contributors found here");
			} catch (SAXException e) {
				// This is expected
			} finally {
				docStream.close();
			}
		}
		
		// Now test the parseMultiple function
		{
			InputStream docStream = createInputStream(MULTIPLE_RECORD_DOC);
			try {
				contribs = parser.parseMultiple(docStream);
			} finally {
				docStream.close();
			}
		}
		// Exactly two results, each matched to one known name; a record returned twice leaves one
		// flag false, and the final asserts catch that.
		assertEquals("Unexpected number of contributors returned", 2, contribs.size());
		boolean tju2Found = false;
		boolean tja1Found = false;
		for (ContributorRecordParser.ContributorRecordStruct contrib : contribs) {
			if ("TestJazzUser2".equals(contrib.name)) {
				tju2Found = true;
				validateTestJazzUser2(contrib);
			} else if ("TestJazzAdmin1".equals(contrib.name)) {
				tja1Found = true;
				validateTestJazzAdmin1(contrib);
			} else {
				fail("Found unexpected contributor named " + contrib.name);
			}
		}
		assertTrue("Did not find user named TestJazzUser2", tju2Found);
		assertTrue("Did not find user named TestJazzAdmin1", tja1Found);
	}
	
	/**
	 * Expected admin values. The two identities are checked without regard to order, but both IDs
	 * must be present, so a list holding one ID twice fails.
	 */
	private void validateTestJazzAdmin1(ContributorRecordParser.ContributorRecordStruct contrib) {
		assertEquals("Unexpected name", "TestJazzAdmin1", contrib.name);
		assertEquals("Unexpected email", "TestJazzAdmin1", contrib.emailAddress);
		assertFalse("Unexpected value for archived", contrib.isArchived);
		assertEquals("Unexpected amount of user ids", 1, contrib.userIds.size());
		String userId = (String) contrib.userIds.get(0);
		assertEquals("Unexpected user id", "TestJazzAdmin1", userId);
		// lastUpdated is compared in epoch milliseconds, so the fixture's timestamp must convert
		// to exactly this value.
		assertEquals("Unexpected timestamp", 1200000000000L, contrib.lastUpdated.getTime());
		assertEquals("Unexpected eTag", "_nmAi8pcHEd-bLLTz9bc0tg", contrib.eTag);
		assertEquals("Unexpected amount of identities", 2, contrib.identities.size());
		String id0 = (String) contrib.identities.get(0);
		String id1 = (String) contrib.identities.get(1);
		assertTrue("Did not find expected identity", "_nmAi8pcHEe-bLLTz9bc0tg".equals(id0) || "_nmAi8pcHEe-bLLTz9bc0tg".equals(id1));
		assertTrue("Did not find expected identity", "_nmAi8pcHEf-bLLTz9bc0tg".equals(id0) || "_nmAi8pcHEf-bLLTz9bc0tg".equals(id1));
	}
	
	/**
	 * Expected values for the user record, which also carries one extension of each typed kind.
	 * Each extension list is checked for presence, size, key and value, and the value is compared
	 * by equals against the boxed type the parser must produce.
	 */
	private void validateTestJazzUser2(ContributorRecordParser.ContributorRecordStruct contrib) {
		assertEquals("Unexpected name", "TestJazzUser2", contrib.name);
		assertEquals("Unexpected email", "TestJazzUser2", contrib.emailAddress);
		assertFalse("Unexpected value for archived", contrib.isArchived);
		assertEquals("Unexpected amount of user ids", 1, contrib.userIds.size());
		String userId = (String) contrib.userIds.get(0);
		assertEquals("Unexpected user id", "TestJazzUser2", userId);
		assertEquals("Unexpected timestamp", 1250000000000L, contrib.lastUpdated.getTime());
		assertEquals("Unexpected eTag", "_nnd7gpcHEd-bLLTz9bc0tg", contrib.eTag);
		assertEquals("Unexpected amount of identities", 1, contrib.identities.size());
		assertEquals("Unexpected identity", "_nnd0gpcHEd-bLLTz9bc0tg", (String) contrib.identities.get(0));
		assertNotNull("string extension missing", contrib.stringExtensions);
		assertEquals("Wrong amount of string extensions", 1, contrib.stringExtensions.size());
		assertEquals("Wrong string extension key", "stringKey", ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.stringExtensions.get(0)).key);
		assertEquals("Wrong string extension value", "string value", ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.stringExtensions.get(0)).value);
		assertNotNull("mediumString extension missing", contrib.mediumStringExtensions);
		assertEquals("Wrong amount of mediumString extensions", 1, contrib.mediumStringExtensions.size());
		assertEquals("Wrong mediumString extension key", "mediumStringKey", ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.mediumStringExtensions.get(0)).key);
		assertEquals("Wrong mediumString extension value", "mediumString value", ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.mediumStringExtensions.get(0)).value);
		assertNotNull("largeString extension missing", contrib.largeStringExtensions);
		assertEquals("Wrong amount of largeString extensions", 1, contrib.largeStringExtensions.size());
		assertEquals("Wrong largeString extension key", "largeStringKey", ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.largeStringExtensions.get(0)).key);
		assertEquals("Wrong largeString extension value", "largeString value", ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.largeStringExtensions.get(0)).value);
		assertNotNull("int extension missing", contrib.intExtensions);
		assertEquals("Wrong amount of int extensions", 1, contrib.intExtensions.size());
		assertEquals("Wrong int extension key", "intKey", ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.intExtensions.get(0)).key);
		// Integer.valueOf(17) equals only another Integer, so a parsed Long 17 would fail; the
		// type matters as well as the number.
		assertEquals("Wrong int extension value", Integer.valueOf(17), ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.intExtensions.get(0)).value);
		assertNotNull("long extension missing", contrib.longExtensions);
		assertEquals("Wrong amount of long extensions", 1, contrib.longExtensions.size());
		assertEquals("Wrong long extension key", "longKey", ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.longExtensions.get(0)).key);
		assertEquals("Wrong long extension value", Long.valueOf(19), ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.longExtensions.get(0)).value);
		assertNotNull("bigDecimal extension missing", contrib.bigDecimalExtensions);
		assertEquals("Wrong amount of bigDecimal extensions", 1, contrib.bigDecimalExtensions.size());
		assertEquals("Wrong bigDecimal extension key", "bigDecimalKey", ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.bigDecimalExtensions.get(0)).key);
		// BigDecimal.equals also compares scale: 23 plus 0.29 gives 23.29 with scale 2, so a
		// parsed '23.290' would not match.
		assertEquals("Wrong bigDecimal extension value", new BigDecimal(23).add(new BigDecimal("0.29")), ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.bigDecimalExtensions.get(0)).value);
		assertNotNull("boolean extension missing", contrib.booleanExtensions);
		assertEquals("Wrong amount of boolean extensions", 1, contrib.booleanExtensions.size());
		assertEquals("Wrong boolean extension key", "booleanKey", ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.booleanExtensions.get(0)).key);
		assertEquals("Wrong boolean extension value", Boolean.valueOf(true), ((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.booleanExtensions.get(0)).value);
		assertNotNull("timestamp extension missing", contrib.timestampExtensions);
		// The two timestamp extensions may arrive in either order, so each is checked by key
		// rather than by position.
		assertEquals("Wrong amount of timestamp extensions", 2, contrib.timestampExtensions.size());
		verifyExpectedTimestamp((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.timestampExtensions.get(0));
		verifyExpectedTimestamp((ContributorRecordParser.ContributorDetailsExtensionStruct) contrib.timestampExtensions.get(1));
	}
	
	/**
	 * Maps a timestamp extension's key to its expected value; any other key fails the test.
	 */
	private void verifyExpectedTimestamp(ContributorRecordParser.ContributorDetailsExtensionStruct struct) {
		if (struct.key.equals("timestampKey")) {
			// Timestamp(31) holds 0 whole seconds plus 31,000,000 nanos, and Timestamp.equals
			// compares the nanos too.
			Timestamp ts = new Timestamp(31);
			assertEquals("Wrong timestamp (without nanos) extension value", ts, struct.value);
		} else if (struct.key.equals("timestampKeyWithNanos")) {
			Timestamp ts = new Timestamp(37);
			// setNanos replaces the whole fraction of a second: Timestamp(37) carries 37,000,000
			// nanos, which become 41, so the expected value is the epoch plus 41 ns, not 37 ms
			// plus 41 ns.
			ts.setNanos(41);
			assertEquals("Wrong timestamp (with nanos) extension value", ts, struct.value);
		} else {
			fail("Unexpected timestamp extension key: " + struct.key);
		}
	}
	
	private InputStream createInputStream(String fileName) {
		// getResourceAsStream returns null for a missing resource, and the caller's close in its
		// finally block then throws NullPointerException.
		return this.getClass().getResourceAsStream(fileName);
	}
}
