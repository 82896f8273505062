/*
 * The static initializer fills each public static String field from the messages bundle, matching
 * on the field name.
 */
package com.ibm.rdm.ui.forms;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.ui.forms.messages"; //$NON-NLS-1$
	
	public static String PageBookFigure_Back_Title;

    static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {}
}
