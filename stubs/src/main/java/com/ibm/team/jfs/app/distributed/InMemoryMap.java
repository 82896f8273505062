/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): a distributed map kept in this
 * process. Keys go through the key serializer when one is given; values are kept serialized when
 * a value serializer is given (so each get returns a fresh copy and values compare by their bytes),
 * else as the objects themselves.
 */
package com.ibm.team.jfs.app.distributed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InMemoryMap<K, V> implements IDistributedMap<K, V, DistributedOperationException> {

	private final ConcurrentMap<Object, Object> entries;
	private final Serializer<K, String> keySerializer;
	private final Serializer<V, byte[]> valueSerializer;
	private final Runnable onDestroy;

	public InMemoryMap() {
		this(new ConcurrentHashMap<Object, Object>(), null, null, null);
	}

	InMemoryMap(ConcurrentMap<Object, Object> entries, Serializer<K, String> keySerializer,
			Serializer<V, byte[]> valueSerializer, Runnable onDestroy) {
		this.entries = entries;
		this.keySerializer = keySerializer;
		this.valueSerializer = valueSerializer;
		this.onDestroy = onDestroy;
	}

	public V get(K key) throws DistributedOperationException {
		return toValue(entries.get(toKey(key)));
	}

	public V putIfAbsent(K key, V value) throws DistributedOperationException {
		return toValue(entries.putIfAbsent(toKey(key), toStored(value)));
	}

	public boolean remove(K key, V value) throws DistributedOperationException {
		return entries.remove(toKey(key), toStored(value));
	}

	public V remove(K key) throws DistributedOperationException {
		return toValue(entries.remove(toKey(key)));
	}

	public boolean replace(K key, V oldValue, V newValue) throws DistributedOperationException {
		return entries.replace(toKey(key), toStored(oldValue), toStored(newValue));
	}

	public void destroy() {
		entries.clear();
		if (onDestroy != null) {
			onDestroy.run();
		}
	}

	private Object toKey(K key) throws DistributedOperationException {
		return keySerializer == null ? key : keySerializer.serialize(key);
	}

	private Object toStored(V value) throws DistributedOperationException {
		return valueSerializer == null ? value : new StoredBytes(valueSerializer.serialize(value));
	}

	@SuppressWarnings("unchecked")
	private V toValue(Object stored) throws DistributedOperationException {
		if (stored == null) {
			return null;
		}
		return valueSerializer == null ? (V) stored : valueSerializer.deserialize(((StoredBytes) stored).bytes);
	}
}
