/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): turns cached objects into
 * bytes for a remote (memcached) cache and back.
 */
package com.ibm.team.jfs.app.memcached.serialization;

public interface ISerializer {

	boolean canSerialize(Object object);

	byte[] serialize(Object object) throws SerializationException;

	Object deserialize(byte[] buffer) throws SerializationException;
}
