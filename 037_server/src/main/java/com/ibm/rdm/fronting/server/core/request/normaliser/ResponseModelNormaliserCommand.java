/*
 * Rewrites the response body into the target content type using the inherited
 * source-to-model-to-target conversion, storing the result as a UTF-8 StringEntity. Unlike the
 * request variant, it attempts conversion whenever a context is present and does not look at the
 * message type. Failures are rethrown as unchecked exceptions.
 */
package com.ibm.rdm.fronting.server.core.request.normaliser;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public abstract class ResponseModelNormaliserCommand	extends ModelNormaliserCommand {

	protected ResponseModelNormaliserCommand(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService, String targetContentType) {
		super(context, domainService, targetContentType);
	}

	protected void convert() {
		
		HttpResponse response = httpContext.getResponse();
		
		try {
		
			HttpEntity entity = response.getEntity();
			
			// A response without an entity has no body to convert, but still gets its header
			// updated below.
			if(entity != null) {
				
				InputStream is = entity.getContent();
				
				String converted = convert(is);
				response.setEntity(new StringEntity(converted, CharSet.Utf8.toString()));
			}				

			// Outside the entity check, so Content-Type becomes the target type even when the
			// response has no body.
			response.setHeader(HTTP.CONTENT_TYPE, targetContentType);
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}	
	}

	/**
	 * Only checks for a context; which content types qualify is decided elsewhere, not here.
	 */
	protected boolean isConversionRequired() {
		if(httpContext != null) {
			return true;
		}
		return false;
	}	
}
