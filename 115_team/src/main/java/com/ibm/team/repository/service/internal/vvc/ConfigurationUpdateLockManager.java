package com.ibm.team.repository.service.internal.vvc;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serializes updates of a concept in a configuration within this server: a thread holds the lock of
 * a (concept, configuration) pair while it changes the versions of that concept there. The locks
 * are reentrant; a pair's lock exists only while some thread holds or waits for it.
 */
public class ConfigurationUpdateLockManager {

    /**
     * The key of a lock: a concept (or item id) in a configuration.
     */
    public static final class ConceptConfigTuple {
        private final String concept;
        private final String configurationId;

        public ConceptConfigTuple(String concept, String configurationId) {
            this.concept = concept;
            this.configurationId = configurationId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ConceptConfigTuple)) {
                return false;
            }
            ConceptConfigTuple other = (ConceptConfigTuple) obj;
            return equal(concept, other.concept) && equal(configurationId, other.configurationId);
        }

        private static boolean equal(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }

        @Override
        public int hashCode() {
            // Matches equals, which treats two nulls as equal. For example, null concept and null
            // id give 31 * 0 + 0 = 0.
            return 31 * (concept == null ? 0 : concept.hashCode()) + (configurationId == null ? 0 : configurationId.hashCode());
        }

        @Override
        public String toString() {
            return "(" + concept + ", " + configurationId + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    private static final class Entry {
        final ReentrantLock lock = new ReentrantLock();
        int users;
    }

    /**
     * Guarded by its own monitor; a pair stays in the map only while some thread holds or waits
     * for its lock.
     */
    private final Map<ConceptConfigTuple, Entry> locks = new HashMap<ConceptConfigTuple, Entry>();

    /**
     * Waits until the calling thread holds the lock of the concept in the configuration.
     * @return the key to hand to {@link #releaseLock(ConceptConfigTuple)}
     */
    public ConceptConfigTuple acquireLock(String concept, String configurationId) {
        ConceptConfigTuple key = new ConceptConfigTuple(concept, configurationId);
        Entry entry;
        synchronized (locks) {
            entry = locks.get(key);
            if (entry == null) {
                entry = new Entry();
                locks.put(key, entry);
            }
            // This is counted before waiting, so a release by the current holder cannot drop the
            // entry this thread is about to wait on. Otherwise a later caller would make a second
            // lock for the same pair.
            entry.users++;
        }
        // The wait happens outside the map's monitor, so other pairs can be locked and released
        // meanwhile.
        entry.lock.lock();
        return key;
    }

    /**
     * Takes the locks of all the concepts in the configuration, in the order of the concepts'
     * names, so two threads locking overlapping sets cannot deadlock.
     * @return the keys by concept
     */
    public Map<String, ConceptConfigTuple> acquireLocks(Set<String> concepts, String configurationId) {
        Map<String, ConceptConfigTuple> result = new LinkedHashMap<String, ConceptConfigTuple>();
        // The sorted copy collapses duplicates and rejects null concepts, since String ordering
        // cannot compare null.
        for (String concept : new TreeSet<String>(concepts)) {
            result.put(concept, acquireLock(concept, configurationId));
        }
        return result;
    }

    /**
     * Releases a lock the calling thread holds; a null key is ignored.
     */
    public void releaseLock(ConceptConfigTuple key) {
        if (key == null) {
            return;
        }
        synchronized (locks) {
            Entry entry = locks.get(key);
            // Checked before unlocking, so a thread without the lock gets the exception and the
            // count is left untouched.
            if (entry == null || !entry.lock.isHeldByCurrentThread()) {
                throw new IllegalMonitorStateException("Lock not held: " + key); //$NON-NLS-1$
            }
            entry.lock.unlock();
            // Each reentrant hold counts as a user. For example, locking twice gives 2, and the
            // entry goes only after the second release.
            if (--entry.users == 0) {
                locks.remove(key);
            }
        }
    }

    /**
     * Releases the given locks (null keys are ignored).
     */
    public void releaseLocks(Collection<ConceptConfigTuple> keys) {
        // With keys from acquireLocks, this releases in the sorted order the locks were taken.
        for (ConceptConfigTuple key : keys) {
            releaseLock(key);
        }
    }
}
