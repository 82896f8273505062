package com.ibm.rdm.fronting.server.services.counters.internal;

/**
 * A RangeCounter is used to sample double-valued data, and calculate maximum, minimum,
 * average, and standard deviation of the samples.
 * 
 * This class is thread-safe. The @link #update 
 * and @link #reset methods are synchronized.
 */
public class RangeCounterImpl extends AbstractCounterImpl implements IRangeCounter {

	private long count;

	private double min;

	private double max;

	private double total;

	private double totalSquared;
	
	public RangeCounterImpl() {}
	
	public RangeCounterImpl(String group, String name, String facet) {
		super(group, name, facet);
	}

	public long getCount() {
		return count;
	}
	
	private void setCount(long newCount) {
		count = newCount;
	}

	public double getTotal() {
		return total;
	}
	
	private void setTotal(double newTotal) {
		total = newTotal;
	}

	public double getMin() {
		return min;
	}
	
	private void setMin(double newMin) {
		min = newMin;
	}

	public double getMax() {
		return max;
	}
	
	private void setMax(double newMax) {
		max = newMax;
	}
	
	/**
	 * synchronized so total and count are in a consistent state. 
	 * Don't want another thread to update total and count between 
	 * our query of one and our query of the other.
	 */
	public synchronized double getAverage() {
		// A zero total returns 0.0 even when samples exist. The same guard avoids dividing by a
		// zero count.
		if (getTotal() == 0.0)
			return 0.0;
		if (getCount() == 0)
			return 0.0;
		return getTotal() / getCount();
	}

	/**
	 * synchronized so that totalSquared, total, and count will have
	 * consistent values. Don't want another thread to modify one of
	 * them in between our queries of the others.
	 */
	public synchronized double getStdDev() {
		if (getCount() <= 1)
			return 0.0;
		// Sample standard deviation with an N - 1 divisor. Example: samples 1 and 3 give sqrt((10
		// - 16/2)/1) = sqrt(2).
		return Math.sqrt((totalSquared - getTotal() * getTotal()/ getCount())/ (getCount() - 1));
	}

	/**
	 * Reset the counter - set count, min, max, total and totalSquared to 0.
	 * Synchronized because not all of the above fields can be set atomically.
	 */
	public synchronized void reset() {		
		setCount(0);
		setMax(0.0);
		setMin(0.0);
		setTotal(0.0);
		totalSquared = 0L;
		setLastUpdate();
	}
	
	/**
	 * Adds or subtracts value to count, total, min and max. Also adds or subtracts value*value
	 * to totalSquared. If value is not negative, count, total and total squared are incremented, 
	 * and min and max are updated. If value is less than 0, count, total and total squared are 
	 * decremented, and min and max are not modified. Updates are synchronized to be atomic and thread-safe.
	 * 
	 * @param value
	 */
	public synchronized void update(double value) {
		// Zero is treated as a positive sample. A negative value removes a sample and does not
		// touch min or max.
		final int sign = (value < 0.0) ? -1 : 1;
		
		setCount(getCount() + sign);
		setTotal(getTotal() + value);

		totalSquared += (sign) * (value * value);
		
		if (sign > 0) {
			// The first sample after a reset seeds min and max, replacing the 0.0 defaults.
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
		result.append(total);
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
