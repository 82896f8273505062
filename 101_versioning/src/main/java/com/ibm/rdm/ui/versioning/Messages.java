/*
 * Holds the translated strings of the versioning UI. When the class loads, NLS.initializeMessages
 * fills each public static String field from the bundle entry with the same name. Renaming a field
 * therefore needs the matching bundle key renamed as well. NLS.bind callers substitute their
 * arguments into these patterns.
 */
package com.ibm.rdm.ui.versioning;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.ui.versioning.messages"; //$NON-NLS-1$
	
	public static String RestoreVersionAction_Restore;
	public static String RestoreVersionAction_Unsaved_Changes;

	public static String RestoreWrapperVersionAction_0;
	public static String RestoreWrapperVersionAction_Restore_Version;
	public static String RestoreWrapperVersionAction_Restore_Wrapper;
	public static String RestoreWrapperVersionAction_Select_Revision;

	public static String VersionEntryGroupFigure_Doc_Type_Colon;
	public static String VersionEntryGroupFigure_LastModifiedDateAndByWhom;
	public static String VersionEntryGroupFigure_InSingleSnapshot;
	
	public static String VersionLabelFigure_Num_Versions_Text;
	
	public static String VersionFigure_Today;
	public static String VersionFigure_Yesterday;
	public static String VersionFigure_Past_Week;
	public static String VersionFigure_Past_Month;
	public static String VersionFigure_Earlier;
	
	public static String ViewVersionAction_View;
	public static String ViewVersionAction_ViewInSnapshot;
		
	public static String OpenCurrentAction_Open_Current;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only static fields are used, so the class is never instantiated.
	 */
	private Messages() {
	}
}
