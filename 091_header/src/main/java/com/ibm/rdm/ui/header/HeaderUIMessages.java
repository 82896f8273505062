/*
 * Holds the header UI's translatable strings as public static fields that NLS fills from the
 * messages bundle when the class is loaded. Each field name is the key looked up in that bundle.
 */
package com.ibm.rdm.ui.header;

import org.eclipse.osgi.util.NLS;

public class HeaderUIMessages extends NLS {

	private static final String BUNDLE_NAME = "com.ibm.rdm.ui.header.messages"; //$NON-NLS-1$

	public static String HeaderEditPart_Email_Subject;

	public static String HeaderEditPart_RenameActionText;
	
	public static String HeaderEditPart_RevisionText;
	
	public static String HeaderEditPart_Refresh;
	
	public static String HeaderEditPart_Save;

	public static String HeaderEditPart_Save_Revised;
	
	public static String HeaderEditPart_Refresh_Revised;

	public static String RenameArtifactCommand_RenameConflictDialogMessage;

	public static String RenameArtifactCommand_RenameConflictDialogTitle;

	public static String RenameArtifactCommand_RenamingArtifactProgressMessage;
	
	public static String RenameArtifactCommand_InvalidTitle;
	
	public static String RenameArtifactCommand_Empty_Title;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, HeaderUIMessages.class);
	}

	/**
	 * Private so the class serves only as a holder of the static message fields.
	 */
	private HeaderUIMessages() {
	}
}
