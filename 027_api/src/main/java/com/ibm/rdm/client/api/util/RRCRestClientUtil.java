package com.ibm.rdm.client.api.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL helpers for the REST clients.
 */
public class RRCRestClientUtil {

	/**
	 * Builds a query string, "?" included, from the parameter map; a parameter with several values
	 * is repeated once per value and names and values are URL-encoded as UTF-8. An empty or null
	 * map gives "".
	 */
	public static String buildUrlQueryParameters(Map<String, String[]> parameters) {
		if (parameters == null || parameters.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
				String name = URLEncoder.encode(parameter.getKey(), "UTF-8"); //$NON-NLS-1$
				for (String value : parameter.getValue()) {
					// "?" comes before the first pair and "&" before each later one: {a: ["1",
					// "2"]} gives "?a=1&a=2".
					query.append(query.length() == 0 ? '?' : '&');
					query.append(name).append('=');
					// A null value gives "name=" with nothing after it.
					if (value != null) {
						query.append(URLEncoder.encode(value, "UTF-8")); //$NON-NLS-1$
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
		return query.toString();
	}
}
