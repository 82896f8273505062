/*
 * Strips a byte-level escape encoding from a raw input stream, which is wrapped in a buffer first
 * if needed. All decoding happens in read(byte[]); the single-byte and offset reads pass through
 * it using temporary arrays. A one-value pushback (gotUngot and ungotInt) carries a look-ahead
 * byte taken after a CR over to the next loop pass or call. bytesRead counts raw input bytes
 * consumed, not decoded output.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DoorsBinaryDecodeInputStream extends InputStream {

	private static Log logger = LogFactory.getLog(DoorsBinaryDecodeInputStream.class);
	
	private boolean closed = false;
	private InputStream is;
	private long bytesRead = 0;

	public long getBytesRead() {
		return bytesRead;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		assertNotClosed();
		// Decoded bytes are copied into b starting at off.
		if (off < 0)
			throw new RuntimeException(Messages.getString("DoorsBinaryDecodeInputStream.UnsupportedMethodCalled")); //$NON-NLS-1$
		// Decodes up to len bytes into a scratch array and then copies them, so len bytes must fit
		// in b from off.
		byte[] arghhh = new byte[len];
		// The decoding read counts the raw bytes itself.
		int fetched = this.read(arghhh);
		for (int i = 0; i < fetched; i++) {
			b[off + i] = arghhh[i];
		}
		return fetched;
	}

	public DoorsBinaryDecodeInputStream(InputStream theIS)
			throws FileNotFoundException {
		// The wrapping buffer matters because readAByte pulls a single byte per call from the
		// underlying stream.
		if (!(theIS instanceof BufferedInputStream)) {
			theIS = new BufferedInputStream(theIS);
		}
		is = theIS;
	}

	static final byte ESC_BYTE = (byte) 0x01;
	static final byte EOF_BYTE = (byte) 0x02;
	static final byte PC_ESC = (byte) 0x1a;
	static final byte CR_BYTE = (byte) 0x0d;
	static final byte NL_BYTE = (byte) 0x0a;

	@Override
	public int read() throws IOException {
		assertNotClosed();
		byte[] single = new byte[1];
		int fetched = read(single);
		// Masking with 0xff maps the signed byte to 0..255, so a decoded 0xff byte is not mistaken
		// for end of stream (-1).
		return fetched == -1 ? -1 : single[0] & 0xff;
	}

	/**
	 * One-slot pushback; ungotInt may hold -1 so that a detected end of stream is reported on the
	 * next pass.
	 */
	boolean gotUngot = false;
	int ungotInt = 0;

	/*
	 * Decodes the stream: ESC ESC becomes ESC, ESC EOF becomes PC_ESC,
	 * and CR NL becomes NL.
	 */
	@Override
	public int read(byte[] buffer) throws IOException {
		assertNotClosed();
		int got = 0;
		byte gotByte;
		int bufferPos = 0;
		// Loops until the caller's buffer is full and ends early only at end of input.
		do {
			if (gotUngot) {
				got = ungotInt;
				gotUngot = false;
			} else {
				got = readAByte();
			}
			if (got == -1) {
				// End of input returns the count decoded so far in this call, or -1 only when
				// nothing was decoded.
				return bufferPos == 0 ? -1 : bufferPos;
			}

			gotByte = (byte) got;

			if (gotByte == ESC_BYTE) {
				// An escape always needs a second byte, so end of stream right after ESC is
				// treated as a corrupt stream.
				got = readAByte();
				if (got == -1 ) {
					throw new RuntimeException(Messages.getString("DoorsBinaryDecodeInputStream.CorruptStream")); //$NON-NLS-1$
				}
				gotByte = (byte) got;
				if (gotByte == ESC_BYTE)
					buffer[bufferPos++] = ESC_BYTE;
				else if (gotByte == EOF_BYTE)
					buffer[bufferPos++] = PC_ESC;
				else {
					// Any other byte after ESC is logged and dropped, and nothing is written for
					// the pair.
					logger.error(Messages.getString("DoorsBinaryDecodeInputStream.BadDecodeByteDetectedInStream")); //$NON-NLS-1$
				}
			} else if (gotByte == CR_BYTE) {
				// Looks ahead one byte. For input 0x0d 0x41, CR is written and 0x41 is pushed back
				// for the next pass. For 0x0d 0x0a, only NL is written.
				got = readAByte();
				if (got == -1) {
					// At end of stream (byte)-1 is not NL, so the branch below writes CR and
					// pushes back -1, and the next pass returns.
					gotUngot = true;
					ungotInt = -1;
				}
				gotByte = (byte) got;
				if (gotByte != NL_BYTE) {
					buffer[bufferPos++] = CR_BYTE;
					gotUngot = true;
					ungotInt = got;
				} else
					buffer[bufferPos++] = NL_BYTE;
			} else
				buffer[bufferPos++] = gotByte;

		} while (bufferPos != buffer.length);
		return bufferPos;
	}

	@Override
	public int available() throws IOException {
		assertNotClosed();
		// Reports the underlying raw count, not the number of decoded bytes.
		return is.available();
	}

	@Override
	public void close() throws IOException {
		closed = true;
		is.close();
	}

	
	@Override
	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		// Mark and reset are not supported. reset falls through to InputStream's default, which
		// throws IOException.
		return false;
	}

	@Override
	public synchronized void reset() throws IOException {
		assertNotClosed();
		super.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		assertNotClosed();
		// Consumes nothing and always returns -1.
		return -1;
	}

	private int readAByte() throws IOException {
		// Only bytes actually returned are counted, so end of stream leaves bytesRead unchanged.
		int i = is.read();
		if (i != -1) {
			bytesRead++;
		}
		return i;
	}
	
	private void assertNotClosed() throws IOException {
		if (closed) {
			throw new IOException(Messages.getString("DoorsBinaryDecodeInputStream.StreamIsClosed")); //$NON-NLS-1$
		}
	}
	
}
