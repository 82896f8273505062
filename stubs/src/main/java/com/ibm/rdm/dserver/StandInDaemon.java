/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Base of the stand-in daemons: a thread that runs until it is finalized, keeping the active flag
 * the D-Server sets, and that opens no socket. What reaches it is written to the D-Server log.
 */
package com.ibm.rdm.dserver;

public abstract class StandInDaemon extends Thread {

	private boolean active = true;
	private boolean stopped;

	protected StandInDaemon(String name) {
		super(name);
	}

	public synchronized void setActive(boolean active) {
		this.active = active;
	}

	public synchronized boolean isActive() {
		return active;
	}

	public void run() {
		note("started; this build has no D-Server network layer, so it opens no socket");
		synchronized (this) {
			while (!stopped) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Stops the daemon. */
	public synchronized void finalize() {
		stopped = true;
		notifyAll();
	}

	protected void note(String message) {
		log(getName() + ": " + message);
	}

	static void log(String message) {
		if (DsLog.logger != null)
			DsLog.logger.log(message);
		else
			System.err.println(message);
	}
}
