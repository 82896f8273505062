/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * Sends the packets of one transfer to a client. This build opens no socket: GetDatagramSocket and
 * GetMulticastSocket give null, and Send only logs.
 */
package com.ibm.rdm.dserver.mtftp;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class Network {

	private final InetAddress address;
	private final int port;

	public Network(DatagramSocket socket, InetAddress address, int port, boolean keepOpen) {
		this.address = address;
		this.port = port;
	}

	public static DatagramSocket GetDatagramSocket(InetAddress localAddress) {
		return null;
	}

	public static DatagramSocket GetMulticastSocket(InetAddress localAddress) {
		return null;
	}

	public void Send(byte[] data) {
		if (MtftpServer.log != null)
			MtftpServer.log.displayln("not sent (no network layer): " + data.length + " bytes to " + address + ":" + port);
	}

	public void Reset() {
	}
}
