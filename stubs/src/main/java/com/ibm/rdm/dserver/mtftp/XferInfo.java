/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * A received request, queued for the transfer manager: the datagram, the transfer type and the
 * local address it came in on.
 */
package com.ibm.rdm.dserver.mtftp;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class XferInfo {

	private final DatagramPacket packet;
	private final int xferType;
	private final InetAddress netInterface;

	public XferInfo(DatagramPacket packet, int xferType, InetAddress netInterface) {
		this.packet = packet;
		this.xferType = xferType;
		this.netInterface = netInterface;
	}

	public DatagramPacket getPacket() { return packet; }
	public int getXferType() { return xferType; }
	public InetAddress getNetInterface() { return netInterface; }
}
