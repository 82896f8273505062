/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * Would receive requests on the TFTP or MTFTP port and queue them for the transfer manager; this
 * build listens on no port.
 */
package com.ibm.rdm.dserver.mtftp;

import com.ibm.rdm.dserver.StandInDaemon;

import java.net.InetAddress;

public class PortListener extends StandInDaemon {

	public PortListener(int port, int xferType, TransMgr transMgr, InetAddress address) {
		super("PortListener " + port);
	}

	public void setInactive() {
		setActive(false);
	}

	/** Closes the socket. */
	public void Reset() {
		finalize();
	}

	public void destroy() {
		finalize();
	}
}
