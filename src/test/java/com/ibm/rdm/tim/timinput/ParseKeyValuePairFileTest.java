package com.ibm.rdm.tim.timinput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParseKeyValuePairFileTest {

	@TempDir
	Path dir;

	String inf(String text) throws Exception {
		File f = dir.resolve("driver.inf").toFile();
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	@Test
	void valueOfAKeyInItsSection() throws Exception {
		String f = inf("[Version]\nSignature = \"$Windows NT$\"\n[Manufacturer]\nAcme = AcmeModels\n[Strings]\nAcme = Other\n");
		ParseKeyValuePairFile parser = new ParseKeyValuePairFile();
		assertEquals("AcmeModels", parser.getProfileValue(f, "Manufacturer", "Acme"));
		assertEquals("\"$Windows NT$\"", parser.getProfileValue(f, "Version", "Signature"));
	}

	@Test
	void lineWithoutEqualsSignOrUnknownKeyGivesEmptyValue() throws Exception {
		String f = inf("[Manufacturer]\nAcme AcmeModels\n");
		assertEquals("", new ParseKeyValuePairFile().getProfileValue(f, "Manufacturer", "Acme"));
	}

	@Test
	void missingFileGivesNull() {
		assertNull(new ParseKeyValuePairFile().getProfileValue(dir.resolve("none.inf").toString(), "Manufacturer", "Acme"));
	}
}
