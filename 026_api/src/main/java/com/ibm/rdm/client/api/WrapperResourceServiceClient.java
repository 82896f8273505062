/*
 * Static helpers for wrapper resources that pass get, create, update and delete to the inherited
 * BaseResourceServiceClient methods. Get, update and delete address one resource by joining the
 * repository's wrapper resource URL, "/" and an id; create passes that base URL itself with no id.
 * Create and update send their bytes with the wrapper content type.
 */
package com.ibm.rdm.client.api;

import java.io.IOException;

public class WrapperResourceServiceClient extends BaseResourceServiceClient {
	
	
	public static final String WRAPPER_RESOURCE_CONTENT_TYPE = "x-com.ibm.rdm.reference/rdf+xml";
	
	
	/**
	 * @param id of the resource to be retrieved
	 */
	public static byte[] getWrapperResource(String id, Repository repository,
			RestMethodObject restMethodObject) throws IOException {
		// For id "42" this gives the wrapper base URL plus "/42"; a null id gives "/null".
		String resUrl = repository.getWrapperResourceUrl() + "/" +id ;		
		return getResource(resUrl, repository, restMethodObject);
	}
	
	public static String createWrapperResource (byte[] resourceContent , String resourceName, Repository repository, RestMethodObject restMethodObject) throws IOException{
		return createResource (repository.getWrapperResourceUrl(), resourceContent, WRAPPER_RESOURCE_CONTENT_TYPE, resourceName, repository, restMethodObject);		
	}
	
	public static void updateWrapperResource(byte[] resourceContent , String id, String etag, Repository repository, RestMethodObject restMethodObject) throws IOException{
		String resUrl = repository.getWrapperResourceUrl() + "/" + id  ;
		// The caller's etag goes to updateResource unchanged, beside the per-id URL.
		updateResource(resUrl, resourceContent, WRAPPER_RESOURCE_CONTENT_TYPE, etag, repository, restMethodObject);		
	}

	public static void deleteWrapperResource(String id, Repository repository, RestMethodObject restMethodObject) throws IOException{
		String resUrl = repository.getWrapperResourceUrl() + "/" + id  ;
		deleteResource(resUrl, repository, restMethodObject);
		
	}

	
}
