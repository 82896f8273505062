package com.ibm.rdm.fronting.server.core.request.bufferedContent;

import java.io.InputStream;

/**
 * Gives repeatable access to request and response bodies, so several pipeline stages can read and
 * replace them in turn.
 */
public interface IHttpRepeatableContentProvider {
	
	/**
	 * Ensure the request can be read multiple times by wrapping it in a reusable content stream.
	 */
	public void ensureRepeatableRequest() throws Exception;
	
	/**
	 * Gets a string representation of the source/origin request.
	 * You can only call this method after ensureRepeatableRequest has been called.
	 * @return the string representation of the request.
	 */
	public String getRequestBody() throws Exception;
	
	/**
	 * Gets the request body as source stream.
	 * @return the raw body.
	 * @throws Exception
	 */
	public InputStream getRequestBodyAsStream() throws Exception;
	
	/**
	 * Ensure the response can be read multiple times by wrapping it in a reusable content stream.
	 */
	public void ensureRepeatableResponse() throws Exception;
	
	/**
	 * Replaces the request body with a new one given a string representation of the new body.
	 */
	public void setRequestBody(String updatedRequestBody, String contentType)throws Exception;
	
	/**
	 * Replaces the request body with a new one given a bytes representation of the new body.
	 */
	public void setRequestBody(byte[] updatedRequestBodyBytes, String contentType);
	
	/**
	 * Reponse body as a string.
	 */
	public String getResponseBody() throws Exception;
	
	/**
	 * Reponse body as a stream.
	 */
	public InputStream getResponseBodyAsStream() throws Exception;
	
	/**
	 * @return true if the response has a body.
	 */
	public boolean hasResponseBody();
	
	/**
	 * Replaces the response body with a new one given a string representation of the new body.
	 */
	public void setResponseBody(String updatedResponseBody, String contentType)throws Exception;
	
	/**
	 * Replaces the response body with a new one given a bytes representation of the new body.
	 */
	public void setResponseBody(byte[] updatedResponseBodyBytes, String contentType);
}
