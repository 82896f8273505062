package com.ibm.rdm.ui.application;

import static com.ibm.rdm.ui.application.StartedClient.xdotool;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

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

	private StartedClient client;
	private String window;

	@BeforeEach
	void startClient() throws Exception {
		client = new StartedClient(dir);
		StartedClient.assumeDesktop();
		StartedServer.get();
		client.emptyRepositories();
		Files.writeString(dir.resolve("master"), "master password of the test\n");
		window = client.startAndAwait("client.log", StartedClient.MAIN_WINDOW, 5000, "-eclipse.password",
				dir.resolve("master").toString(), "-eclipse.keyring", dir.resolve("secure_storage").toString());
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
		assertTrue(Files.exists(storage), client.log("client.log"));
		assertTrue(Files.readString(storage).contains("/alice/password="), Files.readString(storage));
		String repositories = Files.readString(client.repositories());
		assertTrue(repositories.contains("url=\"" + url + "\"") && repositories.contains("user=\"alice\""), repositories);
		// the server knew her: her licensed calls are refused by its licence check
		assertTrue(Files.readString(StartedServer.get().log()).contains("No client access licence is assigned to alice"));
	}

	@Test
	void wrongPasswordAndSilentServerAreRefused() throws Exception {
		addRepository(StartedServer.get().frontSide() + "/", "bob", "not bob's");
		assertFalse(client.await("^Validation", 60).isEmpty(), "no validation question after a wrong password");
		xdotool("key", "Escape");
		Thread.sleep(2000);
		// the dialog is back with its address selected: a server that does not answer
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		xdotool("type", "--delay", "20", "http://localhost:" + port + "/rm/");
		xdotool("key", "Return");
		assertFalse(client.await("^Validation", 60).isEmpty(), "no validation question for a server that does not answer");
		xdotool("key", "Escape");
		Thread.sleep(2000);
		xdotool("key", "Escape");
		Thread.sleep(2000);
		assertFalse(Files.readString(client.repositories()).contains("<entry"), Files.readString(client.repositories()));
		assertFalse(Files.exists(dir.resolve("secure_storage"))
				&& Files.readString(dir.resolve("secure_storage")).contains("/bob/"));
	}

	/** Get Started, then the repository dialog's name, address, user and password, and OK. */
	private void addRepository(String url, String user, String password) throws Exception {
		xdotool("mousemove", "--window", window, "600", "342", "click", "1");
		assertFalse(client.await("^New Repository ?$", 30).isEmpty(), "Get Started opened no repository dialog");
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

	@AfterEach
	void stopClient() throws Exception {
		client.stop();
	}
}
