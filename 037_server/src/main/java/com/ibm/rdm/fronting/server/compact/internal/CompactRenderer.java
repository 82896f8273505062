/*
 * Shared base for compact renderers. It holds the execution context given at construction and
 * offers helpers that subclasses and factories use: strip the query string from a request URI,
 * remove the compact HTML path segment, read the baseline parameter, and write a UTF-8 string into
 * the response as a complete 200 entity. Subclasses supply handle, which the rendering handler
 * calls after a factory has created the renderer.
 */
package com.ibm.rdm.fronting.server.compact.internal;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.compact.internal.html.HtmlCompactRendererFactory;
import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;

public abstract class CompactRenderer implements ICompactRenderer {
	
	/**
	 * Context captured at construction; handle also receives a context argument, so subclasses may
	 * use either one.
	 */
	protected IInternalHttpServiceExecutionContext context;

	public CompactRenderer(IInternalHttpServiceExecutionContext context) {
		this.context = context;
	}

	public abstract void handle(String method, ICompactResourceInfo compactResource, IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) throws Exception;
		
	/**
	 * Returns everything before the first '?', e.g. "a/b?x=1" gives "a/b"; input without '?' comes
	 * back unchanged.
	 */
	protected String getResourceParam(String resourceParam) {
		String[] resourceParamSplit = resourceParam.split("\\?");
		return resourceParamSplit[0];
	}
	
	/**
	 * Content-Length is the UTF-8 byte count, not the character count, so "é" counts as 2. The
	 * status is forced to 200; NullInfoCompactRenderer restores the earlier code after calling
	 * this.
	 */
	protected void addContentToResponse(HttpResponse response, String content, HttpContentTypes contentType) throws UnsupportedEncodingException {
		byte[] contentBytes = content.getBytes(CharSet.Utf8.toString());
		InputStream contentStream = new ByteArrayInputStream(contentBytes);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(contentStream);
		response.setHeader("Content-Type", contentType.getMimeType());
		response.setHeader("Content-Length", String.valueOf(contentBytes.length));
		response.setStatusCode(HttpStatus.SC_OK);
	}	

	/**
	 * The request URI with any query string dropped, so factories can test the path suffix without
	 * parameters getting in the way.
	 */
	public static String getResourceUriPath(IInternalHttpServiceExecutionContext context) {
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		String[] uriQuerySplit = requestURI.split("\\?");
	    return uriQuerySplit[0];
	}
	
	/**
	 * Like getResourceUriPath, but it also removes the compact HTML segment when the path ends
	 * with it, e.g. "/rm/res/1/compact/html?x=1" gives "/rm/res/1". replaceAll removes every
	 * occurrence of the segment, not only the trailing one.
	 */
	public static String getBaseRequestURI(IInternalHttpServiceExecutionContext context){
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		String[] uriQuerySplit = requestURI.split("\\?");
		requestURI = uriQuerySplit[0];
		if(requestURI.endsWith(HtmlCompactRendererFactory.COMPACT_HTML_PATH_SEGMENT)){
			requestURI = requestURI.replaceAll(HtmlCompactRendererFactory.COMPACT_HTML_PATH_SEGMENT, "");
		}
		return requestURI;
	}
	
	/**
	 * First value of the "baseline" query parameter, as returned by RequestUtils.
	 */
	public static String getBaseline(IInternalHttpServiceExecutionContext context){
		return RequestUtils.getFirstParameterValue(context.getRequest(), "baseline");
	}
		
}
