/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): a map shared by the nodes of a
 * cluster; keys and values travel in serialized form.
 */
package com.ibm.team.jfs.app.distributed;

/**
 * @param <K> key type
 * @param <V> value type
 * @param <E> the checked exception the operations report failures with
 */
public interface IDistributedMap<K, V, E extends Exception> {

	/**
	 * Converts a key or value to the form it is stored in, and back.
	 * @param <T> the object type
	 * @param <S> the stored form (String for keys, byte[] for values)
	 */
	public interface Serializer<T, S> {

		S serialize(T originalInput) throws DistributedOperationException;

		T deserialize(S serializedOutput) throws DistributedOperationException;
	}

	/** The value for the key, or null. */
	V get(K key) throws E;

	/** Stores the value unless the key has one; returns the value already there, or null. */
	V putIfAbsent(K key, V value) throws E;

	/** Removes the entry if it holds the given value. */
	boolean remove(K key, V value) throws E;

	/** Removes the entry; returns the value it held, or null. */
	V remove(K key) throws E;

	/** Replaces the value if the entry holds oldValue. */
	boolean replace(K key, V oldValue, V newValue) throws E;

	/** Drops the map and all its entries. */
	void destroy();
}
