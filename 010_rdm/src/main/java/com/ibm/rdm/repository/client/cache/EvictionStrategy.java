package com.ibm.rdm.repository.client.cache;

/**
 * Chooses which entry a caching scheme drops when its eviction policy says it holds too much. The
 * scheme tells it of every entry added, read and removed. A strategy is saved as its class name and
 * made again with {@link #create(String)}.
 */
public abstract class EvictionStrategy {

	/**
	 * Called for new and replaced entries alike, so the same key may be added again.
	 */
	public abstract void entryAdded(String key);

	public abstract void entryAccessed(String key);

	/**
	 * Also called for keys never added, e.g. when a rejected type clears its URL.
	 */
	public abstract void entryRemoved(String key);

	/**
	 * The key of the entry to drop next, or null when there is none.
	 */
	public abstract String selectEntryToEvict();

	/**
	 * The strategy of the named class, made with its no-argument constructor.
	 * 
	 * @throws IllegalArgumentException when no such strategy can be made
	 */
	public static EvictionStrategy create(String className) {
		// Strategies have no memento, so the class needs a public no-argument constructor.
		return PolicyFactory.create(EvictionStrategy.class, className, null);
	}
}
