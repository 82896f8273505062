package com.ibm.team.repository.service;

import com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Entry point for cluster-shared maps, single values and signals. Each structure is found by name,
 * so callers that pass the same name share the same state.
 */
public interface IDistributedOperationService {

	/**
	 * Get access to a distributed map for the specified name.  The type that is used to back
	 * the distributed cache entries in the memory cache must be serialized to a string for
	 * use as the name of the cache entry
	 * @param name the name of the map
	 * @param keySerializer a serializer for converting the key to a string
	 * @param valueSerializer a serializer for converting the value to a byte array
	 * @return an instance of the map
	 * @throws TeamRepositoryException
	 */
	<K,V> IDistributedMap<K, V> getMap(String name,
			Serializer<K, String> keySerializer,
			Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException;

    /**
     * Get access to the named map
     * @param name the name of the map
     * @param valueSerializer a serializer for converting the value to a byte array
     * @return an instance of the map
     * @throws TeamRepositoryException 
     */
	<V> IDistributedMap<String, V> getStringKeyedMap(String name, Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException;;

	/**
	 * Like {@link #getMap(String, Serializer, Serializer)}, but the caller decides whether the map
	 * is shared by the cluster: with <code>distributed</code> false the map is kept by this server
	 * alone, even in a cluster.
	 */
	<K,V> IDistributedMap<K, V> getMapWithOverride(boolean distributed, String name,
			Serializer<K, String> keySerializer,
			Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException;

	/**
	 * Get a distributed holder for the specified value
	 * @param name the name of the holder
	 * @param valueSerializer a serializer for converting the value to a byte array
	 * @return an instance of the holder
	 * @throws TeamRepositoryException 
	 */
	<V> IDistributedValue<V> getValueHolder(String name, Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException;

	/**
	 * Get the named signal
	 * @param name the name of the signal
	 * @return an instance of the signal
	 * @throws TeamRepositoryException 
	 */
	IDistributedSignal getSignal(String name) throws TeamRepositoryException;

	/**
	 * Return whether this server is participating in a cluster or not
	 * @return <code>true</code> if this server is in a cluster
	 */
	boolean isInCluster();

	/**
	 * The id of this server in the cluster, readable by people.
	 */
	String humanReadableNodeId();

	/**
	 * Narrows the checked exception type of the generic signal to TeamRepositoryException, so
	 * callers handle one repository exception type.
	 */
	public interface IDistributedSignal extends com.ibm.team.jfs.app.distributed.IDistributedSignal<TeamRepositoryException> {
	}

	/**
	 * Same key and value types as the generic map, with every failure reported as
	 * TeamRepositoryException.
	 */
	public interface IDistributedMap<K,V> extends com.ibm.team.jfs.app.distributed.IDistributedMap<K,V,TeamRepositoryException> {
	}

	/**
	 * Binds the generic value holder's exception type to TeamRepositoryException, matching
	 * getValueHolder.
	 */
	public interface IDistributedValue<V> extends com.ibm.team.jfs.app.distributed.IDistributedValue<V,TeamRepositoryException> {
	}

}
