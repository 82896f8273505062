/*
 * Captures what a JSP writes when it runs in memory. The writer and the output stream both feed
 * one byte buffer, and only one of the two may be obtained. getContentAsString flushes the writer
 * and decodes the bytes with the character encoding that was in force. Headers, cookies and status
 * are only recorded, and committing marks the response so that later resets throw.
 */
package com.ibm.rdm.fronting.server.compact.internal.jsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.cookie.DateUtils;

/**
 * The response a JSP writes to when the renderer runs it in memory: the page output is kept in a
 * buffer and read back with getContentAsString; status, headers and cookies are only recorded.
 */
class JspHttpServletResponse implements HttpServletResponse {

	/**
	 * All page bytes land here, whether they come through the writer or through the output stream.
	 */
	private final ByteArrayOutputStream content = new ByteArrayOutputStream();
	/**
	 * Maps each header name, matched case-sensitively as given, to its values in the order they
	 * were added; setHeader replaces the list and addHeader appends to it.
	 */
	private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
	private final List<Cookie> cookies = new ArrayList<Cookie>();
	private String characterEncoding = "UTF-8"; //$NON-NLS-1$
	private String contentType;
	private Locale locale = Locale.getDefault();
	private int status = SC_OK;
	private PrintWriter writer;
	private ServletOutputStream outputStream;
	/**
	 * Only stored and reported; it never limits or flushes the content.
	 */
	private int bufferSize = 8192;
	/**
	 * Set by flushBuffer, sendError and sendRedirect; once it is true, resetBuffer and reset throw
	 * IllegalStateException.
	 */
	private boolean committed;

	/**
	 * The page output written so far, decoded with the response's character encoding.
	 */
	public String getContentAsString() throws UnsupportedEncodingException {
		// The writer buffers characters, so without this flush the last output written would be
		// missing from the result.
		if (writer != null) {
			writer.flush();
		}
		return content.toString(characterEncoding);
	}

	// ServletResponse

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	/**
	 * Ignored once the writer exists, because the writer already encodes with the earlier charset;
	 * changing the field then would decode the content with a different charset from the one it
	 * was written in.
	 */
	public void setCharacterEncoding(String charset) {
		if (writer == null) {
			this.characterEncoding = charset;
		}
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String type) {
		this.contentType = type;
		if (type != null) {
			// The search is done on a lowercased copy, but the value is cut from the original. For
			// example, "text/html; Charset=ISO-8859-1" yields "ISO-8859-1".
			int idx = type.toLowerCase(Locale.ENGLISH).indexOf("charset="); //$NON-NLS-1$
			if (idx >= 0) {
				setCharacterEncoding(type.substring(idx + "charset=".length()).trim()); //$NON-NLS-1$
			}
		}
	}

	public ServletOutputStream getOutputStream() throws IOException {
		if (writer != null) {
			throw new IllegalStateException("getWriter() has already been called"); //$NON-NLS-1$
		}
		// Created once and reused, and each byte goes straight into content.
		if (outputStream == null) {
			outputStream = new ServletOutputStream() {
				@Override
				public void write(int b) throws IOException {
					content.write(b);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener writeListener) {
					throw new IllegalStateException("No asynchronous writes on an in-memory response"); //$NON-NLS-1$
				}
			};
		}
		return outputStream;
	}

	public PrintWriter getWriter() throws IOException {
		if (outputStream != null) {
			throw new IllegalStateException("getOutputStream() has already been called"); //$NON-NLS-1$
		}
		if (writer == null) {
			// The writer fixes the encoding in force right now; an unsupported name makes
			// OutputStreamWriter throw UnsupportedEncodingException here.
			writer = new PrintWriter(new OutputStreamWriter(content, characterEncoding));
		}
		return writer;
	}

	public void setContentLength(int len) {
		setIntHeader("Content-Length", len); //$NON-NLS-1$
	}

	public void setContentLengthLong(long len) {
		setHeader("Content-Length", String.valueOf(len)); //$NON-NLS-1$
	}

	public void setBufferSize(int size) {
		this.bufferSize = size;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		// Flushing keeps the content intact; the only change is that the response now counts as
		// committed.
		committed = true;
	}

	public void resetBuffer() {
		if (committed) {
			throw new IllegalStateException("The response is already committed"); //$NON-NLS-1$
		}
		// The writer is flushed first so that characters it still holds are not written into the
		// buffer after the reset.
		if (writer != null) {
			writer.flush();
		}
		content.reset();
	}

	public boolean isCommitted() {
		return committed;
	}

	/**
	 * Throws through resetBuffer before touching anything when the response is committed; the
	 * character encoding and locale survive a reset.
	 */
	public void reset() {
		resetBuffer();
		headers.clear();
		cookies.clear();
		status = SC_OK;
		contentType = null;
	}

	public void setLocale(Locale loc) {
		this.locale = loc;
	}

	public Locale getLocale() {
		return locale;
	}

	// HttpServletResponse

	public void addCookie(Cookie cookie) {
		cookies.add(cookie);
	}

	public boolean containsHeader(String name) {
		return headers.containsKey(name);
	}

	/**
	 * There are no sessions, so URLs are returned unchanged.
	 */
	public String encodeURL(String url) {
		return url;
	}

	public String encodeRedirectURL(String url) {
		return url;
	}

	@SuppressWarnings("deprecation")
	public String encodeUrl(String url) {
		return url;
	}

	@SuppressWarnings("deprecation")
	public String encodeRedirectUrl(String url) {
		return url;
	}

	public void sendError(int sc, String msg) throws IOException {
		// This throws if the response is already committed; otherwise the message replaces all
		// earlier output. For example, sendError(404, "Not found") leaves status 404 and the
		// content "Not found".
		resetBuffer();
		this.status = sc;
		if (msg != null) {
			content.write(msg.getBytes(characterEncoding));
		}
		committed = true;
	}

	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	/**
	 * Leaves status 302, a Location header holding the location exactly as given, an empty body
	 * and a committed response.
	 */
	public void sendRedirect(String location) throws IOException {
		resetBuffer();
		this.status = SC_FOUND;
		setHeader("Location", location); //$NON-NLS-1$
		committed = true;
	}

	public void setDateHeader(String name, long date) {
		// DateUtils formats in the RFC 1123 GMT form; for example, 0 becomes "Thu, 01 Jan 1970
		// 00:00:00 GMT".
		setHeader(name, DateUtils.formatDate(new java.util.Date(date)));
	}

	public void addDateHeader(String name, long date) {
		addHeader(name, DateUtils.formatDate(new java.util.Date(date)));
	}

	public void setHeader(String name, String value) {
		List<String> values = new ArrayList<String>();
		values.add(value);
		headers.put(name, values);
	}

	public void addHeader(String name, String value) {
		List<String> values = headers.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			headers.put(name, values);
		}
		values.add(value);
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, String.valueOf(value));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, String.valueOf(value));
	}

	public void setStatus(int sc) {
		this.status = sc;
	}

	/**
	 * The message is ignored; only the code is kept.
	 */
	@SuppressWarnings("deprecation")
	public void setStatus(int sc, String sm) {
		this.status = sc;
	}

	public int getStatus() {
		return status;
	}

	public String getHeader(String name) {
		List<String> values = headers.get(name);
		// Returns the first value added, or null when the name was never set.
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public Collection<String> getHeaders(String name) {
		List<String> values = headers.get(name);
		// Returns copies, so a caller's changes never reach the recorded headers.
		return values == null ? new ArrayList<String>() : new ArrayList<String>(values);
	}

	public Collection<String> getHeaderNames() {
		return new ArrayList<String>(headers.keySet());
	}
}
