package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.services.counters.internal.ICounter;
import com.ibm.rdm.fronting.server.services.counters.internal.IIntegralRangeCounter;
import com.ibm.rdm.fronting.server.services.counters.internal.IRangeCounter;
import com.ibm.rdm.fronting.server.services.counters.internal.IScalarCounter;

/**
 * Group and name identify a counter; creating one twice or after the configuration is locked
 * fails.
 */
public interface ICounterService {
	/**
	 * Creates a new "range" counter on the instrumented code using Metrics. A range counter is a counter that lets you
	 * record values over time and get basic statistics about those values.
	 * 
	 * 
	 * @param group
	 *            Query counters at the group level. WARNING: This value cannot be null
	 * @param name
	 *            A descriptive name for the counter
	 * @param units
	 *            The unit of measurement that you're recording. For example miliseconds
	 * @return a IRangeCounter representing this counter.
	 * @throws AlreadyLockedException
	 *             if the configuration is already locked. You cannot add counters after the configuration is locked.
	 * @throws IllegalArgumentException
	 *             if group or name is null or if group or name already exists.
	 */
	IRangeCounter createRangeCounter(String group, String name, String units);

	/**
	 * Creates a new "range" counter on the instrumented code using Metrics. A range counter is a counter that lets you
	 * record values over time and get basic statistics about those values.
	 * 
	 * 
	 * @param group
	 *            Query counters at the group level. WARNING: This value cannot be null
	 * @param name
	 *            A descriptive name for the counter
	 * @param units
	 *            The unit of measurement that you're recording. For example miliseconds
	 * @return a IIntegralRangeCounter representing this counter.
	 * @throws AlreadyLockedException
	 *             if the configuration is already locked. You cannot add counters after the configuration is locked.
	 * @throws IllegalArgumentException
	 *             if group or name is null or if group or name already exists.
	 */
	IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String units);

	/**
	 * Create a new "scalar" counter on the instrumented code using Metrics. A scalar counter is a counter that records
	 * either a long or double value. It supports increment, decrement and set operations on values.
	 * 
	 * @param group
	 *            Query counters at the group level. WARNING: This value cannot be null
	 * @param name
	 *            A descriptive name for the counter
	 * @return
	 * @throws AlreadyLockedException
	 *             if the configuration is already locked. You cannot add counters after the configuration is locked.
	 * @throws IllegalArgumentException
	 *             if group or name is null.
	 */
	IScalarCounter createScalarCounter(String group, String name, String units);

	/**
	 * 
	 * @return all counters
	 */
	ICounter[] getAllCounters();

	/**
	 * The argument order is name, group, units, unlike the create methods which take group first.
	 */
	ICounter getCounter(String name, String group, String units);

	String[] getGroups();

	/**
	 * Lists only the counters created under the given group.
	 */
	ICounter[] getCountersByGroup(String group);

	/**
	 * Unlike resetCounter, no destroy-and-recreate behaviour is documented here.
	 */
	void resetAllCounters();

	/**
	 * Destroy and recreate the counter
	 * 
	 * @param counter
	 */
	void resetCounter(ICounter counter);

	void deleteCounter(ICounter counter);

	/**
	 * Records one sample in a range counter so its statistics include the value.
	 */
	void updateCounter(IRangeCounter counter, double value);

	void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value);

	/**
	 * Scalar counters change by whole amounts; pass a positive step and use decrementCounter to
	 * lower.
	 */
	void incrementCounter(IScalarCounter counter, long incrementBy);

	void decrementCounter(IScalarCounter counter, long decrementBy);

	/**
	 * 
	 * @return Top 10 operations
	 */
	String[] getTopTen();
	
}
