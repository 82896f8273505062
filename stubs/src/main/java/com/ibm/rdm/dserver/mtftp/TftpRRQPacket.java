/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * A request packet (1): the file name as sent and as a local path, then the mode.
 */
package com.ibm.rdm.dserver.mtftp;

public class TftpRRQPacket extends TftpPacket {

	private final String rawFileName;
	private final String filename;
	private final String mode;

	public TftpRRQPacket(byte[] buffer) {
		opcode = 1;
		rawFileName = text(buffer, 2);
		filename = FileDesc.normalizeFilename(rawFileName, 0);
		mode = text(buffer, 3 + rawFileName.length());
	}

	public String getRawFileName() { return rawFileName; }
	public String getFilename() { return filename; }
	public String getMode() { return mode; }
}
