/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): String keys are stored as they are.
 */
package com.ibm.team.jfs.app.distributed;

public class StringKeySerializer implements IDistributedMap.Serializer<String, String> {

	public String serialize(String originalInput) {
		return originalInput;
	}

	public String deserialize(String serializedOutput) {
		return serializedOutput;
	}
}
