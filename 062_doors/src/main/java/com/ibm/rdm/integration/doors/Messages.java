/*
 * Supplies the plugin's translated user-facing strings as public static fields. The static block
 * asks Eclipse NLS to load the properties bundle named by BUNDLE_NAME and to assign to each field
 * the value whose key equals the field's name, so renaming a field also needs the key renamed.
 */
package com.ibm.rdm.integration.doors;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties files; locale variants are found by suffix.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.integration.doors.messages"; //$NON-NLS-1$

	/**
	 * Labels for the DOORS sidebar section and the login fields for server and database.
	 */
	public static String Section_name;
	
	public static String Login_serverLabel;
	
	public static String Login_databaseLabel;
	
	public static String Connection_not_defined_title;
	
	public static String Connection_edit_text;
	
	public static String Operation_Canceled;

	/**
	 * Text for the wizard that edits a connection and for its database page.
	 */
	public static String EditWizard_title;

	public static String DatabasePage_title;

	public static String DatabasePage_description;

	/**
	 * Status and result strings for the synchronize action.
	 */
	public static String SynchronizeAction_Failed;

	public static String SynchronizeAction_Synchronize;

	public static String SynchronizeAction_Synchronize_Complete;

	public static String SynchronizeAction_Synchronize_Now;

	public static String SynchronizeAction_Updated;

	/**
	 * Progress text for the steps of a sync to DOORS.
	 */
	public static String SyncToDoorsOperation_Adding_Attachment;

	public static String SyncToDoorsOperation_Building_Content;

	public static String SyncToDoorsOperation_Creating_Module;

	public static String SyncToDoorsOperation_DoorsAssociationChanged;

	public static String SyncToDoorsOperation_Performing_Finish;

	public static String SyncToDoorsOperation_Registering_Association;

	public static String SyncToDoorsOperation_Synching_With_Doors;

	public static String SyncToDoorsOperation_Updating_Module;

	public static String SyncToDoorsOperation_Uploading_Attachment;

	public static String Error;

	public static String DatabasePage_database;

	public static String DatabasePage_no_databases;

	public static String DoorsConnectionFigure_RemoveConnection;
	
	public static String DoorsLinkFigure_No_Synched_Docs;

	public static String DoorsSidebarComposite_Doors;

	/**
	 * Title and message pairs for error or warning dialogs, each Title field matched by a Message
	 * field with the same prefix.
	 */
	public static String DoorsConnectionFigure_RemoveConnectionWarning_Title;

	public static String DoorsConnectionFigure_RemoveConnectionWarning_Message;

	public static String SyncToDoorsOperation_GeneralSyncError_Title;

	public static String SyncToDoorsOperation_GeneralSyncError_Message;

	public static String SyncToDoorsOperation_DocumentAlreadyExists_Title;

	public static String SyncToDoorsOperation_DocumentAlreadyExists_Message;

	public static String SyncToDoorsOperation_Document_Locked_Title;

	public static String SyncToDoorsOperation_Document_Locked_Message;

	public static String SyncToDoorsOperation_Access_Denied_Title;

	public static String SyncToDoorsOperation_Access_Denied_Message;

	public static String SyncToDoorsOperation_Invalid_Name_Title;

	public static String SyncToDoorsOperation_Invalid_Name_Message;

	public static String SyncToDoorsOperation_DocumentDoesntExist_Title;

	public static String SyncToDoorsOperation_DocumentDoesntExist_Message;

	public static String SyncToDoorsOperation_Module_Deleted_Title;

	public static String SyncToDoorsOperation_Module_Deleted_Message;

	public static String SyncToDoorsOperation_SyncInProgress_Title;

	public static String SyncToDoorsOperation_SyncInProgress_Message;

	public static String SyncToDoorsOperation_Uploading_Artifact;

	public static String SyncToDoorsOperation_Uploading_Image;

	public static String SyncToDoorsOperation_Uploading_Table;

	public static String SyncToDoorsOperation_NoProjectAssociated_Title;

	public static String SyncToDoorsOperation_NoProjectAssociated_Message;

	public static String SyncToDoorsOperation_Embed_Doesnt_Exist_Error;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private Messages() {
	}

}
