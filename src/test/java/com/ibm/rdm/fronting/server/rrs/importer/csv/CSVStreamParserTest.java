/*
 * Feeds CSV text through CSVStreamParser one record at a time and compares the decoded field
 * values. It covers quoted commas, doubled quotes, quoted line breaks, the end of input and an
 * unclosed quote.
 */
package com.ibm.rdm.fronting.server.rrs.importer.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.exception.RRSException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CSVStreamParserTest {

	private static CSVStreamParser parser(String csv) {
		return new CSVStreamParser(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), CharSet.Utf8, ',', '"');
	}

	private static List<String> values(CSVStreamParser.Record record) {
		List<String> values = new ArrayList<String>();
		for (CSVStreamParser.Field field : record) {
			values.add(field.getValue(CharSet.Utf8));
		}
		return values;
	}

	@Test
	void rowsAreReadUntilTheMalformedRowWhichIsReportedAsABadRequest() {
		CSVStreamParser parser = parser("Type,Primary Text\n"
				+ "Requirement,Brakes stop the car\n"
				+ "Requirement,\"Lights, \"\"high\"\" and low\"\n"
				+ "Requirement,\"Horn never closed\n"
				+ "Requirement,Wipers\n");

		assertEquals(List.of("Type", "Primary Text"), values(parser.nextRecord()));
		assertEquals(List.of("Requirement", "Brakes stop the car"), values(parser.nextRecord()));
		// Inside quotes the comma is part of the value, and each doubled quote becomes one quote.
		assertEquals(List.of("Requirement", "Lights, \"high\" and low"), values(parser.nextRecord()));

		// The quote opened on the Horn row is never closed, so it runs to the end of input; the
		// parser throws a 400 citing RFC 4180 instead of returning the Wipers row.
		RRSException e = assertThrows(RRSException.class, parser::nextRecord);
		assertEquals(400, e.getErrorCode());
		assertTrue(e.getMessage().contains("RFC 4180"), e.getMessage());
	}

	@Test
	void aQuotedValueRunsOverLinesAndTheEndOfInputGivesNoRecord() {
		CSVStreamParser parser = parser("Requirement,\"first line\nsecond line\",x\n");

		// The line feed inside the quoted value comes back as CR LF.
		assertEquals(List.of("Requirement", "first line\r\nsecond line", "x"), values(parser.nextRecord()));
		// Once the input is used up, nextRecord returns null.
		assertNull(parser.nextRecord());
	}
}
