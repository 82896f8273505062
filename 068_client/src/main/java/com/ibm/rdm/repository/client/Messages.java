/*
 * Holds localized user-facing strings through Eclipse NLS. When the class initializes, each public
 * static String field is filled from the properties bundle named by BUNDLE_NAME, with fields
 * matched to keys by name. Callers only read the fields, so no setup call is needed: touching any
 * field triggers the load. Nothing here formats or combines the strings.
 */
package com.ibm.rdm.repository.client;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties file, resolved on the classpath as
	 * com/ibm/rdm/repository/client/messages.properties plus locale variants such as
	 * messages_de.properties. Moving or renaming the file means changing this value.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.repository.client.messages"; //$NON-NLS-1$

	/**
	 * Each field name must equal its property key exactly, case included, because NLS binds by
	 * reflecting on field names. Renaming a field without renaming its key leaves the field
	 * holding NLS's missing-message placeholder instead of text.
	 */
	public static String AuthenticationUtil_Invalid_User_Pass;
	
	public static String AuthenticationUtil_Server_Config_Error;

	public static String AuthenticationUtil_Unexpected_Error;

	public static String AuthenticationUtil_Unexpected_Reponse_2;

	public static String AuthenticationUtil_Unexpected_Response;

	public static String ClientHttpUtil_Denied_Forbidden;

	public static String ClientHttpUtil_Denied_Not_Available;

	public static String ClientHttpUtil_Denied_Not_Implemented;

	public static String ClientHttpUtil_Denied_Unauthorized;

	public static String ClientHttpUtil_HTTP_Error;

	public static String ClientHttpUtil_Supply_Pass;

	public static String ClientHttpUtil_Supply_User;

	public static String ClientHttpUtil_Supply_User_Pass;

	public static String ClientHttpUtil_Unexpected_Auth_Error;

	public static String ClientHttpUtil_URL_Moved;

	public static String ProjectImpl_Unknown;

	public static String concurrentModificationErrorString;

	public static String concurrentDeletionErrorString;

	public static String resourceCreationExceptionString;

	public static String parametersMayNotBeNull;
	
	public static String earlier;
	
	/**
	 * The numbered MimeTypeRegistry fields follow the same name-matching rule: the number is part
	 * of the key, so each must appear in the properties file with exactly that suffix. The numbers
	 * need not be contiguous or ordered.
	 */
	public static String MimeTypeRegistry_0;

	public static String MimeTypeRegistry_102;

	public static String MimeTypeRegistry_105;

	public static String MimeTypeRegistry_108;

	public static String MimeTypeRegistry_111;

	public static String MimeTypeRegistry_114;

	public static String MimeTypeRegistry_117;

	public static String MimeTypeRegistry_1;

	public static String MimeTypeRegistry_11;

	public static String MimeTypeRegistry_12;

	public static String MimeTypeRegistry_120;

	public static String MimeTypeRegistry_123;

	public static String MimeTypeRegistry_126;

	public static String MimeTypeRegistry_129;

	public static String MimeTypeRegistry_132;

	public static String MimeTypeRegistry_135;

	public static String MimeTypeRegistry_138;

	public static String MimeTypeRegistry_141;

	public static String MimeTypeRegistry_144;

	public static String MimeTypeRegistry_147;

	public static String MimeTypeRegistry_15;

	public static String MimeTypeRegistry_150;

	public static String MimeTypeRegistry_153;

	public static String MimeTypeRegistry_156;

	public static String MimeTypeRegistry_159;

	public static String MimeTypeRegistry_162;

	public static String MimeTypeRegistry_165;

	public static String MimeTypeRegistry_18;

	public static String MimeTypeRegistry_21;

	public static String MimeTypeRegistry_24;

	public static String MimeTypeRegistry_27;

	public static String MimeTypeRegistry_3;

	public static String MimeTypeRegistry_30;

	public static String MimeTypeRegistry_33;

	public static String MimeTypeRegistry_36;

	public static String MimeTypeRegistry_42;

	public static String MimeTypeRegistry_45;

	public static String MimeTypeRegistry_46;

	public static String MimeTypeRegistry_48;

	public static String MimeTypeRegistry_51;

	public static String MimeTypeRegistry_54;

	public static String MimeTypeRegistry_57;

	public static String MimeTypeRegistry_6;

	public static String MimeTypeRegistry_60;

	public static String MimeTypeRegistry_63;

	public static String MimeTypeRegistry_66;

	public static String MimeTypeRegistry_69;

	public static String MimeTypeRegistry_72;

	public static String MimeTypeRegistry_75;

	public static String MimeTypeRegistry_78;

	public static String MimeTypeRegistry_81;

	public static String MimeTypeRegistry_84;

	public static String MimeTypeRegistry_87;

	public static String MimeTypeRegistry_9;

	public static String MimeTypeRegistry_90;

	public static String MimeTypeRegistry_93;

	public static String MimeTypeRegistry_96;

	public static String MimeTypeRegistry_99;

	public static String MimeTypeRegistry_166;
	
	public static String MimeTypeRegistry_167;
	
	public static String MimeTypeRegistry_168;

	public static String MimeTypeRegistry_Baseline;

	public static String MimeTypeRegistry_Review;

	public static String pastMonth; 
	
	public static String pastWeek;

	public static String RecentActivityUtil_How_Recent_Title;
	
	public static String today;
	
	public static String yesterday;
	
	public static String Administrator;

	public static String Author;
	
	public static String Reviewer;

	public static String RevisionUtil_Could_Not_Load_Revisions;
	
	public static String Default;

	public static String ExtendedResourceArtifactHelper_0;

	public static String ExtendedResourceArtifactHelper_1;
	
	public static String ExtendedResourceArtifactHelper_2;
	
	public static String ExtendedResourceArtifactHelper_3;

	public static String ServerVersion_1;

	public static String ServerVersion_2;

	public static String ServerVersion_3;

	public static String ServerVersion_4;
	
	static {
		// Runs once on first class load. It assigns every public static String field from the
		// bundle, falling back to locale variants. A key with no field, or a field with no key, is
		// reported by NLS rather than thrown, so a typo shows up only as placeholder text.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private constructor: the class only holds static fields and is never instantiated.
	 */
	private Messages() {}
}
