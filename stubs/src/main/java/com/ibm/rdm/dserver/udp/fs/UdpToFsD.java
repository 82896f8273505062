/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The remote D-Server's UDP daemon that passes file requests of client machines to the master;
 * this build binds no socket.
 */
package com.ibm.rdm.dserver.udp.fs;

import com.ibm.rdm.dserver.DsMQ;
import com.ibm.rdm.dserver.StandInDaemon;
import com.ibm.rdm.dserver.bean.ds.DsMsgHeader;

import java.net.SocketException;

public class UdpToFsD extends StandInDaemon {

	public UdpToFsD(String ipAddress, int clientPort, int serverPort, DsMQ uplinkQueue, DsMQ downlinkQueue, DsMsgHeader header)
			throws SocketException {
		super("UdpToFsD " + ipAddress);
	}

	public void bindIp(String ipAddress, int clientPort, int serverPort) throws SocketException {
		note("rebound to " + ipAddress + ":" + clientPort + "/" + serverPort);
	}
}
