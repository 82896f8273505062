/*
 * Appends an entry name to the text of a base URI, adding a slash only when the base does not
 * already end with one.
 */
package com.ibm.rdm.app.config.ui.util;

import java.net.URI;
import java.net.URISyntaxException;

public class EntryPath {
	
	private String originalPath;
	
	public EntryPath(URI path) {
		this.originalPath = path.toString();
	}
	
	public URI getEntryPath(String entryName) {
		try {
			if (!this.originalPath.endsWith("/")) { //$NON-NLS-1$
				return new URI(this.originalPath + "/" + entryName); //$NON-NLS-1$
			} else {
				return new URI(this.originalPath + entryName);
			}
		} catch (URISyntaxException e) {
			// Returns null when the joined text is not a valid URI, for example when entryName
			// contains a space.
			return null;
		}
	}	

}
