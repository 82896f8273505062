/*
 * Query entry whose path is simply stored: getPath returns an empty string until setPath is
 * called.
 */
package com.ibm.rdm.ba.glossary.ui.util;

import com.ibm.rdm.repository.client.query.Entry;

public class GlossaryEntry extends Entry {

	private String pathStr = ""; //$NON-NLS-N$
	
	public void setPath(String path) {
		pathStr = path;
	}
	
	@Override
	public String getPath() {
		return pathStr;
	}
}
