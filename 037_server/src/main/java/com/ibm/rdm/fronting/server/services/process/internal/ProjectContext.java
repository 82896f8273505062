/*
 * Holds a project area URL, given directly or read from the owning-context request header.
 * getOwningContext reduces that URL to the part of its path that starts at
 * "/process/project-areas".
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 * Represents a project area context.
 */
public class ProjectContext implements IResourceContext {

	public static final String WELL_KNOWN_PROJECT_PATH_SEGMENT = "/process/project-areas"; //$NON-NLS-1$
	
	private String url;
	
	public ProjectContext(HttpRequest request) {
		// Leaves the URL null when the header is absent, and getOwningContext then returns null.
		url = getOwningContext(request);
	}
	
	public ProjectContext(String url) {
		this.url = url;
	}
	
	public String getOwningContextUrl() {
		return url;
	}

	public String getOwningContext() {
		return getContextFromUrl();
	}
	
	/**
	 * Uses only the URI path, so a query is dropped: path "/x/process/project-areas/p1" gives
	 * "/process/project-areas/p1". A path without the segment gives null, and so does an
	 * unparsable URL after its stack trace is printed.
	 */
	private String getContextFromUrl() {
		if (url == null || url.length() == 0) {
			return null;
		}
		try {
			URI uri = new URI(url);
			String path = uri.getPath();
			if ((path == null) || path.indexOf(WELL_KNOWN_PROJECT_PATH_SEGMENT) < 0)
                return null;
			return path.substring(path.indexOf(WELL_KNOWN_PROJECT_PATH_SEGMENT));
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	private String getOwningContext(HttpRequest request) {
		Header h = request.getFirstHeader("net.galbenia.jfs.owning-context"); //$NON-NLS-1$
		if (h != null) {
			// Looks the header up a second time; it is the same first match as h.
			return request.getFirstHeader("net.galbenia.jfs.owning-context").getValue(); //$NON-NLS-1$
		}
		return null;
	}

}
