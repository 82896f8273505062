package com.ibm.rdm.ui.application;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The desktop client as a user starts it, for the tests that start it: {@link ClientLauncher} from
 * the build's class path in a new JVM, with its workspace (-data) in ws and its configuration in
 * cfg of the test's folder, its output in a log file there. The windows it opens are found and
 * used through xdotool (the tests need a display).
 * <p>
 * {@link #stop()} ends the client and removes the links to the build's files that the plug-in
 * bundles leave in the folder (the files stay).
 */
public final class StartedClient {

	/** The window the client opens at its start. */
	public static final String MAIN_WINDOW = "Requirements Management";

	/**
	 * The dashboard editor's id, as found in the saved workbench and replaced there by
	 * openInsteadOfDashboard.
	 */
	private static final String DASHBOARD_ID = "com.ibm.rdm.ui.explorer.userdashboard.UserDashboard";
	private static final long START_TIMEOUT_MS = 180000;

	private final Path dir;
	private Process process;

	/** A client that keeps its workspace, configuration and output in the folder. */
	public StartedClient(Path dir) {
		this.dir = dir;
	}

	/** The client's workspace. */
	public Path workspace() {
		return dir.resolve("ws");
	}

	/** The workspace's list of repositories. */
	public Path repositories() {
		return workspace().resolve(".metadata/.plugins/com.ibm.rdm.repository.client/repositories.xml");
	}

	/** The workbench the client saves when it ends and restores when it starts. */
	public Path workbench() {
		return workspace().resolve(".metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi");
	}

	/** Writes a list of no repositories into the workspace: the client starts with none. */
	public void emptyRepositories() throws Exception {
		Files.createDirectories(repositories().getParent());
		Files.writeString(repositories(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<repositories>\n</repositories>\n");
	}

	/** The command that starts a client on the folder with the extra arguments, its output in the log file. */
	public ProcessBuilder launch(String log, String... args) {
		// Runs the test's own java with the test's class path; -data and -configuration keep every
		// run inside the folder.
		List<String> command = new ArrayList<String>(Arrays.asList(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath(),
				ClientLauncher.class.getName(), "-data", workspace().toString(), "-configuration",
				dir.resolve("cfg").toString()));
		command.addAll(Arrays.asList(args));
		// Error output goes into the same log file, which each launch of that name overwrites.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve(log).toFile());
	}

	/** Starts the client (the one {@link #stop()} ends). */
	public Process start(String log, String... args) throws Exception {
		// Only the latest started process is kept; stop() ends that one.
		process = launch(log, args).start();
		return process;
	}

	/**
	 * Starts the client and waits for its window of the given name (failing with the client's
	 * output if none comes), then the given time for it to settle: the window's id.
	 */
	public String startAndAwait(String log, String name, long settleMillis, String... args) throws Exception {
		start(log, args);
		// 180000 ms gives 180 seconds of waiting.
		String window = await(name, (int) (START_TIMEOUT_MS / 1000));
		// Empty means no window came before the timeout or the client ended; the message is the
		// client's output.
		assertFalse(window.isEmpty(), log(log));
		Thread.sleep(settleMillis);
		// xdotool prints one window id a line; the first one is used.
		return window.split("\\s+")[0];
	}

	/** The started client. */
	public Process process() {
		return process;
	}

	/**
	 * Waits while the client runs, up to the given seconds, for a window whose name matches: the
	 * ids of the windows found, one a line ("" if none).
	 */
	public String await(String name, int seconds) throws Exception {
		String found = "";
		// Polls once a second until a window is found, the client ends or the time is up; the long
		// factor keeps seconds * 1000 from overflowing.
		for (long end = System.currentTimeMillis() + seconds * 1000L; found.isEmpty() && process.isAlive()
				&& System.currentTimeMillis() < end; Thread.sleep(1000)) {
			found = xdotool("search", "--name", name);
		}
		return found;
	}

	/** Leaves the client through File > Exit of the window and waits for it to end. */
	public void exitThroughFileMenu(String window) throws Exception {
		// Clicks at 18,12 inside the window to open the File menu.
		xdotool("mousemove", "--window", window, "18", "12", "click", "1");
		// Gives the menu a second to open before the keys go to it.
		Thread.sleep(1000);
		// Up from the opened File menu lands on its last entry, Exit.
		xdotool("key", "Up", "Return");
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "File > Exit did not end the client");
	}

	/**
	 * Has the saved workbench open the file in the editor of the given id where it had the user's
	 * dashboard open.
	 */
	public void openInsteadOfDashboard(String editorId, Path file) throws Exception {
		String uri = file.toUri().toString().replace("file:///", "file:/");
		// The editor's state is stored as escaped XML in an attribute, hence &lt;, &quot; and
		// &#xA; in the pattern; the editor element and its input are replaced together, then the
		// tag naming the part.
		String workbench = Files.readString(workbench())
				.replaceAll("&lt;editor id=&quot;" + DASHBOARD_ID + "&quot;[^>]*>&#xA;&lt;input [^>]*/>",
						"&lt;editor id=&quot;" + editorId + "&quot; name=&quot;" + file.getFileName() + "&quot;>&#xA;"
								+ "&lt;input bundle=&quot;com.ibm.rdm.ui&quot; class=&quot;com.ibm.rdm.ui.utils.PathEditorInput&quot;"
								+ " factoryID=&quot;com.ibm.rdm.ui.utils.PathEditorInputFactory&quot; uri=&quot;" + uri + "&quot;/>")
				.replace("<tags>" + DASHBOARD_ID + "</tags>", "<tags>" + editorId + "</tags>");
		// Fails with the file's text if the dashboard was not there to replace.
		assertTrue(workbench.contains(editorId), workbench);
		Files.writeString(workbench(), workbench);
	}

	/**
	 * Starts the client, leaves it through File > Exit, has the saved workbench open the file (of
	 * the given content) in the editor of the given id where it had the user's dashboard open, and
	 * starts the client again: it reports that the file's repository can't be reached. The
	 * platform's log of the two starts.
	 */
	public String reopenedAtStart(String editorId, Path file, String content) throws Exception {
		Files.writeString(file, content);
		// The first start must save a workbench with the dashboard open before it can be changed.
		exitThroughFileMenu(startAndAwait("first.log", MAIN_WINDOW, 3000));
		openInsteadOfDashboard(editorId, file);
		// The second start must open the connection failure window; an empty result is no window.
		assertFalse(startAndAwait("second.log", "Repository Connection Failed", 3000).isEmpty());
		return platformLog();
	}

	/** The platform's log in the client's workspace. */
	public String platformLog() throws Exception {
		return Files.readString(workspace().resolve(".metadata/.log"));
	}

	/** The log file's text ("" if there is none). */
	public String log(String name) throws Exception {
		Path file = dir.resolve(name);
		// A client that has written nothing yet gives "".
		return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
	}

	/** Ends the client (if started) and removes the links the plug-in bundles left in the folder. */
	public void stop() throws Exception {
		// The process must have ended before its links are removed.
		if (process != null)
			process.destroyForcibly().waitFor();
		// the plug-in bundles link to the build's files; the links go, the files stay
		try (Stream<Path> files = Files.walk(dir)) {
			// Files.walk does not follow links and isSymbolicLink does not resolve them, so only
			// the links are deleted, never their targets.
			for (Path link : (Iterable<Path>) files.filter(Files::isSymbolicLink)::iterator) {
				Files.delete(link);
			}
		}
	}

	/** Skips the test without a display or xdotool, which the started client's tests need. */
	public static void assumeDesktop() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		// xdotool version exits with 0 when xdotool runs.
		assumeTrue(new ProcessBuilder("xdotool", "version").start().waitFor() == 0, "no xdotool");
	}

	/** Runs xdotool with the arguments: its output, or "" if it failed. */
	public static String xdotool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read before waitFor so that a full pipe cannot stall xdotool.
		String out = new String(process.getInputStream().readAllBytes()).trim();
		process.waitFor();
		// Any non-zero exit gives "", which await takes as no window yet.
		return process.exitValue() == 0 ? out : "";
	}

	/** The class path this test runs on (Surefire's, or that of the runner's class loader). */
	public static String classPath() {
		// Surefire sets this property to the test class path in the JVM it starts.
		String path = System.getProperty("surefire.test.class.path");
		if (path != null)
			return path;
		if (StartedClient.class.getClassLoader() instanceof URLClassLoader) {
			StringBuilder urls = new StringBuilder();
			for (URL url : ((URLClassLoader) StartedClient.class.getClassLoader()).getURLs()) {
				// Entries are joined by the platform's path separator.
				urls.append(urls.length() == 0 ? "" : File.pathSeparator).append(url.getPath());
			}
			return urls.toString();
		}
		return System.getProperty("java.class.path");
	}
}
