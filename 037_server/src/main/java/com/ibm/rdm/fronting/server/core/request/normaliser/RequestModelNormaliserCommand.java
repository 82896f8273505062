/*
 * Rewrites an entity-enclosing request's body into the target content type. It reads the current
 * entity stream and passes it to the inherited convert(InputStream), which parses it into a model
 * with the source converter and serialises that model with the target converter. It then replaces
 * the entity with the UTF-8 result and sets Content-Type to the target. Any failure is rethrown as
 * a RuntimeException.
 */
package com.ibm.rdm.fronting.server.core.request.normaliser;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.io.InputStream;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public abstract class RequestModelNormaliserCommand extends ModelNormaliserCommand {

	protected RequestModelNormaliserCommand(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService, String targetContentType) {
		super(context, domainService, targetContentType);
	}

	protected void convert() {
		
		HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest)httpContext.getRequest();

		try { 
			
			// Reads the current entity directly; even if that stream is one-shot, the entity is
			// replaced right after with the converted text.
			InputStream is = request.getEntity().getContent();
			
			String converted = convert(is);
			
			StringEntity entity = new StringEntity(converted, CharSet.Utf8.toString()); 
			request.setEntity(entity);
			// setHeader overwrites the old Content-Type, so later stages see the target type
			// matching the new UTF-8 body.
			request.setHeader(HTTP.CONTENT_TYPE, targetContentType);
			
		} catch(Exception e) {
			// convert() declares no checked exceptions, so failures are wrapped as unchecked.
			throw new RuntimeException(e);
		}	
	}
	


	/**
	 * Indicates that the request is an entity request and therefore conversion should be attempted.
	 */
	protected boolean isConversionRequired() {
		return isRequestEntity();
	}

	protected boolean isRequestEntity() {
		
		// Without a context there is no request to inspect, so no conversion is attempted.
		if(httpContext == null) {
			return false;
		}		
		HttpRequest request = httpContext.getRequest();
		
		return request instanceof HttpEntityEnclosingRequest;
	}
}
