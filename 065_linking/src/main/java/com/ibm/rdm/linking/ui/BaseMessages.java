/*
 * Holds the localized UI strings for the linking dialogs and helpers. When the class loads, its
 * static initializer calls NLS.initializeMessages, which fills each public static String field
 * from the message bundle.
 */
package com.ibm.rdm.linking.ui;

import org.eclipse.osgi.util.NLS;

public class BaseMessages {

	/**
	 * NLS matches each public static String field to the bundle key with the same name, so
	 * renaming a field requires renaming its key in the properties file.
	 */
	private static final String BUNDLE_NAME =
            "com.ibm.rdm.linking.ui.messages";
	
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, BaseMessages.class);
    }

	public static String LinkUtil_LinkDesc;

	public static String ManageLinksControl_AddNewLink;
	public static String ManageLinksControl_AddLink;
	public static String ManageLinksControl_DeleteALink;
	public static String ManageLinksControl_DeleteLink;
	public static String ManageLinksControl_EditALink;
	public static String ManageLinksControl_EditLink;
	public static String ManageLinksControl_ExternalURL;
	public static String ManageLinksControl_OpenALink;
	public static String ManageLinksControl_OpenLink;
	public static String ManageLinksControl_OpenMessage;
	public static String ManageLinksControl_PressEnter;
	public static String ManageLinksControl_PressEsc;
	public static String ManageLinksControl_SetTarget;
	public static String ManageLinksControl_SetTargetAction;
	public static String ManageLinksControl_TargetUndefined;
	public static String ManageLinksControl_AddTraceable;
	
	public static String RequirementsSidebarSection_Reqs;
	
	public static String AbstractLinksHelper_LinksTitle;
	public static String AbstractLinksHelper_Unknown;
	
}
