/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * HTTP transfers between D-Servers. This build has no network layer: a request fails with a
 * ConnectException and a download with a DsException, which the D-Server handles as an
 * unreachable peer and a failed replication.
 */
package com.ibm.rdm.dserver.http;

import com.ibm.rdm.dserver.exception.DsException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;

public class HttpUtils {

	/** Would send the request text to the D-Server at host:port. */
	public static void sendHttpRequest(String host, int port, String request) throws IOException {
		throw new ConnectException("no D-Server network layer in this build: request to " + host + ":" + port + " not sent");
	}

	/** Would download the URL into the local file. */
	public static void getURL(String url, String localFileName) throws FileNotFoundException, DsException {
		throw new DsException("no D-Server network layer in this build: " + url + " not downloaded");
	}
}
