/*
 * Fills the public static message fields from the messages bundle through NLS when the class first
 * initializes.
 */
package com.ibm.rdm.element.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.element.ui.messages"; //$NON-NLS-1$
	
	public static String ElementHeaderDescriptionEditPart_0;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	private Messages() {}
}
