/*
 * Localized strings for the external editor, its header figure and the header description part.
 * NLS binds each public static field to the same-named key in the messages bundle when the class
 * loads.
 */
package com.ibm.rdm.ui.external.editors;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.ui.external.editors.messages"; //$NON-NLS-1$

	public static String HeaderFigure_0;

	public static String HeaderFigure_3;

	public static String RDMExternalEditor_1;

	public static String RDMExternalEditor_2;

	public static String RDMExternalEditor_3;

	public static String RDMExternalEditor_4;

	public static String RDMExternalEditor_5;

	public static String RDMExternalEditor_6;

	public static String RDMExternalEditor_7;
	
	/**
	 * Serves both as the placeholder shown for an empty description and as the title of the
	 * description direct-edit command.
	 */
	public static String ElementHeaderDescriptionEditPart_0;	

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
