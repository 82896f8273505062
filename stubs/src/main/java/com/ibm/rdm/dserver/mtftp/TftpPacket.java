/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * A TFTP packet. ParsePacket reads the opcode and builds the packet of that kind: read (1),
 * write (2), acknowledge (4), error (5) and address request (12); others are not read here and
 * give null.
 */
package com.ibm.rdm.dserver.mtftp;

public class TftpPacket {

	protected int opcode;
	protected Options ClientOptions = new Options();
	protected int PacketErrorCode = -1;

	public TftpPacket ParsePacket(byte[] buffer) {
		if (buffer == null || buffer.length < 2)
			return null;
		switch (((buffer[0] & 255) << 8) | (buffer[1] & 255)) {
		case 1:
			return new TftpRRQPacket(buffer);
		case 2:
			return new TftpWRQPacket(buffer);
		case 4:
			return new TftpACKPacket(buffer);
		case 5:
			return new TftpErrorPacket(buffer);
		case 12:
			return new TftpARQPacket(buffer);
		default:
			return null;
		}
	}

	/** The zero-ended text that starts at the given offset. */
	static String text(byte[] buffer, int from) {
		StringBuffer s = new StringBuffer();
		for (int i = from; i < buffer.length && buffer[i] != 0; i++)
			s.append((char) buffer[i]);
		return s.toString();
	}

	static int number(byte[] buffer, int from) {
		return buffer.length < from + 2 ? 0 : ((buffer[from] & 255) << 8) | (buffer[from + 1] & 255);
	}

	public int getOpcode() { return opcode; }
	public Options GetOptions() { return ClientOptions; }
	public int GetError() { return PacketErrorCode; }
	public void ResetError() { PacketErrorCode = -1; }
}
