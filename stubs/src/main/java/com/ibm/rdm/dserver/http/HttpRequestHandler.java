/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * A worker that answers one HTTP request of the D-Server from its document root. It waits in the
 * queue of idle workers; in this build no request comes.
 */
package com.ibm.rdm.dserver.http;

import com.ibm.rdm.dserver.DsMQ;
import com.ibm.rdm.dserver.StandInDaemon;

import java.io.File;

public class HttpRequestHandler extends StandInDaemon {

	public HttpRequestHandler(File documentRoot, String defaultFile, DsMQ uplinkQueue, DsMQ downlinkQueue, boolean masterDs,
			DsMQ idleWorkers, int index) {
		super("HttpRequestHandler" + index);
		setDaemon(true);
		idleWorkers.add(this);
	}
}
