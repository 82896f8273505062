/*
 * Loads the localized message texts for this package from one properties bundle into public static
 * String fields. A static initializer hands the class to NLS, which matches each bundle key to the
 * field with the same name and assigns its text. Callers then read the fields directly, so each
 * text is ready once the class is initialized. The fields need no further setup or order of calls.
 */
package com.ibm.teamz.fileagent.internal.messages;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the bundle: NLS turns the dots into path separators and looks for
	 * messages.properties, plus any locale variants, in this package.
	 */
	private static final String BUNDLE_NAME = "com.ibm.teamz.fileagent.internal.messages.messages"; //$NON-NLS-1$

	/**
	 * Each of these fields receives the text whose bundle key has exactly the same name. They must
	 * stay public, static and not final so NLS can assign them by reflection.
	 */
	public static String UNABLE_TO_ALLOCATE_PDS;
	public static String INVALID_PASSWORD;
	public static String INVALID_PASSWORD_FILE;
	public static String XML_ELEMENT_INVALID;
	public static String XML_ATTRIBUTE_INVALID;
	public static String ILLEGAL_ARG;
	/**
	 * The key keeps this spelling. Renaming the field without also renaming the key in the
	 * properties file leaves the field without its text.
	 */
	public static String OPERATION_EXCUTE_XML_FILE_ENDED_ABNORMALLY;
	/**
	 * A field named with a class prefix and an underscore is still a plain key. NLS matches the
	 * whole field name against the key, including the prefix.
	 */
	public static String PasswordHelper_FILE_MISSING;
	public static String PasswordHelper_FILE_IS_DIRECTORY;
	public static String PasswordHelper_INVALID_FORMAT;
	public static String PasswordHelper_FILE_EMPTY;
	public static String OPERATION_EXCUTE_XML_FILE_ENDED_NORMALLY;
	public static String OPERATION_LOGIN_UNABLE;
	public static String OPERATION_FETCH_WORKSPACE_TO_PATH_ERROR;
	public static String OPERATION_FETCH_WORKSPACE_FOLDERS_TO_PATH_ERROR;
	public static String OPERATION_FETCH_WORKSPACE_FILES_TO_PATH_ERROR;
	public static String OPERATION_INVALID_WORKSPACE_UUID;
	public static String OPERATION_MISSING_WORKSPACE;
	public static String OPERATION_WRONG_TYPE_WORKSPACE;
	public static String OPERATION_WORKSPACE_REQUIRED;
	public static String OPERATION_COULD_NOT_FIND_WORKSPACE;
	public static String OPERATION_COULD_NOT_FIND_COMPONENT;
	public static String OPERATION_NO_VALID_COMPONENT;
	public static String OPERATION_INVALID_COMPONENT_UUID;
	public static String INVALID_DATA_DEFINITION_FOR_CREATE_DATASET;
	public static String ZIMPORT_INV_SRCH_CRITERIA;
	public static String ZIMPORT_VOL_NOT_MOUNTED;
	public static String ZIMPORT_INV_VOL_DSCB;
	public static String ZIMPORT_DTSET_SKIP;
	public static String ZIMPORT_SOME_DTSETS_SKIP;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
		new Messages();
	}

	/**
	 * The constructor is private, so no code outside this class can create an instance. The texts
	 * are only reached through the static fields.
	 */
	private Messages() {
	}

	/**
	 * These fields sit after the static block, yet they are still filled by it. A static field
	 * with no initializer is not reset when its declaration is reached. Adding an initializer such
	 * as "= null" here would run after the block and erase the loaded text.
	 */
	public static String AbstractLoadItemOperation_0;
	public static String AbstractLoadItemOperation_1;
	public static String AbstractLoadItemOperation_2;
	public static String AbstractLoadItemOperation_3;
	public static String AbstractLoadItemOperation_4;
	public static String AbstractLoadItemOperation_5;
	public static String AbstractLoadItemOperation_6;
	public static String ASyncDataSetUpdateSession_0;
	public static String ASyncDataSetUpdateSession_1;
	/**
	 * The numeric suffixes are just key names. A gap in the numbering, such as ZFileInterface
	 * having no _0, needs no matching gap or entry in the bundle.
	 */
	public static String ZFileInterface_1;
	public static String ZFileInterface_2;
	public static String ZFileInterface_3;
	public static String ZFileInterface_4;
	/**
	 * Keys in the same family can have further segments, as in the logging and IO groups below.
	 * Each segment must match the properties file exactly, including case.
	 */
	public static String ZFileInterface_logging_1;
	public static String ZFileInterface_logging_2;
	public static String ZFileInterface_logging_3;
	public static String ZFileInterface_logging_4;
	public static String ZFileInterface_IO_1;
	public static String ZFileInterface_IO_2;
	public static String ZFileInterface_IO_3;
	public static String ZSharingData_0;
	public static String ZSharingData_1;
	public static String ZSharingData_2;
	public static String ZSharingData_3;
	public static String DataSetLoadUpdater_0;
	public static String DataSetLoadUpdater_1;
	public static String DataSetLocation_0;
	public static String DataSetLocation_1;
	public static String DataSetLocation_2;
	public static String DataSetLocation_3;
	public static String DataSetLocation_4;
	public static String DataSetLocation_5;
	public static String DataSetLocation_6;
	public static String DataSetLocation_7;
	public static String DataSetLocation_8;
	public static String DataSetUpdateMutator_0;
	public static String DownloadHandler_0;
	public static String DownloadHandler_1;
	public static String DownloadHandler_2;
	/**
	 * Declaration order does not matter here. MVSFileStorage_20 to _29 come before _3 in the
	 * source, and each field is matched to its key by name, not by position.
	 */
	public static String MVSFileStorage_0;
	public static String MVSFileStorage_1;
	public static String MVSFileStorage_2;
	public static String MVSFileStorage_20;
	public static String MVSFileStorage_21;
	public static String MVSFileStorage_22;
	public static String MVSFileStorage_23;
	public static String MVSFileStorage_24;
	public static String MVSFileStorage_25;
	public static String MVSFileStorage_26;
	public static String MVSFileStorage_27;
	public static String MVSFileStorage_28;
	public static String MVSFileStorage_29;
	public static String MVSFileStorage_3;
	public static String MVSFileStorage_30;
	public static String MVSFileStorage_4;
	public static String MVSFileStorage_5;
	public static String MVSFileStorage_6;
	public static String MVSFileStorage_7;
	public static String MVSFileStorage_8;
	public static String MVSFileStorage_9;
	public static String MVSFileStorage_10;
	public static String MVSFileStorage_11;
	public static String MVSFileStorage_12;
	public static String MVSFileStorage_13;
	public static String MVSFileStorage_14;
	public static String MVSFileStorage_15;
	public static String MVSFileStorage_16;
	public static String MVSFileStorage_17;
	public static String MVSFileStorage_18;
	public static String MVSFileStorage_19;
	/**
	 * To add a message, declare a new public static String field here and add a key with the same
	 * name to the bundle. No other registration is needed.
	 */
	public static String MVSLoadByDatasetMutator_0;
	public static String MVSLoadMutator_0;
	public static String MVSLoadMutator_1;
	public static String MVSLoadMutator_10;
	public static String MVSLoadMutator_11;
	public static String MVSLoadMutator_12;
	public static String MVSLoadMutator_13;
	public static String MVSLoadMutator_14;
	public static String MVSLoadMutator_15;
	public static String MVSLoadMutator_16;
	public static String MVSLoadMutator_17;
	public static String MVSLoadMutator_18;
	public static String MVSLoadMutator_19;
	public static String MVSLoadMutator_2;
	public static String MVSLoadMutator_20;
	public static String MVSLoadMutator_3;
	public static String MVSLoadMutator_4;
	public static String MVSLoadMutator_5;
	public static String MVSLoadMutator_6;
	public static String MVSLoadMutator_7;
	public static String MVSLoadMutator_8;
	public static String MVSLoadMutator_9;
	/**
	 * Fields that differ only in their suffix, like these two, hold separate texts and are
	 * assigned independently.
	 */
	public static String MVSMutator_0;
	public static String MVSMutator_1;
	public static String MVSReloadingUpdateMutator_0;
	public static String MVSReloadingUpdateMutator_1;
	public static String MVSReloadingUpdateMutator_10;
	public static String MVSReloadingUpdateMutator_11;
	public static String MVSReloadingUpdateMutator_2;
	public static String MVSReloadingUpdateMutator_3;
	public static String MVSReloadingUpdateMutator_4;
	public static String MVSReloadingUpdateMutator_5;
	public static String MVSReloadingUpdateMutator_6;
	public static String MVSReloadingUpdateMutator_7;
	public static String MVSReloadingUpdateMutator_8;
	public static String MVSReloadingUpdateMutator_9;
	/**
	 * A family with a single key still needs the numbered suffix, because the field name and the
	 * key must be identical.
	 */
	public static String MVSStorageManager_0;
	public static String ProgressHandlingDataSetUpdateSession_0;
	public static String SCMOperationMgr_0;
	public static String SCMOperationMgr_1;
	public static String ZSharingMetadataFactory_1;
	public static String Zutility_0;
	public static String Zutility_1;
	public static String StringUtil_0;
	public static String StringUtil_1;
	/**
	 * The last key mixes a class prefix with a lower-case middle segment. It follows the same
	 * exact-name rule as the fields above.
	 */
	public static String JzosUtility_logging_1;
}
