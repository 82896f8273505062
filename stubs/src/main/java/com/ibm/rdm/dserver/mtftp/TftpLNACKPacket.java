/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * A packet that names a block number.
 */
package com.ibm.rdm.dserver.mtftp;

public class TftpLNACKPacket extends TftpPacket {

	private long blockNum;

	public long GetBlockNum() { return blockNum; }
}
