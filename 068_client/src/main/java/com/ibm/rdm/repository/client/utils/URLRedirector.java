package com.ibm.rdm.repository.client.utils;

import java.net.URL;

/**
 * Used by client code to redirect the serviceURL from the one specified to one that is more appropriate.
 */
public interface URLRedirector {

	/**
	 * At the end of the normalizeURL process, either 
	 * <ul>
	 * <li>the serviceURL was successfully redirected a different serviceURL and return it (the redirected url could still not work)</li>
	 * <li>redirection failed and the original serviceURL was returned</li>
	 * </ul>
	 * @param serviceURL original service URL
	 * @return return a normalized or original url.  The url returned should never be <code>null</code>.
	 */
	public URL normalizeURL(URL serviceURL);
	
	/**
	 * Base URL normalizer that always just returns the URL passed in 
	 */
	public static URLRedirector DEFAULT = new URLRedirector() {
		// This identity redirector satisfies the non-null contract only when the caller passes a
		// non-null URL.
		public URL normalizeURL(URL url) {
			return url;
		}};
}
