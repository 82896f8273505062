package com.ibm.team.repository.service.internal.counters;

/**
 * A range counter is used to sample data, and calculate maximum, minimum,
 * average and standard deviation of the samples.
 */
public interface IRangeCounter extends ICounter {

    public long getCount();

    public double getTotal();

    public double getMin();

    public double getMax();

    /**
     * This is total divided by count, and 0.0 with no samples.
     */
    public double getAverage();

    /**
     * This is the sample standard deviation, dividing by n - 1. It is 0.0 with fewer than two
     * samples.
     */
    public double getStdDev();
}
