package com.ibm.rdm.ba.process.ui.diagram.part;

import static org.junit.jupiter.api.Assertions.assertFalse;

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

	/**
	 * The diagram refers back to the definitions through element="#Definitions_1", so that
	 * reference and bpmn20:id must stay equal.
	 */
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
		// The client is made before the assumption, so stopClient still has a client to stop when
		// the test is skipped.
		client = new StartedClient(dir);
		StartedClient.assumeDesktop();
		// With no repositories, the lookup that follows reading the diagram ends with the
		// repository reported as unreachable.
		client.emptyRepositories();

		// a first start leaves the dashboard open; the saved workbench then holds the diagram instead
		String log = client.reopenedAtStart(ProcessDiagramEditor.ID, dir.resolve("order.process"), DIAGRAM);
		// Severity 4 is an error entry from the workbench, and "No diagram in resource" would mean
		// the file was read without finding its diagram.
		assertFalse(log.contains("!ENTRY org.eclipse.ui 4"), log);
		assertFalse(log.contains("No diagram in resource"), log);
	}

	@AfterEach
	void stopClient() throws Exception {
		client.stop();
	}
}
