/*
 * Checks two support pieces. The first is the console resource bundle, whose keys are "wol." plus
 * a label with spaces turned into underscores. The second is DBG's static logging targets logfile
 * and outfile, which reset clears after each test so that no target carries into the next one.
 */
package com.ibm.rdm.tools.wakeuptool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WakeupToolSupportTest {

	@TempDir
	File dir;

	@AfterEach
	void reset() {
		DBG.logfile = null;
		DBG.outfile = null;
	}

	@Test
	void consoleTextsResolveByTheirKeys() {
		ResourceBundle rc = ResourceBundle.getBundle("com.ibm.rdm.tools.wakeuptool.WakeupToolResources");
		// Worked example: "Send Wakeups" becomes the key wol.Send_Wakeups, whose text is "Start
		// Waking".
		assertEquals("Start Waking", rc.getString("wol." + "Send Wakeups".replace(' ', '_')));
	}

	@Test
	void debugPrintAppendsEachMessageToTheLogFile() throws Exception {
		File log = new File(dir, "wake.log");
		DBG.logfile = log.getPath();
		DBG.DEBUG_PRINT("one\n");
		DBG.DEBUG_PRINT("two\n");
		// Both messages are present in order, so each call appends to the file rather than
		// overwriting it.
		assertEquals("one\ntwo\n", new String(Files.readAllBytes(log.toPath())));
	}

	@Test
	void noTargetWritesNothing() {
		File out = new File(dir, "out.txt");
		DBG.OUTPUT("x");
		DBG.DEBUG_PRINT("x");
		assertFalse(out.exists());
		// With both targets null, no file of any name appears in the temporary folder.
		assertEquals(0, dir.list().length);
	}
}
