/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Asks a D-Server to wake a machine: its MAC address, and the broadcast address and subnet mask
 * the magic packet is sent to.
 */
package com.ibm.rdm.dserver.bean.ds;

public class WakeOnLanMsg extends DsMsgBody {

	private static final long serialVersionUID = 1L;

	private final String macAddress;
	private final String broadcastAddress;
	private final String subnetMask;

	public WakeOnLanMsg(String macAddress, String broadcastAddress, String subnetMask) {
		this.macAddress = macAddress;
		this.broadcastAddress = broadcastAddress;
		this.subnetMask = subnetMask;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getBroadcastAddress() {
		return broadcastAddress;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public String toString() {
		return "WakeOnLan " + macAddress + " via " + broadcastAddress + "/" + subnetMask;
	}
}
