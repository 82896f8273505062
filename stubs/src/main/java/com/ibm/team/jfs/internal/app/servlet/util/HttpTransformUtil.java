/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): converts between servlet
 * requests/responses and HttpCore messages.
 */
package com.ibm.team.jfs.internal.app.servlet.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.HttpParams;

import com.ibm.team.jfs.app.RequestParams;

public final class HttpTransformUtil {

	private HttpTransformUtil() {
	}

	/**
	 * The request as an HttpCore request: method, URI with query, headers and (for a request with
	 * a body) the body, which is read from the servlet request.
	 * @param servlet the servlet serving the request (not needed to copy it)
	 * @param response the servlet response (not needed to copy the request)
	 */
	public static HttpRequest createHttpRequest(HttpServlet servlet, HttpServletRequest request,
			HttpServletResponse response, HttpParams params) throws HttpException, IOException {
		String uri = request.getRequestURI();
		if (request.getQueryString() != null) {
			uri = uri + '?' + request.getQueryString();
		}
		HttpRequest httpRequest;
		if (request.getContentLength() > 0 || request.getHeader("Transfer-Encoding") != null) { //$NON-NLS-1$
			BasicHttpEntityEnclosingRequest withBody = new BasicHttpEntityEnclosingRequest(request.getMethod(), uri);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = request.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				body.write(buffer, 0, n);
			}
			ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
			if (request.getContentType() != null) {
				entity.setContentType(request.getContentType());
			}
			withBody.setEntity(entity);
			httpRequest = withBody;
		} else {
			httpRequest = new BasicHttpRequest(request.getMethod(), uri);
		}
		for (Enumeration<String> names = request.getHeaderNames(); names != null && names.hasMoreElements();) {
			String name = names.nextElement();
			for (Enumeration<String> values = request.getHeaders(name); values.hasMoreElements();) {
				httpRequest.addHeader(name, values.nextElement());
			}
		}
		if (params != null) {
			// the request details RequestParams gives are read from the servlet request
			params.setParameter(RequestParams.SERVLET_REQUEST, request);
			if (servlet != null) {
				params.setParameter(RequestParams.SERVLET_NAME, servlet.getServletName());
			}
			httpRequest.setParams(params);
		}
		return httpRequest;
	}

	/**
	 * Writes the HttpCore response (status, headers, body) to the servlet response.
	 * @param request the request the response answers
	 */
	public static void updateServletResponse(HttpRequest request, HttpResponse httpResponse, HttpServletResponse response)
			throws HttpException, IOException {
		response.setStatus(httpResponse.getStatusLine().getStatusCode());
		for (Header header : httpResponse.getAllHeaders()) {
			response.addHeader(header.getName(), header.getValue());
		}
		HttpEntity entity = httpResponse.getEntity();
		if (entity != null) {
			if (entity.getContentType() != null) {
				response.setContentType(entity.getContentType().getValue());
			}
			OutputStream out = response.getOutputStream();
			entity.writeTo(out);
			out.flush();
		}
	}
}
