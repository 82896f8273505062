/*
 * Serves a content held in a byte array, copying a slice from any position on each read; close
 * releases nothing.
 */
package com.ibm.team.repository.common.internal.content;

/**
 * A content held in a byte array.
 */
public class ByteArrayContentSource implements RandomAccessContentSource {

    private final byte[] bytes;

    public ByteArrayContentSource(byte[] bytes) {
        this.bytes = bytes;
    }

    public long length() {
        return bytes.length;
    }

    public int read(long position, byte[] b, int off, int len) {
        if (position >= bytes.length) {
            return -1;
        }
        // Copies at most the bytes left: with 10 bytes, position 8 and len 5, n is 2.
        int n = (int) Math.min(len, bytes.length - position);
        System.arraycopy(bytes, (int) position, b, off, n);
        return n;
    }

    public void close() {
        // nothing held
    }
}
