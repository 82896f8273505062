/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): one part of a multipart
 * batch answer, the response to the request part of the same Content-ID.
 */
package com.ibm.team.jfs.app.http.entity.multipart;

import org.apache.http.HttpResponse;

public interface IResponsePartDescriptor {

	/** The part's Content-ID, without angle brackets. */
	String getContentID();

	HttpResponse getResponse();
}
