package com.ibm.team.repository.servlet.internal;

import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that counts the bytes written through it. When made with a counter, the count
 * is added to the counter once, when the stream is closed.
 */
public class CountingOutputStream extends FilterOutputStream {

    private final ICounterService counterService;
    private final IRangeCounter counter;
    private long bytesTransmitted;
    private boolean closed;

    public CountingOutputStream(OutputStream out) {
        this(null, null, out);
    }

    public CountingOutputStream(ICounterService counterService, IRangeCounter counter, OutputStream out) {
        super(out);
        this.counterService = counterService;
        this.counter = counter;
    }

    /**
     * @return the number of bytes written so far
     */
    public long getBytesTransmitted() {
        return bytesTransmitted;
    }

    @Override
    public void write(int b) throws IOException {
        // Counted only after the write returns, so a failed write adds nothing.
        out.write(b);
        bytesTransmitted++;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // The whole range goes straight to the wrapped stream. FilterOutputStream's own array
        // write calls write(int) per byte, which would count each byte a second time.
        out.write(buffer, offset, length);
        bytesTransmitted += length;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            if (!closed && counterService != null && counter != null) {
                counterService.updateCounter(counter, bytesTransmitted);
            }
            closed = true;
        }
    }
}
