/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The header of a message between a D-Server and a client machine: the client's address, MAC
 * address and transaction id, and the D-Server address it came in on.
 */
package com.ibm.rdm.dserver.bean.system;

import java.io.Serializable;

public class SysMsgHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String clientIpAddress;
	private final String clientMacAddress;
	private final String dsIpAddress;
	private final long srcXid;

	public SysMsgHeader(String clientIpAddress, String clientMacAddress, String dsIpAddress, long srcXid) {
		this.clientIpAddress = clientIpAddress;
		this.clientMacAddress = clientMacAddress;
		this.dsIpAddress = dsIpAddress;
		this.srcXid = srcXid;
	}

	public String getClientIpAddress() {
		return clientIpAddress;
	}

	public String getClientMacAddress() {
		return clientMacAddress;
	}

	public String getDsIpAddress() {
		return dsIpAddress;
	}

	public long getSrcXid() {
		return srcXid;
	}

	public String dbgString() {
		return "SysMsgHeader: " + toString();
	}

	public String toString() {
		return clientIpAddress + "/" + clientMacAddress + " xid=" + srcXid + " via " + dsIpAddress;
	}
}
