package com.ibm.sid.ui.sketch.ex.parts;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.rdm.ui.application.StartedClient;

/**
 * A sketch left open in the desktop client is opened again when the client starts (in a new JVM,
 * on a display): the workbench makes the sketch editor registered under the id the toolbars name
 * it by on its saved input, the editor reads the sketch, and then asks the sketch's repository
 * about it. A sketch on this machine has no repository, so the client reports that the repository
 * can't be reached.
 */
class RPCSketchEditorStartTest {

	private static final String EDITOR_ID = "com.ibm.sid.SketchEditor"; //$NON-NLS-1$

	private static final String SKETCH = "<?xml version=\"1.0\" encoding=\"ASCII\"?>\n"
			+ "<diagram:DocumentRoot xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xmlns:diagram=\"http://www.ibm.com/sid/model/diagram\" xmlns:sketch=\"http://www.ibm.com/sid/model/sketch\""
			+ " xmlns:widgets=\"http://www.ibm.com/sid/model/widgets\">\n"
			+ "  <document xsi:type=\"sketch:SketchDocument\">\n"
			+ "    <diagram name=\"Login\">\n"
			+ "      <children xsi:type=\"widgets:Shell\" text=\"Login\">\n"
			+ "        <constraint xsi:type=\"diagram:ERectangle\" x=\"10\" y=\"10\" width=\"300\" height=\"200\"/>\n"
			+ "      </children>\n"
			+ "    </diagram>\n"
			+ "  </document>\n"
			+ "</diagram:DocumentRoot>\n";

	@TempDir
	Path dir;

	private StartedClient client;

	@Test
	void aSketchLeftOpenIsReadAgainAtStartAndItsRepositoryAskedFor() throws Exception {
		client = new StartedClient(dir);
		StartedClient.assumeDesktop();
		client.emptyRepositories();

		// a first start leaves the dashboard open; the saved workbench then holds the sketch instead
		String log = client.reopenedAtStart(EDITOR_ID, dir.resolve("login.sketch"), SKETCH);
		assertFalse(log.contains("!ENTRY org.eclipse.ui 4"), log);
	}

	@AfterEach
	void stopClient() throws Exception {
		client.stop();
	}
}
