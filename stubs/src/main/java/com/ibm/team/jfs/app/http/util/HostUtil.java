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

	/**
	 * The scheme, host and port of an absolute URI (see {@link #uriToHost(String)}).
	 * @throws IllegalArgumentException when the URI names no host
	 */
	public static HttpHost uriToHost(URI uri) {
		try {
			return uriToHost(uri.toString());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * The absolute URI of a request URI sent to the host: an absolute request URI stays as it is,
	 * a path is put after the host's scheme, name and port (the port left out when it is the
	 * scheme's default).
	 */
	public static URI hostToUri(HttpHost host, String requestUri) throws URISyntaxException {
		return hostToUri(host, requestUri, false);
	}

	/**
	 * @param normalizeHost whether the host name is written in lower case
	 */
	public static URI hostToUri(HttpHost host, String requestUri, boolean normalizeHost) throws URISyntaxException {
		URI uri = new URI(requestUri);
		if (uri.isAbsolute()) {
			return uri;
		}
		String scheme = host.getSchemeName() == null ? "http" : host.getSchemeName().toLowerCase();
		String name = normalizeHost ? host.getHostName().toLowerCase() : host.getHostName();
		int port = host.getPort();
		StringBuilder text = new StringBuilder(scheme).append("://").append(name);
		if (port != -1 && port != defaultPort(scheme)) {
			text.append(':').append(port);
		}
		if (!requestUri.startsWith("/")) {
			text.append('/');
		}
		text.append(requestUri);
		return new URI(text.toString());
	}

	/**
	 * Whether two URIs have the same scheme, host (ignoring case) and port (a missing port being
	 * the scheme's default).
	 */
	public static boolean authorityEquivalent(URI uri1, URI uri2) {
		String scheme1 = uri1.getScheme() == null ? "" : uri1.getScheme().toLowerCase();
		String scheme2 = uri2.getScheme() == null ? "" : uri2.getScheme().toLowerCase();
		if (!scheme1.equals(scheme2)) {
			return false;
		}
		if (uri1.getHost() == null ? uri2.getHost() != null : !uri1.getHost().equalsIgnoreCase(uri2.getHost())) {
			return false;
		}
		int port1 = uri1.getPort() == -1 ? defaultPort(scheme1) : uri1.getPort();
		int port2 = uri2.getPort() == -1 ? defaultPort(scheme2) : uri2.getPort();
		return port1 == port2;
	}

	/** The same as {@link #authorityEquivalent(URI, URI)}. */
	public static boolean authorityEquiv(URI uri1, URI uri2) {
		return authorityEquivalent(uri1, uri2);
	}

	private static int defaultPort(String scheme) {
		return "https".equals(scheme) ? 443 : ("http".equals(scheme) ? 80 : -1);
	}
}
