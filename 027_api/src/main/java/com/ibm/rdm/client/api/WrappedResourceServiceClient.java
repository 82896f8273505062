package com.ibm.rdm.client.api;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Use {@link WrappedResourceServiceClient} to create and update wrapped resources.
 */
@SuppressWarnings("nls")
public class WrappedResourceServiceClient extends BaseResourceServiceClient {

	/**
	 * Query parameter name that tells the server which resource to copy content from.
	 */
	public static final String PARAM_SOURCE_RESOURCE_URI = "sourceResourceUri";

	/**
	 * creates a wrapped resource in the RRC repository
	 * 
	 * @param contents bytes representing the contents of a resource
	 * @param contentType HTTP content type
	 * @param repository repository providing the wrapped resource collection URL
	 * @param restMethodObject rest method object providing input and output parameters
	 * @return wrapped resource
	 * @throws IOException
	 */
	public static InputStream createWrappedResource(byte[] contents, String contentType,  
													Repository repository, RestMethodObject restMethodObject)
													throws IOException {	
		
		RRCRestClient client = getClient();
		
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		
		// Set after applyHeaders, so these values replace any Content-Type or Content-Length taken
		// from the rest method object.
		requestHeaderAttributes.put("Content-Type", contentType);
		requestHeaderAttributes.put("Content-Length", String.valueOf(contents.length));

		RRCRestClient.RestResponse restResponse = client.performPost(repository, repository.getWrappedResourceUrl(), new ByteArrayInputStream(contents), contentType, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		
		// Only 201 Created returns the response body; any other code returns null, with the
		// details left in restMethodObject.
		if (restResponse.getResponseCode() == 201) {
			return restResponse.getStream();
		}
	
		return null;
	}

	/**
	 * get an RRC restful client
	 * 
	 * @return RRC restful client
	 */
	private static RRCRestClient getClient() {
		// A new client is made per call rather than shared.
		return new RRCRestClient(false);
	}
	/**
	 * creates a wrapped resource in the RRC repository by reading data from source resource
	 * 
	 * @param sourceUri -   URI of the resource from which content is read to create wrapper
	 * @param userMimeType -  the mimetype of the resource to be created
	 * @param repository repository providing the wrapped resource collection URL
	 * @param restMethodObject rest method object providing input and output parameters
	 * @return wrapped resource
	 * @throws IOException
	 */
	public static InputStream createWrappedResourceFromSourceUri(String sourceUri,
													String userMimeType,
													Repository repository, 
													RestMethodObject restMethodObject) throws IOException {	
		RRCRestClient client = getClient();
		
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		
		// With no mime type the Content-Type header is left as applyHeaders set it, and null is
		// passed as the post content type.
		if(userMimeType != null)
			requestHeaderAttributes.put("Content-Type", userMimeType);

		// construct sourceResourceUri query string
		String url =   repository.getWrappedResourceUrl() + "?" + PARAM_SOURCE_RESOURCE_URI + "="
				+ (sourceUri != null ? URLEncoder.encode(sourceUri, "UTF-8") : null);			
		
		// The body is empty; the server reads content from the source URI in the query string.
		RRCRestClient.RestResponse restResponse = client.performPost(repository, url, new ByteArrayInputStream(new byte[0]), userMimeType, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		
		if (restResponse.getResponseCode() == 201) {
			return restResponse.getStream();
		}
	
		return null;
	}
	
	/**
	 * updates an existing wrapped resource
	 * 
	 * @param wrappedResourceURL URL to wrapped resource
	 * @param contents bytes representing the contents of a resource
	 * @param contentType HTTP content type
	 * @param repository repository to operate on
	 * @param restMethodObject rest method object providing input and output parameters
	 * @throws IOException
	 */
	public static void updateWrappedResource(String wrappedResourceURL, byte[] contents, String contentType,
			Repository repository, RestMethodObject restMethodObject) throws IOException {
		RRCRestClient client = getClient();
		
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		
		// Written after applyHeaders, so these override any values set from the rest method
		// object.
		requestHeaderAttributes.put("Content-Type", contentType);
		requestHeaderAttributes.put("Content-Length", String.valueOf(contents.length));

		RRCRestClient.RestResponse restResponse = client.performPut(repository, wrappedResourceURL, 
				new ByteArrayInputStream(contents), contentType, requestHeaderAttributes);
		// Nothing is returned; callers learn the outcome only through restMethodObject.
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);		
	}
	
    public static String getWrappedResourceURIFromResponse(String wrapperResourceLocation, InputStream response) {
    	String wrappedResourceURI = null;
    	
    	Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
    	// wrapperResourceLocation serves both as the base URI for parsing and as the subject
    	// looked up next.
    	BaseJenaServiceClient.readStreamIntoModel(wrapperResourceLocation, wrapperResourceModel, response);
    	
    	Resource resource = wrapperResourceModel.getResource(wrapperResourceLocation);
    	
    	if (resource != null)
    	{
    		// Returns null when the wrapper has no wrapped-resource property, so callers must
    		// handle a missing URI.
    		if (resource.hasProperty(RRMWrapperResource.wrappedResourceURI))
    		{
	    		Statement prop = resource.getProperty(RRMWrapperResource.wrappedResourceURI);
	    		wrappedResourceURI = prop.getResource().getURI();	    		
    		}
    	}
    	
    	return wrappedResourceURI;
    }
}
