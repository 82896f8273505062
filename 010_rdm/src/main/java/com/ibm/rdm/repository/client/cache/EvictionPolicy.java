package com.ibm.rdm.repository.client.cache;

/**
 * Decides when a caching scheme holds too much and must drop entries. A policy is saved as its
 * class name and its memento, and made again from them with {@link #create(String, String)}.
 */
public abstract class EvictionPolicy {

	/**
	 * Whether a cache holding this many bytes in this many entries must drop some.
	 */
	public abstract boolean isExceeded(long cachedBytes, int entryCount);

	/**
	 * The policy's settings as text, or null when it has none.
	 */
	public abstract String getMememto();

	/**
	 * The policy of the named class, built from the memento (through its String constructor), or
	 * with its no-argument constructor when the memento is null.
	 * 
	 * @throws IllegalArgumentException when no such policy can be made
	 */
	public static EvictionPolicy create(String className, String memento) {
		// A non-null memento needs a public String constructor, e.g.
		// CachedBytesEvictionPolicy("8MB").
		return PolicyFactory.create(EvictionPolicy.class, className, memento);
	}
}
