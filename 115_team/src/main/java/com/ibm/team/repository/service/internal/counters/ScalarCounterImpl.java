/*
 * Holds a running long value moved by increment and decrement, widening min and max to cover each
 * value it reaches; reset sets all three to zero. Every change goes through setValue under the
 * object's lock, then stamps the update time.
 */
package com.ibm.team.repository.service.internal.counters;

/**
 * Tracks the current value of some data and the extremes it reached since the last reset.
 * Thread-safe: changes are synchronized.
 */
public class ScalarCounterImpl extends AbstractCounterImpl implements IScalarCounter {

    private long value;
    private long min;
    private long max;

    public ScalarCounterImpl() {
        super();
    }

    public ScalarCounterImpl(String scenario, String group, String name, String facet) {
        super(scenario, group, name, facet);
    }

    @Override
    AbstractCounterImpl newCounter(String forScenario) {
        return new ScalarCounterImpl(forScenario, getGroup(), getName(), getFacet());
    }

    public synchronized long getValue() {
        return this.value;
    }

    public synchronized long getMin() {
        return this.min;
    }

    public synchronized long getMax() {
        return this.max;
    }

    /**
     * Called only with the lock held by increment or decrement; min and max start at zero, so from
     * 0, incrementing by 5 then decrementing by 8 gives value -3, min -3, max 5.
     */
    private void setValue(long newValue) {
        this.value = newValue;
        if (newValue < this.min) {
            this.min = newValue;
        }
        if (newValue > this.max) {
            this.max = newValue;
        }
    }

    @Override
    public synchronized void reset() {
        this.value = 0;
        this.min = 0;
        this.max = 0;
        setLastUpdate();
    }

    public synchronized void increment(long count) {
        setValue(this.value + count);
        setLastUpdate();
    }

    public synchronized void decrement(long count) {
        setValue(this.value - count);
        setLastUpdate();
    }
}
