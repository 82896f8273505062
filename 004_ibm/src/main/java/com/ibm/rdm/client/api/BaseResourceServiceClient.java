package com.ibm.rdm.client.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is intended to be the central location for all common Resource REST calls to the Server.
 *
 */
public class BaseResourceServiceClient extends BaseServiceClient
{
	/**
	 * Convenience overload that never follows redirects; passes false as the redirect flag to the
	 * five-argument form.
	 */
	public static InputStream getResourceAsStream(String uri, Repository repository, RestMethodObject requestDoc)
		throws IOException
	{
		return getResourceAsStream(uri, repository, requestDoc, false);
	}

	/**
	 * Performs a get on the given URI and returns the body as an input stream.
	 * 
	 * @param uri the form URI on the server
	 * @param repository the repository to pull the asset from
	 * @param requestDoc a request document describing the HTTP headers to include with the request
	 * @return the HTTP body's <code>InputStream</code> object, or null if the body could not be retrieved
	 * @throws IOException if an problem occurs connecting to the server
	 */
	public static InputStream getResourceAsStream(String uri, Repository repository, RestMethodObject requestDoc,
			boolean redirect) throws IOException
	{
		// The first constructor argument is always true here, and redirect is passed through from
		// the caller.
		RRCRestClient restClient = new RRCRestClient(true, redirect);

		Map<String, String> headerAttributes = new HashMap<String, String>();
		applyHeaders(requestDoc, headerAttributes);

		RestResponse restResponse = null;
		try {
			restResponse = restClient.performGet(repository, uri, headerAttributes);

		} catch (IOException ex) {
			// A failed GET is printed and swallowed, so the caller sees a null return rather than
			// an IOException even though the method declares it.
			ex.printStackTrace();
		}
		// Runs before the status check and even when restResponse is null, so requestDoc is
		// updated with a null response after a swallowed failure.
		updateRestMethodObjectWithResponse(requestDoc, restResponse);
		// Any status other than 200, including other 2xx codes, yields null; the caller cannot
		// tell a non-OK status from a connection failure by the return value alone.
		if (restResponse != null && restResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
			// The stream is returned unread, so the caller is responsible for consuming and
			// closing it.
			return restResponse.getStream();
		}
		return null;
	}

	/**
	 * Performs a get on the given URI and returns the body as a byte array.
	 * 
	 * @param uri the form URI on the server
	 * @param repository the repository to pull the asset from
	 * @param requestDoc a request document describing the HTTP headers to include with the request
	 * @return the HTTP body as byte array, or null if the body could not be retrieved for some reason
	 * @throws IOException if an problem occurs connecting to the server
	 */
	public static byte[] getResource(String uri, Repository repository, RestMethodObject requestDoc)
			throws IOException {
		byte[] result = null;
		// Uses the no-argument client, unlike getResourceAsStream, which passes explicit flags.
		RRCRestClient restClient = new RRCRestClient();

		Map<String, String> headerAttributes = new HashMap<String, String>();
		applyHeaders(requestDoc, headerAttributes);

		RestResponse restResponse = null;
		try {
			restResponse = restClient.performGet(repository, uri, headerAttributes);

		} catch (IOException ex) {
			// As in getResourceAsStream, a connection IOException is printed and turned into a
			// null result.
			ex.printStackTrace();
		}
		
		if (restResponse != null) {			
			// Unlike getResourceAsStream, requestDoc is left untouched when no response was
			// obtained.
			updateRestMethodObjectWithResponse(requestDoc, restResponse);
			if (restResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream body = restResponse.getStream();
				// Reads the whole body into memory; only an IOException while reading propagates
				// to the caller.
				result = getByteArrayFromStream(body);
			}
		}
		return result;
	}

	/**
	 * Performs a single post to create the given resource on the server.
	 * <code>Content-Type</code> and <code>Referer</code> headers are populated from the given arguments.
	 * 
	 * @param feedRefUri the folder URI on the server
	 * @param contents the <code>byte[]</code> array for the file to create on the server
	 * @param contentType the <code>Content-Type</code> to use for the body
	 * @param name the name to use for the Name header, if null, the Name header is not added
	 * @param repository the repository to pull the asset from
	 * @param requestDoc a request document describing the HTTP headers to include with the request
	 * @return the location of the created resource 
	 * @throws IOException if an problem occurs connecting to the server
	 */
	public static String createResource(String feedRefUri, byte[] contents, String contentType,
			String name, Repository repository, RestMethodObject requestDoc) throws IOException {
			// A null contents array throws NullPointerException here, before any request is made.
			ByteArrayInputStream bais = new ByteArrayInputStream(contents);
			// contents.length is passed along but is discarded by the next overload.
			return createResource(feedRefUri, bais, contents.length, contentType, name, repository, requestDoc);
	}

	/**
	 * Performs a single post to create the given resource on the server.
	 * <code>Content-Type</code> and <code>Referer</code> headers are populated from the given arguments.
	 * 
	 * @param feedRefUri the folder URI on the server
	 * @param inputStream the <code>InputStream</code> of the resource to send to the server
	 * @param contentLength the length of the content; not used
	 * @param contentType the <code>Content-Type</code> to use for the body
	 * @param name the name to use for the Name header, if null, the Name header is not added
	 * @param repository the repository to pull the asset from
	 * @param requestDoc a request document describing the HTTP headers to include with the request
	 * @return the location of the created resource 
	 * @throws IOException if an problem occurs connecting to the server
	 */
	public static String createResource(String feedRefUri, InputStream inputStream, int contentLength,
			String contentType,	String name, Repository repository, RestMethodObject requestDoc)
					throws IOException {
		
		// contentLength is dropped here; the request is sent without it.
		return createResource(feedRefUri, inputStream, contentType, name, repository, requestDoc);
	}

	public static String createResource(String feedRefUri, InputStream inputStream, String contentType,
			String name, Repository repository, RestMethodObject requestDoc) throws IOException {
		RRCRestClient restClient = new RRCRestClient();

		Map<String, String> headerAttributes = new HashMap<String, String>();
		applyHeaders(requestDoc, headerAttributes);
		// Set after applyHeaders, so this value replaces any Content-Type the request document
		// supplied.
		headerAttributes.put("Content-Type", contentType); //$NON-NLS-1$
		// Referer is set to the same folder URI the POST is sent to, overriding any Referer from
		// requestDoc.
		headerAttributes.put("Referer", feedRefUri); //$NON-NLS-1$

		if (name != null) {
			headerAttributes.put("Name", name); //$NON-NLS-1$
		}

		RestResponse response = null;
		
		// Exceptions from the POST propagate to the caller, unlike the GET methods.
		response = restClient.performPost(repository, feedRefUri, inputStream, contentType, headerAttributes);
		updateRestMethodObjectWithResponse(requestDoc, response);
		
		// Assumes performPost returned a non-null response; a null here throws
		// NullPointerException.
		Map<String, String> responseHeaderAttributes = response.getResponseHeaders();
		
		// Returns null if the server sent no Location header. The lookup is by exact key, so a
		// header stored under different casing is not found.
		return responseHeaderAttributes.get("Location"); //$NON-NLS-1$
			
	}
	

	/**
	 * Performs a single post to create the given resource on the server.
	 * The <code>Content-Type</code> header is populated from the given content type.
	 * 
	 * @param feedRefUri the folder URI on the server
	 * @param inputStream the <code>InputStream</code> of the resource to send to the server
	 * @param contentLength the length of the content; not used
	 * @param contentType the <code>Content-Type</code> to use for the body
	 * @param name the name to use for the Name header, if null, the Name header is not added
	 * @param repository the repository to pull the asset from
	 * @param requestDoc a request document describing the HTTP headers to include with the request
	 * @return the body of the response 
	 * @throws IOException if an problem occurs connecting to the server
	 */
	public static InputStream createResourceReturnBody(String feedRefUri, InputStream inputStream, int contentLength,
			String contentType,	String name, Repository repository, RestMethodObject requestDoc)
					throws IOException {
		
		// Unlike createResource, no Referer header is added, and the body is returned regardless
		// of the status code.
		RRCRestClient restClient = new RRCRestClient();

		Map<String, String> headerAttributes = new HashMap<String, String>();
		applyHeaders(requestDoc, headerAttributes);
		headerAttributes.put("Content-Type", contentType); //$NON-NLS-1$

		if (name != null) {
			headerAttributes.put("Name", name); //$NON-NLS-1$
		}

		RestResponse response = null;
		
		response = restClient.performPost(repository, feedRefUri, inputStream, contentType, headerAttributes);
			
		updateRestMethodObjectWithResponse(requestDoc, response);
		// The returned stream belongs to the caller, who must close it.
		return response.getStream();
	}

	
	
	
	/**
	 * Performs a single put to update the given resource on the server.
	 * <code>Content-Type</code> and <code>If-Match</code> headers are populated from the given arguments.
	 *
	 * @param fileRefUri the file URI on the server
	 * @param body the <code>byte[]</code> array for the file to send to the server 
	 * @param contentType the <code>Content-Type</code> to use for the body
	 * @param etag the etag to use for conflict detection, if null "*" is used.
	 * @param repository the repository to pull the asset from
	 * @param requestDoc a request document describing the HTTP headers to include with the request
	 * @throws IOException if an problem occurs connecting to the server
	 */
	public static void updateResource(String fileRefUri, byte[] body, String contentType, String etag, 
			Repository repository, RestMethodObject requestDoc)
			throws IOException {
		// A null body throws NullPointerException before any request is sent.
		ByteArrayInputStream bais = new ByteArrayInputStream(body);
		updateResource(fileRefUri, bais, body.length, contentType, etag, repository, requestDoc);
	}

	/**
	 * Performs a single put to update the given resource on the server.
	 * <code>Content-Type</code> and <code>If-Match</code> headers are populated from the given arguments.
	 *
	 * @param fileRefUri the file URI on the server
	 * @param inputStream the <code>InputStream</code> of the resource to send to the server
	 * @param contentLength the length of the content; not used
	 * @param contentType the <code>Content-Type</code> to use for the body
	 * @param etag the etag to use for conflict detection, if null "*" is used.
	 * @param repository the repository to pull the asset from
	 * @param requestDoc a request document describing the HTTP headers to include with the request
	 * @throws IOException if an problem occurs connecting to the server
	 */
	public static void updateResource(String fileRefUri, InputStream inputStream, int contentLength, String contentType,
			String etag, Repository repository, RestMethodObject requestDoc) throws IOException {
		RRCRestClient restClient = new RRCRestClient();

		Map<String, String> headerAttributes = new HashMap<String, String>();
		applyHeaders(requestDoc, headerAttributes);
		headerAttributes.put("Content-Type", contentType); //$NON-NLS-1$
	
		// A null etag becomes "*", which under If-Match lets the PUT apply to any current version
		// instead of a specific one.
		String etag_val = etag != null ? etag : "*";
		// Overrides any If-Match header that came from requestDoc.
		headerAttributes.put("If-Match", etag_val); //$NON-NLS-1$

		RestResponse response = null;
		response = restClient.performPut(repository, fileRefUri, inputStream, contentType, headerAttributes);
		
		// The response status is not checked here; callers inspect requestDoc to learn the
		// outcome.
		updateRestMethodObjectWithResponse(requestDoc, response);  
	}

	/**
	 * Performs a single delete to remove the given resource from the server.
	 * 
	 * @param refUri the URI of the file to delete
	 * @param repository the repository to pull the asset from
	 * @param requestDoc a request document describing the HTTP headers to include with the request
	 * @throws IOException if an problem occurs connecting to the server
	 */
	public static void deleteResource(String refUri, Repository repository, RestMethodObject requestDoc) 
			throws IOException {
		RRCRestClient restClient = new RRCRestClient();
		
		Map<String, String> headerAttributes = new HashMap<String, String>();
		applyHeaders(requestDoc, headerAttributes);

		RestResponse response;
		// Exceptions propagate, and the status is reported only through requestDoc.
		response = restClient.performDelete(repository, refUri, headerAttributes);
		updateRestMethodObjectWithResponse(requestDoc, response);
	}

	
	/**
	 * Reads one byte at a time until end of stream, so the data is copied whole. The stream is not
	 * closed here.
	 */
	private static byte[] getByteArrayFromStream(InputStream in) throws IOException
	{
	  int c;
	  ByteArrayOutputStream bos = new ByteArrayOutputStream();

	  while ((c = in.read()) != -1) {                              
	    // c is in 0..255, so the char cast keeps the value and write stores its low byte
	    // unchanged.
	    bos.write((char)c);
	  }
	  // bos is never null at this point, so the empty-array fallback below is never reached.
	  if (bos != null) {
		  return bos.toByteArray();
	  }
	  return new byte[0];
	}
	
}
