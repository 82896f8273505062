/*
 * Reads switches from a file, one Switch per line in line order, and calls parseStr directly for
 * single lines; a reader built with a null file is enough for parseStr. A key missing from a line
 * leaves that property as an empty string, as the second switch's user id shows.
 */
package com.ibm.rdm.sspt.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The switch configuration file: one switch per line, "key:value" tokens.
 */
class SwitchConfigReaderTest {

	/**
	 * A fresh temporary directory is created for each test, so the config file never leaks between
	 * tests.
	 */
	@TempDir
	Path dir;

	@Test
	void readsOneSwitchPerLine() throws Exception {
		Path conf = dir.resolve("switch.conf");
		Files.write(conf, ("vendor:brocade ip:198.51.100.7 uid:admin pwd:secret mod:Brocade\n"
				+ "ip:198.51.100.8 mod:QLogic\n").getBytes());
		Vector switches = new SwitchConfigReader(conf.toFile()).ReadConfigFile();
		assertEquals(2, switches.size());
		Switch first = (Switch) switches.get(0);
		assertEquals("198.51.100.7", first.getIpAddress());
		assertEquals("admin", first.getUserId());
		assertEquals("secret", first.getPassWord());
		assertEquals("Brocade", first.getModel());
		Switch second = (Switch) switches.get(1);
		assertEquals("QLogic", second.getModel());
		assertEquals("", second.getUserId());
	}

	@Test
	void unknownKeysAreIgnoredAndValuesKeepTheirColons() {
		// Only the first colon separates key from value, so a value containing double colons keeps
		// all of them. The unknown key "color" is skipped without affecting the keys around it.
		Switch s = new SwitchConfigReader(null).parseStr("color:red ip:fe80::1 mod:Brocade");
		assertEquals("fe80::1", s.getIpAddress());
		assertEquals("Brocade", s.getModel());
	}

	@Test
	void wordsWithoutAColonAreIgnored() {
		// "core" and "switch" contain no colon; they are dropped and do not break the parsing of
		// the keys on either side.
		Switch s = new SwitchConfigReader(null).parseStr("ip:198.51.100.9 core switch mod:Brocade");
		assertEquals("198.51.100.9", s.getIpAddress());
		assertEquals("Brocade", s.getModel());
	}

	@Test
	void missingFileIsReported() {
		File missing = dir.resolve("none.conf").toFile();
		// ReadConfigFile lets FileNotFoundException escape for a missing file rather than
		// returning an empty list.
		assertThrows(FileNotFoundException.class, () -> new SwitchConfigReader(missing).ReadConfigFile());
	}
}
