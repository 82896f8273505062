/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * A worker that sends the wake-on-LAN packet of a WakeOnLanMsg. It waits in the D-Server's queue
 * of idle workers and goes back to it after each message; this build sends no packet but logs it.
 */
package com.ibm.rdm.dserver;

import com.ibm.rdm.dserver.bean.ds.WakeOnLanMsg;

public class WolRequestHandler extends StandInDaemon {

	private final DsMQ idleWorkers;

	public WolRequestHandler(DServer dserver, DsMQ idleWorkers, int index) {
		super("WolRequestHandler" + index);
		this.idleWorkers = idleWorkers;
		idleWorkers.add(this);
	}

	public void process(WakeOnLanMsg msg) {
		note("wake-on-LAN not sent (no network layer): " + msg);
		idleWorkers.add(this);
	}
}
