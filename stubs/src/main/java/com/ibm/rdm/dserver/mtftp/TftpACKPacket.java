/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * A packet that names a block number.
 */
package com.ibm.rdm.dserver.mtftp;

public class TftpACKPacket extends TftpPacket {

	private final long blockNum;

	public TftpACKPacket(byte[] buffer) {
		opcode = number(buffer, 0);
		blockNum = number(buffer, 2);
	}

	public long GetBlockNum() { return blockNum; }
}
