/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Tells a D-Server to take work again.
 */
package com.ibm.rdm.dserver.bean.ds;

public class DServerEnableMsg extends DsMsgBody {

	private static final long serialVersionUID = 1L;

	public DServerEnableMsg() {
	}

	public String toString() {
		return "DServerEnableMsg";
	}
}
