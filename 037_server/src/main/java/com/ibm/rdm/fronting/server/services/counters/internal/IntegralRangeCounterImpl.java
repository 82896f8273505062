package com.ibm.rdm.fronting.server.services.counters.internal;

/**
 * An integral range counter used to sample integral data, and calculate maximum, 
 * minimum, average, and standard deviation of the samples.
 *
 * This class is thread-safe. The @link #update 
 * and @link #reset methods are synchronized.
 */
public class IntegralRangeCounterImpl extends AbstractCounterImpl implements IIntegralRangeCounter {

	private long count;

	private long min;

	private long max;

	private long sumOfValues;

	private long sumOfSquaredValues;
	
	public IntegralRangeCounterImpl() {}
	
	public IntegralRangeCounterImpl(String group, String name, String facet) {
		super(group, name, facet);
	}

	public long getCount() {
		return count;
	}
	
	private void setCount(long newCount) {
		count = newCount;
	}

	public long getTotal() {
		return sumOfValues;
	}
	
	private void setTotal(long newTotal) {
		sumOfValues = newTotal;
	}

	public long getMin() {
		return min;
	}
	
	private void setMin(long newMin) {
		min = newMin;
	}

	public long getMax() {
		return max;
	}
	
	private void setMax(long newMax) {
		max = newMax;
	}
	
	/**
	 * synchronized so that count and total will
	 * be in a consistent state. We don't want
	 * another thread updating total and count
	 * between our query of total and our query of count.
	 */
	public synchronized long getAverage() {
		// Integer division truncates. Example: total 7 over count 2 gives 3.
		if (getTotal() == 0)
			return 0;
		if (getCount() == 0)
			return 0;
		return getTotal() / getCount();
	}

	/**
	 * synchronized so that sumOfValue, sumOfSquaredValues, and count will be
	 * in a consistent state - we don't want another thread updating one of
	 * them between queries of two others.
	 */
	public synchronized long getStdDev() {
		final long N = getCount();
		if (N <= 1)
			return 0;
		final long X = sumOfValues;
		final long Xsquared = sumOfSquaredValues;
		// X is converted to double before squaring, so a large total does not overflow long
		// arithmetic before the division.
		final double sumOfSquaredDeviations = Xsquared - (double) X * X / N;
		// Sample variance, with N - 1 as the divisor. Example: samples 2 and 4 give (20 - 36/2)/1
		// = 2, and the square root is about 1.41, rounded to 1.
		final double variance = sumOfSquaredDeviations / (N - 1);
		return Math.round(Math.sqrt(variance));
	}

	/**
	 * Reset the counter - set count, min, max, total and sumOfSquaredValues to 0.
	 * Synchronized because not all of the above fields can be set atomically.
	 */
	public synchronized void reset() {		
		setCount(0);
		setMax(0);
		setMin(0);
		setTotal(0);
		sumOfSquaredValues = 0L;
		setLastUpdate();
	}
	
	/**
	 * Adds value to total and value*value to sumOfSquaredValues, or subtracts the
	 * square if value is negative. count is incremented by 1 (decremented if value
	 * is negative). min and max are only updated for values that are not negative.
	 * Updates are synchronized.
	 * 
	 * @param value
	 */
	public synchronized void update(long value) {
		// Zero counts as a positive sample. A negative value removes one sample and subtracts its
		// square, but leaves min and max unchanged.
		final int sign = (value < 0) ? -1 : 1;
		
		setCount(getCount() + sign);
		setTotal(getTotal() + value);

		sumOfSquaredValues += (sign) * (value * value);
		
		if (sign > 0) {
			// The first positive sample after a reset seeds both min and max, so the zeros left by
			// reset are not compared against.
			if (1 == getCount()) {
				setMin(value);
				setMax(value);
			} else {
				if (value < getMin()) {
					setMin(value);
				}
				if (value > getMax()) {
					setMax(value);
				}
			}
		}
		setLastUpdate();
	}

	public String toString() {
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (group: ");
		result.append(getGroup());
		result.append(", name: ");
		result.append(getName());
		result.append(", facet: ");
		result.append(getFacet());
		result.append(", count: ");
		result.append(count);
		result.append(", total: ");
		result.append(sumOfValues);
		result.append(", min: ");
		result.append(min);
		result.append(", max: ");
		result.append(max);
		result.append(", average: ");
		result.append(getAverage());
		result.append(", stdDev: ");
		result.append(getStdDev());
		result.append(")");
		return result.toString();
	}
}
