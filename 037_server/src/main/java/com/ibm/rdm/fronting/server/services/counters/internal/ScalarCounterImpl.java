package com.ibm.rdm.fronting.server.services.counters.internal;

/**
 * A scalar counter impl is used to track the current value of some data. 
 * 
 * This class is thread-safe. The @link #increment, @link #decrement
 * and @link #reset methods are synchronized.
 */
public class ScalarCounterImpl extends AbstractCounterImpl implements IScalarCounter {
	
	protected long value;

	protected long min;

	protected long max;
	
	public ScalarCounterImpl() {}

	public ScalarCounterImpl(String group, String name, String facet){
		super(group, name, facet);
	}
	
	public long getValue() {
		return value;
	}
	
	/**
	 * Min and max widen as the value moves, so they span every value reached since the last reset.
	 * Because both start at 0, the range always includes 0.
	 */
	protected void setValue(long newValue) {
		value = newValue;
		if (value < min) {
			min = value;
		}
		if (value > max) {
			max = value;
		}
	}

	public long getMin() {
		return min;
	}
	
	protected void setMin(long newMin) {
		min = newMin;
	}
	
	public long getMax() {
		return max;
	}
	
	protected void setMax(long newMax) {
		max = newMax;		
	}


	
	/**
	 * Reset the counter - sets all values to 0.
	 * Synchronized because not all of the above fields can be set atomically.
	 */
	public synchronized void reset() {		
		// setValue(0) runs before min and max are zeroed, so all three end at 0 regardless of
		// their earlier values.
		setValue(0);
		setMax(0);
		setMin(0);
		setLastUpdate();
	}
	
	/**
	 * Adds the specified count to the current value. min and max are
	 * updated appropriately. Synchronized to be thread-safe.
	 * 
	 * @param count
	 */
	public synchronized void increment(long count) {
		setValue(getValue() + count);
		setLastUpdate();
	}	

	/**
	 * Synchronized like increment, so the read-modify-write of the value and its extremes happens
	 * atomically.
	 */
	public synchronized void decrement(long count) {
		setValue(getValue() - count);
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
		result.append(", min: ");
		result.append(min);
		result.append(", max: ");
		result.append(max);
		result.append(", value: ");
		result.append(getValue());
		result.append(")");
		return result.toString();
	}
}
