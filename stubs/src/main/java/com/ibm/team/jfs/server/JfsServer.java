/*
 * Stand-in for the storage/foundation server (the Jazz Team Server the application calls): serves
 * it in this process, as a context at the path of its base URL (the application's serverBaseUrl)
 * in the start's servlet container, with its directory read from a data folder. It answers the
 * root services and discovery documents, the OAuth dance, users, project areas, process security
 * reports, licences (always refused), resource storage with revisions, SPARQL queries over the
 * stored RDF, a full-text search of what it stores, and the revision history of resources. What
 * it stores is kept while it runs.
 */
package com.ibm.team.jfs.server;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class JfsServer {

	private JfsServer() {
	}

	/**
	 * The server's context, to be served on the host and port of its base URL.
	 * @param baseUrl the server's URL, e.g. http://localhost:9080/jazz
	 * @param dataFolder the folder of its users, project areas, consumers and settings
	 */
	public static ServletContextHandler context(URI baseUrl, File dataFolder) throws IOException {
		String base = baseUrl.toString();
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		JfsDirectory directory = new JfsDirectory(dataFolder);
		ServletContextHandler handler = new ServletContextHandler();
		String path = baseUrl.getPath();
		handler.setContextPath(path == null || path.length() == 0 ? "/" : path);
		handler.addServlet(new ServletHolder(new JfsServlet(base, directory, new JfsOAuth(directory), new JfsStorage(base + "/storage"))), "/*");
		return handler;
	}
}
