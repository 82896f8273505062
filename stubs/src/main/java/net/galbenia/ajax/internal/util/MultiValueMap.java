/*
 * Stands in for net.galbenia.ajax.internal.util.MultiValueMap of the web UI framework, which no
 * part holds: a map from each key to a list of values. Only the members the team service calls.
 */
package net.galbenia.ajax.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map from each key to the values added under it, in the order they were added. The value
 * collection of a key is an {@link ArrayList} made on the first value added under it, so
 * <code>C</code> must be a type an ArrayList is.
 */
public class MultiValueMap<K, V, C extends Collection<V>> {

	private final Map<K, C> map = new LinkedHashMap<K, C>();

	@SuppressWarnings("unchecked")
	public void addValue(K key, V value) {
		C values = map.get(key);
		if (values == null) {
			values = (C) new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	/**
	 * @return the value collections of the keys (a view: changes of the map show in it)
	 */
	public Collection<C> values() {
		return map.values();
	}

	/**
	 * @return the map itself, keys to their value collections
	 */
	public Map<K, C> getMap() {
		return map;
	}
}
