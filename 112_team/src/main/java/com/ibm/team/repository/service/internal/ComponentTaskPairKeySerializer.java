/*
 * Turns a pair of component id and task id into one string key for a distributed map, and back
 * again. Each part is URL-encoded as UTF-8 before the two are joined with a slash, so a slash
 * inside an id becomes %2F and cannot be taken for the separator. For example, ("a/b", "t")
 * serializes to "a%2Fb/t", and deserialize splits it on the slash, checks for exactly two parts
 * and decodes each one.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.util.NLS;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Converts a ComponentTaskPair into a String so it can be the key of a distributed map.
 * 
 */
class ComponentTaskPairKeySerializer implements IDistributedMap.Serializer<ComponentTaskPair, String> {

	private static final String SEPARATOR = "/";

	public ComponentTaskPair deserialize(String serializedOutput)
			throws DistributedOperationException {
		
		String[] split = serializedOutput.split(SEPARATOR);
		// Any string that does not split into exactly two parts is rejected rather than guessed
		// at.
		if ( split.length != 2) {
			throw new DistributedOperationException(NLS.bind("The serialized value \"{0}\" cannot be converted back into a ComponentTaskPair", serializedOutput));						
		}
		String componentId = split[0];
		String taskId = split[1];
		try {
			componentId = URLDecoder.decode(componentId, "UTF-8");
			taskId = URLDecoder.decode(taskId, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new DistributedOperationException(e);
		}
		
		return new ComponentTaskPair(componentId, taskId);
	}

	public String serialize(ComponentTaskPair originalInput)
			throws DistributedOperationException {
			
			String componentId = originalInput.getComponentId();
			String taskId = originalInput.getTaskId();
		try {
			componentId = URLEncoder.encode(componentId, "UTF-8");
			taskId = URLEncoder.encode(taskId, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new DistributedOperationException(e);
		}

		return new StringBuilder(componentId).append(SEPARATOR).append(taskId).toString();
		
	}

}
