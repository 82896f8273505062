/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * A D-Server's answer to a DsConfigChangeMsg, with its status.
 */
package com.ibm.rdm.dserver.bean.ds;

public class DsConfigChangeAckMsg extends DsMsgBody {

	private static final long serialVersionUID = 1L;

	private final int status;

	public DsConfigChangeAckMsg(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public String toString() {
		return "DsConfigChangeAckMsg " + status;
	}
}
