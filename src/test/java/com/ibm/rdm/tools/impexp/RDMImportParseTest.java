/*
 * Checks how two import parsers read comma-separated export files written to a temporary folder.
 * RDMImportParse returns an int code (0 on success, 3 without the marker line, 5 when the header
 * does not start with Valid) and fills rdmImportTable. LCCMImportParse returns a boolean and fills
 * lccmImportTable. Each test writes its text through file and then reads values back by row and
 * column index.
 */
package com.ibm.rdm.tools.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RDMImportParseTest {

	@TempDir
	Path dir;

	/** An export file: its lines end in CR LF, by which the parser knows the text is ASCII. */
	String file(String text) throws Exception {
		// Every call writes to the same file name, so each test makes only one file.
		Path f = dir.resolve("systems.csv");
		Files.writeString(f, text.replace("\n", "\r\n"));
		return f.toString();
	}

	@Test
	void readsTheSystemsOfAnRdmExport() throws Exception {
		RDMImportParse parser = new RDMImportParse();
		// The lines after the header are a row starting with 1, a comment line starting with ';',
		// a row starting with 0, and another row starting with 1.
		int rc = parser.parseInputFile(file("\"$IBM RDM\"\nValid,System Name,System Serial\n"
				+ "1,host1,SN0001\n; a comment\n0,host2,SN0002\n1,host3,SN0003\n"));
		assertEquals(0, rc);
		ImportExportTable t = parser.rdmImportTable;
		// the line that does not start with 1 is left out
		assertEquals(2, t.rowCount);
		assertEquals("host1", t.getSystemNameValue(0));
		assertEquals("host3", t.getSystemNameValue(1));
		// Column 2 is the third header field, System Serial. Row 1 is host3 because host2's row
		// was dropped, so row indexes count only the rows that were kept.
		assertEquals("SN0003", t.getColumnValue(2, 1));
	}

	@Test
	void fileWithoutTheRdmMarkerIsRejected() throws Exception {
		assertEquals(3, new RDMImportParse().parseInputFile(file("Valid,System Name\n1,host1\n")));
	}

	@Test
	void headerThatDoesNotStartWithValidIsRejected() throws Exception {
		// The same column names in a different order, with Valid no longer first, give code 5.
		assertEquals(5, new RDMImportParse().parseInputFile(file("\"$IBM RDM\"\nSystem Name,Valid\n1,host1\n")));
	}

	@Test
	void rowEndingInACommaKeepsItsEmptyLastField() throws Exception {
		RDMImportParse parser = new RDMImportParse();
		assertEquals(0, parser.parseInputFile(file("\"$IBM RDM\"\nValid,System Name,System Serial\n1,host1,\n")));
		assertEquals("host1", parser.rdmImportTable.getSystemNameValue(0));
		// The row has three fields with the last one empty, so the table still holds a third value
		// for it, read as an empty string.
		assertEquals("", parser.rdmImportTable.getColumnValue(2, 0));
	}

	@Test
	void lccmColumnsAfterAnUnknownHeaderKeepTheirValues() throws Exception {
		LCCMImportParse parser = new LCCMImportParse();
		// LABEL sits between VALID and the columns the getters read, so NETWORKNAME and
		// NETWORKADDRESS must still land in the system name and MAC slots.
		assertTrue(parser.parseInputFile(file("$IBM LAN CLIENT\nVALID,LABEL,NETWORKNAME,NETWORKADDRESS\n1,desk,host1,0002553A1B2C\n")));
		assertEquals("host1", parser.lccmImportTable.getSystemNameValue(0));
		assertEquals("0002553A1B2C", parser.lccmImportTable.getMacValue(0));
	}

	@Test
	void lccmRowEndingInACommaKeepsItsEmptyLastField() throws Exception {
		LCCMImportParse parser = new LCCMImportParse();
		// The last field is empty here, after NETWORKADDRESS.
		assertTrue(parser.parseInputFile(file("$IBM LAN CLIENT\nVALID,NETWORKNAME,NETWORKADDRESS\n1,host1,\n")));
		assertEquals("host1", parser.lccmImportTable.getSystemNameValue(0));
		assertEquals("", parser.lccmImportTable.getMacValue(0));
	}
}
