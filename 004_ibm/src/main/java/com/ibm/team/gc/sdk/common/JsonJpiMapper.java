/*
 * Rewrites the string values of chosen JSON properties between URLs and JPIs through the mapping
 * service, with uriToJpi picking the direction. One public entry point changes a JSONObject in
 * place; the other parses a string, maps it and serializes it again. Both reject null arguments
 * and skip all work when the property set is empty or the service has no mappings. Then a
 * recursive walker goes through nested objects and arrays, changing only values whose key is in
 * the set.
 */
package com.ibm.team.gc.sdk.common;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.IOException;
import java.io.StringReader;
import java.util.Set;

public final class JsonJpiMapper {

	/**
	 * Static utility only: the constructor throws even when it is reached by reflection.
	 */
	private JsonJpiMapper() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Changes json in place and returns nothing; an empty uriProperties or a service without
	 * mappings leaves it untouched.
	 */
	public static void mapJsonUrisToJpis(JSONObject json,
			IJPIMappingService jpiMappingService, boolean uriToJpi,
			Set<String> uriProperties) throws TeamRepositoryException {
		if (json == null) {
			throw new NullPointerException("null json");
		}
		if (uriProperties == null) {
			throw new NullPointerException("null uriProperties");
		}
		if (jpiMappingService == null) {
			throw new NullPointerException("null jpiMappingService");
		}
		if (uriProperties.isEmpty() || !jpiMappingService.hasMappings()) {
			return;
		}

		mapJsonUrisToJpisInternal(json, jpiMappingService, uriToJpi, uriProperties);
	}
	
	
	/**
	 * When skipped, it returns the input string itself without parsing it; otherwise it returns
	 * the toString of the parsed and mapped tree, and malformed text surfaces from parse.
	 */
	public static String mapJsonUrisToJpis(String jsonContent,
			IJPIMappingService jpiMappingService, boolean uriToJpi,
			Set<String> uriProperties) throws TeamRepositoryException, IOException {
		if (jsonContent == null) {
			throw new NullPointerException("null jsonContent");
		}
		if (uriProperties == null) {
			throw new NullPointerException("null uriProperties");
		}
		if (jpiMappingService == null) {
			throw new NullPointerException("null jpiMappingService");
		}
		if (uriProperties.isEmpty() || !jpiMappingService.hasMappings()) {
			return jsonContent;
		}

		JSONObject json = JSONObject.parse(new StringReader(jsonContent));
		mapJsonUrisToJpisInternal(json, jpiMappingService, uriToJpi, uriProperties);
		return json.toString();
	}
	
	/**
	 * Applies the same property set at every depth, so a listed key is mapped wherever it appears
	 * in the tree.
	 */
	private static void mapJsonUrisToJpisInternal(JSONObject json,
			IJPIMappingService jpiMappingService, boolean uriToJpi,
			Set<String> uriProperties) throws TeamRepositoryException {

		for (Object key : json.keySet()) {
			Object value = json.get(key);
			if (value == null) {
				continue;
			}

			// A listed key whose value is not a string falls through to the object and array
			// handling below.
			if ((value instanceof String) && uriProperties.contains(key)) {
				String sourceValue = (String) value;
				String mappedValue;
				if (uriToJpi) {
					mappedValue = jpiMappingService.urlToJpi(sourceValue);
				} else {
					mappedValue = jpiMappingService.jpiToUrl(sourceValue);
				}
				// Writes back only when the service changed the value, so unmapped strings are
				// never rewritten.
				if (!mappedValue.equals(sourceValue)) {
					json.put((String) key, mappedValue);
				}
				continue;
			}

			if (value instanceof JSONObject) {
				mapJsonUrisToJpisInternal((JSONObject) value, jpiMappingService, uriToJpi, uriProperties);
				continue;
			}

			// String entries are mapped when the array's own key is listed, e.g. every string in
			// "links" when "links" is in the set; nested objects are always walked, but arrays
			// inside arrays are not visited.
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				for (int i = 0; i < array.size(); i++) {
					Object entry = array.get(i);
					if ((entry instanceof String) && uriProperties.contains(key)) {
						String sourceValue = (String) entry;
						String mappedValue;
						if (uriToJpi) {
							mappedValue = jpiMappingService.urlToJpi(sourceValue);
						} else {
							mappedValue = jpiMappingService.jpiToUrl(sourceValue);
						}
						if (!mappedValue.equals(sourceValue)) {
							array.set(i, mappedValue);
						}
					} else if (entry instanceof JSONObject) {
						mapJsonUrisToJpisInternal((JSONObject) entry, jpiMappingService, uriToJpi, uriProperties);
					}
				}
			}
		}
	}

}
