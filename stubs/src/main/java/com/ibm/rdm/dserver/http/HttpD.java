/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The D-Server's HTTP listener, which hands requests to the HttpRequestHandler workers; this build
 * listens on no port.
 */
package com.ibm.rdm.dserver.http;

import com.ibm.rdm.dserver.DsMQ;
import com.ibm.rdm.dserver.StandInDaemon;

import java.io.IOException;

public class HttpD extends StandInDaemon {

	public HttpD(DsMQ uplinkQueue, DsMQ downlinkQueue) throws IOException {
		super("HttpD");
	}

	/** Closes the listening socket so that a new HttpD can take the new address or port. */
	public void resetSocket() throws IOException {
		finalize();
	}
}
