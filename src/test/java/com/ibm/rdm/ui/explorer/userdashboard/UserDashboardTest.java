package com.ibm.rdm.ui.explorer.userdashboard;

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
 * The user's dashboard as a user meets it: the desktop client started from the build's class
 * path (in a new JVM, on a display) with no repository yet opens it; the user leaves through
 * File > Exit (xdotool) and the saved workbench holds it.
 */
class UserDashboardTest {

	@TempDir
	Path dir;

	private Process client;

	@Test
	void firstStartWithoutRepositoryShowsTheDashboard() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		assumeTrue(new ProcessBuilder("xdotool", "version").start().waitFor() == 0, "no xdotool");
		Path ws = dir.resolve("ws");
		Path repositories = ws.resolve(".metadata/.plugins/com.ibm.rdm.repository.client/repositories.xml");
		Files.createDirectories(repositories.getParent());
		Files.writeString(repositories, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<repositories>\n</repositories>\n");
		client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				classPath(), ClientLauncher.class.getName(), "-data", ws.toString(), "-configuration",
				dir.resolve("cfg").toString()).redirectErrorStream(true).redirectOutput(dir.resolve("client.log").toFile())
				.start();
		String window = "";
		for (long end = System.currentTimeMillis() + 180000; window.isEmpty() && client.isAlive()
				&& System.currentTimeMillis() < end; Thread.sleep(1000)) {
			window = xdotool("search", "--name", "Requirements Management");
		}
		assertTrue(!window.isEmpty(), Files.readString(dir.resolve("client.log")));
		Thread.sleep(5000);
		xdotool("mousemove", "--window", window.split("\\s+")[0], "18", "12", "click", "1");
		Thread.sleep(1000);
		xdotool("key", "Up", "Return");
		assertTrue(client.waitFor(60, TimeUnit.SECONDS), "File > Exit did not end the client");

		String workbench = Files.readString(ws.resolve(".metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi"));
		// the editor's saved state; its label only where the dashboard was made (not an error part)
		assertTrue(workbench.contains("editor id=&quot;" + UserDashboard.ID + "&quot;"), workbench);
		assertTrue(workbench.contains("label=\"My Dashboard\""), Files.readString(dir.resolve("client.log")));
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
		if (UserDashboardTest.class.getClassLoader() instanceof URLClassLoader) {
			StringBuilder urls = new StringBuilder();
			for (URL url : ((URLClassLoader) UserDashboardTest.class.getClassLoader()).getURLs()) {
				urls.append(urls.length() == 0 ? "" : File.pathSeparator).append(url.getPath());
			}
			return urls.toString();
		}
		return System.getProperty("java.class.path");
	}
}
