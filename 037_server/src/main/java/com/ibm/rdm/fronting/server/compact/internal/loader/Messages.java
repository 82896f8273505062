/*
 * Holds localized strings for this package: NLS fills the public static fields from the messages
 * bundle when the class loads, matching fields to keys by name.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {


	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.compact.internal.loader.messages"; //$NON-NLS-1$
	public static String ArtifactDataLoader_1;
	public static String ArtifactDataLoader_2;
	public static String ArtifactDataLoader_3;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {}
	
}
