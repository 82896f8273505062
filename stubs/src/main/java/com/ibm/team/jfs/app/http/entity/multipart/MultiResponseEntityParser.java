/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): reads the answer to a
 * multipart batch request, a multipart body whose parts each hold one HTTP response (status line,
 * headers, blank line, body) under the Content-ID of the request part it answers.
 */
package com.ibm.team.jfs.app.http.entity.multipart;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;

public class MultiResponseEntityParser {

	private final Iterator<IResponsePartDescriptor> parts;

	/**
	 * Reads the whole answer.
	 * @throws IOException when the answer is not multipart or a part holds no HTTP response
	 */
	public MultiResponseEntityParser(HttpResponse response) throws IOException {
		String boundary = null;
		Header contentType = response.getFirstHeader("Content-Type");
		if (contentType == null && response.getEntity() != null) {
			contentType = response.getEntity().getContentType();
		}
		if (contentType != null) {
			for (HeaderElement element : contentType.getElements()) {
				NameValuePair b = element.getParameterByName("boundary");
				if (b != null) {
					boundary = b.getValue();
				}
			}
		}
		if (boundary == null || response.getEntity() == null) {
			throw new IOException("The answer (status " + response.getStatusLine().getStatusCode()
					+ ") is not a multipart body");
		}
		byte[] body = EntityUtils.toByteArray(response.getEntity());
		this.parts = split(body, boundary).iterator();
	}

	public boolean hasNext() {
		return parts.hasNext();
	}

	public IResponsePartDescriptor next() {
		return parts.next();
	}

	private static List<IResponsePartDescriptor> split(byte[] body, String boundary) throws IOException {
		List<IResponsePartDescriptor> result = new ArrayList<IResponsePartDescriptor>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLine(body, start);
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int end = next;
			// the CRLF before a delimiter belongs to the delimiter
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			} else if (end >= 1 && body[end - 1] == '\n') {
				end -= 1;
			}
			result.add(parsePart(body, start, Math.max(start, end)));
			at = next;
		}
		return result;
	}

	private static IResponsePartDescriptor parsePart(byte[] body, int start, int end) throws IOException {
		// part headers
		String contentId = null;
		int pos = start;
		while (true) {
			int lineEnd = lineEnd(body, pos, end);
			String line = new String(body, pos, lineEnd - pos, StandardCharsets.ISO_8859_1).trim();
			pos = skipLine(body, pos);
			if (line.length() == 0 || pos >= end) {
				break;
			}
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-ID")) {
				contentId = stripBrackets(line.substring(colon + 1).trim());
			}
		}
		// the embedded response: status line and headers
		int lineEnd = lineEnd(body, pos, end);
		String statusLine = new String(body, pos, lineEnd - pos, StandardCharsets.ISO_8859_1).trim();
		if (!statusLine.startsWith("HTTP/")) {
			throw new IOException("A batch answer part holds no HTTP response: " + statusLine);
		}
		pos = skipLine(body, pos);
		BasicStatusLine status;
		try {
			status = (BasicStatusLine) BasicLineParser.parseStatusLine(statusLine, null);
		} catch (RuntimeException e) {
			throw new IOException("Bad status line in a batch answer part: " + statusLine, e);
		}
		ProtocolVersion version = status.getProtocolVersion() == null ? HttpVersion.HTTP_1_1 : status.getProtocolVersion();
		BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(version, status.getStatusCode(),
				status.getReasonPhrase()));
		while (pos < end) {
			lineEnd = lineEnd(body, pos, end);
			String line = new String(body, pos, lineEnd - pos, StandardCharsets.UTF_8);
			pos = skipLine(body, pos);
			if (line.trim().length() == 0) {
				break;
			}
			int colon = line.indexOf(':');
			if (colon > 0) {
				response.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		pos = Math.min(pos, end);
		byte[] content = new byte[end - pos];
		System.arraycopy(body, pos, content, 0, content.length);
		ByteArrayEntity entity = new ByteArrayEntity(content);
		Header type = response.getFirstHeader("Content-Type");
		if (type != null) {
			entity.setContentType(type);
		}
		Header encoding = response.getFirstHeader("Content-Encoding");
		if (encoding != null) {
			entity.setContentEncoding(encoding);
		}
		response.setEntity(entity);
		final String id = contentId;
		final HttpResponse part = response;
		return new IResponsePartDescriptor() {
			public String getContentID() {
				return id;
			}

			public HttpResponse getResponse() {
				return part;
			}
		};
	}

	private static String stripBrackets(String id) {
		if (id.startsWith("<") && id.endsWith(">")) {
			return id.substring(1, id.length() - 1);
		}
		return id;
	}

	private static int lineEnd(byte[] b, int from, int limit) {
		int i = from;
		while (i < limit && b[i] != '\n') {
			i++;
		}
		if (i > from && i <= limit && b[i - 1] == '\r') {
			return i - 1;
		}
		return i;
	}

	private static int skipLine(byte[] b, int from) {
		int i = from;
		while (i < b.length && b[i] != '\n') {
			i++;
		}
		return Math.min(i + 1, b.length);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
