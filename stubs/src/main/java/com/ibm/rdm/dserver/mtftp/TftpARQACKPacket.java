/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * Builds the answer to an address request, naming the multicast group. This build sends no packet, so the packet is built as its text for the log.
 */
package com.ibm.rdm.dserver.mtftp;

public class TftpARQACKPacket {

	public static byte[] C_TftpARQACKPacket(String mcastItem, LogWriter log) {
		String text = "ARQACK " + mcastItem;
		log.displayln(text);
		return text.getBytes();
	}
}
