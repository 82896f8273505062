package com.ibm.team.repository.common.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets at most a set number of bytes of another stream be read: once the limit is reached the
 * stream reports its end, although the underlying stream goes on. {@link #setLimit(long)} opens
 * the next stretch of bytes.
 */
public class LengthLimitedInputStream extends FilterInputStream {

    private long remaining;

    public LengthLimitedInputStream(InputStream in, long limit) {
        super(in);
        this.remaining = limit;
    }

    /**
     * Allows the given number of further bytes to be read.
     */
    public void setLimit(long limit) {
        this.remaining = limit;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b != -1) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // A read never asks for more than remains, so it cannot run past the limit; the min fits
        // in an int because len is an int.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes count against the limit like bytes that are read.
        long skipped = in.skip(Math.min(n, remaining));
        remaining -= skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        // The cast cannot overflow, since in.available() is itself an int.
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
