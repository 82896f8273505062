/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * A D-Server's answer to a ReplicateMsg, with its status.
 */
package com.ibm.rdm.dserver.bean.ds;

public class ReplicateAckMsg extends DsMsgBody {

	private static final long serialVersionUID = 1L;

	private final String fileName;
	private final int status;

	public ReplicateAckMsg(String fileName, int status) {
		this.fileName = fileName;
		this.status = status;
	}

	public String getFileName() {
		return fileName;
	}

	public int getStatus() {
		return status;
	}

	public String toString() {
		return "ReplicateAckMsg " + fileName + " " + status;
	}
}
