/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the host's HTTP client, an
 * Apache HttpClient whose connections are pooled for use from many threads. The pool is made on
 * first use, so connection-manager settings put into getParams() before then take effect.
 */
package com.ibm.team.jfs.app.http.client;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public class JazzHttpClient extends DefaultHttpClient {

	public JazzHttpClient() {
		super();
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		return new ThreadSafeClientConnManager(getParams(), SchemeRegistryFactory.createDefault());
	}

	/** A new context for one exchange (or a series sharing cookies and authentication state). */
	public HttpContext createDefaultHttpContext() {
		return createHttpContext();
	}
}
