package com.ibm.rdm.ui.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.Socket;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop client as a user starts it: {@link ClientLauncher} from the build's class path, in
 * a new JVM, on a display (skipped without one).
 */
class ReqComposerApplicationTest {

	@TempDir
	static Path dir;

	private static Process client;
	private static Path pidFile;

	@BeforeAll
	static void startClient() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		client = launch("first.log").start();
		pidFile = dir.resolve("ws/.metadata/.plugins/com.ibm.rdm.ui.application/product.pid");
		long end = System.currentTimeMillis() + 180000;
		while (!(Files.isRegularFile(pidFile) && Files.size(pidFile) > 0) && client.isAlive()
				&& System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
	}

	@AfterAll
	static void stopClient() throws Exception {
		if (client != null)
			client.destroyForcibly().waitFor();
		// the plug-in bundles link to the build's files; the links go, the files stay
		try (Stream<Path> files = Files.walk(dir)) {
			for (Path link : (Iterable<Path>) files.filter(Files::isSymbolicLink)::iterator) {
				Files.delete(link);
			}
		}
	}

	@Test
	void startsWithItsCommandServiceAndTheRepositoryOfThisMachine() throws Exception {
		assertTrue(client.isAlive(), "client ended: " + log("first.log"));
		int port = Integer.parseInt(Files.readString(pidFile).trim());
		try (Socket socket = new Socket((String) null, port)) {
			assertTrue(socket.isConnected());
		}
		String repositories = Files.readString(dir.resolve("ws/.metadata/.plugins/com.ibm.rdm.repository.client/repositories.xml"));
		assertTrue(repositories.contains("url=\"http://localhost:9080/rm/\""), repositories);
		assertTrue(!log("first.log").contains("Not resolved"), log("first.log"));
	}

	@Test
	void secondLaunchHandsItsUriToTheRunningClientAndEnds() throws Exception {
		assertTrue(client.isAlive(), "client ended: " + log("first.log"));
		Process second = launch("second.log", ReqComposerApplication.URI_ARG, "rpc://localhost:9080/rm/resources/x").start();
		assertTrue(second.waitFor(120, TimeUnit.SECONDS), "second launch opened its own window");
		assertEquals(0, second.exitValue(), log("second.log"));
		assertTrue(client.isAlive());
	}

	private static ProcessBuilder launch(String log, String... args) {
		List<String> command = new ArrayList<String>(Arrays.asList(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath(),
				ClientLauncher.class.getName(), "-data", dir.resolve("ws").toString(), "-configuration",
				dir.resolve("cfg").toString()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve(log).toFile());
	}

	/** The class path this test runs on (Surefire's, or that of the runner's class loader). */
	private static String classPath() {
		String path = System.getProperty("surefire.test.class.path");
		if (path != null)
			return path;
		if (ReqComposerApplicationTest.class.getClassLoader() instanceof URLClassLoader) {
			StringBuilder urls = new StringBuilder();
			for (URL url : ((URLClassLoader) ReqComposerApplicationTest.class.getClassLoader()).getURLs()) {
				urls.append(urls.length() == 0 ? "" : File.pathSeparator).append(url.getPath());
			}
			return urls.toString();
		}
		return System.getProperty("java.class.path");
	}

	private static String log(String name) throws Exception {
		Path file = dir.resolve(name);
		return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
	}
}
