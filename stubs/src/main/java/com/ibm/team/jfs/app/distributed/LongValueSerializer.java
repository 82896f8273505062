/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): Long values as 8 bytes (big endian).
 */
package com.ibm.team.jfs.app.distributed;

import java.nio.ByteBuffer;

public class LongValueSerializer implements IDistributedMap.Serializer<Long, byte[]> {

	public byte[] serialize(Long originalInput) {
		return ByteBuffer.allocate(Long.BYTES).putLong(originalInput.longValue()).array();
	}

	public Long deserialize(byte[] serializedOutput) throws DistributedOperationException {
		if (serializedOutput.length != Long.BYTES) {
			throw new DistributedOperationException("A long value needs " + Long.BYTES + " bytes, not " + serializedOutput.length); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return Long.valueOf(ByteBuffer.wrap(serializedOutput).getLong());
	}
}
