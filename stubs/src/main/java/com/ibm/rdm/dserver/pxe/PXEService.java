/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The D-Server's PXE boot service; this build starts none and logs that.
 */
package com.ibm.rdm.dserver.pxe;

import com.ibm.rdm.dserver.DsConfig;
import com.ibm.rdm.dserver.DsLog;
import com.ibm.rdm.dserver.exception.DsException;

public class PXEService {

	public static synchronized void startPxeServer(DsConfig config) throws DsException {
		if (DsLog.logger != null)
			DsLog.logger.log("PXE service not started (no network layer)");
	}

	public static synchronized void stopPxeServer() {
	}
}
