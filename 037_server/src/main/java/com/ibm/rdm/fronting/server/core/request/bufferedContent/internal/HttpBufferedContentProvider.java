/*
 * Lets the body of an HTTP request and response be read more than once, and replaced, across a
 * processing pipeline. Both messages are fixed at construction, and every method reads or swaps
 * the entity on those same objects, so changes are seen by any other stage holding them. The
 * ensureRepeatable methods must run before the body getters: they swap a one-shot entity for a
 * BufferedHttpEntity, and the getters throw IllegalStateException on any entity that is not
 * repeatable. The setters install a repeatable ByteArrayEntity and reset the Content-Type header;
 * the String setters encode as UTF-8 and delegate to the byte[] setters.
 */
package com.ibm.rdm.fronting.server.core.request.bufferedContent.internal;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.IHttpRepeatableContentProvider;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 *
 * Concrete implementation that provides content buffering for the request
 * i.e. ensuring that it is repeatable.
 */

public class HttpBufferedContentProvider implements IHttpRepeatableContentProvider {

    /**
     * Used only to log at debug level when a response has no entity to buffer.
     */
    private static Log logger = LogFactory.getLog(HttpBufferedContentProvider.class);

	private HttpRequest request;
	private HttpResponse response;
	
	/**
	 * Both messages are required, so later methods never need to null-check the request or
	 * response themselves.
	 */
	public HttpBufferedContentProvider(HttpRequest request, HttpResponse response) {	

		if(request == null) {
			throw new NullPointerException("Argument request cannot be null");
		}
		if(response == null) {
			throw new NullPointerException("Argument response cannot be null");
		}
		
		this.request = request;
		this.response = response;
	}
	
	public void ensureRepeatableRequest() throws Exception {

		// Only entity-enclosing requests carry a body; any other request is left untouched and has
		// nothing to buffer.
		if(request instanceof HttpEntityEnclosingRequest) {

			HttpEntityEnclosingRequest  httpEntityReq =
		      	(HttpEntityEnclosingRequest) request;

			HttpEntity entity = httpEntityReq.getEntity();

			//If this is already a BufferedHttpEntity it should be repeatable.
			if(entity != null && !entity.isRepeatable()) {
				// BufferedHttpEntity reads a non-repeatable entity fully into memory, and setting
				// it back on the request is what lets later stages read the same bytes again.
				BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
				httpEntityReq.setEntity(bufferedEntity);
			}
		}
	}

	
	public void ensureRepeatableResponse() throws Exception {
		
		// With no entity there is nothing to buffer; the Location header and status code are
		// logged to help trace why, and the response is left as it is.
		if(response.getEntity() == null){
			Header locationHeader = response.getFirstHeader("Location");
			String responseLocation = locationHeader == null ? "[no location]" : locationHeader.getValue();
			String responseCode = String.valueOf(response.getStatusLine().getStatusCode());
			logger.debug(String.format("ensureRepeatableResponse() - Reponse Entity for LOCATION %s was null. Response Code was %s. ", responseLocation, responseCode));
			return;
		}
		// A repeatable entity is already re-readable and is kept as is.
		if(!response.getEntity().isRepeatable()) {
			BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(response.getEntity());

			//The original response stream has been consumed into the buffer,
			//so the consumer is served from our local copy.
			response.setEntity(bufferedEntity);
		}
	}

	public String getRequestBody() throws Exception {
		return StreamUtil.inputStreamToString(getRequestBodyAsStream());
	}
	
	public InputStream getRequestBodyAsStream() throws Exception {

		// Stays null for requests that are not entity-enclosing, so callers must handle a null
		// stream.
		InputStream requestBody = null; 				
		if(request instanceof HttpEntityEnclosingRequest) {
			
			HttpEntityEnclosingRequest  httpEntityReq = (HttpEntityEnclosingRequest) request;				
			HttpEntity entity = httpEntityReq.getEntity();
	
			//we only know how to deal with repeatable entities
			if(!entity.isRepeatable()) {				
				// Reached when ensureRepeatableRequest was not called first and the entity is
				// still one-shot.
				throw new IllegalStateException("Cannot use this method if retrieval of method body is not repeatable.");				
			}
			
			// A repeatable entity returns a stream starting from the first byte on each call,
			// which is why several stages can each read the whole body.
			requestBody = entity.getContent();
		}
		
		return requestBody;
	}

	/**
	 * True for any entity that is set, including a zero-length one.
	 */
	public boolean hasResponseBody(){
		if(response.getEntity() != null){
			return true;
		}
		return false;
	}
	
	public InputStream getResponseBodyAsStream() throws Exception {
		
		// Precondition: the response has an entity (see hasResponseBody) and
		// ensureRepeatableResponse has already run.
		HttpEntity entity = response.getEntity();
		
		//we only know how to deal with repeatable entities

		if(!entity.isRepeatable()) {
			throw new IllegalStateException("Cannot use this method if retrieval of method body is not repeatable.");				
		}
				
		return entity.getContent();
	}

	public String getResponseBody() throws Exception{
		return StreamUtil.inputStreamToString(getResponseBodyAsStream());		
	}	
	
	public void setRequestBody(String updatedRequestBody, String contentType) throws Exception {
	
		if(updatedRequestBody == null)
			throw new NullPointerException("Argument updatedRequestBody cannot be null");
		if(contentType == null)
			throw new NullPointerException("Argument contentType cannot be null");
		
		// Encoded as UTF-8, so a character such as 'é' becomes two bytes in the new body.
		byte[] updatedRequestBodyBytes = updatedRequestBody.getBytes(CharSet.Utf8.toString());
		
		setRequestBody(updatedRequestBodyBytes, contentType);
	}
	
	public void setResponseBody(String updatedResponseBody, String contentType) throws Exception {
		
		if(updatedResponseBody == null)
			throw new NullPointerException("Argument updatedResponseBody cannot be null");	
		if(contentType == null)
			throw new NullPointerException("Argument contentType cannot be null");
		
		byte[] updatedResponseBodyBytes = updatedResponseBody.getBytes(CharSet.Utf8.toString());
		
		setResponseBody(updatedResponseBodyBytes, contentType);
	}
	
	public void setResponseBody(byte[] updatedResponseBodyBytes, String contentType) {
		
		if(updatedResponseBodyBytes == null)
			throw new NullPointerException("Argument updatedResponseBodyBytes cannot be null");
			
		//update response entity.
		ByteArrayEntity entity = buildUpdatedEntity(updatedResponseBodyBytes, contentType);  
		// A ByteArrayEntity is repeatable, so the body getters keep working on the new content
		// without buffering again.
		response.setEntity(entity);
		// Removing every Content-Type header first leaves exactly one after setHeader, even if the
		// message carried duplicates.
		if (response.containsHeader("Content-Type")){
		  response.removeHeaders("Content-Type");
		}
		response.setHeader("Content-Type", contentType);
	}
	
	public void setRequestBody(byte[] updatedRequestBodyBytes, String contentType) {

		if(updatedRequestBodyBytes == null)
			throw new NullPointerException("Argument updatedRequestBodyBytes cannot be null");
		
		// Precondition: the request must be entity-enclosing, or this cast throws
		// ClassCastException.
		HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest)request; 
	
		//update request entity.
		ByteArrayEntity entity = buildUpdatedEntity(updatedRequestBodyBytes, contentType);		
		entityRequest.setEntity(entity);
		
		// Same header handling as for the response: all old Content-Type values are cleared so the
		// new type is the only one.
		if (entityRequest.containsHeader("Content-Type")){
			entityRequest.removeHeaders("Content-Type");
		}
		entityRequest.setHeader("Content-Type", contentType);
	}
	
	private ByteArrayEntity buildUpdatedEntity(byte[] updatedRequestBodyBytes, String contentType) {
		
		ByteArrayEntity entity = new ByteArrayEntity(updatedRequestBodyBytes);
		
		//content-type header is set on the message by the caller.
		
		return entity;
	}
	
}
