package com.ibm.rdm.ui.gef.extensions;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A map from each key to a collection of values. The collection of a key is created on the first
 * value added under it, as an instance of the collection class given to the constructor.
 */
class MultiValueMap<K, V, C extends Collection<V>> {

	private final Map<K, C> map = new HashMap<K, C>();

	private final Class<?> collectionClass;

	/**
	 * @param collectionClass a collection class with a public no-argument constructor
	 */
	MultiValueMap(Class<?> collectionClass) {
		this.collectionClass = collectionClass;
	}

	/**
	 * @return the values under the key, or null when none were added
	 */
	C get(K key) {
		// This is the stored collection itself; changes to it show in the map.
		return map.get(key);
	}

	void addAll(K key, Collection<? extends V> values) {
		// An empty collection of values still creates the key's entry, so get then returns an
		// empty collection, not null.
		getOrCreate(key).addAll(values);
	}

	@SuppressWarnings("unchecked")
	private C getOrCreate(K key) {
		C values = map.get(key);
		if (values == null) {
			try {
				// The class needs an accessible no-argument constructor; otherwise the first add
				// under a new key throws IllegalStateException.
				values = (C) collectionClass.newInstance();
			} catch (InstantiationException e) {
				throw new IllegalStateException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			map.put(key, values);
		}
		return values;
	}
}
