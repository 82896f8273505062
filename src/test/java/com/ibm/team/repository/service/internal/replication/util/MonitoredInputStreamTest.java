/*
 * Checks MonitoredInputStream, which passes reads through from the wrapped stream. It reports
 * progress as the share of the expected byte count read, scaled to the given amount of work, and
 * names its task as a sub task.
 */
package com.ibm.team.repository.service.internal.replication.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

class MonitoredInputStreamTest {

    /**
     * Adds up the work reported and keeps the last sub task name, so the test can check both.
     */
    static class RecordingMonitor extends NullProgressMonitor {
        double worked;
        String subTask;

        @Override
        public void internalWorked(double work) {
            worked += work;
        }

        @Override
        public void subTask(String name) {
            subTask = name;
        }
    }

    @Test
    void readingTheWholeStreamReportsAllItsWork() throws Exception {
        byte[] data = new byte[1000];
        // A non-zero last byte makes the array comparison prove that the end of the stream came
        // through.
        data[999] = 7;
        RecordingMonitor monitor = new RecordingMonitor();
        InputStream in = new MonitoredInputStream(new ByteArrayInputStream(data), 4, data.length, monitor, "Copying");
        byte[] read = in.readAllBytes();
        assertArrayEquals(data, read);
        // Reading all 1000 of 1000 bytes reports the full 4 units of work.
        assertEquals(4.0, monitor.worked, 1e-9);
        assertEquals("Copying", monitor.subTask);
    }

    @Test
    void halfTheBytesIsHalfTheWork() throws Exception {
        RecordingMonitor monitor = new RecordingMonitor();
        InputStream in = new MonitoredInputStream(new ByteArrayInputStream(new byte[200]), 1, 200, monitor, null);
        in.read(new byte[100]);
        // 100 of 200 bytes times 1 unit of work gives 0.5.
        assertEquals(0.5, monitor.worked, 1e-9);
    }
}
