package com.ibm.rdm.repository.client.utils;

import java.net.URL;

/**
 * Maps a URL to the one it finally resolves to, for example after following redirects.
 */
public interface URLRedirector {

	/**
	 * Return the final URL given any base URL.
	 */
	public URL normalizeURL(URL url);
}
