/*
 * Turns a raw stream into plain data. It first consumes an 8-byte header, then undoes the escape
 * encoding through DoorsBinaryDecodeInputStream and inflates the result with java.util.zip's
 * InflaterInputStream. The array reads and skip add to decompressedByteCount. getRawBytecount
 * reports raw bytes taken by the decode layer after the header.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class DoorsBinaryDecompressInputStream extends InputStream {

	private InflaterInputStream iis;
	private DoorsBinaryDecodeInputStream dbdis;
	private static final int HEADER_LENGTH = 8;
	private static byte [] headerBytes = new byte[HEADER_LENGTH];

	private long decompressedByteCount = 0;

	public long getRawBytecount() {
		return dbdis.getBytesRead();
	}
	
	public long getDecompressedByteCount() {
		return decompressedByteCount;
	}
	
	public DoorsBinaryDecompressInputStream(InputStream is) throws IOException {
		// The header is read before the decode layer is built, so it is neither decoded nor
		// counted in getRawBytecount.
		is.read(headerBytes);
		dbdis = new DoorsBinaryDecodeInputStream(is);
		iis = new InflaterInputStream(dbdis);
	}


	@Override
	public int read() throws IOException {
		// Bytes returned by this single-byte read are not added to decompressedByteCount.
		return iis.read();

	}

	@Override
	public int available() throws IOException {
		return iis.available();
	}

	@Override
	public void close() throws IOException {
		iis.close();

	}

	@Override
	public synchronized void mark(int readlimit) {
		iis.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return iis.markSupported();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// Only non-negative results are added, so end of stream leaves the count unchanged.
		int i = iis.read(b, off, len);
		if (i != -1) {
			decompressedByteCount += i;
		}
		return i;
	}

	@Override
	public int read(byte[] b) throws IOException {
		int i = iis.read(b);
		if (i != -1) {
			decompressedByteCount += i;
		}
		return i;
	}

	@Override
	public synchronized void reset() throws IOException {
		iis.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		long i = iis.skip(n);
		if (i != -1) {
			decompressedByteCount += i;
		}
		return i;
	}

}
