/*
 * Marks a DoorsResourceName as naming a directory; both constructors and fromURI keep only the
 * name string, which the superclass parses from a URI.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import java.io.UnsupportedEncodingException;

public class DirectoryName extends DoorsResourceName {

	public static DirectoryName fromURI(String uri) throws UnsupportedEncodingException {
		return new DirectoryName(DoorsResourceName.fromURI(uri));
	}

	public DirectoryName(DoorsResourceName resourceName) {
		this(resourceName.getResourceName());
	}
	
	public DirectoryName(String fileName) {
		super(fileName);
	}
}
