/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * An error packet (5): the error code and its text.
 */
package com.ibm.rdm.dserver.mtftp;

public class TftpErrorPacket extends TftpPacket {

	public TftpErrorPacket(byte[] buffer) {
		opcode = 5;
		PacketErrorCode = number(buffer, 2);
	}

	/** The bytes of an error packet with the given code. */
	public static byte[] C_TftpErrorPacket(byte code, LogWriter log) {
		String text = "error " + code;
		byte[] b = new byte[5 + text.length()];
		b[1] = 5;
		b[3] = code;
		for (int i = 0; i < text.length(); i++)
			b[4 + i] = (byte) text.charAt(i);
		log.displayln("Error packet " + code);
		return b;
	}
}
