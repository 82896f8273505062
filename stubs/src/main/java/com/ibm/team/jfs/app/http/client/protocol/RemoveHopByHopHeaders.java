/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): removes the hop-by-hop
 * headers of RFC 2616 13.5.1 (and those the Connection header names) from a request that is to be
 * forwarded.
 */
package com.ibm.team.jfs.app.http.client.protocol;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class RemoveHopByHopHeaders implements HttpRequestInterceptor {

	private static final List<String> HOP_BY_HOP = Arrays.asList("Connection", "Keep-Alive", "Proxy-Authenticate",
			"Proxy-Authorization", "TE", "Trailer", "Trailers", "Transfer-Encoding", "Upgrade", "Proxy-Connection");

	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		for (Header connection : request.getHeaders("Connection")) {
			for (HeaderElement element : connection.getElements()) {
				if (element.getName() != null && element.getName().length() > 0) {
					request.removeHeaders(element.getName());
				}
			}
		}
		for (String name : HOP_BY_HOP) {
			request.removeHeaders(name);
		}
	}
}
