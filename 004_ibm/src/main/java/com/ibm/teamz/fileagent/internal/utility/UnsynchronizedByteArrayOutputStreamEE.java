package com.ibm.teamz.fileagent.internal.utility;

import java.io.OutputStream;

/**
 * A byte array output stream without synchronization whose buffer is handed out as is: the first
 * size() bytes of getBuffer() are the bytes written since the last reset().
 */
public class UnsynchronizedByteArrayOutputStreamEE extends OutputStream {

	private byte[] buf = new byte[256];

	private int count;

	@Override
	public void write(int b) {
		ensureCapacity(count + 1);
		buf[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensureCapacity(count + len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	public int size() {
		return count;
	}

	/**
	 * @return the internal buffer (not a copy); only the first size() bytes are valid
	 */
	public byte[] getBuffer() {
		return buf;
	}

	public void reset() {
		// Keeps the buffer and its old bytes for reuse.
		count = 0;
	}

	private void ensureCapacity(int capacity) {
		if (capacity > buf.length) {
			// Growing to at least double keeps copies rare; a larger write, e.g. 600 bytes into
			// 256, gets exactly 600.
			byte[] bigger = new byte[Math.max(capacity, buf.length * 2)];
			// Only the first count bytes are copied, since they are the only valid ones.
			System.arraycopy(buf, 0, bigger, 0, count);
			buf = bigger;
		}
	}
}
