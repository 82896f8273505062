/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Lets the remote D-Server's file server ask the master for files it lacks. This build cannot
 * reach the master, so each request is answered as a replication error (opcode 3).
 */
package com.ibm.rdm.dserver.mtftp.fs;

import com.ibm.rdm.dserver.DsMQ;
import com.ibm.rdm.dserver.bean.ds.DsMsgHeader;

public class FileServerSupport {

	public FileServerSupport(DsMQ uplinkQueue, DsMQ downlinkQueue, DsMsgHeader header) {
	}

	public FileServerResponse requestFile(int msgId, int requestType, String fileName) {
		return new FileServerResponse(msgId, 3, -1, 0);
	}
}
