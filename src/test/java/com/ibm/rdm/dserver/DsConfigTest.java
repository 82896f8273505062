/*
 * Writes a D-Server ini file into a temporary directory and checks that DsConfig takes its log
 * file from the LogFile_alt key.
 */
package com.ibm.rdm.dserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading the D-Server ini file.
 */
class DsConfigTest {

	@TempDir
	Path dir;

	@Test
	void logFileIsTakenFromItsAltKey() throws Exception {
		Path docs = Files.createDirectory(dir.resolve("docs"));
		Path log = dir.resolve("ds.log");
		Path ini = dir.resolve("DServer.ini");
		// The other keys give a full configuration, with DocumentRoot pointing at a directory
		// created just before.
		Files.writeString(ini, "LogFile_alt=" + log + "\nMasterDServer=yes\nHttpPort=8080\nHostname=localhost\n"
				+ "IpAddress=127.0.0.1\nDocumentRoot=" + docs + "\nMCast=no\nLocalDhcpServer=no\n");
		assertEquals(log.toFile(), new DsConfig(ini.toString(), true).getLogfile());
	}
}
