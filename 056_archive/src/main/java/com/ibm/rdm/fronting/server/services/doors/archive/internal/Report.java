/*
 * Buffers report text and bytes in memory for use as a response body.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Report implements IReport {

	final ByteArrayOutputStream os = new ByteArrayOutputStream();
	
	private byte[] bytes;
	
	public void report(byte[] bytes) throws IOException {
		os.write(bytes);
	}

	public void report(String msg) throws IOException {
		// Each message is written in the platform default charset and ended with a newline.
		os.write(msg.getBytes());
		os.write('\n'); //$NON-NLS-1$
	}
	
	public byte[] getBytes() {
		// The array is built on the first call, and the same array is returned on every call after
		// that.
		if (bytes == null) {
			bytes = os.toByteArray();
		}
		return bytes;
	}

	@Override
	public String toString() {
		return new String(getBytes());
	}
}
