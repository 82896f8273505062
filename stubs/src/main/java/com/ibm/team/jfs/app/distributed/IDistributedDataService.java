/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): the service handing out shared
 * maps, values and signals by name (the same name gives the same data).
 */
package com.ibm.team.jfs.app.distributed;

import com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer;

public interface IDistributedDataService {

	<V> IDistributedMap<String, V, DistributedOperationException> getMap(String name, Serializer<V, byte[]> valueSerializer)
			throws DistributedOperationException;

	<K, V> IDistributedMap<K, V, DistributedOperationException> getMap(String name, Serializer<K, String> keySerializer,
			Serializer<V, byte[]> valueSerializer) throws DistributedOperationException;

	<V> IDistributedValue<V, DistributedOperationException> getValueHolder(String name, Serializer<V, byte[]> valueSerializer)
			throws DistributedOperationException;

	IDistributedSignal<DistributedOperationException> getSignal(String name) throws DistributedOperationException;

	/** Releases all data of the service. */
	void shutdown();
}
