/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The address of the D-Server a message goes to or comes from.
 */
package com.ibm.rdm.dserver.bean.ds;

import java.io.Serializable;

public class DsMsgHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String dsHostname;
	private final String dsIpAddress;
	private final int httpPort;

	public DsMsgHeader(String dsHostname, String dsIpAddress, int httpPort) {
		this.dsHostname = dsHostname;
		this.dsIpAddress = dsIpAddress;
		this.httpPort = httpPort;
	}

	public String getDsHostname() {
		return dsHostname;
	}

	public String getDsIpAddress() {
		return dsIpAddress;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public String dbgString() {
		return "DsMsgHeader: " + toString();
	}

	public String toString() {
		return dsHostname + "/" + dsIpAddress + ":" + httpPort;
	}
}
