/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * Builds a data packet with a long block number. This build sends no packet, so the packet is built as its text for the log.
 */
package com.ibm.rdm.dserver.mtftp;

public class TftpLDATPacket {

	public static byte[] C_TftpLDATPacket(int block, byte[] data, LogWriter log) {
		String text = "LDAT " + block + " " + data.length;
		log.displayln(text);
		return text.getBytes();
	}
}
