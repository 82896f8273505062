/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * Builds a packet that tells the client to wait for the file. This build sends no packet, so the packet is built as its text for the log.
 */
package com.ibm.rdm.dserver.mtftp;

public class TftpWAITPacket {

	public static byte[] C_TftpWAITPacket(int seconds, LogWriter log) {
		String text = "WAIT " + seconds;
		log.displayln(text);
		return text.getBytes();
	}
}
