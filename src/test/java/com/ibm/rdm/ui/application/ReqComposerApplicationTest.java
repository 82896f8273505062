/*
 * Starts one client process for the whole class through StartedClient, in a static temporary
 * folder, and skips everything without DISPLAY. startClient waits for the client to write
 * product.pid into its workspace. The first test reads a port from that file and connects to it.
 * The second test starts another client with URI_ARG and expects that process to end with code 0
 * while the first keeps running. stopClient ends the process and removes the symbolic links left
 * in the folder.
 */
package com.ibm.rdm.ui.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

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

	private static StartedClient started;
	private static Path pidFile;

	@BeforeAll
	static void startClient() throws Exception {
		started = new StartedClient(dir);
		// The StartedClient is made before this assumption, so that stopClient, which JUnit still
		// runs after @BeforeAll is skipped, finds an object whose stop does nothing without a
		// process.
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		started.start("first.log");
		pidFile = started.workspace().resolve(".metadata/.plugins/com.ibm.rdm.ui.application/product.pid");
		long end = System.currentTimeMillis() + 180000;
		// The loop ends at the first of three events: the pid file exists and is non-empty, the
		// process ends, or 180 000 ms pass. It never fails by itself, because the tests check
		// isAlive.
		while (!(Files.isRegularFile(pidFile) && Files.size(pidFile) > 0) && started.process().isAlive()
				&& System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
	}

	@AfterAll
	static void stopClient() throws Exception {
		started.stop();
	}

	@Test
	void startsWithItsCommandServiceAndTheRepositoryOfThisMachine() throws Exception {
		assertTrue(started.process().isAlive(), "client ended: " + started.log("first.log"));
		// The pid file holds a port number, read after trimming its line end.
		int port = Integer.parseInt(Files.readString(pidFile).trim());
		// A null host name connects to the loopback address, so this reaches the command service
		// on this machine.
		try (Socket socket = new Socket((String) null, port)) {
			assertTrue(socket.isConnected());
		}
		String repositories = Files.readString(started.repositories());
		assertTrue(repositories.contains("url=\"http://localhost:9080/rm/\""), repositories);
		assertTrue(!started.log("first.log").contains("Not resolved"), started.log("first.log"));
	}

	@Test
	void secondLaunchHandsItsUriToTheRunningClientAndEnds() throws Exception {
		assertTrue(started.process().isAlive(), "client ended: " + started.log("first.log"));
		// The second launch uses the same -data and -configuration folders as the first. It must
		// end within 120 seconds, with exit code 0, while the first client stays alive.
		Process second = started.launch("second.log", ReqComposerApplication.URI_ARG, "rpc://localhost:9080/rm/resources/x").start();
		assertTrue(second.waitFor(120, TimeUnit.SECONDS), "second launch opened its own window");
		assertEquals(0, second.exitValue(), started.log("second.log"));
		assertTrue(started.process().isAlive());
	}
}
