/*
 * Wraps an existing HttpResponse and forwards every HttpResponse method to it unchanged, keeping
 * no state besides the wrapped instance. Reads and writes act directly on the wrapped response, so
 * a change made through the wrapper shows on the original and the reverse. Subclasses can override
 * single methods to alter one behaviour while the rest keep forwarding.
 */
package com.ibm.rdm.fronting.server.core.internal;

import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.params.HttpParams;
import org.eclipse.core.runtime.Assert;

/**
 * 
 * This class is a simple wrapper impl of HttpResponse simply forwarding
 * all calls to a given http response instance
 *
 */
public class WrappedHttpResponse implements HttpResponse{
	
	/**
	 * Protected so subclasses can reach the underlying response directly, and final so one wrapper
	 * targets the same response for its whole life.
	 */
	protected final HttpResponse wrapped;
	
	/**
	 * A null argument fails this Eclipse Assert check at construction, rather than causing a
	 * NullPointerException on the first forwarded call.
	 */
	public WrappedHttpResponse(HttpResponse wrapped) {
		Assert.isNotNull(wrapped, "Wrapped response can't be null");
		this.wrapped = wrapped;
	}

	public HttpEntity getEntity() {
		return wrapped.getEntity();
	}

	public Locale getLocale() {
		return wrapped.getLocale();
	}
	
	public StatusLine getStatusLine() {
		return wrapped.getStatusLine();
	}

	public void setEntity(HttpEntity entity) {
		wrapped.setEntity(entity);
	}

	public void setLocale(Locale loc) {
		wrapped.setLocale(loc);
	}

	public void setReasonPhrase(String reason) throws IllegalStateException {
		wrapped.setReasonPhrase(reason);
	}

	public void setStatusCode(int code) throws IllegalStateException {
		wrapped.setStatusCode(code);
	}

	/**
	 * Each setter writes through to the wrapped response, so nothing ever has to be copied back
	 * from the wrapper.
	 */
	public void setStatusLine(StatusLine statusline) {
		wrapped.setStatusLine(statusline);
	}

	public void setStatusLine(ProtocolVersion ver, int code) {
		wrapped.setStatusLine(ver, code);
	}

	public void setStatusLine(ProtocolVersion ver, int code, String reason) {
		wrapped.setStatusLine(ver, code, reason);
	}

	public void addHeader(Header header) {
		wrapped.addHeader(header);
	}

	public void addHeader(String name, String value) {
		wrapped.addHeader(name, value);
	}

	public boolean containsHeader(String name) {
		return wrapped.containsHeader(name);
	}

	public Header[] getAllHeaders() {
		return wrapped.getAllHeaders();
	}

	public Header getFirstHeader(String name) {
		return wrapped.getFirstHeader(name);
	}

	public Header[] getHeaders(String name) {
		return wrapped.getHeaders(name);
	}

	public Header getLastHeader(String name) {
		return wrapped.getLastHeader(name);
	}

	public HttpParams getParams() {
		return wrapped.getParams();
	}

	public ProtocolVersion getProtocolVersion() {
		return wrapped.getProtocolVersion();
	}

	public HeaderIterator headerIterator() {
		return wrapped.headerIterator();
	}

	public HeaderIterator headerIterator(String name) {
		return wrapped.headerIterator(name);
	}

	public void removeHeader(Header header) {
		wrapped.removeHeader(header);
	}

	public void removeHeaders(String name) {
		wrapped.removeHeaders(name);
	}

	public void setHeader(Header header) {
		wrapped.setHeader(header);
	}

	public void setHeader(String name, String value) {
		wrapped.setHeader(name, value);
	}

	public void setHeaders(Header[] headers) {
		wrapped.setHeaders(headers);
	}

	public void setParams(HttpParams params) {
		wrapped.setParams(params);
	}
	
}
