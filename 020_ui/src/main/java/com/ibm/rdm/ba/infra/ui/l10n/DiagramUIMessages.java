/*
 * Holds the diagram runtime's tool, group and command texts as public static string fields, which
 * NLS fills from the named message bundle when the class is first loaded.
 */
package com.ibm.rdm.ba.infra.ui.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the diagram runtime.
 */
public final class DiagramUIMessages extends NLS {

	private static final String BUNDLE_NAME = "com.ibm.rdm.ba.infra.ui.l10n.messages"; //$NON-NLS-1$

	public static String StandardGroup_Label;
	public static String StandardGroup_Description;
	public static String AddCommand_Label;
	public static String ZoomTool_Label;
	public static String ZoomTool_Description;
	public static String SelectionTool_Label;
	public static String SelectionTool_Description;
	public static String MarqueeTool_Label;
	public static String MarqueeTool_Description;
	public static String DeleteCommand_Label;

	static {
		// Runs once at class load; each field is set from the bundle entry whose key matches its
		// name.
		NLS.initializeMessages(BUNDLE_NAME, DiagramUIMessages.class);
	}

	private DiagramUIMessages() {
	}
}
