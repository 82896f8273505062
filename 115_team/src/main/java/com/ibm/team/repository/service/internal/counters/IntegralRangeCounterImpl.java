package com.ibm.team.repository.service.internal.counters;

/**
 * Samples integral data and calculates maximum, minimum, average and standard deviation of the
 * samples. Thread-safe: updates and reads of derived values are synchronized.
 */
public class IntegralRangeCounterImpl extends AbstractCounterImpl implements IIntegralRangeCounter {

    private long count;
    private long min;
    private long max;
    private long sumOfValues;
    /**
     * This is a double so that squares of large longs do not overflow. For example, 4e9 squared
     * exceeds Long.MAX_VALUE.
     */
    private double sumOfSquaredValues;

    public IntegralRangeCounterImpl() {
        super();
    }

    public IntegralRangeCounterImpl(String scenario, String group, String name, String facet) {
        super(scenario, group, name, facet);
    }

    /**
     * This makes the per-scenario copy with the same group, name and facet, starting with no
     * samples.
     */
    @Override
    AbstractCounterImpl newCounter(String forScenario) {
        return new IntegralRangeCounterImpl(forScenario, getGroup(), getName(), getFacet());
    }

    public synchronized long getCount() {
        return this.count;
    }

    public synchronized long getTotal() {
        return this.sumOfValues;
    }

    public synchronized long getMin() {
        return this.min;
    }

    public synchronized long getMax() {
        return this.max;
    }

    public synchronized long getAverage() {
        if (this.count == 0) {
            return 0;
        }
        // Integer division truncates: samples 1 and 2 give 1.
        return this.sumOfValues / this.count;
    }

    public synchronized long getStdDev() {
        long n = this.count;
        if (n <= 1) {
            return 0;
        }
        double x = this.sumOfValues;
        // The sample variance is (sum of squares - total²/n) / (n - 1). For samples 2 and 4: (20 -
        // 36/2) / 1 = 2, so the result is round(1.41) = 1.
        double variance = (this.sumOfSquaredValues - x * x / n) / (n - 1);
        // Rounding error can leave the variance slightly negative. Clamping to 0 keeps sqrt from
        // returning NaN.
        return variance <= 0.0 ? 0 : Math.round(Math.sqrt(variance));
    }

    @Override
    public synchronized void reset() {
        this.count = 0;
        this.min = 0;
        this.max = 0;
        this.sumOfValues = 0;
        this.sumOfSquaredValues = 0.0;
        setLastUpdate();
    }

    /**
     * Adds a sample. A negative value takes a sample back out: count, total and the sum of squares
     * go down and min/max are left alone.
     */
    public synchronized void update(long value) {
        int sign = value < 0 ? -1 : 1;
        this.count += sign;
        this.sumOfValues += value;
        // The value is cast to double before multiplying, so the square cannot overflow long.
        this.sumOfSquaredValues += sign * ((double) value * (double) value);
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
