package com.ibm.rdm.repository.client;

import com.ibm.rdm.fronting.server.start.StartedServer;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.internal.security.auth.AuthPlugin;

/**
 * For tests: the desktop client's repository client pointed at the started server, the way the
 * client's repository list holds it (a repository made by the client's factory, its password set,
 * added to the list). The factory reads stored passwords from the platform's secure storage,
 * which a plain JVM lacks; the platform runs (its secure storage in a temporary keyring) while a
 * repository is made.
 */
public final class StartedServerClient {

	/** The name of the started server's sample project area. */
	public static final String PROJECT = "Sample";

	/**
	 * Made once and shared by every test in the JVM; synchronized repository() guards it.
	 */
	private static Repository repository;

	private StartedServerClient() {
	}

	/** The repository of the started server, signed in as alice. */
	public static synchronized Repository repository() throws Exception {
		if (repository == null) {
			// The trailing slash makes relative URLs such as "folders" resolve under the front
			// side's path instead of replacing its last segment.
			repository = repository("Started", new URL(StartedServer.get().frontSide() + "/"), "alice", "alice");
		}
		return repository;
	}

	/** A repository at the URL for the user with the password, added to the client's list. */
	public static Repository repository(String name, URL url, String user, String password) throws Exception {
		// The platform is started only if nothing else has started it, and only a call that
		// started it shuts it down in finally.
		boolean start = !EclipseStarter.isRunning();
		if (start) {
			// A fresh temporary directory for each start, so configuration, workspace and keyring
			// carry nothing over from an earlier run.
			Path home = Files.createTempDirectory("client-platform");
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("osgi.configuration.area", home.resolve("configuration").toUri().toString());
			properties.put("osgi.instance.area", home.resolve("workspace").toUri().toString());
			EclipseStarter.setInitialProperties(properties);
			// The auth plugin is started on the bundle context the platform returns, so secure
			// storage uses the keyring in the temporary directory.
			new AuthPlugin().start(EclipseStarter.startup(new String[] { "-eclipse.keyring", home.resolve("keyring").toString() }, null));
		}
		try {
			Repository made = Factory.createRepository(name, user, url);
			made.setPassword(password);
			// Added to the list so the client maps URLs under this address to this repository and
			// its credentials.
			RepositoryList.getInstance().addRepository(made, false);
			return made;
		} finally {
			if (start) {
				EclipseStarter.shutdown();
			}
		}
	}

	/** The sample project as the client knows it. */
	public static Project project() throws Exception {
		return repository().getProject(PROJECT);
	}

	/** Posts RDF/XML of a new artifact of the type (its URI) to the project's resources; its URL. */
	public static URL create(String type, String title) throws Exception {
		// The new artifact's parent is the root folder of the started server's project area.
		String rdf = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/terms/\""
				+ " xmlns:nav=\"http://com.ibm.rdm/navigation#\"><rdf:Description rdf:about=\"\"><rdf:type rdf:resource=\"" + type
				+ "\"/><dc:title>" + title + "</dc:title><nav:parent rdf:resource=\""
				+ StartedServer.get().url("folders/" + StartedServer.PROJECT_AREA_ID) + "\"/></rdf:Description></rdf:RDF>";
		// Posted with the project's name as its context, so the server files the artifact in that
		// project.
		return RepositoryClient.INSTANCE.postToCollection(new URL(repository().getJFSRepository().getResourcesUrl()),
				"application/rdf+xml", new ByteArrayInputStream(rdf.getBytes(StandardCharsets.UTF_8)), PROJECT, null, null);
	}
}
