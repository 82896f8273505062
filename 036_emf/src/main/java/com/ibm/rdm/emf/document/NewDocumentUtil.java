/*
 * Builds an EMF URI for a new document in a named project, starting from either a project URL or a
 * repository's resources URL.
 */
package com.ibm.rdm.emf.document;

import com.ibm.rdm.client.api.Repository;

import java.net.URL;

import org.eclipse.emf.common.util.URI;

public class NewDocumentUtil {

	public static final String NEW_RESOURCE = "newresource";

	public static URI newDocumentURI(URL projecturl, String projectname) {

		StringBuffer buffer = new StringBuffer();
		buffer.append(projecturl.toString());
		buffer.append("/");
		buffer.append(NEW_RESOURCE + "?");
		// For example, base B and project Demo give B/newresource?projectname=Demo.
		buffer.append("projectname=" + projectname);

		return URI.createURI(buffer.toString());
	}
	
	public static URI newDocumentURI(Repository repository, String projectname) {

		StringBuffer buffer = new StringBuffer();
		buffer.append(repository.getResourcesUrl());
		buffer.append("/");
		buffer.append(NEW_RESOURCE + "?");
		buffer.append("projectname=" + projectname);

		return URI.createURI(buffer.toString());
	}
}
