package com.ibm.rdm.ui.application;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.rdm.fronting.server.start.StartedServer;

/**
 * Signing in from the desktop client's start, as a user does it: the client (a new JVM on a
 * display, no repository yet, secure storage kept with a master password file) opens its
 * dashboard; Get Started opens the repository dialog, where the user types the started server's
 * address, user and password (xdotool). A valid sign-in keeps the repository and its password; a
 * wrong password and a server that does not answer end in the dialog's validation question and
 * keep nothing.
 */
class ClientSignInTest {

	@TempDir
	Path dir;

	private Process client;
	private String window;

	@BeforeEach
	void startClient() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		assumeTrue(new ProcessBuilder("xdotool", "version").start().waitFor() == 0, "no xdotool");
		StartedServer.get();
		Files.createDirectories(repositories().getParent());
		Files.writeString(repositories(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<repositories>\n</repositories>\n");
		Files.writeString(dir.resolve("master"), "master password of the test\n");
		client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				classPath(), ClientLauncher.class.getName(), "-data", dir.resolve("ws").toString(), "-configuration",
				dir.resolve("cfg").toString(), "-eclipse.password", dir.resolve("master").toString(), "-eclipse.keyring",
				dir.resolve("secure_storage").toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("client.log").toFile()).start();
		window = await("Requirements Management", 180);
		assertFalse(window.isEmpty(), Files.readString(dir.resolve("client.log")));
		Thread.sleep(5000);
	}

	@Test
	void aliceSignsInFromGetStarted() throws Exception {
		String url = StartedServer.get().frontSide() + "/";
		addRepository(url, "alice", "alice");
		// her password is kept in the secure storage, under the repository's address
		Path storage = dir.resolve("secure_storage");
		for (long end = System.currentTimeMillis() + 60000; !(Files.exists(storage)
				&& Files.readString(storage).contains("/alice/password=")) && System.currentTimeMillis() < end; Thread.sleep(1000)) {
		}
		assertTrue(Files.exists(storage), Files.readString(dir.resolve("client.log")));
		assertTrue(Files.readString(storage).contains("/alice/password="), Files.readString(storage));
		String repositories = Files.readString(repositories());
		assertTrue(repositories.contains("url=\"" + url + "\"") && repositories.contains("user=\"alice\""), repositories);
		// the server knew her: her licensed calls are refused by its licence check
		assertTrue(Files.readString(StartedServer.get().log()).contains("No client access licence is assigned to alice"));
	}

	@Test
	void wrongPasswordAndSilentServerAreRefused() throws Exception {
		addRepository(StartedServer.get().frontSide() + "/", "bob", "not bob's");
		assertFalse(await("^Validation", 60).isEmpty(), "no validation question after a wrong password");
		xdotool("key", "Escape");
		Thread.sleep(2000);
		// the dialog is back with its address selected: a server that does not answer
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		xdotool("type", "--delay", "20", "http://localhost:" + port + "/rm/");
		xdotool("key", "Return");
		assertFalse(await("^Validation", 60).isEmpty(), "no validation question for a server that does not answer");
		xdotool("key", "Escape");
		Thread.sleep(2000);
		xdotool("key", "Escape");
		Thread.sleep(2000);
		assertFalse(Files.readString(repositories()).contains("<entry"), Files.readString(repositories()));
		assertFalse(Files.exists(dir.resolve("secure_storage"))
				&& Files.readString(dir.resolve("secure_storage")).contains("/bob/"));
	}

	/** Get Started, then the repository dialog's name, address, user and password, and OK. */
	private void addRepository(String url, String user, String password) throws Exception {
		xdotool("mousemove", "--window", window.split("\\s+")[0], "600", "342", "click", "1");
		assertFalse(await("^New repo", 30).isEmpty(), "Get Started opened no repository dialog");
		Thread.sleep(1000);
		xdotool("type", "--delay", "20", "test");
		xdotool("key", "Tab");
		xdotool("type", "--delay", "20", url);
		xdotool("key", "Tab");
		xdotool("type", "--delay", "20", user);
		xdotool("key", "Tab");
		xdotool("type", "--delay", "20", password);
		xdotool("key", "Return");
	}

	private Path repositories() {
		return dir.resolve("ws/.metadata/.plugins/com.ibm.rdm.repository.client/repositories.xml");
	}

	private String await(String name, int seconds) throws Exception {
		String found = "";
		for (long end = System.currentTimeMillis() + seconds * 1000L; found.isEmpty() && client.isAlive()
				&& System.currentTimeMillis() < end; Thread.sleep(1000)) {
			found = xdotool("search", "--name", name);
		}
		return found;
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
		if (ClientSignInTest.class.getClassLoader() instanceof URLClassLoader) {
			StringBuilder urls = new StringBuilder();
			for (URL url : ((URLClassLoader) ClientSignInTest.class.getClassLoader()).getURLs()) {
				urls.append(urls.length() == 0 ? "" : File.pathSeparator).append(url.getPath());
			}
			return urls.toString();
		}
		return System.getProperty("java.class.path");
	}
}
