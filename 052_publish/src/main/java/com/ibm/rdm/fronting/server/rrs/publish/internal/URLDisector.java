/*
 * Splits a URL, given as a string or taken from an HTTP request, into its path, its query string
 * and a parameter map keyed by lower-cased name. getValues lower-cases the key it is given, so
 * lookups ignore case. Helpers derive the last path segment and a capitalized form of it.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.core.internal.RequestUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;

class URLDisector {
	Map<String, String[]> keyValuePairs;
	private final String path;
	private final String query;
	private URL url;

	URLDisector(String url) throws MalformedURLException {
		Map<String, String[]> pMap = RequestUtils
				.getQueryParameterMapFromUrl(url);
		keyValuePairs = new HashMap<String, String[]>(pMap.size());
		for (String key : pMap.keySet()) {
			// Keys are lower-cased here and in getValues, so "ID" and "id" resolve to the same
			// entry; if two keys differ only in case, the one iterated last wins.
			keyValuePairs.put(key.toLowerCase(), pMap.get(key));
		}
		this.url = new URL(url);
		path = this.url.getPath();
		query = this.url.getQuery();
	}

	URLDisector(HttpRequest request) throws MalformedURLException {
		@SuppressWarnings("unchecked")
		Map<String, String[]> pMap = RequestUtils.getParameterMap(request);
		keyValuePairs = new HashMap<String, String[]>(pMap.size());
		for (String key : pMap.keySet()) {
			String[] pValue = pMap.get(key);
			// Only the first value of each request parameter is kept, split on commas, so "a,b"
			// becomes ["a", "b"].
			keyValuePairs.put(key.toLowerCase(), pValue[0].split(","));
		}
		String path = RequestUtils.getRequestURI(request);
		// The request URI is cut at the first '?'; the query is null when there is none.
		String[] splitPath = path.split("\\?");
		this.path = splitPath[0];
		query = splitPath.length > 1 ? splitPath[1] : null;
		this.url = new URL(this.path);
	}

	public URL getURL() {
		return url;
	}

	public Set<String> getKeys() {
		return keyValuePairs.keySet();
	}

	public String[] getValues(String key) {
		return keyValuePairs.get(key.toLowerCase());
	}

	public String getFirstValue(String key) {
		return getFirstValue(key, null);
	}

	public String getFirstValue(String key, String def) {
		String[] values = getValues(key);
		if ((values == null) || (values.length == 0)) {
			return def;
		}
		return values[0];
	}

	public String getResourceName() {
		// Returns the text after the last '/', e.g. "/x/y/report" gives "report".
		return getPath().substring(getPath().lastIndexOf("/") + 1);
	}

	public String getClassName() {
		String resourceName = getResourceName();
		// The first character is upper-cased, so "report" becomes "Report".
		return resourceName.substring(0, 1).toUpperCase().concat(
				resourceName.substring(1));
	}

	public String getPath() {
		return path;
	}

	public String getQuery() {
		return query;
	}
}
