package com.ibm.team.repository.service.internal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.nls.Messages;

/**
 * Passes through a stream that must hold exactly the given number of bytes: ending earlier, or
 * having a byte beyond the length, is reported as an error.
 */
public class LengthCheckingInputStream extends FilterInputStream {

    private final long length;
    private long position;

    public LengthCheckingInputStream(InputStream in, long length) {
        super(in);
        this.length = length;
    }

    private void checkEnd() throws IOException {
        // For example, a length of 10 with the stream ending after 7 bytes fails as too short.
        if (position != length) {
            throw new IOException(NLS.bind(Messages.getServerString("LengthCheckingInputStream.contentTooShort"), Long.valueOf(position), Long.valueOf(length))); //$NON-NLS-1$
        }
    }

    private void tooLong() throws IOException {
        throw new IOException(NLS.bind(Messages.getServerString("LengthCheckingInputStream.contentTooLong"), Long.valueOf(length))); //$NON-NLS-1$
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1) {
            checkEnd();
            return -1;
        }
        // A byte read at the expected length is one byte too many and fails the read.
        if (position == length) {
            tooLong();
        }
        position++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (position == length) {
            // at the expected end: only the end of the stream may follow
            return read() == -1 ? -1 : 0;
        }
        // The bulk read never goes past the length, so an extra byte is found only by the probe.
        // For example, with length 10, position 8 and len 4096, at most 2 bytes are read. The cast
        // is safe because the result is at most len.
        int n = in.read(b, off, (int) Math.min(len, length - position));
        if (n == -1) {
            checkEnd();
            return -1;
        }
        position += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping stops at the length, so a byte too many cannot be skipped unchecked.
        long skipped = in.skip(Math.min(n, length - position));
        position += skipped;
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // A reset would leave position out of step with the stream, so mark is refused.
        return false;
    }
}
