/*
 * Keeps keys ordered from least to most recently added or read, so eviction picks the oldest key.
 */
package com.ibm.rdm.repository.client.cache;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Drops the entry that was least recently added or read.
 */
public class LRUEvictionStrategy extends EvictionStrategy {

	private final LinkedHashSet<String> order = new LinkedHashSet<String>();

	public synchronized void entryAdded(String key) {
		// Removing first moves a re-added key to the end; add alone would keep its old place.
		order.remove(key);
		order.add(key);
	}

	public synchronized void entryAccessed(String key) {
		if (order.remove(key)) {
			order.add(key);
		}
	}

	public synchronized void entryRemoved(String key) {
		order.remove(key);
	}

	public synchronized String selectEntryToEvict() {
		Iterator<String> keys = order.iterator();
		return keys.hasNext() ? keys.next() : null;
	}
}
