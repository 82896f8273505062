package com.ibm.rdm.fronting.server.services.migration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

/**
 * Base of the clients that talk to a Rational server over HTTP: it keeps the server URL and the
 * credentials of the signed-in user; subclasses do the requests. A request returns a map of the
 * response headers (name to list of values) plus the entries jrs_responseCode (Integer) and
 * jrs_responseMessage (the body).
 */
public abstract class RationalHttpClient {

	/** The server's base URL (scheme, host, port and context root); requests are relative to it. */
	protected URL serverURL;

	protected String username;

	protected String password;

	/**
	 * Leaves serverURL null until setServerURL is called.
	 */
	protected RationalHttpClient() {
	}

	public RationalHttpClient(String url) throws MalformedURLException {
		// Only one trailing slash is removed, so "a//" becomes "a/".
		this.serverURL = new URL(stripTrailingSlash(url));
	}

	public RationalHttpClient(String scheme, String host, int port, String path) throws MalformedURLException {
		this.serverURL = new URL(scheme, host, port, stripTrailingSlash(path));
	}

	private static String stripTrailingSlash(String url) {
		if (url != null && url.endsWith("/")) { //$NON-NLS-1$
			return url.substring(0, url.length() - 1);
		}
		return url;
	}

	public URL getServerURL() {
		return serverURL;
	}

	/**
	 * Stores the URL as given; unlike the constructors, it does not strip a trailing slash.
	 */
	public void setServerURL(URL serverURL) {
		this.serverURL = serverURL;
	}

	public String getUsername() {
		return username;
	}

	/** GETs the path (relative to the server URL, or absolute on its host). */
	public abstract Map<String, Object> httpGet(String path) throws ProtocolException, IOException, SocketTimeoutException;

	/** PUTs the data to the path. */
	@SuppressWarnings("rawtypes")
	public abstract Map httpPut(String path, String data) throws ProtocolException, IOException, SocketTimeoutException;

	/** DELETEs the path. */
	public abstract Map<String, Object> httpDelete(String path) throws IOException;
}
