/*
 * Reads the given array from index 0 without copying it; pos is the next index and mark the index
 * reset returns to, 0 until mark is called.
 */
package com.ibm.team.repository.common.utils;

import java.io.InputStream;

/**
 * An input stream over a byte array, like {@link java.io.ByteArrayInputStream} but without
 * synchronization.
 */
public class UnsynchronizedByteArrayInputStream extends InputStream {

    private final byte[] buf;
    private int pos;
    private int mark;

    public UnsynchronizedByteArrayInputStream(byte[] buf) {
        this.buf = buf;
    }

    @Override
    public int read() {
        return pos < buf.length ? buf[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (pos >= buf.length) {
            return -1;
        }
        int n = Math.min(len, buf.length - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public long skip(long n) {
        // Clamps to the bytes left and to zero for negative n: 10 bytes at pos 7 skipping 5 gives
        // 3.
        long k = Math.max(0, Math.min(n, buf.length - pos));
        pos += k;
        return k;
    }

    @Override
    public int available() {
        return buf.length - pos;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readlimit) {
        // The read limit is ignored, since every byte stays in the array.
        mark = pos;
    }

    @Override
    public void reset() {
        pos = mark;
    }
}
