package com.ibm.rdm.fronting.server.services.counters.internal;

/**
 * A scalar counter is used to track the current value of some data.
 *
 */
public interface IScalarCounter {
	
	/**
	 * Min and max are the extremes the value has reached since the last reset.
	 */
	public long getValue();
	
	public long getMin();
	
	public long getMax();
}
