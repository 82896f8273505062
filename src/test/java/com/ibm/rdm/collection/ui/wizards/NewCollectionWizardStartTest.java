package com.ibm.rdm.collection.ui.wizards;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.rdm.ui.application.StartedClient;

/**
 * A new collection from the desktop client's start (in a new JVM, on a display, with no
 * repository yet): the New button lists the collection wizard under the id the project
 * dashboard looks it up by; chosen, it first asks for a repository, and without one shows its
 * page (which can't finish without a project).
 */
class NewCollectionWizardStartTest {

	@TempDir
	Path dir;

	private StartedClient client;

	@Test
	void theNewButtonOpensTheCollectionWizard() throws Exception {
		client = new StartedClient(dir);
		// The client is created before the desktop check, so stopClient has a client to stop even
		// when the test is skipped.
		StartedClient.assumeDesktop();
		client.emptyRepositories();
		String window = client.startAndAwait("client.log", StartedClient.MAIN_WINDOW, 5000);

		// The New button is clicked at its position relative to the main window.
		StartedClient.xdotool("mousemove", "--window", window, "21", "38", "click", "1");
		assertFalse(client.await("Select a wizard", 30).isEmpty(), client.log("client.log"));
		StartedClient.xdotool("type", "--delay", "50", "Collection");
		// Gives the wizard list time to apply the typed filter before an entry is chosen.
		Thread.sleep(1000);
		// Down moves from the filter text to the first matching wizard, and Return starts it.
		StartedClient.xdotool("key", "Down", "Return");
		// With no repository, the wizard first opens the New Repository dialog.
		assertFalse(client.await("^New Repository ?$", 30).isEmpty(), client.log("client.log"));
		// Cancelling the repository dialog must still leave the wizard showing its own page.
		StartedClient.xdotool("key", "Escape");
		assertFalse(client.await("^New Collection ?$", 30).isEmpty(), client.log("client.log"));

		String log = client.platformLog();
		// no error entry (severity 4) from any plug-in
		assertFalse(Pattern.compile("!ENTRY \\S+ 4 ").matcher(log).find(), log);
	}

	@AfterEach
	void stopClient() throws Exception {
		client.stop();
	}
}
