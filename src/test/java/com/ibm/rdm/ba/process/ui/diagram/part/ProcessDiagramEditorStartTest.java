package com.ibm.rdm.ba.process.ui.diagram.part;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.rdm.ui.application.StartedClient;

/**
 * A process diagram left open in the desktop client is opened again when the client starts (in a
 * new JVM, on a display): the workbench makes the editor registered under its id on its saved
 * input, the editor reads the diagram through the registered resource factory and models, and
 * then asks the diagram's repository about it. A diagram on this machine has no repository, so
 * the client reports that the repository can't be reached.
 */
class ProcessDiagramEditorStartTest {

	private static final String DIAGRAM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<bpmn20:definitions xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xmlns:bpmn20=\"http://www.omg.org/bpmn20\" xmlns:dc=\"http://purl.org/dc/terms/\""
			+ " xmlns:extensions=\"http://galbenia.net/xmlns/alm/rm/BPMNExtensions/v0.1\""
			+ " bpmn20:id=\"Definitions_1\" targetNamespace=\"http://example.org/xmlns/process/Definitions_1\">\n"
			+ "  <dc:title>Order</dc:title>\n"
			+ "  <extensions:diagram visible=\"true\" type=\"Process\" mutable=\"false\" element=\"#Definitions_1\""
			+ " name=\"Order Diagram\" measurementUnit=\"Himetric\"/>\n"
			+ "  <bpmn20:reusableElement xsi:type=\"bpmn20:tProcess\" bpmn20:id=\"Process_1\" name=\"Process1\" processType=\"private\"/>\n"
			+ "</bpmn20:definitions>\n";

	@TempDir
	Path dir;

	private StartedClient client;

	@Test
	void aProcessDiagramLeftOpenIsReadAgainAtStartAndItsRepositoryAskedFor() throws Exception {
		client = new StartedClient(dir);
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		assumeTrue(new ProcessBuilder("xdotool", "version").start().waitFor() == 0, "no xdotool");
		client.emptyRepositories();
		Path diagram = dir.resolve("order.process");
		Files.writeString(diagram, DIAGRAM);

		// a first start leaves the dashboard open; the saved workbench then holds the diagram instead
		client.exitThroughFileMenu(client.startAndAwait("first.log", StartedClient.MAIN_WINDOW, 3000));
		client.openInsteadOfDashboard(ProcessDiagramEditor.ID, diagram);

		assertFalse(client.startAndAwait("second.log", "Repository Connection Failed", 3000).isEmpty());
		String log = Files.readString(client.workspace().resolve(".metadata/.log"));
		assertFalse(log.contains("!ENTRY org.eclipse.ui 4"), log);
		assertFalse(log.contains("No diagram in resource"), log);
	}

	@AfterEach
	void stopClient() throws Exception {
		client.stop();
	}
}
