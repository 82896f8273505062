/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Gives a D-Server new settings.
 */
package com.ibm.rdm.dserver.bean.ds;

public class DsConfigChangeMsg extends DsMsgBody {

	private static final long serialVersionUID = 1L;

	private final DsConfigBean dsConfigBean;

	public DsConfigChangeMsg(DsConfigBean dsConfigBean) {
		this.dsConfigBean = dsConfigBean;
	}

	public DsConfigBean getDsConfigBean() {
		return dsConfigBean;
	}

	public String toString() {
		return "DsConfigChangeMsg " + dsConfigBean;
	}
}
