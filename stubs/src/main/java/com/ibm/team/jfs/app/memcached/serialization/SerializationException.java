/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): an object could not be
 * turned into bytes for a remote cache, or back.
 */
package com.ibm.team.jfs.app.memcached.serialization;

public class SerializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SerializationException(String message) {
		super(message);
	}

	public SerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
