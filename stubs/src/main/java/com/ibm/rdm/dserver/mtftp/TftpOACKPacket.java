/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * Builds the acknowledgement of the client's options. This build sends no packet, so the packet is built as its text for the log.
 */
package com.ibm.rdm.dserver.mtftp;

public class TftpOACKPacket {

	public static byte[] C_TftpOACKPacket(Options options, LogWriter log) {
		String text = "OACK blksize " + options.GetBlkSize();
		log.displayln(text);
		return text.getBytes();
	}
}
