/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): String values as UTF-8 bytes.
 */
package com.ibm.team.jfs.app.distributed;

import java.nio.charset.StandardCharsets;

public class StringValueSerializer implements IDistributedMap.Serializer<String, byte[]> {

	public byte[] serialize(String originalInput) {
		return originalInput.getBytes(StandardCharsets.UTF_8);
	}

	public String deserialize(byte[] serializedOutput) {
		return new String(serializedOutput, StandardCharsets.UTF_8);
	}
}
