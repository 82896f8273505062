/*
 * Holds the localized UI strings for the DOORS actions, wizard pages and server page as public
 * static fields. When the class loads, NLS.initializeMessages fills each field from the properties
 * bundle named by BUNDLE_NAME, matching each field to the key of the same name. Callers read the
 * fields directly, or pass them to bind-style formatting where a message has placeholders.
 */
package com.ibm.rdm.integration.ui.doors;

import org.eclipse.osgi.util.NLS;

/**
 * NLS matches fields to keys by exact name. Renaming a field therefore also means renaming its key
 * in the properties file, or the field is left without its text.
 */
public class Messages extends NLS {

	/**
	 * The "messages" properties file beside this class.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.integration.ui.doors.messages";//$NON-NLS-1$

	/**
	 * The field name must stay as it stands here, because the bundle key is spelled the same way.
	 */
	public static String AssociateAction_Associatation_Comlete;

	public static String AssociateAction_Associate;

	public static String AssociateAction_Associate_Failed;

	public static String AssociateAction_Associate_Success;

	public static String AssociationWizard_Create_Module_In_Doors;

	public static String AuthenticationPage_DatabaseLogin;

	public static String AuthenticationPage_Login_To_DB;

	public static String AuthenticationPage_Type_User_Pass;

	public static String DoorsActionButton_RevisionError_Message;

	public static String DoorsActionButton_RevisionError_Title;

	public static String NameDoorsModulePage_Description;

	public static String NameDoorsModulePage_Module_Name;

	public static String NameDoorsModulePage_Name;

	public static String NameDoorsModulePage_Type_Module_Name;

	public static String NavigateToDoorsAction_Could_Not_Find_Association;

	public static String NavigateToDoorsAction_Error_Opening;

	public static String NavigateToDoorsAction_Open_Artifact_In_Doors;

	public static String RemoveAssociationAction_Association_Removed;

	public static String RemoveAssociationAction_No_Longer_Associated;

	public static String RemoveAssociationAction_Remove_Association;

	public static String RemoveAssociationAction_Remove_Association_Confirm;

	public static String RemoveAssociationAction_Remove_Association_To_Doors;
	
	/**
	 * From here on the fields are declared with no blank lines between them. They are still loaded
	 * the same way, because NLS looks only at public static String fields.
	 */
	public static String ServerPage_serverLabel;
	public static String ServerPage_secure;
	public static String ServerPage_userLabel;
	public static String ServerPage_passwordLabel;
	public static String ServerPage_title;
	public static String ServerPage_description;
	public static String ServerPage_SaveCredentials;
	public static String ModuleBrowserPage_Doors_Location;
	public static String ModuleBrowserPage_Error;
	public static String ModuleBrowserPage_Loading;
	public static String ModuleBrowserPage_Select_Project;	

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor prevents instances, since all access goes through the static fields.
	 */
	private Messages() {
	}
}
