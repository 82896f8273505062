/*
 * Holds the prefix, namespace URI and element local names of one XML vocabulary as string
 * constants; interface fields are implicitly public, static and final.
 */
package com.ibm.rdm.fronting.server.common.xml.jfs.constants;

public interface JD {

	public static final String NAMESPACE = "jd"; //$NON-NLS-1$
	public static final String NAMESPAC_URI = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/"; //$NON-NLS-1$
	//Elements
	public static final String FRIENDS = "friends"; //$NON-NLS-1$
	public static final String FRIEND = "Friend"; //$NON-NLS-1$
	public static final String ROOT_SERVICES = "rootServices"; //$NON-NLS-1$
}
