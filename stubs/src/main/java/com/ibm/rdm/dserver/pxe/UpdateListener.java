/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Listens for PXE configuration updates on a TCP port; this build opens no port.
 */
package com.ibm.rdm.dserver.pxe;

import com.ibm.rdm.dserver.StandInDaemon;

public class UpdateListener extends StandInDaemon {

	public UpdateListener(int port) {
		super("UpdateListener " + port);
		setDaemon(true);
	}
}
