package com.ibm.rdm.repository.client.cache;

/**
 * A value kept in a {@link TimeCache}, with the time it was put.
 */
public class TimeCacheEntry<ValueType> {

	public final ValueType token;

	/**
	 * Milliseconds since the epoch at which the entry was made.
	 */
	protected final long time = System.currentTimeMillis();

	/**
	 * The time is taken here, at construction, which TimeCache.createEntry does on each put.
	 */
	public TimeCacheEntry(ValueType token) {
		this.token = token;
	}
}
