/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): a multipart/mixed batch of
 * HTTP requests, one application/http part each, with its Content-ID.
 */
package com.ibm.team.jfs.app.http.entity.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.AbstractHttpEntity;

public class MultiRequestEntity extends AbstractHttpEntity {

	private final Charset charset;
	private final String boundary;
	private final List<HttpRequestPart> parts = new ArrayList<HttpRequestPart>();
	private byte[] content;

	public MultiRequestEntity(Charset charset, String boundary) {
		this.charset = charset;
		this.boundary = boundary;
		setContentType("multipart/mixed; boundary=" + boundary);
	}

	public void addPart(HttpRequestPart part) {
		parts.add(part);
		content = null;
	}

	private synchronized byte[] content() throws IOException {
		if (content == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (HttpRequestPart part : parts) {
				out.write(("--" + boundary + "\r\n").getBytes(charset));
				out.write(("Content-Type: " + part.getBody().getMimeType() + "\r\n").getBytes(charset));
				out.write(("Content-ID: <" + part.getContentID() + ">\r\n\r\n").getBytes(charset));
				part.getBody().writeTo(out);
				out.write("\r\n".getBytes(charset));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(charset));
			content = out.toByteArray();
		}
		return content;
	}

	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		try {
			return content().length;
		} catch (IOException e) {
			return -1;
		}
	}

	public InputStream getContent() throws IOException {
		return new ByteArrayInputStream(content());
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(content());
	}

	public boolean isStreaming() {
		return false;
	}
}
