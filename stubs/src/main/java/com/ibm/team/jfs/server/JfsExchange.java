/*
 * Stand-in for the storage/foundation server (the Jazz Team Server the application calls): one
 * request to it and the answer being built, whether the request came over HTTP or as a part of a
 * batch (bulk operations) request.
 */
package com.ibm.team.jfs.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

import com.ibm.team.jfs.app.http.util.CookieUtil;

public class JfsExchange {

	private final String method;
	private final String url;
	private final String rawQuery;
	private final List<String[]> headers;
	private final byte[] body;
	private final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	private final List<NameValuePair> form;

	private int status = 200;
	private final List<String[]> responseHeaders = new ArrayList<String[]>();
	private final ByteArrayOutputStream responseBody = new ByteArrayOutputStream();

	/**
	 * @param url the request's URL without its query
	 * @param rawQuery the query as sent, or null
	 * @param headers the request's headers, name and value each
	 */
	public JfsExchange(String method, String url, String rawQuery, List<String[]> headers, byte[] body) {
		this.method = method;
		this.url = url;
		this.rawQuery = rawQuery;
		this.headers = headers;
		this.body = body;
		if (rawQuery != null) {
			parameters.addAll(URLEncodedUtils.parse(rawQuery, StandardCharsets.UTF_8));
		}
		String type = getContentType();
		if (type != null && type.toLowerCase(Locale.ENGLISH).startsWith("application/x-www-form-urlencoded")) {
			form = URLEncodedUtils.parse(new String(body, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
			parameters.addAll(form);
		} else {
			form = null;
		}
	}

	// ------------------------------------------------------------------ the request

	public String getMethod() {
		return method;
	}

	/** The request's URL without its query. */
	public String getUrl() {
		return url;
	}

	public String getQueryString() {
		return rawQuery;
	}

	public byte[] getBody() {
		return body;
	}

	/** The parameters of a URL-encoded form body, or null when the body is no such form. */
	public List<NameValuePair> getForm() {
		return form;
	}

	/** The first value of the header, or null. */
	public String getHeader(String name) {
		for (String[] header : headers) {
			if (header[0].equalsIgnoreCase(name)) {
				return header[1];
			}
		}
		return null;
	}

	/** The value of the cookie the request sends (in any of its Cookie headers), or null. */
	public String getCookie(String name) {
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		for (String[] header : headers) {
			if (header[0].equalsIgnoreCase("Cookie")) {
				CookieUtil.parseCookies(header[1], cookies);
			}
		}
		return cookies.get(name);
	}

	/** The header as a date (milliseconds), or -1 when it is missing or no date. */
	public long getDateHeader(String name) {
		String value = getHeader(name);
		if (value == null) {
			return -1;
		}
		try {
			return DateUtils.parseDate(value).getTime();
		} catch (DateParseException e) {
			return -1;
		}
	}

	public String getContentType() {
		return getHeader("Content-Type");
	}

	/** The first value of a query or form parameter, or null. */
	public String getParameter(String name) {
		for (NameValuePair p : parameters) {
			if (p.getName().equals(name)) {
				return p.getValue() == null ? "" : p.getValue();
			}
		}
		return null;
	}

	/** The query and form parameters, in order. */
	public List<NameValuePair> getParameters() {
		return parameters;
	}

	// ------------------------------------------------------------------ the answer

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setHeader(String name, String value) {
		for (int i = responseHeaders.size() - 1; i >= 0; i--) {
			if (responseHeaders.get(i)[0].equalsIgnoreCase(name)) {
				responseHeaders.remove(i);
			}
		}
		addHeader(name, value);
	}

	public void addHeader(String name, String value) {
		responseHeaders.add(new String[] { name, value });
	}

	public void setDateHeader(String name, long time) {
		setHeader(name, DateUtils.formatDate(new Date(time)));
	}

	public void setContentType(String contentType) {
		setHeader("Content-Type", contentType);
	}

	/** Adds to the answer's body. */
	public void write(byte[] bytes) {
		responseBody.write(bytes, 0, bytes.length);
	}

	public List<String[]> getResponseHeaders() {
		return responseHeaders;
	}

	public byte[] getResponseBody() {
		return responseBody.toByteArray();
	}
}
