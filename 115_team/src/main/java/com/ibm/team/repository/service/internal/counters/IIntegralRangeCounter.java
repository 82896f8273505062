/*
 * Read side of a range counter over whole-number samples, whose average and standard deviation are
 * whole numbers too.
 */
package com.ibm.team.repository.service.internal.counters;

/**
 * A range counter over integral samples.
 */
public interface IIntegralRangeCounter extends ICounter {

    public long getCount();

    public long getTotal();

    public long getMin();

    public long getMax();

    public long getAverage();

    public long getStdDev();
}
