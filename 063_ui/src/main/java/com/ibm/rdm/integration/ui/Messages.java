/*
 * Gives the integration UI its display strings as static fields. The static block hands this class
 * to NLS, which reads the bundle named by BUNDLE_NAME and sets each public static String field to
 * the property whose key equals the field name. Callers read the fields directly; Java runs that
 * static block on first access to the class, so the fields are filled before any read.
 */
package com.ibm.rdm.integration.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Message strings for this package, bound by NLS from the "messages" bundle next to this class.
 */
public class Messages extends NLS {
	/**
	 * The base name is looked up as a resource, so it must match the package path and file name of
	 * the properties file, or the fields do not get the texts from that file.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.integration.ui.messages"; //$NON-NLS-1$

	/**
	 * Field names are the bundle keys, so renaming a field without renaming its key in the
	 * properties file breaks the binding for that string; the fields are not final because NLS
	 * assigns them by reflection.
	 */
	public static String AbstractConnectionFigure_CreateConnection;
	public static String AddToReqProAction_text;
	public static String Connection_edit_text;
	public static String Connection_import_text;
	public static String Connection_manage_text;
	public static String Connection_not_defined_title;
	public static String Connection_sync_text;
	public static String CreateRequirementsWizard_Improper_Permissions;
	public static String CreateRequirementsWizard_Not_Allowed;
	public static String CreateSelectionPage_description;
	public static String CreateSelectionPage_title;
	/**
	 * The singular and plural forms here are separate keys, so each form needs its own entry in
	 * the bundle and is read through its own field.
	 */
	public static String CreateSelectionPage_type_created;
	public static String CreateSelectionPage_types_created;
	public static String CreateWizard_invalid_selection;
	public static String CreateWizard_no_connection;
	public static String CreateWizard_package_page_description;
	public static String CreateWizard_progress_start;
	public static String CreateWizard_title;
	public static String Create_Requirements_Permission;
	public static String Deselect_all;
	public static String EditWizard_title;
	public static String Error;
	public static String FolderPage_description;
	public static String FolderPage_folder;
	public static String FolderPage_requirements_folder_description;
	public static String FolderPage_requirements_folder_name;
	public static String FolderPage_select_location;
	public static String FolderPage_title;
	public static String ImportWizard_package_page_description;
	public static String ImportWizard_progress_start;
	public static String ImportWizard_title;
	public static String Information;
	public static String Invalid_server;
	public static String Login_browse_text;
	public static String Login_passwordLabel;
	public static String Login_projectLabel;
	public static String Login_serverLabel;
	public static String Login_test_text;
	public static String Login_usernameLabel;
	public static String OpenInReqWebAction_text;
	public static String OverviewSection_LinkedTo;
	public static String PackagePage_title;
	public static String Product_name;
	public static String ProjectDialog_message;
	public static String ProjectDialog_title;
	public static String RRC_project_alreadySynch;
	public static String ReqProConnectionFigure_ReqPro;
	public static String ReqProLinkFigure_No_Managed_Requirement;
	public static String ReqProOverviewFactory_Manage_Requirement;
	public static String ReqProSidebarFigure_ReqPro_Label;
	public static String Reqpro_badUserPass;
	public static String Reqpro_project_alreadySynch;
	public static String RequisitePro;
	public static String ResultsDialog_created;
	public static String ResultsDialog_failed;
	public static String ResultsDialog_title;
	public static String Schema_changes;
	public static String Section_name;
	public static String Select_all;
	public static String SelectionPage_description;
	public static String SelectionPage_mapping_error;
	public static String SelectionPage_no_requirements;
	public static String SelectionPage_select_one;
	public static String SelectionPage_title;
	public static String SelectionPage_type_created;
	public static String SelectionPage_types_created;
	public static String ServerPage_description;
	public static String ServerPage_no_mapping_description;
	public static String ServerPage_sync_description;
	public static String ServerPage_title;
	public static String Status_attributegroup;
	public static String Status_attributegroups;
	public static String Status_requirementtype;
	public static String Status_requirementtypes;
	public static String SyncOptionsPage_description;
	public static String SyncOptionsPage_pull;
	public static String SyncOptionsPage_push;
	public static String SyncOptionsPage_title;
	public static String SyncPage_composer_attribute_groups;
	public static String SyncPage_description;
	public static String SyncPage_export_button;
	public static String SyncPage_import_button;
	public static String SyncPage_reqpro_duplicate_name;
	public static String SyncPage_reqpro_requirement_types;
	public static String SyncPage_title;
	public static String SyncWizard_title;
	public static String Tlog_map_error;
	/**
	 * A new string needs both a field here and a key of the same name in the bundle, because NLS
	 * binds only the declared public static String fields.
	 */
	public static String Valid_server;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor means nothing creates instances; the class exists only to hold its
	 * static strings.
	 */
	private Messages() {
	}
}
