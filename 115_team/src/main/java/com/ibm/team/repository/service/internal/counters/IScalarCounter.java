package com.ibm.team.repository.service.internal.counters;

/**
 * A scalar counter is used to track the current value of some data.
 */
public interface IScalarCounter extends ICounter {

    /**
     * Min and max are the extremes the value has reached since the last reset.
     */
    public long getValue();

    /**
     * This is 0 after a reset, because the extremes start at 0.
     */
    public long getMin();

    public long getMax();

    /**
     * Adds the count to the value.
     */
    public void increment(long count);
}
