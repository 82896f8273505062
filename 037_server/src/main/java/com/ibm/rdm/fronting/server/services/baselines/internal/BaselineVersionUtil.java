/*
 * Resolves resource URLs to their version URLs inside a named baseline. It builds a SPARQL query
 * over jfs:resourceLocation and sends it, through the context's HTTP client service, to the
 * configured JFS history URL with the baseline added as a parameter. It then rebuilds each
 * returned version URL from the resource URL's parent path plus the version URL's last segment,
 * using splitUrl. Each response is handed back to the client service in a finally block.
 */
package com.ibm.rdm.fronting.server.services.baselines.internal;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class BaselineVersionUtil {
	/**
	 * Shared instance returned by getInstance; the class holds no other state.
	 */
	private static final BaselineVersionUtil INSTANCE = new BaselineVersionUtil();

	public static BaselineVersionUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Get the artifact urls for the corresponding urls in the baseline
	 * 
	 * @param context
	 * @param urls -
	 *            the resource urls to query
	 * @param baseline -
	 *            the baseline to query
	 * @return map of resource to 
	 *         artifact url in baseline
	 */
	public Map<String, String> getVersionUrlsInBaseline(
			IInternalHttpServiceExecutionContext context, List<String> urls,
			String baseline) {
		Map<String, String> map = new HashMap<String, String>();
		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);
		HttpRequest request = context.getRequest();
		StringBuilder sb = new StringBuilder("PREFIX jfs: <")
				.append(XmlNamespaces.Jfs.getURL()).append(">\n").append(
						"SELECT ?url ?versionUrl WHERE {\n").append(
						"  ?url jfs:resourceLocation ?versionUrl .\n").append(
						"  FILTER(");
		// Counter used only to put " || " between the equality tests, so two URLs give FILTER(?url
		// = <a> || ?url = <b>).
		int i = 0;
		for (String url : urls) {
			if (i++ > 0)
				sb.append(" || ");
			// Each URL is escaped by toIriRef so it stays inside its angle brackets.
			sb.append("?url = <").append(toIriRef(url)).append(">");
		}
		sb.append(").\n");
		sb.append("}\n");

		String query = sb.toString();

		// The "&" assumes the configured history URL already carries a query string; the baseline
		// value is appended as given.
		String queryUrl = Config.getInstance().getJFSHistoryUrl() + "&"
				+ "baseline" + "=" + baseline;

		HttpResponse jfsResponse = null;
		try {
			// Any failure while sending, reading or parsing is rethrown as an unchecked
			// RuntimeException that wraps the cause.
			jfsResponse = httpClient.query(queryUrl, query, request);
			QueryResultsParser parser = new QueryResultsParser(jfsResponse
					.getEntity().getContent());
			QueryResults results = parser.getQueryResults();
			// When the parser yields no results object, control falls through and the empty map is
			// returned.
			if (results != null) {
				List<Result> rs = results.getResults();
				for (int j = 0; j < rs.size(); j++) {
					Result r = rs.get(j);
					Binding urlBinding = r.getBindingByName("url");
					String url = urlBinding.getUri();
					Binding versionUrlBinding = r.getBindingByName("versionUrl");
					String versionUrl = versionUrlBinding.getUri();

					String [] urlParts = splitUrl(url);
					String [] versionUrlParts = splitUrl(versionUrl);
					if (urlParts != null && versionUrlParts != null) {
						// strip of the version id out of the url
						// and put it into the artifact url
						versionUrl = urlParts[0] + "/" + versionUrlParts[1];
					}
					// A URL returned by more than one row keeps the last row's value.
					map.put(url, versionUrl);
				}
				return map;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Errors while finalizing are only printed, so they neither replace an exception
			// already thrown nor fail a lookup that succeeded.
			try {
				if (jfsResponse != null) {
					httpClient.finalizeResponse(jfsResponse);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	
	/**
	 * Get the artifact url for the corresponding url in the baseline
	 * 
	 * @param context
	 * @param url -
	 *            the resource url to query
	 * @param baseline -
	 *            the baseline to query
	 * @return artifact url in baseline
	 */
	public String getVersionUrlInBaseline (IInternalHttpServiceExecutionContext context,
			String url, String baseline) {
		// Stays null when no row matches, and also when either URL lacks a slash, unlike the map
		// version, which keeps the raw value in that case.
		String versionUrl = null;
		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);
		HttpRequest request = context.getRequest();

		StringBuilder sb = new StringBuilder("PREFIX jfs: <")
				.append(XmlNamespaces.Jfs.getURL()).append(">\n").append(
						"SELECT ?versionUrl WHERE {\n").append(
						"  <" + toIriRef(url) + "> jfs:resourceLocation ?versionUrl" +" .\n");
		sb.append("}\n");

		String query = sb.toString();

		String queryUrl = Config.getInstance().getJFSHistoryUrl() + "&"
				+ "baseline" + "=" + baseline;

		HttpResponse jfsResponse = null;
		try {
			jfsResponse = httpClient.query(queryUrl, query, request);
			QueryResultsParser parser = new QueryResultsParser(jfsResponse
					.getEntity().getContent());
			QueryResults results = parser.getQueryResults();
			if (results != null) {
				List<Result> rs = results.getResults();
				// Only the first row is used; any further bindings for the same resource are
				// ignored.
				if (rs.size() > 0) {
					Result r = rs.get(0);
					Binding vUrlBinding = r.getBindingByName("versionUrl");
					String vUrl = vUrlBinding.getUri();
					
					String [] urlParts = splitUrl(url);
					String [] versionUrlParts = splitUrl(vUrl);
					if (urlParts != null && versionUrlParts != null) {
						// strip of the version id out of the url
						// and put it into the artifact url
						versionUrl = urlParts[0] + "/" + versionUrlParts[1];
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (jfsResponse != null) {
					httpClient.finalizeResponse(jfsResponse);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return versionUrl;
	}
	
	
	
	/**
	 * Percent-encodes space, control characters and <>"{}|^`\ as %XX with two uppercase hex
	 * digits; for example, a space becomes %20 and '<' becomes %3C. All other characters,
	 * including non-ASCII ones, pass through unchanged.
	 */
	private static String toIriRef(String url) {
		StringBuilder sb = new StringBuilder(url.length());
		for (int k = 0; k < url.length(); k++) {
			char c = url.charAt(k);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append('%').append(String.format("%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits at the last slash into parent and final segment: "a/b/c" gives ["a/b", "c"], and a
	 * trailing slash gives an empty last part. Returns null when there is no slash.
	 */
	private String[] splitUrl(String url) {
		int idx = url.lastIndexOf("/");
		if (idx >= 0) {
			String firstPart = url.substring(0, idx);
			String lastPart = url.substring(idx + 1);
			return new String[] { firstPart, lastPart };
		} else {
			return null;
		}
	}

}
