/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): the serialized form of a value
 * kept by the in-process data service; equal when the bytes are equal, the way a distributed
 * store compares values.
 */
package com.ibm.team.jfs.app.distributed;

import java.util.Arrays;

final class StoredBytes {

	final byte[] bytes;

	StoredBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StoredBytes && Arrays.equals(bytes, ((StoredBytes) obj).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
