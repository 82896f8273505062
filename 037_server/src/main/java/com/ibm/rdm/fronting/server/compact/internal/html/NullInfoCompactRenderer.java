/*
 * Renders nullinfo.jsp for null compact info and writes the HTML body without changing the status
 * already set on the response.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;

public class NullInfoCompactRenderer extends HtmlCompactRenderer {

	public NullInfoCompactRenderer(IInternalHttpServiceExecutionContext context) {
		super(context);
	}

	@Override
	protected String getJspPage() {
		return "nullinfo.jsp";
	}
	
	// Keeps the response's existing status code instead of overwriting it
	protected void addContentToResponse(HttpResponse response, String content, HttpContentTypes contentType) throws UnsupportedEncodingException {
		// The status is read before the parent forces 200 and is then restored, so a 404 already
		// set stays 404 while the HTML body is still sent.
		int responseCode = response.getStatusLine().getStatusCode();
		super.addContentToResponse(response, content, contentType);
		response.setStatusCode(responseCode);
	}
}
