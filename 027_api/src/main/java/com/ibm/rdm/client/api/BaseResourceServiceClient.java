package com.ibm.rdm.client.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 *	Base REST resource service client that allows a user to do the basic REST operations:  GET, POST, PUT, and DELETE.  
 */

public class BaseResourceServiceClient extends BaseServiceClient {

	/**
	 * Retrieve a resource as an InputStream
	 * @param url non-null string value of url for the resource
	 * @param Repository the repository
	 * @param RestMethodObject wrapper object for the request and response headers
	 * @return InputStream containing the resource content
	 * @throws IOException
	 */
	public static InputStream getResourceAsStream(
			String url,
			Repository repository, 
			RestMethodObject restMethodObject)

					throws IOException {

		// An IOException from the GET is printed and then rethrown to the caller.
		RRCRestClient client = new RRCRestClient();

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);

		RRCRestClient.RestResponse restResponse = null;

		try {
			restResponse = client.performGet(repository, url, requestHeaderAttributes);
		}
		catch(IOException e) {
			e.printStackTrace();
			throw e;
		}

		updateRestMethodObjectWithResponse(restMethodObject, restResponse);

		// Any non-200 status yields null instead of an exception; the status itself is available
		// through the RestMethodObject.
		if(restResponse.getResponseCode() == 200) {
			return restResponse.getStream();
		}
		else {
			return null;
		}
	}

	/**
	 * Retrieve a resource as an byte array
	 * @param url non-null string value of url for the resource
	 * @param Repository the repository
	 * @param RestMethodObject wrapper object for the request and response headers
	 * @return byte array containing the resource content
	 * @throws IOException
	 */
	public static byte[] getResource(
			String url,
			Repository repository, 
			RestMethodObject restMethodObject)

					throws IOException {

		// Stays null unless the response is 200, so callers receive null rather than an empty
		// array when the request does not succeed.
		byte[] content = (byte[])null;

		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		RRCRestClient.RestResponse restResponse = null;

		try {
			restResponse = client.performGet(repository, url, requestHeaderAttributes);
		}
		catch(IOException e) {
			e.printStackTrace();
			throw e;
		}

		updateRestMethodObjectWithResponse(restMethodObject, restResponse);

		if(restResponse.getResponseCode() == 200) {
			InputStream inputStream = restResponse.getStream();
			content = getByteArrayFromStream(inputStream);
		}

		return content;
	}

	/**
	 * create a resource from a byte array and content length.  This method is a post request.
	 * The Slug header is sent only when a non-null name is given.
	 * @param url non-null string value of url for the resource
	 * @param byte array containing the resource content
	 * @param contentType the content type (e.g. gif, jpg)
	 * @param name (null if not necessary) include a non-null string value for documents
	 * @param Repository the repository
	 * @param RestMethodObject wrapper object for the request and response headers
	 * @return a string value for the user space location of the created resource
	 * @throws IOException
	 */
	public static String createResource(
			String url, 
			byte[] contents, 
			String contentType, 
			String name, 
			Repository repository,
			RestMethodObject restMethodObject) 

					throws IOException { 
		return createResource(url,
				new ByteArrayInputStream(contents),
				contents.length, contentType, name, repository, restMethodObject);
	}

	/**
	 * create a resource from an input stream and content length.  This method is a post request.
	 * The Slug header is sent only when a non-null name is given.
	 * @param url non-null string value of url for the resource
	 * @param InputStream containing the resource content
	 * @param contentLength  int value of the length of the input stream
	 * @param contentType the content type (e.g. gif, jpg)
	 * @param name (null if not necessary) include a non-null string value for documents
	 * @param Repository the repository
	 * @param RestMethodObject wrapper object for the request and response headers
	 * @return a string value for the user space location of the created resource
	 * @throws IOException
	 */
	public static String createResource(
			String url, 
			InputStream inputStream, 
			int contentLength, 
			String contentType, 
			String name, 
			Repository repository,
			RestMethodObject restMethodObject) 

					throws IOException {

		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		// Headers from the RestMethodObject are applied first, so the explicit Content-Type and
		// Content-Length set here take precedence over them.
		applyHeaders(restMethodObject, requestHeaderAttributes);
		requestHeaderAttributes.put("Content-Type", contentType);
		requestHeaderAttributes.put("Content-Length", String.valueOf(contentLength));

		String slug = null;
		if (name != null) {
			slug = name;
			requestHeaderAttributes.put("Slug", slug);
		}
		RRCRestClient.RestResponse response = null;

		// contentLength is sent as declared and not checked against the stream; the returned value
		// is the Location header, or null when the server sends none.
		response = client.performPost(repository, url, inputStream, contentType, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(restMethodObject, response);

		Map<String, String> responseHeaderAttributes = response.getResponseHeaders();
		return responseHeaderAttributes.get("Location");
	}

	/**
	 * update a resource from a byte array and content length.  This method is a put request.
	 * @param url non-null string value of url for the resource
	 * @param byte array containing the resource content
	 * @param contentType the content type (e.g. gif, jpg)
	 * @param etag value can be null if caller does not want to update with respect to an ETag
	 * @param Repository the repository
	 * @param RestMethodObject wrapper object for the request and response headers
	 * @throws IOException
	 */
	public static void updateResource(
			String url, 
			byte[] contents, 
			String contentType, 
			String etag, 
			Repository repository,
			RestMethodObject restMethodObject) 

					throws IOException {
		updateResource(url,
				new ByteArrayInputStream(contents),
				contents.length, contentType, etag, repository, restMethodObject);
	}


	/**
	 * update a resource from an input stream and content length.  This method is a put request.
	 * @param url non-null string value of url for the resource
	 * @param InputStream containing the resource content
	 * @param contentLength int length of the resource
	 * @param contentType the content type (e.g. gif, jpg)
	 * @param etag value can be null if caller does not want to update with respect to an ETag
	 * @param Repository the repository
	 * @param RestMethodObject wrapper object for the request and response headers
	 * @throws IOException
	 */
	public static void updateResource(
			String url, 
			InputStream inputStream, 
			int contentLength, 
			String contentType, 
			String etag, 
			Repository repository,
			RestMethodObject restMethodObject) 

					throws IOException {

		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		// Here, too, the explicit Content-Type, Content-Length and If-Match values replace any of
		// the same name supplied through the RestMethodObject.
		applyHeaders(restMethodObject, requestHeaderAttributes);
		requestHeaderAttributes.put("Content-Type", contentType);
		requestHeaderAttributes.put("Content-Length", String.valueOf(contentLength));

		String ifMatch;
		if (etag != null) {
			ifMatch = etag;
		}
		else {
			// The "*" value matches any current version, so a PUT without an etag replaces the
			// resource without a concurrency check.
			ifMatch = "*"; // Overwrite
		}

		requestHeaderAttributes.put("If-Match", ifMatch);
		RRCRestClient.RestResponse response = null;

		response = client.performPut(repository, url, inputStream, contentType, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(restMethodObject, response);
	}

	/**
	 * delete a resource from to the server
	 * @param url non-null string value of url for the resource
	 * @param Repository the repository
	 * @param RestMethodObject wrapper object for the request and response headers
	 * @throws IOException
	 */
	public static void deleteResource (
			String url, 
			Repository repository,
			RestMethodObject restMethodObject)

					throws IOException {

		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);

		RRCRestClient.RestResponse response;
		response = client.performDelete(repository, url, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(restMethodObject, response);
	}

	private static byte[] getByteArrayFromStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream( ); 
		int c; 

		// Reads one byte at a time until end of stream; read() returns 0 to 255, so the cast to
		// char keeps the byte value unchanged.
		while((c=inputStream.read())!= -1) { 
			bos.write((char) c);
		}
		if(bos != null) {
			return bos.toByteArray( );
		}
		else {
			return new byte[0];
		}
	}

}
