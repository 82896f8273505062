/*
 * Localised message strings for the import service, loaded through Eclipse NLS from the
 * importServiceMessages bundle when the class is first used. NLS gives each public static String
 * field the bundle value whose key matches the field name exactly, so renaming a field means
 * renaming its key.
 */
package com.ibm.rdm.fronting.server.rrs.importer;

import org.eclipse.osgi.util.NLS;

public class ImportServiceMessages extends NLS {
	private static final String BUNDLE_NAME = "importServiceMessages"; //$NON-NLS-1$

	static {
		// The fields below have no initialisers; adding one such as = null would run after this
		// block and overwrite the loaded text.
		NLS.initializeMessages(BUNDLE_NAME, ImportServiceMessages.class);
	}

	public static String Folder_Not_Found;
	public static String Type_Not_Found;
	public static String More_Records_Than_Header;
	public static String Less_Records_Than_Header;
	public static String Not_RFC4180_Compliant;
	public static String Invalid_Delimiter;
	public static String Invalid_Locale;
	public static String Invalid_Timezone;
	public static String Illegal_Delimiter;
	public static String Missing_Column;
	public static String Missing_Parameter;
	public static String Missing_ResourceContext;
	public static String Rollback_Failed;
	public static String Commit_Failed;
	public static String Unexpected_Exception;
	public static String Unsupported_Content;
	public static String Enum_Value_Not_Found;
	public static String Invalid_Content_Type;
	public static String Error_Accessing_Import_Data;
	public static String Folder_Association_Failed;
	public static String User_Not_Found;
	public static String Invalid_Date_Value;
	public static String No_Value_For_Mandatory_Attribute;
	public static String Artifact_Format_Not_Permitted;
	public static String No_Identifier;
	public static String No_Artifact_Format;
	public static String No_Object_Type;
}
