/*
 * Consumes a multipart HTTP request, applying its form fields and processing its files.
 */
package com.ibm.rdm.fronting.server.services.doors.archive.internal;

import org.apache.http.HttpRequest;

public interface IFileUploader {
	
	void upload(HttpRequest request) throws Exception;
	
}
