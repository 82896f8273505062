/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * The options a client asked for in a request: block size, acknowledge frequency, multicast group
 * and the rest, with the server's defaults.
 */
package com.ibm.rdm.dserver.mtftp;

public class Options {

	private boolean mcast;
	private String mcIPaddr;
	private int mcPort = -1;
	private int blkSize = 512;
	private boolean tSize;
	private int ackFreq = 1;
	private boolean blkNumSize;
	private boolean nack;
	private int waitTime = -1;

	public void SetMcast(boolean mcast) { this.mcast = mcast; }
	public boolean Mcast() { return mcast; }
	public void SetMCIPaddr(String address) { mcIPaddr = address; }
	public String GetMCIPaddr() { return mcIPaddr; }
	public void SetMCPort(int port) { mcPort = port; }
	public int GetMCPort() { return mcPort; }
	public void SetBlkSize(int size) { blkSize = size; }
	public int GetBlkSize() { return blkSize; }
	public void SetTSize(boolean tSize) { this.tSize = tSize; }
	public void SetAckFreq(int ackFreq) { this.ackFreq = ackFreq; }
	public int GetAckFreq() { return ackFreq; }
	public void SetBlkNumSize(boolean blkNumSize) { this.blkNumSize = blkNumSize; }
	public boolean BlkNumSize() { return blkNumSize; }
	public void SetNack(boolean nack) { this.nack = nack; }
	public boolean Nack() { return nack; }
	/** Seconds the client will wait for a file the D-Server must first fetch; -1 when it won't. */
	public int GetWaitTime() { return waitTime; }
}
