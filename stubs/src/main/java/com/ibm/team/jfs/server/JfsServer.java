/*
 * Stand-in for the storage/foundation server (the Jazz Team Server the application calls): starts
 * it in this process on the host, port and context path of its base URL (the application's
 * serverBaseUrl), with its directory read from a data folder. It answers the root services and
 * discovery documents, the OAuth dance, users, project areas, process security reports, licences
 * (always refused), resource storage with revisions, SPARQL queries over the stored RDF, a
 * full-text search of what it stores, and the revision history of resources. What it stores is
 * kept while it runs.
 */
package com.ibm.team.jfs.server;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class JfsServer {

	private JfsServer() {
	}

	/**
	 * Starts the server and returns once it answers.
	 * @param baseUrl the server's URL, e.g. http://localhost:9081/jts
	 * @param dataFolder the folder of its users, project areas, consumers and settings
	 */
	public static Server start(URI baseUrl, File dataFolder) throws Exception {
		String base = baseUrl.toString();
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		JfsDirectory directory = new JfsDirectory(dataFolder);
		int port = baseUrl.getPort() != -1 ? baseUrl.getPort() : ("https".equals(baseUrl.getScheme()) ? 443 : 80);
		Server server = new Server(new InetSocketAddress(baseUrl.getHost(), port));
		ServletContextHandler handler = new ServletContextHandler();
		String path = baseUrl.getPath();
		handler.setContextPath(path == null || path.length() == 0 ? "/" : path);
		handler.addServlet(new ServletHolder(new JfsServlet(base, directory, new JfsOAuth(directory), new JfsStorage(base + "/storage"))), "/*");
		server.setHandler(handler);
		try {
			server.start();
		} catch (IOException e) {
			server.stop();
			throw e;
		}
		return server;
	}
}
