/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): one part of a multipart
 * batch request, with the Content-ID that ties the matching part of the answer to it.
 */
package com.ibm.team.jfs.app.http.entity.multipart;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.entity.mime.content.ContentBody;

public class HttpRequestPart {

	private static final AtomicLong counter = new AtomicLong();

	private final ContentBody body;
	private final String contentID;

	public HttpRequestPart(HttpRequestPartBody body) {
		this.body = body;
		this.contentID = "part" + counter.incrementAndGet() + "." + Long.toHexString(System.nanoTime());
	}

	public ContentBody getBody() {
		return body;
	}

	/** The part's Content-ID, without angle brackets. */
	public String getContentID() {
		return contentID;
	}
}
