package com.ibm.rdm.ui.explorer.userdashboard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.rdm.ui.application.StartedClient;

/**
 * The user's dashboard as a user meets it: the desktop client started from the build's class
 * path (in a new JVM, on a display) with no repository yet opens it; the user leaves through
 * File > Exit (xdotool) and the saved workbench holds it.
 */
class UserDashboardTest {

	@TempDir
	Path dir;

	private StartedClient client;

	@Test
	void firstStartWithoutRepositoryShowsTheDashboard() throws Exception {
		// Created before the assumption so that @AfterEach, which still runs when the test is
		// skipped, has a client to stop.
		client = new StartedClient(dir);
		StartedClient.assumeDesktop();
		// With no repository, the first start opens the user's dashboard.
		client.emptyRepositories();
		// Five seconds for the dashboard to be made before File > Exit saves the workbench.
		client.exitThroughFileMenu(client.startAndAwait("client.log", StartedClient.MAIN_WINDOW, 5000));

		String workbench = Files.readString(client.workbench());
		// the editor's saved state; its label only where the dashboard was made (not an error part)
		assertTrue(workbench.contains("editor id=&quot;" + UserDashboard.ID + "&quot;"), workbench);
		// The message is the client's output, where a failure to make the dashboard shows.
		assertTrue(workbench.contains("label=\"My Dashboard\""), client.log("client.log"));
	}

	@AfterEach
	void stopClient() throws Exception {
		client.stop();
	}
}
