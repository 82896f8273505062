/*
 * Converts cache values to and from bytes with standard Java object serialization, accepting only
 * objects that implement Serializable. Each call builds its own in-memory streams, so the class
 * keeps no state, and any failure is rethrown as a SerializationException that wraps the
 * underlying exception.
 */
package com.ibm.rdm.fronting.server.cache;

import com.ibm.team.jfs.app.memcached.serialization.ISerializer;
import com.ibm.team.jfs.app.memcached.serialization.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Basic serializer implementation that uses standard java object serialization
 */
public class BasicObjectSerializer implements ISerializer {

	public BasicObjectSerializer() {
		;
	}

	/**
	 * @see com.ibm.team.jfs.app.memcached.serialization.ISerializer
	 *      #canSerialize(java.lang.Object)
	 */
	public boolean canSerialize(Object object) {
		// Only the runtime type is checked, and null gives false; a Serializable object holding
		// non-serializable fields passes here and then fails in serialize.
		return (object instanceof Serializable);
	}

	/**
	 * @see com.ibm.team.jfs.app.memcached.serialization.ISerializer
	 *      #deserialize(byte[])
	 */
	public Object deserialize(byte[] buffer) throws SerializationException {

		Object deserializedObject = null;
		try {
			ByteArrayInputStream bufStream = new ByteArrayInputStream(buffer);
			ObjectInputStream objStream = new ObjectInputStream(bufStream);

			deserializedObject = objStream.readObject();

			objStream.close();
			bufStream.close();

		} catch (Exception e) {
			// Any failure, such as a corrupt buffer or a class that cannot be loaded here, is
			// rethrown with the cause attached.
			throw new SerializationException(e.getMessage(), e);
		}

		return deserializedObject;
	}

	/**
	 * @see com.ibm.team.jfs.app.memcached.serialization.ISerializer
	 *      #serialize(java.lang.Object)
	 */
	public byte[] serialize(Object object) throws SerializationException {

		byte[] serializedObject = (byte[]) null;
		try {
			ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
			ObjectOutputStream objStream = new ObjectOutputStream(bufStream);

			objStream.writeObject(object);
			serializedObject = bufStream.toByteArray();

			objStream.close();
			bufStream.close();
		} catch (Exception e) {
			throw new SerializationException(e.getMessage(), e);
		}

		return serializedObject;
	}

}
