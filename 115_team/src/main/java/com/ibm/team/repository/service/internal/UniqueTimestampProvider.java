package com.ibm.team.repository.service.internal;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Hands out timestamps that increase for each key: each timestamp for a key is later, by at
 * least a millisecond, than the one before, and not earlier than the clock. A floor can be set
 * below which no key's next timestamp falls.
 */
public final class UniqueTimestampProvider {

    public static final UniqueTimestampProvider INSTANCE = new UniqueTimestampProvider();

    /** A key shared by callers that need timestamps unique across all of them. */
    public static final Object GLOBAL_KEY = new Object();

    /** Keys whose last timestamp is this far behind the clock are forgotten. */
    private static final long FORGET_AFTER_MS = 60000L;

    private final Map<Object, Long> lastByKey = new HashMap<Object, Long>();
    private long floor = Long.MIN_VALUE;
    private long lastPrune = System.currentTimeMillis();

    private UniqueTimestampProvider() {
    }

    /**
     * Returns the next timestamp for the key.
     */
    public synchronized Timestamp getNextTimestampForKey(Object key) {
        long now = System.currentTimeMillis();
        long next = now;
        // Long.MIN_VALUE means no floor is set. With a floor of 5000 and the clock at 1000, the
        // next timestamp is 5001.
        if (floor != Long.MIN_VALUE && next <= floor) {
            next = floor + 1;
        }
        Long last = lastByKey.get(key);
        // Two calls for one key in the same millisecond: with the clock at 1000 the first gets
        // 1000 and the second 1001.
        if (last != null && next <= last.longValue()) {
            next = last.longValue() + 1;
        }
        lastByKey.put(key, Long.valueOf(next));
        prune(now);
        return new Timestamp(next);
    }

    /**
     * Makes every key's next timestamp later than the given one.
     */
    public synchronized void ensureAllTimestampsAreGreaterThan(Timestamp timestamp) {
        // Taking the maximum keeps the floor from moving back when an earlier timestamp is passed.
        floor = Math.max(floor, timestamp.getTime());
    }

    private void prune(long now) {
        // Pruning runs at most once a minute. A forgotten key loses nothing, because its last
        // timestamp is more than a minute behind the clock its next one starts from.
        if (now - lastPrune < FORGET_AFTER_MS) {
            return;
        }
        lastPrune = now;
        for (Iterator<Long> it = lastByKey.values().iterator(); it.hasNext();) {
            if (it.next().longValue() < now - FORGET_AFTER_MS) {
                it.remove();
            }
        }
    }
}
