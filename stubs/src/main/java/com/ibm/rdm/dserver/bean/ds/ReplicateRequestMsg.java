/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The master's answer to a D-Server that asked for a file: the file, the status and the time to wait.
 */
package com.ibm.rdm.dserver.bean.ds;

public class ReplicateRequestMsg extends DsMsgBody {

	private static final long serialVersionUID = 1L;

	private final String data;
	private final int responseStatus;
	private final int waitTime;

	public ReplicateRequestMsg(String data, int responseStatus, int waitTime) {
		this.data = data;
		this.responseStatus = responseStatus;
		this.waitTime = waitTime;
	}

	public String getData() {
		return data;
	}

	public int getResponseStatus() {
		return responseStatus;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public String toString() {
		return "ReplicateRequestMsg " + data + " " + responseStatus + " " + waitTime;
	}
}
