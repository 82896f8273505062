/*
 * Holds localized strings as public static fields, which NLS fills from the messages bundle when
 * the class loads by matching each field name to a key.
 */
package com.ibm.rdm.ui.win32;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.rdm.ui.win32.messages"; //$NON-NLS-1$
    
	public static String RDMOleEditor_0;
	public static String RDMOleEditor_1;
    
    /**
     * These give the hyperlink tooltip and the title and text of the message shown when the
     * selected text is empty.
     */
    public static String CreateRequirementActionDelegate_6;
    public static String CreateRequirementActionDelegate_13;
	public static String CreateRequirementActionDelegate_14;
    
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
		// nothing to instantiate
	}
}
