/*
 * Holds the URL of a repository's service document; the URL can be replaced after construction and
 * is not checked for null.
 */
package com.ibm.rdm.repository.client;

import java.net.URL;

/**
 * Where a repository's service document is.
 */
public class ServiceDocument {

	private URL serviceDocumentURL;

	public ServiceDocument(URL serviceDocumentURL) {
		this.serviceDocumentURL = serviceDocumentURL;
	}

	public URL getServiceDocumentURL() {
		return serviceDocumentURL;
	}

	public void setServiceDocumentURL(URL serviceDocumentURL) {
		this.serviceDocumentURL = serviceDocumentURL;
	}
}
