/*
 * Stand-in for com.ibm.juno.server.converters.Traversable of the maker's REST/serialization
 * framework, which can't be had: lets the rest of the path (the trailing /*) walk into the
 * returned object: each segment is a key of an object or an index of an array.
 */
package com.ibm.juno.server.converters;

import java.util.List;
import java.util.Map;

import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.server.RestConverter;
import com.ibm.juno.server.RestException;
import com.ibm.juno.server.RestRequest;

public class Traversable implements RestConverter {

	public Object convert(RestRequest req, Object output) throws RestException {
		String rem = req.getPathRemainder();
		if (output == null || rem == null || rem.isEmpty())
			return output;
		Object cur;
		try {
			cur = req.getBeanContext().toTree(output);
		} catch (SerializeException e) {
			throw new RestException(500, e);
		}
		for (String seg : rem.split("/")) {
			if (seg.isEmpty())
				continue;
			if (cur instanceof Map && ((Map<?,?>) cur).containsKey(seg)) {
				cur = ((Map<?,?>) cur).get(seg);
			} else if (cur instanceof List && seg.matches("\\d+") && Integer.parseInt(seg) < ((List<?>) cur).size()) {
				cur = ((List<?>) cur).get(Integer.parseInt(seg));
			} else {
				throw new RestException(404, "Could not find ''{0}'' in the returned object", rem);
			}
		}
		return cur;
	}
}
