package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An output stream collecting bytes in a growing array, like
 * {@link java.io.ByteArrayOutputStream} but without synchronization.
 */
public class UnsynchronizedByteArrayOutputStream extends OutputStream {

    private byte[] buf = new byte[256];
    private int count;

    private void ensure(int extra) {
        if (count + extra > buf.length) {
            // Grows to at least double, or to the exact need if more. For example, 256 bytes held
            // plus a write of 1000 gives 1256.
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + extra));
        }
    }

    @Override
    public void write(int b) {
        ensure(1);
        buf[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /**
     * Returns the number of bytes written.
     */
    public int size() {
        return count;
    }

    /**
     * Writes the bytes collected so far to the given stream.
     */
    public void writeTo(OutputStream out) throws IOException {
        // Only the first count bytes are written; the rest of buf is spare capacity.
        out.write(buf, 0, count);
    }
}
