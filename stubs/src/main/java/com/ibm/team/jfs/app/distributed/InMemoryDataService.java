/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): the distributed data service of
 * a server that is not in a cluster; all data lives in this process, found by name.
 */
package com.ibm.team.jfs.app.distributed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer;

public class InMemoryDataService implements IDistributedDataService {

	private final boolean serializeValues;
	private final ConcurrentMap<String, ConcurrentMap<Object, Object>> maps = new ConcurrentHashMap<String, ConcurrentMap<Object, Object>>();
	private final ConcurrentMap<String, AtomicReference<Object>> values = new ConcurrentHashMap<String, AtomicReference<Object>>();
	private final ConcurrentMap<String, InMemorySignal> signals = new ConcurrentHashMap<String, InMemorySignal>();

	/**
	 * @param serializeValues whether values are kept in serialized form (as a distributed store
	 *        keeps them) rather than as the objects handed in
	 */
	public InMemoryDataService(boolean serializeValues) {
		this.serializeValues = serializeValues;
	}

	public <V> IDistributedMap<String, V, DistributedOperationException> getMap(String name,
			Serializer<V, byte[]> valueSerializer) {
		return getMap(name, null, valueSerializer);
	}

	public <K, V> IDistributedMap<K, V, DistributedOperationException> getMap(final String name,
			Serializer<K, String> keySerializer, Serializer<V, byte[]> valueSerializer) {
		ConcurrentMap<Object, Object> entries = maps.get(name);
		if (entries == null) {
			ConcurrentMap<Object, Object> created = new ConcurrentHashMap<Object, Object>();
			entries = maps.putIfAbsent(name, created);
			if (entries == null) {
				entries = created;
			}
		}
		final ConcurrentMap<Object, Object> mapEntries = entries;
		return new InMemoryMap<K, V>(mapEntries, keySerializer, serializeValues ? valueSerializer : null, new Runnable() {
			public void run() {
				maps.remove(name, mapEntries);
			}
		});
	}

	public <V> IDistributedValue<V, DistributedOperationException> getValueHolder(final String name,
			Serializer<V, byte[]> valueSerializer) {
		AtomicReference<Object> holder = values.get(name);
		if (holder == null) {
			AtomicReference<Object> created = new AtomicReference<Object>();
			holder = values.putIfAbsent(name, created);
			if (holder == null) {
				holder = created;
			}
		}
		final AtomicReference<Object> valueHolder = holder;
		return new InMemoryValue<V>(valueHolder, serializeValues ? valueSerializer : null, new Runnable() {
			public void run() {
				values.remove(name, valueHolder);
			}
		});
	}

	public IDistributedSignal<DistributedOperationException> getSignal(String name) {
		InMemorySignal signal = signals.get(name);
		if (signal == null) {
			InMemorySignal created = new InMemorySignal();
			signal = signals.putIfAbsent(name, created);
			if (signal == null) {
				signal = created;
			}
		}
		return signal;
	}

	public void shutdown() {
		maps.clear();
		values.clear();
		for (InMemorySignal signal : signals.values()) {
			signal.trigger();
		}
		signals.clear();
	}
}
