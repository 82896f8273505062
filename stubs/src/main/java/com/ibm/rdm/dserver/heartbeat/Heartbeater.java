/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Sends the remote D-Server's heartbeat to the master once started; this build sends none.
 */
package com.ibm.rdm.dserver.heartbeat;

import com.ibm.rdm.dserver.StandInDaemon;

public class Heartbeater extends StandInDaemon {

	private boolean startHeartbeat;

	public Heartbeater() {
		super("Heartbeater");
		setDaemon(true);
	}

	public synchronized void setStartHeartbeat(boolean start) {
		startHeartbeat = start;
		note(start ? "heartbeat on (none sent: no network layer)" : "heartbeat off");
	}
}
