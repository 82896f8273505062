/*
 * Exposes localized migration message strings as static fields that Eclipse NLS fills in once,
 * when the class is first loaded, from the properties bundle named below. Each field is matched to
 * a bundle key of exactly the same name, so callers read a field directly or pass it to NLS.bind,
 * which replaces placeholders such as {0} with its arguments. The discussion handler, for example,
 * binds ReqProMigrationServiceInternal_25 to a task exception's message. The class holds no other
 * state and cannot be instantiated.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS is what lets NLS.initializeMessages assign the public static String fields of this
 * class by reflection.
 */
public class ReqproMigrationMessages extends NLS {
	/**
	 * Base name of the properties bundle. NLS resolves it as a package path plus file name, so it
	 * must match where the bundle file actually lives.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.rrs.migration.reqpro.reqpromigrationmessages"; //$NON-NLS-1$

    /**
     * Every message field must stay public, static and non-final so NLS can assign it. Its name is
     * the key looked up in the bundle, so renaming a field without renaming its key leaves it with
     * NLS's missing-message placeholder instead of the text.
     */
    public static String MigrationTasksUtil_0;

    public static String MigrationTasksUtil_1;

    public static String MigrationTasksUtil_2;

    public static String MigrationTasksUtil_3;

    public static String MigrationTasksUtil_4;

    public static String MigrationTasksUtil_5;

    /**
     * The numeric suffixes follow no order and have gaps. Because lookup is by name only, fields
     * may be declared in any order and new ones added anywhere.
     */
    public static String ReqProMigrationServiceInternal_3;

    public static String ReqProMigrationServiceInternal_5;

    public static String ReqProMigrationServiceInternal_6;

    public static String ReqProMigrationServiceInternal_2;

    public static String ReqProMigrationServiceInternal_4;

    public static String ReqProMigrationServiceInternal_7;

    /**
     * The _7_ variants are keys of their own, not parts of ReqProMigrationServiceInternal_7. Each
     * one needs its own entry in the bundle.
     */
    public static String ReqProMigrationServiceInternal_7_PackageName;

    public static String ReqProMigrationServiceInternal_7_UniqueId;

    public static String ReqProMigrationServiceInternal_7_Roottag;

    public static String ReqProMigrationServiceInternal_7_Location;

    public static String ReqProMigrationServiceInternal_7_Revision;

    public static String ReqProMigrationServiceInternal_7_RevisionDateTime;

    public static String ReqProMigrationServiceInternal_7_Reason;

    public static String ReqProMigrationServiceInternal_7_Text;

    public static String ReqProMigrationServiceInternal_8;

    public static String ReqProMigrationServiceInternal_9;

    public static String ReqProMigrationServiceInternal_10;

    public static String ReqProMigrationServiceInternal_11;

    public static String ReqProMigrationServiceInternal_12;

    public static String ReqProMigrationServiceInternal_13;

    public static String ReqProMigrationServiceInternal_14;

    public static String ReqProMigrationServiceInternal_15;

    public static String ReqProMigrationServiceInternal_16;

    public static String ReqProMigrationServiceInternal_17;
    
    public static String ReqProMigrationServiceInternal_18;

    public static String ReqProMigrationServiceInternal_19;

    public static String ReqProMigrationServiceInternal_20;

    public static String ReqProMigrationServiceInternal_21;

    public static String ReqProMigrationServiceInternal_22;

    public static String ReqProMigrationServiceInternal_23;

    public static String ReqProMigrationServiceInternal_24;

    /**
     * The discussion handler binds this to the first task exception's localized message when a
     * result fails. When the failed result carries no exception it binds an empty string, so {0}
     * may be empty.
     */
    public static String ReqProMigrationServiceInternal_25;

    public static String ReqProMigrationServiceInternal_26;

    public static String ReqProMigrationServiceInternal_27;

    /**
     * The discussion handler binds this with an empty argument when a discussion or reply is not
     * migrated. After that, the replies of that discussion are not submitted.
     */
    public static String ReqProMigrationServiceInternal_28;

    public static String ReqProMigrationServiceInternal_29;

    public static String ReqProMigrationServiceInternal_30;

    public static String ReqProMigrationServiceInternal_31;

    public static String ReqProMigrationServiceInternal_32;

    public static String ReqProMigrationServiceInternal_33;

    public static String ReqProMigrationServiceInternal_34;

    public static String ReqProMigrationServiceInternal_35;

    public static String ReqProMigrationServiceInternal_36;

    public static String ReqProMigrationServiceInternal_37;

    public static String ReqProMigrationServiceInternal_38;

    public static String ReqProMigrationServiceInternal_39;

    public static String ReqProMigrationServiceInternal_40;

    public static String ReqProMigrationServiceInternal_41;

    public static String ReqProMigrationServiceInternal_42;

    public static String ReqProMigrationServiceInternal_43;

    public static String ReqProMigrationServiceInternal_44;

    public static String ReqProMigrationServiceInternal_45;

    public static String ReqProMigrationServiceInternal_46;

    public static String ReqProMigrationServiceInternal_47;

    public static String ReqProMigrationServiceInternal_48;

    public static String ReqProMigrationServiceInternal_49;

    public static String ReqProMigrationServiceInternal_50;

    public static String ReqProMigrationServiceInternal_51;

    public static String ReqProMigrationServiceInternal_52;

    public static String ReqProMigrationServiceInternal_53;

    public static String ReqProMigrationServiceInternal_54;

    public static String ReqProMigrationServiceInternal_55;

    public static String ReqProMigrationServiceInternal_56;

    public static String ReqProMigrationServiceInternal_57;

    public static String ReqProMigrationServiceInternal_58;

    public static String ReqProMigrationServiceInternal_59;

    public static String ReqProMigrationServiceInternal_60;

    public static String ReqProMigrationServiceInternal_61;

    public static String ReqProMigrationServiceInternal_62;

    /**
     * The summary and command keys below live in the same bundle as the service keys. The prefix
     * only groups the names and does not select a different file.
     */
    public static String ReqProMigrationSummary_1;
    
    public static String ReqProMigrationSummary_2;
    
    public static String ReqProMigrationSummary_13;

    public static String ReqProMigrationSummary_14;
    
    public static String ReqProMigrationSummary_17;
    
    public static String ReqProMigrationSummary_20;

    public static String ReqProMigrationSummary_22;

    public static String ReqProMigrationSummary_24;

    public static String ReqProMigrationSummary_26;

    public static String ReqProMigrationSummary_29;

    public static String ReqProMigrationSummary_3;
    
    public static String ReqProMigrationSummary_32;
    
    public static String ReqProMigrationSummary_34;
    
    public static String ReqProMigrationSummary_4;
    
    public static String ReqProPerformMigrationCommand_1;
    
    public static String ReqProPerformMigrationCommand_18;

    public static String ReqProPerformMigrationCommand_2;
    
    public static String ReqProPerformMigrationCommand_20;
    
    public static String ReqProPerformMigrationCommand_29;

    public static String ReqProPerformMigrationCommand_34;

    public static String ReqProPerformMigrationCommand_36;

    public static String ReqProPerformMigrationCommand_37;
    
    public static String ReqProPerformMigrationCommand_7;
    
    public static String ReqProMigrationServiceInternal_63;
    
    public static String ReqProMigrationServiceInternal_64;
    
    public static String ReqProMigrationServiceInternal_65;

    public static String ReqProMigrationServiceInternal_66;

    public static String ReqProMigrationServiceInternal_67;

    public static String ReqProMigrationServiceInternal_68;
    
    public static String ReqProMigrationServiceInternal_69;
    
    public static String ReqProMigrationServiceInternal_70;

    public static String ReqProMigrationServiceInternal_71;
    
    public static String ReqProMigrationReqType_1;
    
    public static String ReqProMigrationReqType_2;
    
    public static String ReqProMigrationServiceInternal_72;
    
    public static String ReqProMigrationServiceInternal_73;
    
    public static String ReqProMigrationRequirement_1;
    
    public static String ReqProMigrationRequirement_2;

	static {
		// Runs once at class load, before any field can be read through the class. A bundle key
		// with no matching field is not assigned anywhere.
		NLS.initializeMessages(BUNDLE_NAME, ReqproMigrationMessages.class);
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private ReqproMigrationMessages() {
	}
}
