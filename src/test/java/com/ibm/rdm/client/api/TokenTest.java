/*
 * Runs a real commons-httpclient GET against LocalServer and checks that Token.createForResponse
 * takes the ETag, mime type, the text after ';' in Content-Type, the content length, the
 * last-modified time and the URL from the finished method.
 */
package com.ibm.rdm.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.jupiter.api.Test;

class TokenTest {

	@Test
	void tokenOfAnExecutedMethodCarriesItsResponseHeaders() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.on("/doc", 200, "12345", "ETag", "\"3\"", "Content-Type", "text/html; charset=UTF-8",
					"Last-Modified", "Tue, 15 Nov 1994 08:12:31 GMT");
			GetMethod get = new GetMethod(server.url("/doc"));
			new HttpClient().executeMethod(get);
			// The body is read and the connection released before the token is made, so the token
			// depends only on what the method kept.
			get.getResponseBody();
			get.releaseConnection();

			Token token = Token.createForResponse(get, new URL(server.url("/doc")));

			assertEquals("\"3\"", token.getETag());
			assertEquals("text/html", token.getMimeType());
			// The text after the semicolon is kept as it stands, with its leading space.
			assertEquals(" charset=UTF-8", token.getContentEncoding());
			// Five is the byte count of the body "12345".
			assertEquals(5, token.getContentLength());
			// The Last-Modified header value as epoch milliseconds.
			assertEquals(784887151000L, token.getLastModifiedDate().getTime());
			assertEquals(server.url("/doc"), token.getUrl().toString());
		}
	}
}
