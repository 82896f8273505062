package com.ibm.team.repository.service.internal.counters;

/**
 * Samples double-valued data and calculates maximum, minimum, average and standard deviation of
 * the samples. Thread-safe: updates and reads of derived values are synchronized.
 */
public class RangeCounterImpl extends AbstractCounterImpl implements IRangeCounter {

    private long count;
    private double min;
    private double max;
    private double total;
    private double totalSquared;

    public RangeCounterImpl() {
        super();
    }

    public RangeCounterImpl(String scenario, String group, String name, String facet) {
        super(scenario, group, name, facet);
    }

    @Override
    AbstractCounterImpl newCounter(String forScenario) {
        // This makes the per-scenario copy with the same group, name and facet, starting with no
        // samples.
        return new RangeCounterImpl(forScenario, getGroup(), getName(), getFacet());
    }

    public synchronized long getCount() {
        return this.count;
    }

    public synchronized double getTotal() {
        return this.total;
    }

    public synchronized double getMin() {
        return this.min;
    }

    public synchronized double getMax() {
        return this.max;
    }

    public synchronized double getAverage() {
        if (this.count == 0) {
            return 0.0;
        }
        return this.total / this.count;
    }

    public synchronized double getStdDev() {
        if (this.count <= 1) {
            return 0.0;
        }
        // The sample variance is (totalSquared - total²/count) / (count - 1). For samples 1 and 3:
        // (10 - 16/2) / 1 = 2, so the result is about 1.414.
        double variance = (this.totalSquared - this.total * this.total / this.count) / (this.count - 1);
        // Floating-point error can make the variance slightly negative. Clamping to 0.0 keeps sqrt
        // from returning NaN.
        return variance <= 0.0 ? 0.0 : Math.sqrt(variance);
    }

    @Override
    public synchronized void reset() {
        this.count = 0;
        this.min = 0.0;
        this.max = 0.0;
        this.total = 0.0;
        this.totalSquared = 0.0;
        setLastUpdate();
    }

    /**
     * Adds a sample. A negative value takes a sample back out: count, total and the sum of squares
     * go down and min/max are left alone.
     */
    public synchronized void update(double value) {
        // -0.0 is not below 0.0, so it is counted as an ordinary sample.
        int sign = value < 0.0 ? -1 : 1;
        this.count += sign;
        this.total += value;
        this.totalSquared += sign * (value * value);
        if (sign > 0) {
            // The first sample after a reset sets both extremes. Otherwise the zeros left by reset
            // would remain as min or max.
            if (this.count == 1) {
                this.min = value;
                this.max = value;
            } else {
                if (value < this.min) {
                    this.min = value;
                }
                if (value > this.max) {
                    this.max = value;
                }
            }
        }
        setLastUpdate();
    }
}
