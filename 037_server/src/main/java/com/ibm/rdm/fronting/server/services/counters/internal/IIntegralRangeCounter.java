package com.ibm.rdm.fronting.server.services.counters.internal;

/**
 * An integral range counter is used to sample data, and calculate maximum, minimum,
 * average and standard deviation of the samples.
 *
 */
public interface IIntegralRangeCounter extends ICounter {
    
    /**
     * Count, total, min and max are taken over integral samples.
     */
    public long getCount();

    public long getTotal();

    public long getMin();

    public long getMax();

    public long getAverage();

    public long getStdDev();
}
