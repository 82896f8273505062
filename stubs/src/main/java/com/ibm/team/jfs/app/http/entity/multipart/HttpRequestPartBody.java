/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): one HTTP request as the
 * body of a part of a multipart batch (media type application/http): its request line, headers,
 * a blank line and its entity.
 */
package com.ibm.team.jfs.app.http.entity.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.util.EntityUtils;

public class HttpRequestPartBody extends AbstractContentBody {

	private final HttpRequest request;
	private byte[] serialized;

	public HttpRequestPartBody(HttpRequest request) {
		super("application/http");
		this.request = request;
	}

	public HttpRequest getRequest() {
		return request;
	}

	public String getFilename() {
		return null;
	}

	public String getCharset() {
		return null;
	}

	public String getTransferEncoding() {
		return "binary";
	}

	public long getContentLength() {
		try {
			return serialize().length;
		} catch (IOException e) {
			return -1;
		}
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(serialize());
	}

	/** The request as an HTTP/1.1 message, made once (the entity is read then). */
	private synchronized byte[] serialize() throws IOException {
		if (serialized == null) {
			byte[] body = null;
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
				if (entity != null) {
					body = EntityUtils.toByteArray(entity);
				}
			}
			StringBuilder head = new StringBuilder();
			head.append(request.getRequestLine().getMethod()).append(' ').append(request.getRequestLine().getUri())
					.append(" HTTP/1.1\r\n");
			boolean hasLength = false;
			for (Header header : request.getAllHeaders()) {
				if ("Content-Length".equalsIgnoreCase(header.getName())) {
					hasLength = true;
				}
				head.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
			}
			if (body != null) {
				HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
				if (entity.getContentType() != null && request.getFirstHeader("Content-Type") == null) {
					head.append("Content-Type: ").append(entity.getContentType().getValue()).append("\r\n");
				}
				if (!hasLength) {
					head.append("Content-Length: ").append(body.length).append("\r\n");
				}
			}
			head.append("\r\n");
			byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
			int bodyLength = body == null ? 0 : body.length;
			serialized = new byte[headBytes.length + bodyLength];
			System.arraycopy(headBytes, 0, serialized, 0, headBytes.length);
			if (body != null) {
				System.arraycopy(body, 0, serialized, headBytes.length, bodyLength);
			}
		}
		return serialized;
	}
}
