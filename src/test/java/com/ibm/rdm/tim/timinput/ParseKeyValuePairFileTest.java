/*
 * Writes sectioned key = value text to driver.inf in a temporary directory and reads it with
 * ParseKeyValuePairFile. getProfileValue looks up a key only inside the named section and returns
 * everything after the first "=", trimmed, keeping any quotes. It gives an empty string when the
 * key is not found and null when the file cannot be read. getAllKeyEntries lists the values of one
 * section through to the end of the file.
 */
package com.ibm.rdm.tim.timinput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParseKeyValuePairFileTest {

	@TempDir
	Path dir;

	/**
	 * Each call overwrites the same file and returns its path.
	 */
	String inf(String text) throws Exception {
		File f = dir.resolve("driver.inf").toFile();
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	@Test
	void valueOfAKeyInItsSection() throws Exception {
		// Acme appears in two sections; only the value in Manufacturer counts.
		String f = inf("[Version]\nSignature = \"$Windows NT$\"\n[Manufacturer]\nAcme = AcmeModels\n[Strings]\nAcme = Other\n");
		ParseKeyValuePairFile parser = new ParseKeyValuePairFile();
		assertEquals("AcmeModels", parser.getProfileValue(f, "Manufacturer", "Acme"));
		assertEquals("\"$Windows NT$\"", parser.getProfileValue(f, "Version", "Signature"));
	}

	@Test
	void lineWithoutEqualsSignOrUnknownKeyGivesEmptyValue() throws Exception {
		// A line without "=" is not read as a key line, so Acme is not found and the result is the
		// empty string, not null.
		String f = inf("[Manufacturer]\nAcme AcmeModels\n");
		assertEquals("", new ParseKeyValuePairFile().getProfileValue(f, "Manufacturer", "Acme"));
	}

	@Test
	void missingFileGivesNull() {
		// Null is kept for a file that cannot be read, distinct from the empty string for a
		// missing key.
		assertNull(new ParseKeyValuePairFile().getProfileValue(dir.resolve("none.inf").toString(), "Manufacturer", "Acme"));
	}

	@Test
	void keyOnlyInALaterSectionIsNotFound() throws Exception {
		String f = inf("[Version]\nSignature = \"$Windows NT$\"\n[Strings]\nAcme = Other\n");
		// The search stops at the end of its section, so a key present only in a later section is
		// not found.
		assertEquals("", new ParseKeyValuePairFile().getProfileValue(f, "Version", "Acme"));
	}

	@Test
	void valueMayHoldAnEqualsSign() throws Exception {
		String f = inf("[Strings]\nOptions = speed=100\n");
		assertEquals("speed=100", new ParseKeyValuePairFile().getProfileValue(f, "Strings", "Options"));
	}

	@Test
	void allKeyEntriesOfALaterSectionUpToTheEnd() throws Exception {
		String f = inf("[Version]\nSignature = \"$Windows NT$\"\n[Models]\nM1 = %Model1%\nM2 = %Model2%\n");
		// The expected values each lose their trailing "%", so "%Model1%" gives "%Model1"; the
		// last section runs to the end of the file.
		assertEquals(List.of("%Model1", "%Model2"), new ParseKeyValuePairFile().getAllKeyEntries(f, "Models"));
	}
}
