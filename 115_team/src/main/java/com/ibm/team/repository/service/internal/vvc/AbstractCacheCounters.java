package com.ibm.team.repository.service.internal.vvc;

import java.util.concurrent.atomic.AtomicLong;

import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

/**
 * Statistics of a cache: hits, misses, additions, removals, replacements, values lost to the
 * garbage collector and the time spent computing values. While counters are enabled (system
 * property <code>com.ibm.team.repository.service.internal.vvc.enableCounters</code>, default true)
 * and a counter service and summary group are given, they are kept as counters of the group, named
 * after the cache; the hit ratio is published by {@link #updateCacheHitRatio()}.
 */
public abstract class AbstractCacheCounters {

    protected static final String ENABLE_COUNTERS_PROPERTY = "com.ibm.team.repository.service.internal.vvc.enableCounters"; //$NON-NLS-1$

    /**
     * Read once when the class is loaded.
     */
    protected static final boolean areCountersEnabled = Boolean.valueOf(System.getProperty(ENABLE_COUNTERS_PROPERTY, "true")); //$NON-NLS-1$

    public static boolean areCountersEnabled() {
        return areCountersEnabled;
    }

    private static final String FACET_HITS = "Hits"; //$NON-NLS-1$
    private static final String FACET_MISSES = "Misses"; //$NON-NLS-1$
    private static final String FACET_ADDED = "Added"; //$NON-NLS-1$
    private static final String FACET_REMOVED = "Removed"; //$NON-NLS-1$
    private static final String FACET_REPLACED = "Replaced"; //$NON-NLS-1$
    private static final String FACET_GARBAGE_COLLECTED = "Garbage collected"; //$NON-NLS-1$
    private static final String FACET_COMPUTE_TIME = "Compute time (ms)"; //$NON-NLS-1$
    private static final String FACET_HIT_RATIO = "Hit ratio (%)"; //$NON-NLS-1$

    private final ICounterService counterService;
    private final String summaryGroupName;

    /**
     * These are kept even when counting is off, because only they feed the hit ratio.
     */
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();

    public AbstractCacheCounters(ICounterService counterService, String summaryGroupName) {
        this.counterService = counterService;
        this.summaryGroupName = summaryGroupName;
    }

    /**
     * The name the counters of this cache are kept under.
     */
    public abstract String getCacheName();

    private boolean isCounting() {
        // This is checked on every event, so a missing service, group or cache name silently drops
        // that event from the counters.
        return areCountersEnabled && counterService != null && summaryGroupName != null && getCacheName() != null;
    }

    private void increment(String facet) {
        if (isCounting()) {
            // The counter is asked for by group, cache name and facet on each event.
            IScalarCounter counter = counterService.createScalarCounter(summaryGroupName, getCacheName(), facet);
            counterService.incrementCounter(counter, 1);
        }
    }

    public void cacheHit() {
        hits.incrementAndGet();
        increment(FACET_HITS);
    }

    public void cacheMiss() {
        misses.incrementAndGet();
        increment(FACET_MISSES);
    }

    /**
     * Added, removed, replaced and collected events have no local tally and exist only as
     * counters.
     */
    public void cacheAdded() {
        increment(FACET_ADDED);
    }

    public void cacheRemoved() {
        increment(FACET_REMOVED);
    }

    public void cacheReplaced() {
        increment(FACET_REPLACED);
    }

    public void cacheGarbageCollected() {
        increment(FACET_GARBAGE_COLLECTED);
    }

    /**
     * A value was computed in the given number of milliseconds.
     */
    public void cacheComputed(long duration) {
        // The duration goes to a range counter rather than a count.
        if (isCounting()) {
            IIntegralRangeCounter counter = counterService.createIntegralRangeCounter(summaryGroupName, getCacheName(), FACET_COMPUTE_TIME);
            counterService.updateIntegralRangeCounter(counter, duration);
        }
    }

    /**
     * Publishes the share of lookups answered from the cache since it was created (nothing before
     * the first lookup).
     */
    public void updateCacheHitRatio() {
        // For example, 30 hits and 10 misses publish 75.0.
        long h = hits.get();
        long total = h + misses.get();
        // With no lookups yet, 100.0 * 0 / 0 would be NaN, so nothing is published.
        if (total == 0 || !isCounting()) {
            return;
        }
        IRangeCounter counter = counterService.createRangeCounter(summaryGroupName, getCacheName(), FACET_HIT_RATIO);
        counterService.updateCounter(counter, 100.0 * h / total);
    }
}
