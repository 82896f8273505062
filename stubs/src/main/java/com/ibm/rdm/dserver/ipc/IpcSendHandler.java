/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * A worker that sends one envelope from the master D-Server to the RDM server, then goes back to
 * the pool of idle workers; this build logs the envelope.
 */
package com.ibm.rdm.dserver.ipc;

import com.ibm.rdm.dserver.DServer;
import com.ibm.rdm.dserver.DsLog;
import com.ibm.rdm.dserver.bean.ds.DsMsgEnvelope;

public class IpcSendHandler {

	private final int index;

	IpcSendHandler(int index) {
		this.index = index;
	}

	public void process(DsMsgEnvelope envelope) {
		if (DsLog.logger != null)
			DsLog.logger.log("IpcSendHandler" + index + ": not sent (no network layer): " + envelope);
		DServer.idleIpcSendHandlerWorkers.add(this);
	}
}
