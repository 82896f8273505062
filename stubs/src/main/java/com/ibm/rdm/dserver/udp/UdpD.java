/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The D-Server's UDP daemon for the agents of client machines on one local address; it also
 * keeps the trace of the last transaction id answered to each client, which ClientTraceCleaner
 * ages out. This build binds no socket and sends no datagram.
 */
package com.ibm.rdm.dserver.udp;

import com.ibm.rdm.dserver.DsMQ;
import com.ibm.rdm.dserver.StandInDaemon;
import com.ibm.rdm.dserver.bean.ds.DsMsgHeader;
import com.ibm.rdm.dserver.bean.system.SysMsgBody;
import com.ibm.rdm.dserver.bean.system.SysMsgHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UdpD extends StandInDaemon {

	/** Client MAC address to { transaction id, time it was answered }. */
	static final Map clientTrace = new HashMap();

	private String ipAddress;
	private int port;

	public UdpD(String ipAddress, int port, DsMQ uplinkQueue, DsMQ downlinkQueue, DsMsgHeader header) throws SocketException {
		super("UdpD " + ipAddress);
		this.ipAddress = ipAddress;
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void bindIp(String ipAddress, int port) throws SocketException {
		this.ipAddress = ipAddress;
		this.port = port;
		note("rebound to " + ipAddress + ":" + port);
	}

	/** The datagram that carries the header and body to the client at ip:port. */
	public static DatagramPacket prepareDatagramPacketForClient(String clientIp, int port, SysMsgHeader header, SysMsgBody body)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(header);
		out.writeObject(body);
		out.close();
		byte[] data = bytes.toByteArray();
		return new DatagramPacket(data, data.length, InetAddress.getByName(clientIp), port);
	}

	public static void logClientTrace(String clientMac, long xid, DatagramPacket packet) {
		synchronized (clientTrace) {
			clientTrace.put(clientMac, new long[] { xid, System.currentTimeMillis() });
		}
	}

	/** Removes the trace entries answered before the given time. */
	static void removeClientTraceBefore(long time) {
		synchronized (clientTrace) {
			for (Iterator it = clientTrace.values().iterator(); it.hasNext();)
				if (((long[]) it.next())[1] < time)
					it.remove();
		}
	}

	public void sendToClient(DatagramPacket packet, String clientIp) throws IOException {
		note("datagram of " + packet.getLength() + " bytes to " + clientIp + " not sent (no network layer)");
	}
}
