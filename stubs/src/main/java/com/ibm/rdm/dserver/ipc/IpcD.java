/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The master D-Server's gateway to the RDM server: it takes the RDM server's commands and fills
 * the pool of IpcSendHandler workers that send envelopes back. This build sets up the pool and
 * logs what the workers are given.
 */
package com.ibm.rdm.dserver.ipc;

import com.ibm.rdm.dserver.DServer;
import com.ibm.rdm.dserver.DsMQ;
import com.ibm.rdm.dserver.StandInDaemon;
import com.ibm.rdm.dserver.exception.DsException;

public class IpcD extends StandInDaemon {

	private IpcD() {
		super("IpcD");
		setDaemon(true);
	}

	public static IpcD init(DsMQ uplinkQueue, DsMQ downlinkQueue) throws DsException {
		DServer.idleIpcSendHandlerWorkers = new DsMQ(DServer.IPC_SEND_HANDLER_THREAD_POOL_SIZE, "idleIpcSendHandlerWorkers");
		for (int i = 0; i < DServer.IPC_SEND_HANDLER_THREAD_POOL_SIZE; i++)
			DServer.idleIpcSendHandlerWorkers.add(new IpcSendHandler(i));
		IpcD gateway = new IpcD();
		gateway.start();
		return gateway;
	}
}
