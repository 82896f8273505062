/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * One address of a D-Server machine with its subnet mask.
 */
package com.ibm.rdm.dserver.bean.ds;

import java.io.Serializable;

public class IpConfigBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String ipAddress;
	private final String subnetMask;

	public IpConfigBean(String ipAddress, String subnetMask) {
		this.ipAddress = ipAddress;
		this.subnetMask = subnetMask;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public String toString() {
		return ipAddress + "/" + subnetMask;
	}
}
