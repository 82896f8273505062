/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Tells a D-Server to shut down.
 */
package com.ibm.rdm.dserver.bean.ds;

public class DServerShutdownMsg extends DsMsgBody {

	private static final long serialVersionUID = 1L;

	public DServerShutdownMsg() {
	}

	public String toString() {
		return "DServerShutdownMsg";
	}
}
