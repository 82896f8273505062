/*
 * Checks CounterManager and the counters it creates. A counter is keyed by group, name and format,
 * and asking again for the same key returns the same object. Asking for another kind of counter
 * under that key fails with ClassCastException. An update given a scenario name also records the
 * sample in a per-scenario copy, and deleteCounter removes that copy along with the counter.
 */
package com.ibm.team.repository.service.internal.counters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CounterManagerTest {

    @Test
    void countersAreSharedPerKeyAndRecordedPerScenario() {
        CounterManager manager = new CounterManager();
        IRangeCounter a = manager.createRangeCounter("web service", "fetch", "seconds");
        assertSame(a, manager.createRangeCounter("web service", "fetch", "seconds"));

        manager.updateCounter(a, 2.0, null);
        manager.updateCounter(a, 4.0, "login");

        // Both samples reach the shared counter, giving count 2 and average (2.0 + 4.0) / 2 = 3.0.
        // Only the 4.0 sample went to the login copy.
        assertEquals(2, a.getCount());
        assertEquals(3.0, a.getAverage(), 1e-9);
        assertEquals(1, manager.getCountersByGroupAndScenario("web service", "login").length);
        IRangeCounter login = (IRangeCounter) manager.getCountersByGroupAndScenario("web service", "login")[0];
        assertEquals(1, login.getCount());
        assertEquals(4.0, login.getMax(), 1e-9);
        assertEquals(2, manager.getScenarioCountersByGroup("web service").length);
        assertEquals("login", manager.getScenarios()[0]);
    }

    @Test
    void aCounterOfAnotherKindUnderTheSameKeyIsRejected() {
        CounterManager manager = new CounterManager();
        manager.createScalarCounter("g", "n", "f");
        assertThrows(ClassCastException.class, () -> manager.createRangeCounter("g", "n", "f"));
    }

    @Test
    void deleteRemovesTheScenarioCopiesToo() {
        CounterManager manager = new CounterManager();
        IScalarCounter c = manager.createScalarCounter("g", "n", "f");
        manager.incrementCounter(c, 3, "s1");
        manager.deleteCounter(c);
        assertNull(manager.getCounter("g", "n", "f"));
        assertEquals(0, manager.getGroups().length);
    }

    @Test
    void negativeSamplesAreTakenBackAndLeaveMinMax() {
        // Samples 1.0 and 3.0 give count 2 and total 4.0. The -3.0 sample takes one back, leaving
        // count 1 and total 1.0, while max keeps 3.0.
        RangeCounterImpl c = new RangeCounterImpl(null, "g", "n", "f");
        c.update(1.0);
        c.update(3.0);
        c.update(-3.0);
        assertEquals(1, c.getCount());
        assertEquals(1.0, c.getTotal(), 1e-9);
        assertEquals(3.0, c.getMax(), 1e-9);

        // For samples 2 and 4 the mean is 3, and the standard deviation is sqrt(((2-3)^2 +
        // (4-3)^2) / 2) = 1.
        IntegralRangeCounterImpl i = new IntegralRangeCounterImpl(null, "g", "n", "f");
        i.update(2);
        i.update(4);
        assertEquals(3, i.getAverage());
        assertEquals(1, i.getStdDev());
    }
}
