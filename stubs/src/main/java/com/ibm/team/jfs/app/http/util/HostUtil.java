/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): host helpers.
 */
package com.ibm.team.jfs.app.http.util;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;

public final class HostUtil {

	private HostUtil() {
	}

	/**
	 * The scheme, host and port of an absolute URI; the port is the scheme's default (80, 443)
	 * when the URI has none.
	 * @throws URISyntaxException when the URI can't be parsed or names no host
	 */
	public static HttpHost uriToHost(String uri) throws URISyntaxException {
		URI parsed = new URI(uri);
		if (parsed.getHost() == null) {
			throw new URISyntaxException(uri, "The URI names no host");
		}
		String scheme = parsed.getScheme() == null ? "http" : parsed.getScheme().toLowerCase();
		int port = parsed.getPort();
		if (port == -1) {
			port = "https".equals(scheme) ? 443 : 80;
		}
		return new HttpHost(parsed.getHost(), port, scheme);
	}
}
