/*
 * Turns a JSON array of strings into a list of shared directory objects. The nested JsonReader is
 * built through make with a Jackson ObjectMapper, and readList parses the array and picks a
 * directory kind for each entry. A parse failure comes out of readList as the unchecked ReadError,
 * which wraps the IOException.
 */
package com.ibm.rqm.resource.factory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.ibm.rqm.resource.LocalSharedDirectory;
import com.ibm.rqm.resource.RtcSharedDirectory;
import com.ibm.rqm.resource.SharedDirectory;
import com.ibm.rqm.resource.factory.exception.ReadError;

import java.io.IOException;
import java.util.List;

public class SharedDirectories {

	public static class JsonReader {

		public static JsonReader make(final ObjectMapper objectMapper) {
			return new JsonReader(objectMapper);
		}

		public List<SharedDirectory> readList(final String json) {
			try {
				final List<SharedDirectory> directories = Lists.newArrayList();
				for (final String urn : objectMapper.readValue(json, String[].class)) {
					// An entry containing "|" becomes an RtcSharedDirectory and any other entry a
					// LocalSharedDirectory, so "a|b" gives Rtc and "/tmp/x" gives Local.
					directories.add(urn.contains("|") ?
							RtcSharedDirectory.make(urn) :
							LocalSharedDirectory.make(urn));
				}
				return directories;
			} catch (final IOException e) {
				throw new ReadError(e);
			}
		}

		private JsonReader(final ObjectMapper objectMapper) {
			this.objectMapper = objectMapper;
		}

		private final ObjectMapper objectMapper;
	}
}
