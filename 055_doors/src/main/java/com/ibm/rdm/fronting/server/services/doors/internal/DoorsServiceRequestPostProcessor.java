package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSRequestPostProcessor;
import com.ibm.rdm.fronting.server.services.doors.DoorsServiceConstants;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class DoorsServiceRequestPostProcessor extends RRSRequestPostProcessor {
	
    @Override
	public void process(IInternalHttpServiceExecutionContext context) {
		// The base processing runs first, so the DOORS rules below override any headers it sets.
		super.process(context);
		
        HttpRequest frontingServerRequest   = context.getRequest();
        HttpResponse frontingServerResponse = context.getResponse();

		enforceContentLengthRules(frontingServerRequest, frontingServerResponse);
		enforceCharacterEncoding(frontingServerResponse);
		addDoorsVersionInformation(frontingServerResponse);
    }
	
	public void enforceContentLengthRules(HttpRequest frontingServerRequest, HttpResponse frontingServerResponse) {
		// Responses to HEAD requests lose their Content-Length header, and other methods keep it
		// unchanged.
		if (HttpConstants.HttpMethod.HEAD.name().equals(frontingServerRequest.getRequestLine().getMethod())) {
			Header contentLengthHeader = frontingServerResponse.getFirstHeader("Content-Length");
			if (contentLengthHeader != null) {
				frontingServerResponse.removeHeader(contentLengthHeader);
			}
		}
	}	
	/**
	 * Adds or removes the character encoding of the content type, based on the mime type.
	 * <p>
	 * The mime types where character encoding needs be added are defined in {@link DoorsContentTypes}.
	 * <p>
	 * If a mime type is defined as one that should have character encoding and it does not,
	 * then {@link DoorsServiceConstants#CHARSET_STRING} is added to the end of the content type value. <br>
	 * <p>
	 * If a mime type is defined as one that shouldn't have character encoding and it does, then
	 * the encoding is removed.
	 * 
	 * @param httpResponse the response that is being updated
	 */
	public void enforceCharacterEncoding(HttpResponse httpResponse) {
		Header contentTypeHeader = httpResponse.getFirstHeader("Content-Type");
		if (contentTypeHeader != null) {			
			// Only the text before the first ';' is treated as the mime type. Any parameter, not
			// just charset, counts as existing encoding and is stripped for non-text types.
			String[] split = contentTypeHeader.getValue().split(";");
			String mimeType = split[0];
			boolean alreadyHasEncoding = split.length > 1;			
			boolean isCharEncoded = isCharacterEncodededMimeType(mimeType);
			String updatedContentTypeHeader;
			
			if (isCharEncoded && !alreadyHasEncoding) {
				//add character encoding
				updatedContentTypeHeader = new StringBuilder(mimeType).append(";").append(DoorsServiceConstants.CHARSET_STRING).toString();				
			} else if (!isCharEncoded && alreadyHasEncoding) {
				//remove character encoding
				updatedContentTypeHeader = mimeType;
			} else {
				// Nothing is changed when the header already matches the rule, so no header is
				// rewritten needlessly.
				return;
			}
			httpResponse.setHeader("Content-Type", updatedContentTypeHeader);
		}
	}
	
	boolean isCharacterEncodededMimeType(String mimeType) {
		// Unknown mime types give null and are treated as not text, so their parameters get
		// removed.
		DoorsContentTypes.DoorsContentType doorsContentType = DoorsContentTypes.getContentType(mimeType);
		if (doorsContentType != null && doorsContentType.hasProperty(DoorsContentTypes.Prop.TEXT)) {
			return true;
		}
		return false;
	}

	public void addDoorsVersionInformation(HttpResponse frontingServerResponse) {
		// addHeader does not replace an existing value, so processing one response twice would
		// duplicate this header.
		Header h = createHeader("x-doors-protocol-version", "3");
		frontingServerResponse.addHeader(h);
	}
	
	protected Header createHeader(String name, String value) {
		return new BasicHeader(name, value);
	}
}
