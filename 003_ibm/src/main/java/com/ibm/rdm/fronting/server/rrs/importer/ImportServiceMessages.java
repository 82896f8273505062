/*
 * Declares the text keys used by the import and export service for error messages and report
 * lines, as an Eclipse NLS message class. Each public String field names one message, and
 * BUNDLE_NAME names the resource bundle that holds the texts. Callers read a message through these
 * field names.
 */
package com.ibm.rdm.fronting.server.rrs.importer;

import org.eclipse.osgi.util.NLS;

public class ImportServiceMessages extends NLS {
	/**
	 * Base name of the properties bundle that supplies the message texts.
	 */
	public static final String BUNDLE_NAME = "importServiceMessages"; //$NON-NLS-1$
	
	/**
	 * Lookup failures for the folder, module or artifact type an import refers to.
	 */
	public String Folder_Not_Found;
	public String Module_Not_Found;
	public String Type_Not_Found;

	/**
	 * Problems found while reading the CSV input, such as row width against the header, delimiter,
	 * locale and timezone settings.
	 */
	public String More_Records_Than_Header;
	public String Less_Records_Than_Header;
	public String Not_RFC4180_Compliant;
	public String Invalid_Delimiter;
	public String Invalid_Locale;
	public String Invalid_Timezone;
	public String Illegal_Delimiter;
	public String Missing_Column;
	public String Missing_Parameter;
	public String Missing_ResourceContext;
	public String Rollback_Failed;
	public String Commit_Failed;
	public String Unexpected_Exception;
	public String Unsupported_Content;
	public String Enum_Value_Not_Found;
	public String Invalid_Content_Type;
	public String Error_Accessing_Import_Data;
	public String Folder_Association_Failed;
	public String User_Not_Found;
	public String Invalid_Date_Value;
	public String No_Value_For_Mandatory_Attribute;
	public String Artifact_Format_Not_Permitted;
	public String No_Identifier;
	public String No_Artifact_Format;
	public String No_Object_Type;
	public String Suspicion_Yes;
	public String Missing_Parent_Artifact;
	public String Required_Parameter_Missing;
	public String ResourcesCleanup_Failed;
	public String Duplicate_Column;
	public String Parameter_Unexpected_Value;
	public String Invalid_ModuleId;
	public String DuplicateID;
	public String ArtifactUpdateError;
	/**
	 * Texts used to build the import report.
	 */
	public String ReportSummary;
	public String ReportSummary1;
	public String ReportSummary2;
	public String ReportErrors;
	public String ReportNoOp;	
	public String InvalidArtifactID;
	public String Type_Change_Not_Allowed;
	public String Excel_Workbook_Support;
	public String Invalid_id_Uri_provided;
	public String Invalid_Global_Configuration_Context;
	public String No_Oslc_Association_For_Importing;
	public String Conflict_With_Project_Associations;
	public String TargetArtifactIDNotFound;
	public String Cannot_Delete_Bindings_Truncated_Data;
	
}
