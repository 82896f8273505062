package com.ibm.rdm.ba.process.ui.diagram.part;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.rdm.ui.application.ClientLauncher;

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

	private Process client;

	@Test
	void aProcessDiagramLeftOpenIsReadAgainAtStartAndItsRepositoryAskedFor() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		assumeTrue(new ProcessBuilder("xdotool", "version").start().waitFor() == 0, "no xdotool");
		Path ws = dir.resolve("ws");
		Path repositories = ws.resolve(".metadata/.plugins/com.ibm.rdm.repository.client/repositories.xml");
		Files.createDirectories(repositories.getParent());
		Files.writeString(repositories, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<repositories>\n</repositories>\n");
		Path diagram = dir.resolve("order.process");
		Files.writeString(diagram, DIAGRAM);

		// a first start leaves the dashboard open; the saved workbench then holds the diagram instead
		String window = start("first.log", "Requirements Management");
		xdotool("mousemove", "--window", window, "18", "12", "click", "1");
		Thread.sleep(1000);
		xdotool("key", "Up", "Return");
		assertTrue(client.waitFor(60, TimeUnit.SECONDS), "File > Exit did not end the client");
		Path saved = ws.resolve(".metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi");
		String uri = diagram.toUri().toString().replace("file:///", "file:/");
		String workbench = Files.readString(saved)
				.replaceAll("&lt;editor id=&quot;com.ibm.rdm.ui.explorer.userdashboard.UserDashboard&quot;[^>]*>&#xA;&lt;input [^>]*/>",
						"&lt;editor id=&quot;" + ProcessDiagramEditor.ID + "&quot; name=&quot;order.process&quot;>&#xA;"
								+ "&lt;input bundle=&quot;com.ibm.rdm.ui&quot; class=&quot;com.ibm.rdm.ui.utils.PathEditorInput&quot;"
								+ " factoryID=&quot;com.ibm.rdm.ui.utils.PathEditorInputFactory&quot; uri=&quot;" + uri + "&quot;/>")
				.replace("<tags>com.ibm.rdm.ui.explorer.userdashboard.UserDashboard</tags>", "<tags>" + ProcessDiagramEditor.ID + "</tags>");
		assertTrue(workbench.contains(ProcessDiagramEditor.ID), workbench);
		Files.writeString(saved, workbench);

		assertFalse(start("second.log", "Repository Connection Failed").isEmpty());
		String log = Files.readString(ws.resolve(".metadata/.log"));
		assertFalse(log.contains("!ENTRY org.eclipse.ui 4"), log);
		assertFalse(log.contains("No diagram in resource"), log);
	}

	/** Starts the client and waits for a window of the given name: its id. */
	private String start(String log, String name) throws Exception {
		client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				classPath(), ClientLauncher.class.getName(), "-data", dir.resolve("ws").toString(), "-configuration",
				dir.resolve("cfg").toString()).redirectErrorStream(true).redirectOutput(dir.resolve(log).toFile()).start();
		String window = "";
		for (long end = System.currentTimeMillis() + 180000; window.isEmpty() && client.isAlive()
				&& System.currentTimeMillis() < end; Thread.sleep(1000)) {
			window = xdotool("search", "--name", name);
		}
		assertFalse(window.isEmpty(), Files.readString(dir.resolve(log)));
		Thread.sleep(3000);
		return window.split("\\s+")[0];
	}

	@AfterEach
	void stopClient() throws Exception {
		if (client != null)
			client.destroyForcibly().waitFor();
		// the plug-in bundles link to the build's files; the links go, the files stay
		try (Stream<Path> files = Files.walk(dir)) {
			for (Path link : (Iterable<Path>) files.filter(Files::isSymbolicLink)::iterator) {
				Files.delete(link);
			}
		}
	}

	private static String xdotool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes()).trim();
		process.waitFor();
		return process.exitValue() == 0 ? out : "";
	}

	/** The class path this test runs on (Surefire's, or that of the runner's class loader). */
	private static String classPath() {
		String path = System.getProperty("surefire.test.class.path");
		if (path != null)
			return path;
		if (ProcessDiagramEditorStartTest.class.getClassLoader() instanceof URLClassLoader) {
			StringBuilder urls = new StringBuilder();
			for (URL url : ((URLClassLoader) ProcessDiagramEditorStartTest.class.getClassLoader()).getURLs()) {
				urls.append(urls.length() == 0 ? "" : File.pathSeparator).append(url.getPath());
			}
			return urls.toString();
		}
		return System.getProperty("java.class.path");
	}
}
