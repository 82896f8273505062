package com.ibm.rdm.ui.richtext.ex.parts;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.rdm.ui.application.StartedClient;

/**
 * A rich-text document left open in the desktop client is opened again when the client starts (in
 * a new JVM, on a display): the workbench makes the rich-text editor registered under its id on
 * the saved input, the editor reads the document (its model packages registered by the plug-in),
 * and then asks the document's repository about it. A document on this machine has no repository,
 * so the client reports that the repository can't be reached.
 */
class RichTextEditorStartTest {

	/**
	 * Must match the id the plug-in registers the rich-text editor under.
	 */
	private static final String EDITOR_ID = "com.ibm.rdm.ui.richtext.ex.parts.RichTextEditorID"; //$NON-NLS-1$

	private static final String DOCUMENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rte:text xmlns:dcelements=\"http://purl.org/dc/elements/1.1/\" xmlns:h=\"http://www.w3.org/TR/REC-html40\""
			+ " xmlns:rte=\"http://galbenia.net/xmlns/alm/rm/RichText/v0.1\">\n"
			+ "  <dcelements:title>Pump</dcelements:title>\n"
			+ "  <h:body id=\"b1\"><h:p id=\"p1\">The pump shall start within two seconds.</h:p></h:body>\n"
			+ "</rte:text>\n";

	@TempDir
	Path dir;

	private StartedClient client;

	@Test
	void aDocumentLeftOpenIsReadAgainAtStartAndItsRepositoryAskedFor() throws Exception {
		// The client is made before the desktop check, so stopClient has a client to stop when the
		// test is skipped.
		client = new StartedClient(dir);
		StartedClient.assumeDesktop();
		// With no repositories, the reopened document's repository can't be reached.
		client.emptyRepositories();

		// a first start leaves the dashboard open; the saved workbench then holds the document instead
		String log = client.reopenedAtStart(EDITOR_ID, dir.resolve("pump.rtxt"), DOCUMENT);
		// A severity-4 (error) entry from org.eclipse.ui means the editor failed to open; the log
		// is shown when that happens.
		assertFalse(log.contains("!ENTRY org.eclipse.ui 4"), log);
	}

	@AfterEach
	void stopClient() throws Exception {
		client.stop();
	}
}
