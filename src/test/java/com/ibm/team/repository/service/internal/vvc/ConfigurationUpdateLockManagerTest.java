/*
 * Checks ConfigurationUpdateLockManager, which hands out a key per concept and configuration pair:
 * while one thread holds a key, another thread asking for the same pair waits, while a different
 * configuration is granted at once. Each probe runs in its own thread and reports through a latch
 * whether it got the lock within a time limit.
 */
package com.ibm.team.repository.service.internal.vvc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ConfigurationUpdateLockManagerTest {

    /**
     * Returns true if a new thread acquired the lock for the pair within millis; that thread
     * releases right after signalling, so a successful probe leaves nothing held. A probe that
     * times out keeps waiting, then takes and frees the lock once the holder releases it.
     */
    private static boolean acquiredWithin(ConfigurationUpdateLockManager manager, String concept, String config, long millis)
            throws InterruptedException {
        CountDownLatch acquired = new CountDownLatch(1);
        Thread t = new Thread(() -> {
            ConfigurationUpdateLockManager.ConceptConfigTuple key = manager.acquireLock(concept, config);
            acquired.countDown();
            manager.releaseLock(key);
        });
        // Daemon, so a probe still blocked when the tests end cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return acquired.await(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    void aConceptInAConfigurationIsUpdatedByOneThreadAtATime() throws Exception {
        ConfigurationUpdateLockManager manager = new ConfigurationUpdateLockManager();
        ConfigurationUpdateLockManager.ConceptConfigTuple key = manager.acquireLock("concept", "stream");
        // 200 ms only has to show the waiting; the probes expected to succeed get 2000 ms so a
        // slow machine does not fail them.
        assertFalse(acquiredWithin(manager, "concept", "stream", 200));
        assertTrue(acquiredWithin(manager, "concept", "otherStream", 2000));
        manager.releaseLock(key);
        assertTrue(acquiredWithin(manager, "concept", "stream", 2000));
    }

    @Test
    void severalConceptsAreLockedTogetherAndReleasedTogether() throws Exception {
        ConfigurationUpdateLockManager manager = new ConfigurationUpdateLockManager();
        // The set holds "b" and "a" in hash order, and the values of the returned map are the keys
        // later released together.
        Map<String, ConfigurationUpdateLockManager.ConceptConfigTuple> locks = manager.acquireLocks(new HashSet<>(Arrays.asList("b", "a")), "stream");
        assertFalse(acquiredWithin(manager, "a", "stream", 200));
        manager.releaseLocks(locks.values());
        assertTrue(acquiredWithin(manager, "a", "stream", 2000));
        assertTrue(acquiredWithin(manager, "b", "stream", 2000));
    }

    @Test
    void aLockNotHeldCannotBeReleased() {
        ConfigurationUpdateLockManager manager = new ConfigurationUpdateLockManager();
        // A freshly built tuple that this thread never acquired is refused with
        // IllegalMonitorStateException.
        assertThrows(IllegalMonitorStateException.class,
            () -> manager.releaseLock(new ConfigurationUpdateLockManager.ConceptConfigTuple("concept", "stream")));
    }
}
