/*
 * Holds localized strings for this package as public static fields, which NLS fills once at class
 * load from the messages bundle entry named like each field.
 */
package com.ibm.sid.ui.sketch.actions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.sid.ui.sketch.actions.messages"; //$NON-NLS-1$
	public static String ZOrderAction_BringForward;
	public static String ZOrderAction_BringToFront;
	public static String ZOrderAction_SendBackward;
	public static String ZOrderAction_SendToBack;
	public static String ZOrderContextMenuAction_Text;
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
