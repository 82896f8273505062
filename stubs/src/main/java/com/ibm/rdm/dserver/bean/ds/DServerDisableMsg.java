/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Tells a D-Server to stop taking work.
 */
package com.ibm.rdm.dserver.bean.ds;

public class DServerDisableMsg extends DsMsgBody {

	private static final long serialVersionUID = 1L;

	public DServerDisableMsg() {
	}

	public String toString() {
		return "DServerDisableMsg";
	}
}
