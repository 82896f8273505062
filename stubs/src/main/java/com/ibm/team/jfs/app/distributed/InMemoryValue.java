/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): a distributed value kept in this
 * process, serialized when a serializer is given (values then compare by their bytes).
 */
package com.ibm.team.jfs.app.distributed;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer;

public class InMemoryValue<V> implements IDistributedValue<V, DistributedOperationException> {

	private final AtomicReference<Object> holder;
	private final Serializer<V, byte[]> serializer;
	private final Runnable onDestroy;

	public InMemoryValue() {
		this(new AtomicReference<Object>(), null, null);
	}

	InMemoryValue(AtomicReference<Object> holder, Serializer<V, byte[]> serializer, Runnable onDestroy) {
		this.holder = holder;
		this.serializer = serializer;
		this.onDestroy = onDestroy;
	}

	@SuppressWarnings("unchecked")
	public V get() throws DistributedOperationException {
		Object stored = holder.get();
		if (stored == null) {
			return null;
		}
		return serializer == null ? (V) stored : serializer.deserialize(((StoredBytes) stored).bytes);
	}

	public boolean compareAndSet(V oldValue, V newValue) throws DistributedOperationException {
		Object expected = toStored(oldValue);
		Object replacement = toStored(newValue);
		synchronized (holder) {
			if (!Objects.equals(holder.get(), expected)) {
				return false;
			}
			holder.set(replacement);
			return true;
		}
	}

	public void destroy() {
		holder.set(null);
		if (onDestroy != null) {
			onDestroy.run();
		}
	}

	private Object toStored(V value) throws DistributedOperationException {
		if (value == null || serializer == null) {
			return value;
		}
		return new StoredBytes(serializer.serialize(value));
	}
}
