package com.ibm.team.repository.service.internal.replication.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A stream that reports its reading to a progress monitor: reading all the bytes of the stream's
 * size counts as the given units of work of the monitor, each byte its share of them. The monitor
 * is shown the task name when reading starts. Without a monitor the stream only passes the bytes on.
 */
public class MonitoredInputStream extends FilterInputStream {

    private final int work;
    private final long size;
    private final IProgressMonitor monitor;
    private final String taskName;
    private boolean started;

    /**
     * @param work the units of work of the monitor the whole stream counts for
     * @param size the number of bytes of the stream
     * @param monitor the monitor, may be null
     * @param taskName shown on the monitor when reading starts, may be null
     */
    public MonitoredInputStream(InputStream in, int work, long size, IProgressMonitor monitor, String taskName) {
        super(in);
        this.work = work;
        this.size = size;
        this.monitor = monitor;
        this.taskName = taskName;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // The -1 returned at the end of the stream counts no work.
        if (b >= 0) {
            worked(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // FilterInputStream.read(byte[]) calls this method, so those reads are counted here once.
        int n = super.read(b, off, len);
        if (n > 0) {
            worked(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        if (skipped > 0) {
            // Skipped bytes count as read, so the full work is still reported when parts are
            // skipped.
            worked(skipped);
        }
        return skipped;
    }

    private void worked(long bytes) {
        if (monitor == null) {
            return;
        }
        if (!started) {
            started = true;
            if (taskName != null) {
                monitor.subTask(taskName);
            }
        }
        // A size of 0 or less reports no work, since the share would be infinite or NaN.
        if (size > 0) {
            // For example, with work 100 and size 1000, a read of 250 bytes reports 25 units.
            // Fractions are kept as a double so small reads still add up.
            monitor.internalWorked(work * (double) bytes / size);
        }
    }
}
