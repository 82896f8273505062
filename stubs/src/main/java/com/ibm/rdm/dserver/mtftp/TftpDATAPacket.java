/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * Builds a data packet (3): the block number and the block.
 */
package com.ibm.rdm.dserver.mtftp;

public class TftpDATAPacket {

	public static byte[] C_TftpDATAPacket(int block, byte[] data, LogWriter log) {
		byte[] b = new byte[4 + data.length];
		b[1] = 3;
		b[2] = (byte) (block >> 8);
		b[3] = (byte) block;
		System.arraycopy(data, 0, b, 4, data.length);
		return b;
	}
}
