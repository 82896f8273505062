/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Ages out the client trace that UdpD keeps: every minute, entries older than ten minutes go.
 */
package com.ibm.rdm.dserver.udp;

public class ClientTraceCleaner implements Runnable {

	private static final long PERIOD = 60 * 1000L;
	private static final long MAX_AGE = 10 * 60 * 1000L;

	public void run() {
		while (true) {
			try {
				Thread.sleep(PERIOD);
			} catch (InterruptedException e) {
				return;
			}
			UdpD.removeClientTraceBefore(System.currentTimeMillis() - MAX_AGE);
		}
	}
}
