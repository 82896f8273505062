package com.ibm.rdm.fronting.server.services.counters.internal;

/**
 * A range counter is used to sample data, and calculate maximum, minimum,
 * average and standard deviation of the samples.
 *
 */
public interface IRangeCounter extends ICounter {
    
    /**
     * Count is integral. The statistics are double-valued.
     */
    public long getCount();

    public double getTotal();

    public double getMin();

    public double getMax();

    public double getAverage();

    public double getStdDev();
}
