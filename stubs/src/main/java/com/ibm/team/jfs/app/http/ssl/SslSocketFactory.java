/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the TLS socket factory of
 * outgoing connections, using the JVM's default SSL context (its trust store decides which
 * servers are trusted).
 */
package com.ibm.team.jfs.app.http.ssl;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

public class SslSocketFactory extends SSLSocketFactory {

	public SslSocketFactory(HttpParams params) {
		super(defaultContext());
	}

	private static SSLContext defaultContext() {
		try {
			return SSLContext.getDefault();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
