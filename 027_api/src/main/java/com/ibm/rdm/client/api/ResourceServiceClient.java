/*
 * Creates a binary resource by passing the repository's binary resource URL to the inherited
 * createResource.
 */
package com.ibm.rdm.client.api;

import java.io.IOException;

public class ResourceServiceClient extends BaseResourceServiceClient {
	
	public static String createResource(byte[] contents, String contentType, String name, Repository repository, RestMethodObject restMethodObject) throws IOException {
		return createResource(repository.getBinaryResourceUrl(), contents, contentType, name, repository, restMethodObject);
	}
}
