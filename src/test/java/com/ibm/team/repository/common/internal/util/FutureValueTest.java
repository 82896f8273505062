/*
 * Tests FutureValue, a value set once by one thread and read by others, through a subclass that
 * counts calls to done(). One test reads with a timeout while another thread sets the value; the
 * other covers reading before any set and cancelling.
 */
package com.ibm.team.repository.common.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class FutureValueTest {

    /**
     * Counts done() calls so the tests can check it runs once per completion.
     */
    static class Value extends FutureValue<String> {
        final AtomicInteger done = new AtomicInteger();

        @Override
        protected void done() {
            done.incrementAndGet();
        }
    }

    @Test
    void aWaitingReaderGetsTheValueSetOnce() throws Exception {
        final Value v = new Value();
        Thread setter = new Thread(() -> v.set("x"));
        setter.start();
        // get blocks for up to five seconds until the setter thread stores "x".
        assertEquals("x", v.get(5, TimeUnit.SECONDS));
        setter.join();
        // Once a value is present, both set and cancel answer false and the stored value stays
        // "x".
        assertFalse(v.set("y"));
        assertFalse(v.cancel(false));
        assertEquals("x", v.getIfSet());
        assertEquals(1, v.done.get());
        // The test thread created the value, not the setter thread.
        assertTrue(v.isCreatorThread());
    }

    @Test
    void unsetAndCancelledValues() {
        Value v = new Value();
        assertNull(v.getIfSet());
        // With nothing set, get with a timeout throws TimeoutException instead of returning null.
        assertThrows(TimeoutException.class, () -> v.get(10, TimeUnit.MILLISECONDS));
        assertTrue(v.cancel(false));
        assertTrue(v.isCancelled());
        // After cancel, getIfSet throws CancellationException instead of returning null.
        assertThrows(CancellationException.class, v::getIfSet);
        assertEquals(1, v.done.get());
    }
}
