package com.ibm.rdm.repository.client.impl;

import com.ibm.rdm.repository.client.Folder;

import java.net.URL;

/**
 * A folder known by its URL.
 */
public class FolderImpl extends ResourceImpl implements Folder {

	public FolderImpl(URL url) {
		super(url);
	}

	public String getRelativeUrl() {
		// Only the path, without host or query string.
		return url.getPath();
	}
}
