/*
 * Checks how RunDXL runs a DXL script through a command that starts a new DOORS instance, with a
 * shell script in a temporary directory used as that command. Success returns true. An error file
 * written into the directory, a non-zero exit, or a command that cannot start each ends in a
 * RunDXLException.
 */
package com.ibm.rational.rpe.doors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunDXLTest {

	@TempDir
	File dir;

	/** A command standing in for DOORS: a shell script with the given body. */
	private String doors(String body) throws Exception {
		File script = new File(dir, "doors.sh");
		Files.write(script.toPath(), body.getBytes());
		// The command runs through sh, so these tests need a POSIX shell.
		return "sh " + script.getAbsolutePath();
	}

	private File errFile() {
		return new File(dir, "errDXL.txt");
	}

	@Test
	void scriptRunByANewDoorsInstanceSucceeds() throws Exception {
		assertTrue(new RunDXL().runDXLWithDoorsNewInstance(dir.getPath(), "report.dxl", doors("exit 0\n")));
	}

	// error paths

	@Test
	void errorFileWrittenByTheScriptBecomesTheMessage() throws Exception {
		String cmd = doors("printf 'line 1: bad\\nline 2: worse\\n' > " + errFile().getAbsolutePath() + "\n");
		RunDXLException e = assertThrows(RunDXLException.class,
				() -> new RunDXL().runDXLWithDoorsNewInstance(dir.getPath(), "report.dxl", cmd));
		// The message is the whole text of the error file, line breaks included.
		assertEquals("line 1: bad\nline 2: worse\n", e.getMessage());
	}

	@Test
	void errorFileLeftFromAnEarlierRunIsRemovedFirst() throws Exception {
		// Otherwise this stale file would be read as a failure of a run that succeeded.
		Files.write(errFile().toPath(), "old failure".getBytes());
		assertTrue(new RunDXL().runDXLWithDoorsNewInstance(dir.getPath(), "report.dxl", doors("exit 0\n")));
	}

	@Test
	void nonZeroExitNamesTheScript() throws Exception {
		String cmd = doors("exit 3\n");
		RunDXLException e = assertThrows(RunDXLException.class,
				() -> new RunDXL().runDXLWithDoorsNewInstance(dir.getPath(), "report.dxl", cmd));
		// The message joins the directory and the script name with the platform separator.
		assertEquals("An error occurred while running the DXL script " + dir.getPath() + File.separator + "report.dxl.",
				e.getMessage());
	}

	@Test
	void commandThatCannotStartNamesTheScript() {
		RunDXLException e = assertThrows(RunDXLException.class,
				() -> new RunDXL().runDXLWithDoorsNewInstance(dir.getPath(), "report.dxl", "/nonexistent/doors"));
		assertTrue(e.getMessage().endsWith("report.dxl."));
	}
}
