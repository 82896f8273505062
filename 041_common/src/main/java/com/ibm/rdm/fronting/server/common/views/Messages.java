/*
 * At class load, the static block fills each public static String field from the bundle named by
 * BUNDLE_NAME.
 */
package com.ibm.rdm.fronting.server.common.views;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.common.views.messages"; //$NON-NLS-1$

	private Messages() {
	}	
 
	public static String GridView_5;
	
	static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
