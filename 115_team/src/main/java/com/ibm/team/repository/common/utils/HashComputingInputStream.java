package com.ibm.team.repository.common.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes the bytes of another stream through and computes the 64-bit hash (FNV-1a) of all bytes
 * read so far. Skipped bytes are read, so they count in the hash.
 */
public class HashComputingInputStream extends FilterInputStream {

    private static final long OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long PRIME = 0x100000001b3L;

    private long hash = OFFSET_BASIS;

    public HashComputingInputStream(InputStream in) {
        super(in);
    }

    /**
     * Returns the hash of the bytes read so far.
     */
    public long getHash() {
        return hash;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b != -1) {
            // FNV-1a step: xor the byte in, then multiply; the long product wraps modulo 2^64, as
            // the algorithm expects.
            hash = (hash ^ b) * PRIME;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        for (int i = 0; i < n; i++) {
            // The mask gives the byte as 0..255, as read() returns it, so both read methods hash
            // alike. Without it, 0xff would sign-extend into all the upper bits.
            hash = (hash ^ (b[off + i] & 0xff)) * PRIME;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // The buffer is 1 to 8192 bytes; an n of zero or less reads nothing and returns 0.
        byte[] buffer = new byte[(int) Math.min(8192, Math.max(n, 1))];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (r == -1) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
        // not supported: a reset would hash the same bytes twice
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported"); //$NON-NLS-1$
    }
}
