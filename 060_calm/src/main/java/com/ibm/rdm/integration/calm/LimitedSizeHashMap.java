package com.ibm.rdm.integration.calm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a given number of entries: putting one more drops the entry that was
 * put first.
 */
public class LimitedSizeHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public LimitedSizeHashMap(int maxSize) {
		this.maxSize = maxSize;
	}

	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// LinkedHashMap calls this after each put. With insertion order the eldest is the first
		// one put, and putting an existing key again does not move it. A maxSize of 0 or less
		// keeps nothing.
		return size() > maxSize;
	}
}
