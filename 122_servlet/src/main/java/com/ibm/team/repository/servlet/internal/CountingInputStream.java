/*
 * Wraps a stream and keeps a running count of the bytes actually consumed through reads and skips.
 * The count follows mark and reset, so bytes read again after a reset are not counted twice.
 * Closing reports the total to the counter service.
 */
package com.ibm.team.repository.servlet.internal;

import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read through it. When made with a counter, the count is
 * added to the counter once, when the stream is closed.
 */
public class CountingInputStream extends FilterInputStream {

    private final ICounterService counterService;
    private final IRangeCounter counter;
    private long bytesTransmitted;
    /**
     * The count at the last mark, restored by reset.
     */
    private long mark;
    /**
     * Guards against reporting the total twice when close is called more than once.
     */
    private boolean closed;

    public CountingInputStream(InputStream in) {
        this(null, null, in);
    }

    public CountingInputStream(ICounterService counterService, IRangeCounter counter, InputStream in) {
        super(in);
        this.counterService = counterService;
        this.counter = counter;
    }

    /**
     * @return the number of bytes read so far
     */
    public long getBytesTransmitted() {
        return bytesTransmitted;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // The -1 returned at end of stream is not counted.
        if (b >= 0) {
            bytesTransmitted++;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        // Only a positive n is added; n is -1 at end of stream or 0 for a zero length.
        if (n > 0) {
            bytesTransmitted += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        // The returned value can be less than n, so adding it rather than n keeps the count exact.
        bytesTransmitted += skipped;
        return skipped;
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        mark = bytesTransmitted;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        // The count is restored only after the wrapped stream's reset succeeds. For example, mark
        // at 100 bytes, read 50 more, reset, and the count is back to 100.
        bytesTransmitted = mark;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // The total is reported in the finally block, so it is sent even when the wrapped
            // stream's close throws.
            if (!closed && counterService != null && counter != null) {
                counterService.updateCounter(counter, bytesTransmitted);
            }
            closed = true;
        }
    }
}
