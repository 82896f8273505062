package com.ibm.rdm.ui.application;

import static com.ibm.rdm.ui.application.StartedClient.xdotool;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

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
 * keep nothing. Signed in, alice reaches her project and her dashboard from the dashboard button,
 * and New > Requirement goes as far as the server's licence refusal.
 */
class ClientSignInTest {

	@TempDir
	Path dir;

	private StartedClient client;
	private String window;

	@BeforeEach
	void startClient() throws Exception {
		client = new StartedClient(dir);
		// Checked after the client object is made, so stopClient has a client to stop even when
		// the test is skipped.
		StartedClient.assumeDesktop();
		StartedServer.get();
		client.emptyRepositories();
		// The master password file lets the secure storage open without a prompt.
		Files.writeString(dir.resolve("master"), "master password of the test\n");
		window = client.startAndAwait("client.log", StartedClient.MAIN_WINDOW, 5000, "-eclipse.password",
				dir.resolve("master").toString(), "-eclipse.keyring", dir.resolve("secure_storage").toString());
	}

	@Test
	void aliceSignsInFromGetStarted() throws Exception {
		String url = aliceSignsIn();
		Path storage = dir.resolve("secure_storage");
		// On failure, the message shows the storage's text.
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
		// The port is taken from a socket that is closed right away, so nothing listens on it when
		// the client connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		xdotool("type", "--delay", "20", "http://localhost:" + port + "/rm/");
		xdotool("key", "Return");
		assertFalse(client.await("^Validation", 60).isEmpty(), "no validation question for a server that does not answer");
		xdotool("key", "Escape");
		Thread.sleep(2000);
		// The second Escape closes the repository dialog itself.
		xdotool("key", "Escape");
		Thread.sleep(2000);
		assertFalse(Files.readString(client.repositories()).contains("<entry"), Files.readString(client.repositories()));
		// Either no storage file exists, or it holds no entry for bob.
		assertFalse(Files.exists(dir.resolve("secure_storage"))
				&& Files.readString(dir.resolve("secure_storage")).contains("/bob/"));
	}

	/**
	 * The dashboard button at the left of the editors' tab row opens its menu, which lists her
	 * project (whose dashboard the licence check refuses her) and her dashboard (My Dashboard, which
	 * reports the same refusal); she leaves through File > Exit with the reopen list filled.
	 */
	@Test
	void theDashboardButtonListsHerProjectAndOpensHerDashboard() throws Exception {
		String url = aliceSignsIn();
		openDashboardMenu();
		// Screen positions depend on the client's layout on the test display.
		xdotool("mousemove", "52", "208", "click", "1");
		assertFalse(client.await("^Repository Connection Failed", 60).isEmpty(), "the menu listed no project");
		xdotool("key", "Escape");
		Thread.sleep(2000);
		openDashboardMenu();
		xdotool("mousemove", "150", "175", "click", "1");
		assertFalse(client.await("^Repository Connection Failed", 60).isEmpty(), "the menu opened no dashboard");
		xdotool("key", "Return");
		Thread.sleep(2000);
		// the File menu keeps Exit last however often it is opened
		xdotool("mousemove", "--window", window, "18", "12", "click", "1");
		Thread.sleep(1000);
		xdotool("key", "Escape");
		client.exitThroughFileMenu(window);
		String workbench = Files.readString(client.workbench());
		// The workbench state holds XML escaped inside XML, so the editor element appears with
		// &lt; and &quot;; the URL is quoted so that its dots match only themselves.
		assertTrue(Pattern.compile("&lt;editor id=&quot;com.ibm.rdm.ui.explorer.userdashboard.UserDashboard&quot;[^>]* tooltip=&quot;"
				+ Pattern.quote(url) + "&quot;>").matcher(workbench).find(), workbench);
	}

	/**
	 * New > Requirement offers the projects she may create in: the server's answer for the sample
	 * project is the licence check's refusal, so Project Selection leaves it out and nothing can be
	 * chosen (the repository's first child, which it would be, is not there).
	 */
	@Test
	void newRequirementLeavesOutTheProjectTheLicenceCheckRefuses() throws Exception {
		aliceSignsIn();
		xdotool("mousemove", "--window", window, "44", "40", "click", "1");
		Thread.sleep(2000);
		xdotool("mousemove", "130", "195", "click", "1");
		assertFalse(client.await("^New Requirement", 30).isEmpty(), "no New Requirement wizard");
		Thread.sleep(3000);
		xdotool("mousemove", "783", "211", "click", "1");
		assertFalse(client.await("^Project Selection", 30).isEmpty(), "no Project Selection");
		// Gives the project list time to fill before the keys are pressed.
		Thread.sleep(10000);
		xdotool("key", "Right");
		Thread.sleep(1000);
		xdotool("key", "Down", "Return");
		Thread.sleep(2000);
		// The dialog is still visible, which means Return chose no project.
		assertFalse(xdotool("search", "--onlyvisible", "--name", "^Project Selection").isEmpty(), "a project was chosen");
		// The platform log must show no process-security failure.
		assertFalse(client.platformLog().contains("process-security"), client.platformLog());
	}

	/** Alice signs in from Get Started: the repository's address, once her password is kept. */
	private String aliceSignsIn() throws Exception {
		String url = StartedServer.get().frontSide() + "/";
		addRepository(url, "alice", "alice");
		// her password is kept in the secure storage, under the repository's address
		Path storage = dir.resolve("secure_storage");
		// Polls once a second, for up to 60 s, until the storage holds her password.
		for (long end = System.currentTimeMillis() + 60000; !(Files.exists(storage)
				&& Files.readString(storage).contains("/alice/password=")) && System.currentTimeMillis() < end; Thread.sleep(1000)) {
		}
		// On failure, the message shows the client's log.
		assertTrue(Files.exists(storage), client.log("client.log"));
		Thread.sleep(3000);
		return url;
	}

	/** Presses the dashboard button and waits for its menu's entries. */
	private void openDashboardMenu() throws Exception {
		xdotool("mousemove", "--window", window, "40", "72", "click", "1");
		Thread.sleep(5000);
	}

	/** Get Started, then the repository dialog's name, address, user and password, and OK. */
	private void addRepository(String url, String user, String password) throws Exception {
		// the dashboard may still be laying out when its window shows: click again until the dialog opens
		String dialog = "";
		// Up to three clicks, each followed by a wait of up to 15 s for the dialog.
		for (int click = 0; click < 3 && dialog.isEmpty(); click++) {
			xdotool("mousemove", "--window", window, "600", "342", "click", "1");
			dialog = client.await("^New Repository ?$", 15);
		}
		assertFalse(dialog.isEmpty(), "Get Started opened no repository dialog");
		Thread.sleep(1000);
		// The fields come in the order name, address, user, password, and Tab moves to the next.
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
		// Runs after every test, skipped ones included, so no client JVM is left running.
		client.stop();
	}
}
