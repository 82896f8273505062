/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): a single value shared by the
 * nodes of a cluster.
 */
package com.ibm.team.jfs.app.distributed;

public interface IDistributedValue<V, E extends Exception> {

	/** The current value, or null when none was set. */
	V get() throws E;

	/** Sets newValue if the current value is oldValue (null: no value); tells whether it was set. */
	boolean compareAndSet(V oldValue, V newValue) throws E;

	/** Drops the value. */
	void destroy() throws E;
}
