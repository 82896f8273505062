/*
 * Buffers reads from another stream and supports mark/reset by keeping the bytes from markPos
 * onward in the array; pos is the next byte, count the end of valid data, and markPos is -1 with
 * no mark. When the array is full, fill slides, drops or grows it.
 */
package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffering input stream with mark/reset, like {@link java.io.BufferedInputStream} but without
 * synchronization, for streams used by one thread.
 */
public class UnsynchronizedBufferedInputStream extends InputStream {

    private final InputStream in;
    private byte[] buf;
    private int pos;
    private int count;
    private int markPos = -1;
    private int markLimit;

    public UnsynchronizedBufferedInputStream(InputStream in, int size) {
        // A size of zero or less falls back to 8192 bytes.
        if (size <= 0) {
            size = 8192;
        }
        this.in = in;
        this.buf = new byte[size];
    }

    private void fill() throws IOException {
        if (markPos < 0) {
            pos = 0;
            count = 0;
        } else if (pos >= buf.length) {
            if (markPos > 0) {
                // Example: an 8-byte buffer marked at 5 and full keeps its 3 marked bytes at 0..2,
                // reading goes on at index 3 and the mark moves to 0.
                int keep = pos - markPos;
                System.arraycopy(buf, markPos, buf, 0, keep);
                pos = keep;
                count = keep;
                markPos = 0;
            } else if (buf.length >= markLimit) {
                markPos = -1;
                pos = 0;
                count = 0;
            } else {
                // Example: 8192 bytes with a markLimit of 20000 grows to 16384, and the next
                // growth stops at 20000.
                byte[] bigger = new byte[Math.min(buf.length * 2, markLimit)];
                System.arraycopy(buf, 0, bigger, 0, pos);
                buf = bigger;
            }
        }
        int n = in.read(buf, pos, buf.length - pos);
        // At end of stream count stays put, so callers see pos >= count and report the end.
        if (n > 0) {
            count = pos + n;
        }
    }

    @Override
    public int read() throws IOException {
        if (pos >= count) {
            fill();
            if (pos >= count) {
                return -1;
            }
        }
        return buf[pos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int avail = count - pos;
        if (avail <= 0) {
            // With no mark to keep, a read at least as large as the buffer skips the copy.
            if (len >= buf.length && markPos < 0) {
                return in.read(b, off, len);
            }
            fill();
            avail = count - pos;
            if (avail <= 0) {
                return -1;
            }
        }
        int n = Math.min(avail, len);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long avail = count - pos;
        if (avail <= 0) {
            if (markPos < 0) {
                return in.skip(n);
            }
            fill();
            avail = count - pos;
            if (avail <= 0) {
                return 0;
            }
        }
        long skipped = Math.min(avail, n);
        pos += skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return (count - pos) + in.available();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readlimit) {
        markLimit = readlimit;
        markPos = pos;
    }

    @Override
    public void reset() throws IOException {
        if (markPos < 0) {
            throw new IOException("Resetting to invalid mark"); //$NON-NLS-1$
        }
        // The mark is kept, so reset can be called again.
        pos = markPos;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
