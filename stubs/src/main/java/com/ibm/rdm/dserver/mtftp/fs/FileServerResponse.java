/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * The master's answer to a remote D-Server's request for a file: message id, opcode, status and
 * the time to wait.
 */
package com.ibm.rdm.dserver.mtftp.fs;

public class FileServerResponse {

	private final int msgId;
	private final int opcode;
	private final int responseStatus;
	private final int waitTime;

	public FileServerResponse(int msgId, int opcode, int responseStatus, int waitTime) {
		this.msgId = msgId;
		this.opcode = opcode;
		this.responseStatus = responseStatus;
		this.waitTime = waitTime;
	}

	public int getMsgId() { return msgId; }
	public int getOpcode() { return opcode; }
	public int getResponseStatus() { return responseStatus; }
	public int getWaitTime() { return waitTime; }
}
