/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): reading HTTP headers, and
 * content negotiation on Accept and Accept-Encoding.
 */
package com.ibm.team.jfs.app.http.util;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;

public final class HttpParseUtil {

	private HttpParseUtil() {
	}

	/** The values of all headers of that name, joined by ", "; "" when there is none. */
	public static String getHeaderValue(String name, HttpMessage message) {
		return getHeaderValue(message.getHeaders(name));
	}

	/** The values of the given headers, joined by ", "; "" when there is none. */
	public static String getHeaderValue(Header[] headers) {
		StringBuilder value = new StringBuilder();
		if (headers != null) {
			for (Header header : headers) {
				if (header.getValue() == null) {
					continue;
				}
				if (value.length() > 0) {
					value.append(", ");
				}
				value.append(header.getValue());
			}
		}
		return value.toString();
	}

	/**
	 * True when the request's Accept-Encoding allows the encoding: it is listed, or "*" is, with a
	 * quality above 0. A request without Accept-Encoding allows none.
	 */
	public static boolean isEncodingAcceptable(HttpRequest request, String encoding) {
		float named = -1;
		float wildcard = -1;
		for (HeaderElement element : elements(request.getHeaders("Accept-Encoding"))) {
			if (element.getName().equalsIgnoreCase(encoding)) {
				named = quality(element);
			} else if ("*".equals(element.getName())) {
				wildcard = quality(element);
			}
		}
		float q = named >= 0 ? named : wildcard;
		return q > 0;
	}

	/**
	 * True when the request's Accept-Charset allows the charset: it is listed (ignoring case), or
	 * "*" is, with a quality above 0. A request without Accept-Charset allows every charset.
	 */
	public static boolean isCharsetAcceptable(HttpRequest request, String charset) {
		Header[] headers = request.getHeaders("Accept-Charset");
		if (headers == null || headers.length == 0) {
			return true;
		}
		float named = -1;
		float wildcard = -1;
		for (HeaderElement element : elements(headers)) {
			if (element.getName().equalsIgnoreCase(charset)) {
				named = quality(element);
			} else if ("*".equals(element.getName())) {
				wildcard = quality(element);
			}
		}
		float q = named >= 0 ? named : wildcard;
		return q > 0;
	}

	/**
	 * True when the request's Accept allows the MIME type: the most specific media range that
	 * covers it ("type/subtype", then "type/*", then "*&#47;*") has a quality above 0. Without an
	 * Accept header, defaultAccept is used; with neither, everything is acceptable.
	 * @throws NumberFormatException on a malformed quality value
	 */
	public static boolean isMimeTypeAcceptable(HttpRequest request, String mimeType, String defaultAccept) {
		Header[] accept = acceptHeaders(request, defaultAccept);
		if (accept == null) {
			return true;
		}
		return bestQuality(accept, mimeType, true) > 0;
	}

	/**
	 * True when the request's Accept names the MIME type itself or its "type/*" range with a
	 * quality above 0; the catch-all "*&#47;*" does not count. Without an Accept header,
	 * defaultAccept is used; with neither, nothing matches.
	 * @throws NumberFormatException on a malformed quality value
	 */
	public static boolean isMimeTypeMatchesContentType(HttpRequest request, String mimeType, String defaultAccept) {
		Header[] accept = acceptHeaders(request, defaultAccept);
		if (accept == null) {
			return false;
		}
		return bestQuality(accept, mimeType, false) > 0;
	}

	private static Header[] acceptHeaders(HttpRequest request, String defaultAccept) {
		Header[] accept = request.getHeaders("Accept");
		if (accept != null && accept.length > 0) {
			return accept;
		}
		if (defaultAccept != null) {
			return new Header[] { new BasicHeader("Accept", defaultAccept) };
		}
		return null;
	}

	/** The quality of the most specific range covering mimeType; -1 when none covers it. */
	private static float bestQuality(Header[] accept, String mimeType, boolean allowCatchAll) {
		String type = baseType(mimeType);
		int slash = type.indexOf('/');
		String major = slash >= 0 ? type.substring(0, slash) : type;
		int bestSpecificity = -1;
		float best = -1;
		for (HeaderElement element : elements(accept)) {
			String range = baseType(element.getName());
			int specificity;
			if (range.equals(type)) {
				specificity = 2;
			} else if (range.equals(major + "/*")) {
				specificity = 1;
			} else if (allowCatchAll && (range.equals("*/*") || range.equals("*"))) {
				specificity = 0;
			} else {
				continue;
			}
			if (specificity > bestSpecificity) {
				bestSpecificity = specificity;
				best = quality(element);
			}
		}
		return best;
	}

	private static String baseType(String mediaType) {
		int semicolon = mediaType.indexOf(';');
		String type = semicolon >= 0 ? mediaType.substring(0, semicolon) : mediaType;
		return type.trim().toLowerCase();
	}

	private static HeaderElement[] elements(Header[] headers) {
		java.util.List<HeaderElement> all = new java.util.ArrayList<HeaderElement>();
		if (headers != null) {
			for (Header header : headers) {
				for (HeaderElement element : header.getElements()) {
					if (element.getName() != null && element.getName().length() > 0) {
						all.add(element);
					}
				}
			}
		}
		return all.toArray(new HeaderElement[all.size()]);
	}

	private static float quality(HeaderElement element) {
		NameValuePair q = element.getParameterByName("q");
		if (q == null || q.getValue() == null) {
			return 1f;
		}
		return Float.parseFloat(q.getValue().trim());
	}
}
