/*
 * Holds the server's localizable text as public String fields, each named after a key in the
 * resource bundle that BUNDLE_NAME identifies, following the Eclipse NLS convention. The class has
 * no methods of its own: callers read a field and, where the text carries placeholders, format it,
 * for example with the inherited static NLS.bind. Most fields are instance fields, so they are
 * read through a ServerMessages object, while one block near the end is static and is read through
 * the class itself. NLS.initializeMessages assigns only public static non-final fields, pairing
 * each property key with the field of identical name, so that pairing decides what text a field
 * receives, not declaration order.
 */
package com.ibm.rdm.fronting.server;

import org.eclipse.osgi.util.NLS;

/**
 * NLS has a protected constructor, so the implicit public no-argument constructor of this class is
 * what creates a ServerMessages object. Static NLS helpers such as initializeMessages and bind can
 * also be called through this type's name, because static methods are inherited.
 */
public class ServerMessages extends NLS {
	/**
	 * Base name of the properties bundle in dotted form. The NLS loader turns the dots into path
	 * separators and looks for locale-suffixed files such as servermessages_de.properties as well
	 * as the base file. Because it is final, NLS never writes to it. The trailing marker tells
	 * Eclipse string-externalization tooling not to flag this literal.
	 */
	public static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.servermessages"; //$NON-NLS-1$
    /**
     * This field, like every field here declared without static, is not among those
     * NLS.initializeMessages writes. Its value exists once per ServerMessages object and reads as
     * null until some code assigns it. Adding final would force an assignment in a constructor,
     * which this class does not declare.
     */
    public String UpgradeJob_JobNotStarted;
    public String UpgradeJob_UpgradeStarted;
    public String UpgradeJob_UpgradeJobDoesNotExist;
    /**
     * Keys are matched on the whole name. A key UpgradeJob_UpgradeJobComplete pairs only with this
     * field, never with UpgradeJob_UpgradeJobCompleteWithSkippedBaselines below, even though one
     * name begins with the other.
     */
    public String UpgradeJob_UpgradeJobComplete;
    public String UpgradeJob_UpgradeJobCompleteWithSkippedBaselines;
    public String UpgradeJob_RetrievedResources;
    /**
     * If this text carries a {0} placeholder, NLS.bind(text, projectName) substitutes the
     * argument. With text "a {0} b" and argument "X" the result is "a X b".
     */
    public String UpgradeJob_ProcessingProject;
    public String UpgradeJob_CreateBulkMappings;
    public String UpgradeJob_RetrievingHeadRevisions;
    public String UpgradeJob_NotMigratingProject;
    public String UpgradeJob_ProcessingRemainingResources;
    /**
     * These names have no class-style prefix. Java rejects two fields with the same name in one
     * class, so each key can pair with at most one field here, and a new key must not reuse any
     * existing field name.
     */
    public String RepoCurrentState;
    public String RepoStateChange;
    public String RepoStateChangeTrace;
    public String UpgradeStatusCheck;
    /**
     * The numeric suffix is simply part of the identifier. It is not an index into a list, so a
     * key named RequirementBatchServiceInternal_1 pairs with this field and with nothing else.
     */
    public String RequirementBatchServiceInternal_1;
    public String RequirementChangeValidator_1;
    /**
     * RequirementChangeValidator_10 and RequirementChangeValidator_1 are unrelated keys that
     * happen to share characters. Missing numbers in the sequence, such as _2 or _5, do not
     * matter, because nothing in the class counts or iterates these fields.
     */
    public String RequirementChangeValidator_10;
    public String RequirementChangeValidator_12;
    public String RequirementChangeValidator_16;
    public String RequirementChangeValidator_17;
    public String RequirementChangeValidator_18;
    public String RequirementChangeValidator_22;
    public String RequirementChangeValidator_25;
    public String RequirementChangeValidator_3;
    public String RequirementChangeValidator_4;
    public String RequirementChangeValidator_30;
    public String RequirementChangeValidator_31;
    public String RequirementChangeValidator_6;
    public String RequirementChangeValidator_7;
    public String RequirementChangeValidator_8;
    public String RequirementChangeValidator_9;
    /**
     * This family starts at _0 while others start at _1. The starting number has no effect on
     * pairing; only exact name equality counts.
     */
    public String RequirementCommandHelper_0;
    public String RequirementCommandHelper_10;
    public String RequirementCommandHelper_11;
    public String RequirementCommandHelper_12;
    public String RequirementCommandHelper_13;
    public String RequirementCommandHelper_2;
    public String RequirementCommandHelper_4;
    public String RequirementCommandHelper_7;
    public String RequirementCommandHelper_9;
    public String RequirementDiffService_0;
    public String RequirementPostRequest_0;
    public String RequirementPutRequest_0;
    public String RequirementPutRequest_11;
    public String RequirementPutRequest_7;
    public String RequirementPutRequest_9;
    public String RequirementPutRequest_12;
    public String RequirementDeleteRequest_0;
    /**
     * This field is declared apart from the other RequirementChangeValidator fields, after
     * RequirementDeleteRequest_0. Declaration order has no effect: it still pairs with the key
     * RequirementChangeValidator_26 wherever it sits.
     */
    public String RequirementChangeValidator_26;

    /**
     * Review_ here and Reviews_ below differ by one letter. Because keys are compared exactly,
     * text written under the other prefix would never reach these fields.
     */
    public String Review_Changed;
    public String Review_Name_Changed;
    public String Review_Participants_Changed;

    /**
     * Key comparison is case-sensitive and character-exact. A property must copy each of these
     * long names as declared, including every underscore, or its field stays unpaired.
     */
    public String Reviews_Error_ParticpantResult_No_hasParticipant;
    public String Reviews_Error_ParticpantResult_No_Associated_Review;
    public String Reviews_Error_Updating_Review_JFS;
    public String Reviews_Error_Participant_Result_Request_Bad_Path;
    public String Reviews_Error_Participant_Result_Request_No_UserId;
    public String Reviews_Error_Diff_Service_Unknown_ContentType;

    public String Reviews_Warn_Mail_Notifictaion_User_Not_Found_In_JFS;
    
    /**
     * A digit inside an identifier is allowed, so Review_Baseline2_Name is a key of its own. It
     * shares nothing with Review_Baseline_Name beyond the shared characters.
     */
    public String Review_Baseline_Name;
    public String Review_Baseline_Desc;
    public String Review_Workspace_Name;
    public String Review_Workspace_Desc;
    public String Review_Baseline2_Name;
    public String Review_Baseline2_Desc;
        
	/**
     * Scheduled Tasks
     */
    public String Reviews_Save_In_Progress;
    /**
     * Dump_Task sits under the scheduled-task comment while the other Dump_ fields appear further
     * down. Comments and grouping in this class are cosmetic and play no part in pairing fields
     * with keys.
     */
    public String Reviews_Save_Task;
    public String Dump_Task;

    /**
     * Delete repository.
     */
	public String Cleanup_Delete_Task;
	/**
	 * The Cleanup_Delete_ fields are related only by their names. Adding one means declaring the
	 * field here and adding the same key to the base properties file, and to every locale file
	 * that should carry a translation of it.
	 */
	public String Cleanup_Delete_Unknown_Error;
	public String Cleanup_Delete_Started;
	public String Cleanup_Delete_Version_Deleted;
	public String Cleanup_Delete_Completed;
	public String Cleanup_Delete_Uri_Invalid;
	public String Cleanup_Delete_System_Uri;
	public String Cleanup_Delete_Retrieve_Failed;
	public String Cleanup_Delete_Delete_Failed;
	public String Cleanup_Delete_Failure_Summary;
	public String Cleanup_Delete_Component_Redacted;
	public String Cleanup_Delete_Configuration_Redacted;

	/**
	 * Dump repository
	 */
	public String Dump_Dir_Not_Specified;
	/**
	 * This field sits under the Dump repository comment but does not share the Dump_ prefix. It
	 * pairs only with the key Data_Purge_Enabled_Not_Specified.
	 */
	public String Data_Purge_Enabled_Not_Specified;
	public String Dump_Dir_Not_Absolute;
	public String Dump_Failed_Unknown_Error;
	public String Dump_Failed_Write_Resource_Error;
	public String Dump_Directory_Creation_Error;
	public String Dump_File_Creation_Error;
	/**
	 * Dump_Started, Dump_Completed and Dump_Canceled are independent strings. This class does not
	 * enforce that they are used in that order or together.
	 */
	public String Dump_Started;
	public String Dump_Project;
	public String Dump_Storage_Area;
	public String Dump_Completed;
	public String Dump_Canceled;
	public String Dump_Component;
	public String Dump_Configurations;
	
	/**
	 * Fields with short numbered names carry no description in their name. Only the properties
	 * file shows their text, so check it there before reusing one for a new purpose.
	 */
	public String RootServices_10;
	public String RRSException_0;
	public String RRSException_1;
	

    /**
     * Java identifiers cannot start with a digit, so a digit such as 500 can only appear after a
     * letter, as in JFS500Exception. Each of these five names is a separate key.
     */
    public String JFS500Exception_Failure_To_Process_Log_Message;
    public String JFS500Exception;
    public String JFS500Exception_Log_Message;
    public String JFS500Exception_Jena_Tdb;
    public String JFS500Exception_Jena_Tdb_Log_Message;

	/**
	 * A public non-final field can be reassigned by any class in the program. The value seen here
	 * is whatever was last written to this particular instance.
	 */
	public String Error_Writing_To_Log;
	
	/**
	 * Baseline_Bad_Xml_Character on the next line, and the ModuleBaseline_ names after it, are
	 * each separate keys. This field pairs only with the key Baseline_Create_Missing_Param.
	 */
	public String Baseline_Create_Missing_Param;	
	public String Baseline_Bad_Xml_Character;
	public String ModuleBaseline_Create_Missing_Param_ID;
	public String ModuleBaseline_Create_Missing_Param_Module;
	public String ModuleBaseline_Create_Failed;
	public String ModuleBaseline_Create_Bad_ID;
	/**
	 * ModuleBaseline_Create_Concurrent_Change and ModuleBaseline_Create_Concurrent_Deletion differ
	 * only in their last word, so a key must carry that full last word to land in the right field.
	 */
	public String ModuleBaseline_Create_Concurrent_Change;
	public String ModuleBaseline_Create_Concurrent_Deletion;
	public String ModuleBaseline_Description_Message;

    /**
     * The ModuleBaselineCreate_Task_ triple mirrors the ProjectBaselineCreate_Task_ triple below
     * it. Each of the six fields still needs its own key; nothing shares text between them.
     */
    public String ModuleBaselineCreate_Task_Beginning;
    public String ModuleBaselineCreate_Task_InProgress;
    public String ModuleBaselineCreate_Task_Created;

    public String ProjectBaselineCreate_Task_Beginning;
    public String ProjectBaselineCreate_Task_InProgress;
    public String ProjectBaselineCreate_Task_Created;

    public String ProjectBaseline_Create_Failed;
    
    /**
     * Dump_In_Progress and Cleanup_In_Progress are declared apart from their Dump_ and Cleanup_
     * relatives. Placement does not affect pairing.
     */
    public String Dump_In_Progress;

    public String Cleanup_In_Progress;
	
	/**
	 * Names without a class prefix, such as Param_Not_Specified and Operation_Not_Valid, can be
	 * read by any code holding an instance. The class sets no limit on who reads a field.
	 */
	public String Param_Not_Specified;
	public String Operation_Not_Valid;
		
	/**
	 * Capitalisation differs between OslcLinkTypeNotFound and the OSLC-prefixed names below. Each
	 * key must copy its own field's casing exactly, because OSLCLinkTypeNotFound would be a
	 * different key.
	 */
	public String OslcLinkTypeNotFound;

    public String OSLCLinkCreationRequiresSource;
    public String OSLCLinkCreationRequiresTarget;
	public String OslcLinks_CannotSubmitProjectForBacklinkRemoval;
	public String OslcLinks_CannotCancelBacklinkRemoval;

	
	//
	// FolderHelper
	//
	
	public String FolderHelper_0;
	/**
	 * Numbered FolderHelper_, FolderServiceInternal_ and FoldersServiceInternal_ fields form
	 * separate families, even though their prefixes are close. FolderServiceInternal_1 and
	 * FoldersServiceInternal_1 are two distinct keys.
	 */
	public String FolderHelper_7;
	public String FolderServiceInternal_0;
	public String FolderServiceInternal_1;
	public String FolderServiceInternal_5;
	public String FolderServiceUtil_3;
	public String FoldersServiceInternal_1;
	public String FoldersServiceInternal_17;
	
	public String FolderServiceInternal_CannotDeleteInUseAssetFolder;
	public String FolderServiceInternal_CannotDeleteContainsArtifactsInModules;
	
	//
	// RMUtil
	//
	public String TouchFolderTimeout;
	/**
	 * TouchFolderTimeout and TableOfContentsOmitted are declared without any prefix, so their keys
	 * are exactly these bare names.
	 */
	public String TableOfContentsOmitted;
	
	//
	// TagCountServiceInternal
	//
	public String TagCountServiceInternal_1;
	
	//
	// Tags
	//
	public String Tags_Unable_To_Retrieve_Tag;

	/**
	 * TagServiceInternal_6 has no sibling numbers in this class. A number in a name does not imply
	 * that lower-numbered fields exist.
	 */
	public String TagServiceInternal_6;
	
	//
	// Change Set Titles
	//
	public String ChangeSetTitle_Delete_Folder;
	/**
	 * Each ChangeSetTitle_ field is a distinct key. Adding a new title means adding both the field
	 * and the matching property; a property whose key has no field is never assigned anywhere.
	 */
	public String ChangeSetTitle_Edit_Artifact;
	/**
	 * ChangeSetTitle_Create_Artifact_In_Folder1 and ChangeSetTitle_Create_Artifact_In_Folder2
	 * differ only in the trailing digit. Each has its own key and may hold unrelated text.
	 */
	public String ChangeSetTitle_Create_Artifact_In_Folder1;
	public String ChangeSetTitle_Create_Artifact_In_Folder2;
	public String ChangeSetTitle_Move_Folder;
	public String ChangeSetTitle_Rename_Folder;
	public String ChangeSetTitle_Create_Folder;
	public String ChangeSetTitle_Upload_Artifact_In_Folder;
	public String ChangeSetTitle_Update_Folder_Contents;
	public String ChangeSetTitle_Delete_Folder_Contents;
	public String ChangeSetTitle_Create_Link;
	public String ChangeSetTitle_Delete_Link;
	public String ChangeSetTitle_Edit_Link;
	public String ChangeSetTitle_Create_Comment;
	public String ChangeSetTitle_Delete_Comment;
	public String ChangeSetTitle_Edit_Comment;
	public String ChangeSetTitle_Create_Artifact_In_Module;
	
	public String ChangeSetTitle_Create_Type;
	public String ChangeSetTitle_Create_Attribute_Type;
	public String ChangeSetTitle_Create_Attribute_Definition;
	public String ChangeSetTitle_Create_Artifact_Type;
	public String ChangeSetTitle_Delete_Type;
	public String ChangeSetTitle_Edit_Type;	
	public String ChangeSetTitle_Edit_Attribute_Type;
	public String ChangeSetTitle_Edit_Attribute_Definition;
	public String ChangeSetTitle_Edit_Artifact_Type;
    /**
     * Create, Edit and Delete variants for link preferences, and for link constraints below, are
     * all separate keys. Changing one title leaves the others untouched.
     */
    public String ChangeSetTitle_Create_Link_Preference;
	public String ChangeSetTitle_Edit_Link_Preference;

	public String ChangeSetTitle_Edit_Link_Prefernce_For_Type;
	public String ChangeSetTitle_Delete_Link_Preference;
	
	public String ChangeSetTitle_Create_Link_Constraint;
	public String ChangeSetTitle_Edit_Link_Constraint;
	public String ChangeSetTitle_Edit_Link_Constraint_For_Type;
	public String ChangeSetTitle_Delete_Link_Constraint;
	
	public String ChangeSetTitle_Create_View;
	public String ChangeSetTitle_Edit_View;
	public String ChangeSetTitle_Delete_View;
	
	public String ChangeSetTitle_Create_Tag;
	public String ChangeSetTitle_Tag_Artifact;
	public String ChangeSetTitle_Edit_Tag;
	public String ChangeSetTitle_Delete_Tag;
	
	/**
	 * ChangeSetTitle_Update_Module and ChangeSetTitle_Update_Module2 are two independent keys. The
	 * trailing 2 does not make one a fallback for the other.
	 */
	public String ChangeSetTitle_Update_Module;
	public String ChangeSetTitle_Update_Module2;

	public String ChangeSetTitle_Delete_Bookmark;

	public String ChangeSetTitle_Acquire_Lock;

	public String ChangeSetTitle_Remove_Artifact_From_Module;
	public String ChangeSetTitle_Delete_Artifact;
	public String ChangeSetTitle_Delete_Unknown_Artifact;
	
	//
	// CALMQueryServiceInternal 
	//
	public String Multi_Fetch_Results_Next_Page;
	/**
	 * CALMQueryServiceInternal_21 through _27 skip several numbers. Only the five declared
	 * suffixes have fields.
	 */
	public String CALMQueryServiceInternal_21;
	public String CALMQueryServiceInternal_22;
	public String CALMQueryServiceInternal_23;
	public String CALMQueryServiceInternal_24;
	public String CALMQueryServiceInternal_27;

	/**
	 * These AbstractOSLCContentHandler_ names embed long descriptive phrases. A key must reproduce
	 * the whole phrase with the same underscores and capitals, so
	 * AbstractOSLCContentHandler_Content_Type_Must_Be and a lowercase variant would not pair.
	 */
	public String AbstractOSLCContentHandler_Cannot_Post_To_An_OSLC_Service;
	public String AbstractOSLCContentHandler_Requirement_Content_Is_Not_Valid;
	public String AbstractOSLCContentHandler_Content_Type_Must_Be;
	public String AbstractOSLCContentHandler_Artifact_Format_Must_Be;
	public String AbstractOSLCContentHandler_Artifact_Property_Missing;
	public String AbstractOSLCContentHandler_Collections_can_not_be_part_of_a_Collection;

	public String AbstractOSLCContentHandler_UnSupported_Link_Type;

	public String OSLCPUTName;

	/*
	 * Admin Home page messages
	 */
	public String AdminHome_ProjectAreas;
	/**
	 * Each AdminHome_ entry pairs a name field with a field ending in Desc, for example
	 * AdminHome_ProjectAreas with AdminHome_ProjectAreasDesc. The two are independent, and either
	 * may be null while the other holds text.
	 */
	public String AdminHome_ProjectAreasDesc;
	
	public String AdminHome_Reports;
	public String AdminHome_ReportsDesc;

	public String AdminHome_Server;
	/**
	 * AdminHome_Server_adm breaks the Desc pattern of its neighbours. It is still an ordinary key
	 * of that exact spelling, lowercase part included.
	 */
	public String AdminHome_Server_adm;

	public String AdminHome_Templates;
	public String AdminHome_TemplatesDesc;

	public String AdminHome_Users;
	public String AdminHome_UsersDesc;

	public String AdminHome_SuspicionProfiles;
	public String AdminHome_SuspicionProfilesDesc;

	public String AdminHome_Action_CreateProjectArea;
	public String AdminHome_Action_CreateProjectAreaDesc;

	public String AdminHome_Action_ManageAllProjectAreas;
	public String AdminHome_Action_ManageAllProjectAreasDesc;

	public String AdminHome_Action_ViewProjectAreas;
	public String AdminHome_Action_ViewProjectAreasDesc;

	public String AdminHome_Action_ProjectAreaCreateInfocenter;
	public String AdminHome_Action_ProjectAreaCreateInfocenterDesc;

	/**
	 * These three names are bare words with no class prefix. Like every instance field here, each
	 * is read per ServerMessages object.
	 */
	public String AppContextNotInitialized;
	public String AppDescription;
	public String AppName;

	//
	// CALMFilterServiceInternal
	//
	public String CALMFilterServiceInternal_missingParam;
	public String CALMFilterServiceInternal_noFilter;


	
	/**
	 * Configuration messages
	 */
	public String ConfigInitialize;
	/**
	 * The Config, Configuration_ and ConfigurationRegistration_ prefixes are all different text as
	 * far as key matching goes. Moving a field between these groups in the source changes nothing.
	 */
	public String ConfigNotInitialized;
	public String ConfigBootstrap;
	public String ConfigBootstrapError;
	public String ConfigTempDirCreated;
	public String ConfigTempDirCreateError;
	
	public String Configuration_OAuthLoad;
	public String Configuration_OAuthInitLoad;
	public String Configuration_PropLoad;
	public String Configuration_PropLoad_Error;
	public String Configuration_PropLoad_Msg;
	public String Configuration_PropLoad_JTS;
	public String Configuration_PropLoad_RM;
	
	public String ConfigurationRegistration_RMContext;
	public String ConfigurationRegistration_JTSContext;
	public String ConfigurationRegistration_fileSaved;
	public String ConfigurationRegistration_updated;
	
	/**
	 * ConfigurationReload_JTSContext and ConfigurationRegistration_JTSContext share their last
	 * word but are distinct keys.
	 */
	public String ConfigurationReload_JTSContext;
	public String ConfigurationReload_RMContext;
	public String ConfigurationReload_Failed;
	
	public String Configuration_StorageArea_w_FrontingName_Created;
	public String Configuration_StorageArea_wo_FrontingName_Created;
	public String Configuration_StorageArea_Not_Created;;
	public String Configuration_StorageArea_Updated;
	public String Configuration_StorageArea_Not_Updated;
	public String Configuration_StorageArea_Found;
	public String Configuration_StorageArea_Retrieve_Failed;
	
	public String  Configuration_Run_Setup;
	public String  Configuration_Templates_Created;
	public String Configuration_Template_Created;
    public String Configuration_Publishing_Initialized;
    public String Configuration_Hostname_Set;
    public String Configuration_Server_Needs_Restart;
    public String Configuration_Hostname_Not_Set;
    public String Configuration_Template_Not_Created;
    public String Configuration_Templates_Not_Created;
	/**
	 * A field named just Configuration pairs with the bare key Configuration. It is unrelated to
	 * every Configuration_ field, because the underscore is part of the other names.
	 */
	public String Configuration;
	public String Configuration_Rebuild;
    public String Configuration_HostName;
	public String Configuration_Hostname_Message;
	public String Configuration_Rebuild_Message;
	public String Configuration_Replace_Message;
	public String Configuration_Replace;
	public String Configuration_Index_Not_Deleted;
	public String Configuration_StorageArea_Dropped;
	public String Configuration_StorageArea_Created;
	public String Configuration_Manifest_Not_Found;
	public String Configuration_Resources_Created;
	public String Configuration_Indices_Rebuilt;
	public String Configuration_Version_Not_Updated;
	public String Configuration_Error_Rebuilding_Indices;
	public String Configuration_Resource_Not_Deleted;
	public String Configuration_Resource_Not_Created;
	
	public String Configuration_Properties_JFS_NoRefresh;
	
	public String Configuration_AppID_RM;
	
	/**
	 * ConfigurationFriendsConfig_Updated and Configuration_FriendsConfigRdf_Set differ in where
	 * the underscore falls. Pairing depends on that exact position.
	 */
	public String ConfigurationFriendsConfig_Updated;
	public String Configuration_FriendsConfigRdf_Set;
	public String Configuration_FriendsConfigRdf_NotSet;
	public String Configuration_No_FriendsConfigRdf;
	public String Configuration_JFS_URL_Property_Not_Set;
	public String Configuration_NoDirectory;
	public String Configuration_Pathname_Set;
	public String Configuration_Pathname_Not_Set;
	public String Configuration_Version_Not_Created;
	public String Configuration_RegistrationHandler_Failed;
	public String Configuration_RegistrationHandler_Set;
	public String Configuration_RegistrationHandler_FinalizeNotSupported;
	public String Configuration_RegistrationHandler_ParmError;
	public String Configuration_JFS_URL_Property_Set;
	public String Configuration_JFS_RootUrl_Invalid;
	
	/**
	 * The Functional_User and JTS_User families have parallel suffixes such as
	 * License_Not_Available. Each still needs its own key.
	 */
	public String Configuration_Functional_User_License_Set;
	public String Configuration_Functional_User_Already_Licensed;
	public String Configuration_Functional_User_License_Not_Available;
	public String Configuration_Functional_User_Not_Available;
	public String Configuration_Functional_User_Not_Determined;
	public String Configuration_No_Cache_Affinity_For_Type;
	
	public String Configuration_JTS_User_License_Not_Available;
	public String Configuration_JTS_User_Not_Available;	
	public String Configuration_JTS_User_License_Set;
	public String Configuration_JTS_User_License_Unexpected;

	//
	// Logout
	//
	public String LogoutServiceInternal_Logout_Successful;
	
	//
	// Project Area
	//
	public String  ProjectArea_IsValid;
	/**
	 * Two spaces after String on some declarations, such as ProjectArea_IsValid, make no
	 * difference to Java. The field name, and so its key, is only the identifier.
	 */
	public String ProjectArea_AddRoles_TransformConfigError;
	public String ProjectArea_AddRoles_TransformError;
	public String  ProjectArea_Creation_Failed;
	public String  ProjectArea_Creation_DefaultStreamName;
	public String  ProjectArea_List_Failed_1;
	public String  ProjectArea_List_Failed_2;
	public String  ProjectArea_RolesList_Failed;
    public String  ProjectArea_CreationInProjectTemplateContext_Error;
    public String  ProjectArea_GetCurrentUser_Failed;
    public String  ProjectArea_GetCurrentUserInternal_NotFound;
    /**
     * Each ProjectArea_GetCurrentUserInternal_ field carries a different final word, such as
     * WhoamiStatusCode, WhoamiRequest or WhoamiHeader, and each is a separate key.
     */
    public String  ProjectArea_GetCurrentUserInternal_WhoamiStatusCode;
    public String  ProjectArea_GetCurrentUserInternal_WhoamiRequest;
    public String  ProjectArea_GetCurrentUserInternal_WhoamiHeader;
    public String  ProjectArea_AddMember_Error_1;
    public String  ProjectArea_AddMember_Error_2;
    public String  ProjectArea_AddMember_Error_3;

	
	/*
	 * Misc. messages
	 */
	public String SavingDocument;
	/**
	 * SendMailService_ fields sit under the Misc. heading. The heading is a comment and imposes no
	 * grouping on the keys.
	 */
	public String SendMailService_Posting_Of_Mail_Failed;
    public String SendMailService_Get_Mailer_Status_Failed;
    public String SendMailService_Could_Not_Authenticate_To_Mail_Service;
	public String ServerInitialized;
	public String UnsupportedImageTypeDownloadLink;

	//
	// User License Validation
	//
	public String User_Has_Invalid_License;
	/**
	 * User_Has_Invalid_License_For_Requested_Operation extends User_Has_Invalid_License by a
	 * suffix. Both are independent keys, so no text is inherited from the shorter one.
	 */
	public String User_Has_Invalid_License_For_Requested_Operation;
	public String User_License_Check_Failed;
	public String User_License_Checkout_Failed;
	
	/**
	 * Messages
	 */
	public String ContainedResourcesUtil_0;
	/**
	 * ImageX is declared under the Messages heading. Its key is exactly ImageX.
	 */
	public String ImageX;
	
	/*
	 * generic messages
	 */
	public String Initializing;
	
	//
	// InternalDomainServiceBase
	//
	public String InternalDomainServiceBase_1;
	/**
	 * InternalDomainServiceBase_1 and _2 are consecutive, unlike most numbered families here.
	 */
	public String InternalDomainServiceBase_2;
	
	/**
	 * 
	 * Process Utilities
	 */
	public String Process_Context_Not_Found;
    public String Process_Operation_Forbidden;

    //
    // ProjectTemplatePostRequest
    //
	public String ProjectTemplatePostRequest_10;
	/**
	 * ProjectTemplatePostRequest_ numbers appear in string order rather than numeric order: 10,
	 * 15, 2, 3, 34, 8, 9. Pairing is by name, so this ordering has no effect.
	 */
	public String ProjectTemplatePostRequest_15;
	public String ProjectTemplatePostRequest_2;
	public String ProjectTemplatePostRequest_3;
	public String ProjectTemplatePostRequest_34;
	public String ProjectTemplatePostRequest_8;
	public String ProjectTemplatePostRequest_9;
	
	public String ProjectTemplatePutRequest_1;
	
	/**
	 * ProjectTemplatesPostRequest
	 */
	public String ProjectTemplatesPostRequest_3;
	/**
	 * ProjectTemplatesPostRequest_3, with Templates plural, and ProjectTemplatePostRequest_ names
	 * are different prefixes. A key written with the wrong form stays unpaired.
	 */
	public String ProjectTemplatePostRequest_Import_Well_Known_Resource_Failed;
	public String ProjectTemplatePostRequest_Importing_Resource_Failed;
	public String ProjectTemplatePostRequest_Importing_Resources_Failed;
	public String ProjectTemplatePostRequest_Create_Stub_Failed;
	public String ProjectTemplatePostRequest_Update_Stub_Failed;
	public String ProjectTemplatePostRequest_Resource_Not_Found_In_Template;
	public String ProjectTemplatePostRequest_Update_Stubs_Failed;	
	public String ProjectTemplatePostRequest_Error_Updating_Content_Links;
	public String ProjectTemplateStatusServiceInternal_0;
	public String ProjectTemplatePostRequest_Unexpected_AttrDef_Default_Value_Type;
	public String ProjectTemplatePostRequest_Invalid_AttrDef_Default_Value_Format;
	public String ProjectTemplatePostRequest_module_structure_not_found_JTS_exception;
	
	public String ProjectTemplateGetRequest_could_not_retrieve_metadata_template_file;
	public String ProjectTemplateGetRequest_could_not_retrieve_metadata_template_file_for;
	public String ProjectTemplateGetRequest_manifest_not_found_in_template_archive;
	
	/**
	 * The Importing_ fields for attribute types, definitions, requirement types, link types, link
	 * preferences, tags, views and artifact templates are each their own key. Their order of
	 * declaration does not imply any order of use.
	 */
	public String ProjectTemplatePostRequest_Importing_attribute_types_from_template;
	public String ProjectTemplatePostRequest_Importing_attribute_definitions_from_template;
	public String ProjectTemplatePostRequest_Importing_requirement_types_from_template;
	public String ProjectTemplatePostRequest_Importing_link_types_from_template;
	public String ProjectTemplatePostRequest_Importing_link_preferences_from_template;
	public String ProjectTemplatePostRequest_Importing_tags_from_template;
	public String ProjectTemplatePostRequest_Importing_views_from_template;
	public String ProjectTemplatePostRequest_Importing_artfifact_templates_from_template;
	public String ProjectTemplatePostRequest_ChangesetTitle;
	
	public String ProjectServiceInternalPostRequest_Invalid_Project_Template_ID;
	
	/**
	 * QueryServiceInternal_, QueryServiceUtil_ and StoredQuery prefixes are separate families
	 * despite sharing the word Query.
	 */
	public String CLMSampleContributionGenericErrorMessage;
	public String QueryServiceInternal_23;
	public String QueryServiceInternal_48;
	public String QueryServiceInternal_50;
	public String  QueryServiceUtil_66;
	public String QueryServiceUtil_67;
	public String QueryServiceUtil_Null_Query_Results;
	
	public String StoredQueryServiceInternal_1;
	public String StoredQueryServiceInternal_2;
	public String StoredQueryModel_2;
	public String StoredQueryModel_3;
	public String StoredQueryModel_4;
	public String StoredQueryParameterModel_1;
	public String StoredQueryExecutor_1;
	
	//
	// CommentsService messages
	//
	public String CommentsService_IntErr;
	/**
	 * CommentsService_ Notif and Update variants come in parallel pairs: Title, Body and
	 * ResourceBody. Changing the text of one pair member does not change the other.
	 */
	public String CommentsService_EmailNotifTitle;
	public String CommentsService_EmailUpdateTitle;
	public String CommentsService_EmailNotifBody;
	public String CommentsService_EmailUpdateBody;
	/**
	 * The spaces before the semicolon are ignored by Java. The key is exactly
	 * CommentsService_EmailNotifResourceBody.
	 */
	public String CommentsService_EmailNotifResourceBody  ;
	public String CommentsService_EmailUpdateResourceBody;
	public String CommentsService_CommentModifyWrongReviewState;
	
	//
	// SynchServer
	//
	public String SynchServer_Server_Not_Started;
	/**
	 * The SynchServer_ fields cover server state, request kinds, resource kinds and repository
	 * names, all declared as plain instance Strings. None depends on another's value.
	 */
	public String SynchServer_Server_Terminated;
	public String SynchServer_Project_Synch_Not_Started;
	public String SynchServer_Project_Synch_Not_Stopped;
	public String SynchServer_Connection_Name_Failed;
	public String SynchServer_Connection_Failed;
	public String SynchServer_Request_Failed;
	public String SynchServer_Composer_User_Not_Exist;
	public String SynchServer_Composer_User_No_Permission;
	public String SynchServer_Composer_FunctionalUser_No_Permission;
	public String SynchServer_Resource_Name_Not_Found;
	public String SynchServer_Resource_Not_Found;
	public String SynchServer_Map_Initialization_Failed;
	public String SynchServer_General_Error;
	/**
	 * SynchServer_Message_Prefix is a single string of its own. This class does not combine it
	 * with any other field; any joining happens in the code that reads it.
	 */
	public String SynchServer_Message_Prefix;
	public String SynchServer_Request_Migration;
	public String SynchServer_Request_Get;
	public String SynchServer_Request_Put;
	public String SynchServer_Request_Post;
	public String SynchServer_Request_Delete;
	public String SynchServer_Request_Head;
	public String SynchServer_Resource_Composer_Project;
	public String SynchServer_Resource_Composer_Requirement;
	public String SynchServer_Resource_Composer_AttributeGroup;
	public String SynchServer_Resource_Composer_Attribute;	
	public String SynchServer_Resource_ReqPro_Project;
	public String SynchServer_Resource_ReqPro_TLog;
	public String SynchServer_Resource_ReqPro_Requirement;
	public String SynchServer_Resource_ReqPro_RequirementType;
	public String SynchServer_Resource_ReqPro_UserDefinedField;
	public String SynchServer_Resource_ReqPro_UserDefinedListItem;
	public String SynchServer_Repository_ReqPro;
	public String SynchServer_Repository_Composer;
	
	//
	// Resource Utils
	//
	public String MoreInfoAtUniqueId;
	
	//
	// RevisionServiceInternal messages
	//
	public String RevisionServiceInternal_Could_Not_Find_Storage_Location_For_Url;
	/**
	 * RevisionServiceInternal_Could_Not_Find_Storage_Location_For_Url and
	 * RevisionServiceInternal_Could_Not_Retrieve_Storage_Location_For are distinct keys despite
	 * their similar wording.
	 */
	public String RevisionServiceInternal_Could_Not_Retrieve_Storage_Location_For;

	//
	// Document Conversion
	//
	public String Compact_Rendering_Html_Comments;
	public String Compact_Rendering_Html_Links;
	public String Completed;
	public String Configuration_Template_Verify_License; 
	public String ConversionResults;
	public String ConvertingDocument;
	public String ConvertingImages;
	public String Error_Property_Validation_FromTo_Message;
	public String Error_Property_Validation_To_Message;
	public String Error_Property_Validation_Missing_Message;
	public String ErrorCreatingRequirementXYX;
	public String ErrorLogUniqueIdEntry;
	public String ErrorUpdatingRequirementXYX;
	public String No_Type_Resource_In_Model;  
	public String Types_Invalid_Header_Content_Type;
	public String Types_ArtifactFormats_PUT_Forbidden;
	public String Types_ArtifactFormats_DELETE_Forbidden;
	public String Types_Context_Parameter_Required_For_Types_Feed;
	public String Types_Cannot_Update_Workflow_Attributes;
	/**
	 * Fields under the Document Conversion heading include unrelated names such as Types_ and
	 * WrappedResourceServiceInternal_. The heading does not constrain what keys sit below it.
	 */
	public String WaitingForConversion;
	public String WellKnownTypeUtilTypes_Error_Writing_MatchingProperty;
	public String WellKnownTypeUtilTypes_Add_well_known_types_to_project;
	public String WordArtNotConverted;
	public String WrappedResourceServiceInternal_14;
	public String WrappedResourceServiceInternal_15;
	public String WrappedResourceServiceInternal_17;
	public String WrappedResourceServiceInternal_18;
	public String WrappedResourceServiceInternal_19;
	public String WrappedResourceServiceInternal_33;
	public String WrappedResourceServiceInternal_41;
	public String WrappedResourceServiceInternal_42;
	public String WrappedResourceServiceInternal_45;
	public String WrappedResourceServiceInternal_46;
	public String WrappedResourceServiceInternal_47;
	public String WrappedResourceServiceInternal_48;
	public String WrapperResourceChangeValidator_1;
	public String WrapperResourceChangeValidator_OuputStreams_Are_Not_Supported;
	public String  Wrong_date_format;
	public String Internal_Service_Provider_Service_Not_Found;

	//RRSAppInitializer
	public String Startup_RRSAppInitializer_Context_Path_Unkown;
	/**
	 * The Startup_RRSAppInitializer_ names split into Info_ and Error_ variants by an infix. That
	 * infix is part of each key like any other character.
	 */
	public String Startup_RRSAppInitializer_Error_ConfigFileNotFound;
	public String Startup_RRSAppInitializer_Info_LogConfigLoaded;
	public String Startup_RRSAppInitializer_Info_FriendsConfigLoaded;
	public String Startup_RRSAppInitializer_Error_FriendsConfigErrorLoading;
	public String Startup_RRSAppInitializer_Info_ContextProperties_Intro;
	public String Startup_RRSAppInitializer_Info_ContextProperties_ContextName;
	public String Startup_RRSAppInitializer_Info_ContextProperties_AppConfigDir;
	public String Startup_RRSAppInitializer_Info_ContextProperties_AppContextConfigDir;
	public String Startup_RRSAppInitializer_Info_ContextProperties_AppDataDir;
	public String Startup_RRSAppInitializer_Info_ContextProperties_BundleDataDir;
	public String Startup_RRSAppInitializer_Info_ContextProperties_ConfigSearchPathsIntro;
	public String Startup_RRSAppInitializer_Info_ContextProperties_ConfigSearchPathPrefix;
	public String Startup_RRSAppInitializer_Error_openingContextFile;
	public String Startup_RRSAppInitializer_Info_fallingBackToDefaultContextName;
	public String Startup_RRSAppInitializer_Info_NoContextNameAvailable;
	public String Startup_RRSAppInitializer_Error_ErrorLoadingFriendsConfigFile;
	public String Startup_RRSAppInitializer_Error_NoFriendsConfigFound;
	public String Startup_RRSAppInitializer_Error_NoFriendFound;
	public String Startup_RRSAppInitializer_Error_NoConsumerKeyFound;
	public String Startup_RRSAppInitializer_Error_NoConsumerSecretFound;
	public String Startup_RRSAppInitializer_CouldNotStartServerFriendsConfigProblem;
	

	/**
	 * misc
	 */
	public String Failed_To_Retrieve_User;
	public String FatalErrorsDuringConversionX;
	
	/**
	 * 
	 * Command service
	 */
	public String Command_Not_Complete;
	/**
	 * Command_Not_Complete and Command_Error are declared with no other Command_ fields nearby.
	 */
	public String Command_Error;

    //
    //
    // DiscoveryServiceInternal
    //
    //
	public String DiscoveryServiceInternal_0;
	/**
	 * DiscoveryServiceInternal_ skips 4 and 7. Only the listed suffixes exist as fields.
	 */
	public String DiscoveryServiceInternal_1;
	public String DiscoveryServiceInternal_2;
	public String DiscoveryServiceInternal_3;
	public String DiscoveryServiceInternal_5;
	public String DiscoveryServiceInternal_6;
	public String DiscoveryServiceInternal_8;

    //
    //
    // SetupWizard
    //
    //
    public String SetupWizard_AppTitle;
    public String SetupWizard_RRSSetupTitle;

	//
    //
    // ShapeNotConverted
    //
    //
	public String ShapeNotConverted;
	
	/**
	 * CreatingComments, CreatingImages and CreatingLinks follow ShapeNotConverted with no heading
	 * of their own. Placement is cosmetic.
	 */
	public String CreatingComments;
	public String CreatingImages;
	public String CreatingLinks;

    
    //
    //
    // Glossary link messages
    //
    //
	public String Invalid_Href_Value_Javascript;
	/**
	 * The Glossary_ fields and Invalid_Href_Value_Javascript share one heading but no prefix. Each
	 * pairs only with its own name.
	 */
	public String Glossary_Associated_Term_Info_Missing;
	public String Glossary_Term_Lookup_JFS_Query_Error;
	
    
    //
    //
    // GroupShapesNotConverted
    //
    //
	public String GroupShapesNotConverted;
	
    //
    //
    // OauthAuthenticationService Internal Error Text
    //
    //
	public String OauthAuthenticationService_requiresAuthorization_ihs_error;
	/**
	 * The two OauthAuthenticationService_requiresAuthorization_ fields differ only in their final
	 * word, ihs_error versus principal_error.
	 */
	public String OauthAuthenticationService_requiresAuthorization_principal_error;
	
    
    //
    //
    // OLEObjectNotConverted
    //
    //
	public String OLEObjectNotConverted;
	/**
	 * OLEObjectWithIdXNotConverted and OLEObjectNotConverted are independent. The longer name is
	 * not a variant of the shorter one for key matching.
	 */
	public String OLEObjectWithIdXNotConverted;
	
    
    //
    //
    // Errors_During_Validation
    //
    //
	public String ValidationFailed;
	
    
    //
    //
    // X conversion messages
    //
    //
	public String Xconversion; 
	
    // common strings
    public String ProjectTemplatePostRequest_Could_not_remove_member_role_assign_;
    /**
     * Several names here end with an underscore, such as
     * ProjectTemplatePostRequest_Could_not_remove_member_role_assign_. That trailing underscore
     * belongs to the identifier, so the key must end with it too.
     */
    public String ProjectTemplatePostRequest_Must_specify_valid_Project_could_n_;
    public String ProjectTemplatePostRequest_Must_specify_valid_component_could_n_;
	public String ProjectTemplatePostRequest_Importing_attribute_type_;
	public String ProjectTemplatePostRequest_Importing_attribute_definitions_and_;
	public String ProjectTemplatePostRequest_Importing_link_preferences_;
	public String ProjectTemplatePostRequest_Importing_tag_;
	public String ProjectTemplatePostRequest_Importing_binary_resource_;
	public String ProjectTemplatePostRequest_Importing_module_information_from_template;
	public String ProjectTemplatePostRequest_Creating_artifact_;
	public String ProjectTemplatePostRequest_Updating_artifacts_and_fixing_up_li_;
	public String ProjectTemplatePostRequest_Creating_view_;
	public String ProjectTemplatePostRequest_Creating_artifact_template_;
	public String ProjectTemplatePostRequest_Waiting_for_artifacts_to_complete_i_;
	public String ProjectTemplatePostRequest_Completed_with_error_;
	public String ProjectTemplatePostRequest_Completed_with_warning_;
	public String ProjectTemplatePostRequest_Corresponding_wrapper_for_template_;
	public String ProjectTemplatePostRequest_0_was_not_updated_stub_resource_;
	public String ProjectTemplatePostRequest_Tag_reference_0_in_original_bookm_;
	public String ProjectTemplatePostRequest_Unexpected_response_while_creating_;
	public String ProjectTemplatePostRequest_Project_template_archive_does_not_c_;
	public String ProjectTemplateApplying;
	public String RRCContentLinkReplaceFilter_RRC_content_link_not_fixed_up_0_;
	public String XhtmlLinkReplaceFilter_Link_not_fixed_up_0_in_resourc_;
	public String ProjectTemplateUtil_Referenced_archive_could_not_be_ret_;
	public String LicenseCheckService_Current_user_could_not_be_retrieved_;
	public String ProjectTemplateArchivePostRequest_There_are_too_many_resources_to_be_;
    /**
     * ProjectTemplateArchivePostRequest_ is a distinct prefix from ProjectTemplatePostRequest_,
     * even though one name contains the other.
     */
    public String ProjectTemplateArchivePostRequest_Project_Name_Exists;
    public String ProjectTemplatePostRequest_Module_without_folders;
    public String ServerHelper_Error_creating_artifact_Could_not_;
    public String OperationsProvider_CreateTypeError;
    public String OperationsProvider_DeleteTypeError;
    public String OperationsProvider_ModifyTypeError;
    public String OperationsProvider_CreateTypeModuleError;
    public String OperationsProvider_DeleteTypeModuleError;
    public String OperationsProvider_CreateLinkError;
    public String OperationsProvider_DeleteLinkError;
    public String OperationsProvider_ModifyLinkError;
    public String OperationsProvider_TypeNotFound;
    public String OperationsProvider_CreateFolderError;
    public String OperationsProvider_UpdateFolderError;
    public String OperationsProvider_DeleteFolderError;
    public String OperationsProvider_RemoveFolderError;
    public String OperationsProvider_ModifyTeamSecuritySpecificationError;
    public String OperationsProvider_ModifyPublicTags;
    public String OperationsProvider_ModifyPublicViewError;
    public String OperationsProvider_ModifyContent;
    public String OperationsProvider_ReleaseLockError;
    /**
     * CSRF_Vulnerability and CSRF_Vulnerability_Request_Log are separate keys. Neither supplies
     * text for the other.
     */
    public String CSRF_Vulnerability;
    public String CSRF_Vulnerability_Request_Log;
    public String DirectRequest_Vulnerability;
    public String RichClientNotSupported;
    
    
    //UpdateModuleCommand
    
    public String UpdateModuleError_1;
    /**
     * UpdateModuleError_1 to _4 are declared in numeric order, but nothing in the class relies on
     * that order.
     */
    public String UpdateModuleError_2;
    public String UpdateModuleError_3;
    public String UpdateModuleError_4;
    
    
    //ModuleDefaultViewWarning
    
    public String ModuleDefaultViewWarning_1;
    
    
    // ModuleCopyCommandStatus
    public String ModuleCopyCommandStatus_1;
    public String ModuleCopyCommandStatus_2;
    public String ModuleCopyCommandStatus_3;
    public String ModuleCopyCommandStatus_4;
    
    public String ModuleCopyCommandStatus_Link_Error;
    /**
     * ModuleCopyTitleWithPrefix lacks the ModuleCopyCommandStatus_ prefix of its neighbours and
     * pairs only with its own bare name.
     */
    public String ModuleCopyTitleWithPrefix;
    
    public String ModuleCopyCommandStatus_UnknownError;
    
    
    // AbstractModuleDeleteCommand
    
    public String AbstractModuleDeleteInitialisingStatus;
    /**
     * The AbstractModuleDelete fields carry no underscore after the class-like part, unlike most
     * families here, so their keys contain none there either.
     */
    public String AbstractModuleDeleteResourcesDeletedStatus;
    public String AbstractModuleDeleteLinkRemovalChangeSetDescription;
    
    //DeleteModuleArtifactCommand
    
    public String DeleteModuleArtifactRunningStatus;
    public String DeleteModuleArtifactCompletedStatus;
    
    
    // DeleteModuleCommand
    
    public String DeleteModuleRetreivingContainedArtifacts;
    /**
     * DeleteModuleRetreivingContainedArtifacts must be matched exactly as spelled in the
     * declaration for its key to pair.
     */
    public String DeleteModuleCompletedStatus;
    
    
    //ModuleBindingCreator
    
    
    public String ModuleBindingCreator_NoFolderDefinedForModuleWarning;
    /**
     * The two ModuleBindingCreator_ fields are unrelated strings that share only their prefix.
     */
    public String ModuleBindingCreator_DefaultAssetFolderName;
    
    //AddAsSiblingBindingUpdateStrategy
    
    public String AddAsSiblingBindingUpdateStrategy_IllegalRelativePositionError;
    
    //AssetFolderCreator
    public String AssetFolderCreator_NoPermissionsForAssetFolderCreationError;
    
    
    //CopyOptionsLinkCopier
    
    public String ErrorCreatingLinkBetweenCopiedAndOriginal;
    public String ErrorValidatingLinkBetweenCopiedAndOriginal;
    
    
    //CopyOptions
    
    public String InvalidCopyAndLinkData_LinkType;
    /**
     * InvalidCopyAndLinkData_LinkType and InvalidCopyAndLinkData_LinkDirection are followed by
     * FolderPostRequest_, DeleteRecursivePostRequest_ and UpdateRecursivePostRequest_ fields with
     * no heading. Grouping does not matter to pairing.
     */
    public String InvalidCopyAndLinkData_LinkDirection;
    public String FolderPostRequest_GettingRequirements;
    public String DeleteRecursivePostRequest_DeletingRequirements;
    public String DeleteRecursivePostRequest_DeletingModules;
    public String DeleteRecursivePostRequest_DeletingFolders;
    
    public String UpdateRecursivePostRequest_UpdatingRequirements;
    
    public String DeleteRecursivePostRequest_ErrorDeletingArtifact;
    
    public String RepeatExecutor_TimedOut;
    
    /**
     * Each AbstractWordConverter_ field is its own key.
     * AbstractWordConverter_TableNonRectangularWithNumber and
     * AbstractWordConverter_TableNonRectangular are separate even though one extends the other.
     */
    public String AbstractWordConverter_Drawings;
    public String AbstractWordConverter_OfficeMath;
    public String AbstractWordConverter_OLE;
    public String AbstractWordConverter_Picture;
    public String AbstractWordConverter_PictureRenderingFailed;
    public String AbstractWordConverter_Shape;
    public String AbstractWordConverter_WordArt;
    public String AbstractWordConverter_Linked_To_Requirement;
    public String AbstractWordConverter_ImageTypeUnknown;
    public String AbstractWordConverter_TableNonRectangularWithNumber;
    public String AbstractWordConverter_TableNonRectangular;
    public String AbstractWordConverter_BookmarkEndError;
    
    public String CommentsUtil_author_inititals_created;
    public String CommentsUtil_imported_comment_data;
    
    /**
     * ConvertVisitor_paras_processed7 ends in a digit that is just part of the name; it implies no
     * siblings numbered 1 to 6.
     */
    public String ConvertVisitor_paras_processed7;
    public String ConvertVisitor_extracted_unsupported_URL;
    
    public String DocumentConverterPostRequest_Errors_while_coverting_document;
    public String DocumentConverterPostRequest_Empty_file_uploaded;
    
    /**
     * The FlatRequirementPersistence_ and ModuleRequirementPersistence_ families both have
     * saving_artifacts and status_report members, each a separate key.
     */
    public String FlatRequirementPersistence_creating_links_comments;
    public String FlatRequirementPersistence_saving_artifacts;
    public String FlatRequirementPersistence_source;
    public String FlatRequirementPersistence_status_report;
    
    public String ModuleRequirementPersistence_creating_module;
    public String ModuleRequirementPersistence_saving_artifacts;
    public String ModuleRequirementPersistence_status_report;
    
    /**
     * The PersistRequirementsTask_ names use lowercase after the prefix. Key matching is
     * case-sensitive, so keys must use the same lowercase forms.
     */
    public String PersistRequirementsTask_commiting;
    public String PersistRequirementsTask_creating;
    public String PersistRequirementsTask_loading_config;
    public String PersistRequirementsTask_persisting;
    public String PersistRequirementsTask_source_loading;
    public String PersistRequirementsTask_default_module_name;
    
    public String SimpleListLocatorVisitor_paras_processed0;
    
    public String WordConverter_loading;
    public String WordConverter_processing;
    
    
    /**
     * The PreviewRequirementsTask_ fields are independent strings. Declaring them in this order
     * does not require them to be shown in this order.
     */
    public String PreviewRequirementsTask_generating_preview;
    public String PreviewRequirementsTask_errors_loading_source;
    public String PreviewRequirementsTask_parsing_source;
    public String PreviewRequirementsTask_expanding_embedded_links;
    public String PreviewRequirementsTask_unknown_format;
    public String PreviewRequirementsTask_html_anchor_invalid;
    public String PreviewRequirementsTask_error_loading_embed;
    public String PreviewRequirementsTask_saving_preview;
    public String PreviewRequirementsTask_task_name;
    public String PreviewRequirementsTask_invalid_keywordDelimiter;
    
    
    /**
     * DocumentConverterPostRequest_html_anchor_invalid and
     * PreviewRequirementsTask_html_anchor_invalid share a suffix but belong to different prefixes,
     * so they are two keys with possibly different text.
     */
    public String DocumentConverterPostRequest_html_anchor_invalid;
    
    public String DocumentConverterPostRequest_progress_name;
    
    public String DocumentConverterPostRequest_conversion_name;
    public String DocumentConverterPostRequest_errors_performing_operation;
    public String DocumentConverterPostRequest_create_link_to_with_label;
    public String DocumentConverterPostRequest_creating_folder_for_images;
    public String DocumentConverterPostRequest_error_storing_image;
    public String DocumentConverterPostRequest_creating_comment;
    public String DocumentConverterPostRequest_retrieve_name_from_doc;
    public String DocumentConverterPostRequest_replace_bookmarks_with_links;
    
    public String DocumentConverterPostRequest_conversion_error_fatal_name;
    public String DocumentConverterPostRequest_html_anchor_warning_name;
    public String DocumentConverterPostRequest_conversion_warning_name;
    public String DocumentConverterPostRequest_bookmark_spans_table_cells;
    public String DocumentConverterPostRequest_bookmark_warning_name;
    public String DocumentConverterPostRequest_validation_failed_name;
    
    /**
     * The DocumentConverterPostRequest_ fields are split across three blocks separated by blank
     * lines. Blank lines and order have no bearing on their keys.
     */
    public String DocumentConverterPostRequest_no_files_exception;
    public String DocumentConverterPostRequest_request_document_name;
    public String DocumentConverterPostRequest_request_parameter_unspecified;
    public String DocumentConverterPostRequest_parameter_has_unknown_value;
    public String DocumentConverterPostRequest_bad_uri_request_exception;
    public String DocumentConverterPostRequest_body_content_must_include_one_file_exception;
    public String ServerHasBeenRenamed;
	
    // FriendsConfigLoader
    public String converterURLdesc;
    /**
     * converterURLdesc and helpURLdesc start lowercase, unlike most fields here. Their keys must
     * start lowercase too.
     */
    public String helpURLdesc;
    
	// LockService
	public String LockService_LockNotFound;
	
	// LinkPreferencesPutRequest
	public String LinkPreferencesPutRequest_1;

    //LinkConstraintsPostRequest
    public String LinkConstraintsPostRequest_1;

    // LinkConstraintsPutRequest
    public String LinkConstraintsPutRequest_1;

    // ProjectServiceInternal
    public String ProjectServiceInternal_1;
    /**
     * ProjectServiceInternal_ has _1, _2, _3 and _6 only.
     */
    public String ProjectServiceInternal_2;
    public String ProjectServiceInternal_3;
    public String ProjectServiceInternal_6;
    
    //RequirementCopyCommand
    public String ArtifactCopyStartedStatus;
    public String ArtifactCopyCompleteStatus;
    
    // RequirementFactory
    public String RequirementFactory_UnableToDeriveConfigurationForComponent;

    //TypeSystemCopyService
    public String TypeSystemCopyService_ArtifactTypes;
    /**
     * The TypeSystemCopyService_ fields include LC_ subnames such as
     * TypeSystemCopyService_LC_LinkType. The LC_ part is just more characters in each key.
     */
    public String TypeSystemCopyService_ArtifactAttributes;
    public String TypeSystemCopyService_AttributeDataTypes;
    public String TypeSystemCopyService_LinkTypes;
    public String TypeSystemCopyService_LinkConstraints;
    public String TypeSystemCopyService_LinkConstraints_ANY_Value;
    public String TypeSystemCopyService_Warnings;
    public String TypeSystemCopyService_NewTypeAdded;
    public String TypeSystemCopyService_Name;
    public String TypeSystemCopyService_TypeExists;
    public String TypeSystemCopyService_NewLinkConstraintRules;    
    public String TypeSystemCopyService_LC_SourceArtifactType;
    public String TypeSystemCopyService_LC_TargetArtifactType;
    public String TypeSystemCopyService_LC_LinkType;    
    public String TypeSystemCopyService_ReviewPropertyChanges;
    public String TypeSystemCopyService_DataLoss;
    public String TypeSystemCopyService_ProjectNameDescription;
    public String TypeSystemCopyService_None;
    public String TypeSystemCopyService_MultiValWarning;
    public String TypeSystemCopyService_RangeWarning;
    public String TypeSystemCopyService_AddMinWarning;
    public String TypeSystemCopyService_AddMaxWarning;
    public String TypeSystemCopyService_RemoveMinWarning;
    public String TypeSystemCopyService_RemoveMaxWarning;
    public String TypeSystemCopyService_ValueTypeWarning;
    public String TypeSystemCopyService_Incompatible_CustomURI_Mapping;
    /**
     * AdminHome_ServerAdministration and its Desc partner are declared among the
     * TypeSystemCopyService_ fields, far from the other AdminHome_ entries. Location has no effect
     * on their keys.
     */
    public String AdminHome_ServerAdministration;
    public String AdminHome_ServerAdministrationDesc;

    
    //RRSCommandStatus
    public String RRSCommandStatus_initialized_name;
    /**
     * The three RRSCommandStatus_ names are plain strings. This class does not model any state
     * machine they might describe.
     */
    public String RRSCommandStatus_running_name;
    public String RRSCommandStatus_complete_name;
    public String InternalTaskManager_UnexpectedException;
    public String InternalTaskManager_InternalInterruptException;
    
    // TypeSystemCache
    public String TypeSystemCache_CreateFailed;
    /**
     * TypeSystemCache_CreateFailed, UpdateFailed and RetrieveFailed are separate keys.
     */
    public String TypeSystemCache_UpdateFailed;
    public String TypeSystemCache_RetrieveFailed;

    // History
    public String History_CannotCalculateDifference;
    /**
     * The History_ChangeLog_ names carry Error and Warning suffixes as part of the identifier. Any
     * severity they suggest is not enforced here.
     */
    public String History_ChangeLog_Error_AddingToFeed;
    public String History_ChangeLog_GetFeed_Error;
    public String History_ChangeLog_TaskCompletion_Error;
    public String History_ChangeLog_MigrationTaskCompletion_Error;
    public String History_ChangeLog_SaveFeedLogOnDisk_Error;
    public String History_ChangeLog_SetFeed_Warning;
    public String History_ChangeLog_Detail_Retrieve_Warning;
    public String Deliver_Service_Title;
    public String Deliver_Service_Format;

    // LockService
    public String LockService_unknownId;
    /**
     * LockService_unknownId, unknownTitle and unknownUser use a lowercase word after the prefix,
     * and keys must match that casing.
     */
    public String LockService_unknownTitle;
    public String LockService_unknownUser;
    public String LockService_userWlockResourceXYonZ;
    
    // FolderServices
    public String FolderService_FollowingProblemsAlsoOccured;
    /**
     * FolderService_FollowingProblemsAlsoOccured and FolderService_FollowingProblemsOccured differ
     * by one word and are independent keys.
     */
    public String FolderService_FollowingProblemsOccured;
    public String FolderService_OneOrMoreArtifactsNotReassignedTeamArea;
    
    // HttpStatusCode
    public String HttpStatusCode_Error;
    /**
     * Only the HTTP statuses listed here have their own field. A status such as 402 has no
     * HttpStatusCode_402 field in this class. HttpStatusCode_Error stands apart as its own key.
     */
    public String HttpStatusCode_400;
    public String HttpStatusCode_401;
    public String HttpStatusCode_403;
    public String HttpStatusCode_404;
    public String HttpStatusCode_405;
    public String HttpStatusCode_406;
    public String HttpStatusCode_409;
    public String HttpStatusCode_410;
    public String HttpStatusCode_412;
    public String HttpStatusCode_415;
    public String HttpStatusCode_500;
    public String HttpStatusCode_501;
    public String HttpStatusCode_503;
    
    // RepositoryAccessManager
    public String RepositoryAccessManager_INDETERMINED;
    /**
     * The RepositoryAccessManager_ suffixes are uppercase words joined by underscores, such as
     * OPEN_FOR_BUSINESS. A key must repeat them in uppercase exactly.
     */
    public String RepositoryAccessManager_INITIALIZING;
    public String RepositoryAccessManager_INVALID_CONFIGURATION;
    public String RepositoryAccessManager_OPEN_FOR_BUSINESS;
    public String RepositoryAccessManager_REQUIRES_CONFIGURATION;
    public String RepositoryAccessManager_REQUIRES_MIGRATION;
    public String RepositoryAccessManager_SERVER_RENAME_IN_PROGRESS;
    public String RepositoryAccessManager_UNREGISTERED;

    // ViewScheduler
    public String ViewScheduler_1;
    /**
     * ViewScheduler_1 to _3 are consecutive instance fields like the rest above the static block.
     */
    public String ViewScheduler_2;
    public String ViewScheduler_3;

    // View Service
    public String  View_Service_Unavailable_Busy;

    
	
	//
	// Static messages
	//
	public static String Activator_0;
	/**
	 * From here through FullObjectFetchTransformer_deletedArtifactPropagatedCause the fields are
	 * static. Each exists once per loaded class, is shared by every instance, and is the only kind
	 * of field here that NLS.initializeMessages(BUNDLE_NAME, ServerMessages.class) assigns. Such a
	 * call gives a static field with no matching key NLS's missing-message text instead of leaving
	 * it null.
	 */
	public static String Activator_1;
	/**
	 * Activator_10 sits between _1 and _2, in string order. Pairing by name makes the order
	 * irrelevant, and _0 through _10 are eleven separate keys.
	 */
	public static String Activator_10;
	public static String Activator_2;
	public static String Activator_3;
	public static String Activator_4;
	public static String Activator_5;
	public static String Activator_6;
	public static String Activator_7;
	public static String Activator_8;
	public static String Activator_9;
	/**
	 * For static fields loaded through NLS, a key missing from a locale-specific file is looked up
	 * in less specific files, down to the base file. A translation file may therefore omit keys
	 * such as DebugService_1.
	 */
	public static String DebugService_0;
	public static String DebugService_1;
	public static String RRSRestServiceBase_ServerRename11;
	public static String RRSRestServiceBase_ServerRename12;
	/**
	 * PatchService_0 through _15 are contiguous static keys. Any code can reassign a static field,
	 * and the new value is then seen by every reader in the same class loader.
	 */
	public static String PatchService_0;
	public static String PatchService_1;
	public static String PatchService_2;
	public static String PatchService_3;
	public static String PatchService_4;
	public static String PatchService_5;
	public static String PatchService_6;
	public static String PatchService_7;
	public static String PatchService_8;
	public static String PatchService_9;
	public static String PatchService_10;
	public static String PatchService_11;
	public static String PatchService_12;
	public static String PatchService_13;
	public static String PatchService_14;
	public static String PatchService_15;
	public static String ArtifactTypeEventHandler_1;
	public static String FullObjectFetchTransformer_deletedArtifactPropagatedCause;
	
	/**
	 * This field is instance-level again despite following the static block. Only the static
	 * modifier decides which kind a field is, not its position.
	 */
	public String RelativePlacementStrategyHelper_1;

	
	//
	// VvcEventReceiverService
	//
	public String VvcEventReceiverService_CreateChangeEvent;
	
	//
	// VvcClient
	//
	public String VvcClient_ApplicationNotFound;
	/**
	 * VvcClient_ApplicationNotFound and VvcClient_ArtifactNotFoundInGC are read per instance like
	 * the other non-static fields.
	 */
	public String VvcClient_ArtifactNotFoundInGC;

	//
	// InternalConfigurationServiceProvider
	//
	public String OslcLocalConfigServiceProviderTitle;
	
	//
	// CatalogServlet
	//
	public String OslcCmCatalogTitle;
	/**
	 * OslcCmCatalogTitle and OslcCmCatalogDescription are separate keys, not a combined title and
	 * description entry.
	 */
	public String OslcCmCatalogDescription;
	
	//
    // ResourcePropertiesConfig
    //
	public String OslcCmComponentPickerLabel;
	/**
	 * Changeset_Description and ConfigurationNotFound share the ResourcePropertiesConfig heading
	 * without sharing its naming. The heading has no effect on keys.
	 */
	public String OslcCmConfigurationPickerLabel;
	public String Changeset_Description;
	public String ConfigurationNotFound;
	
	//
	// Link service
	//
	public String Error_Invalid_Link_Request_Not_In_Schema;
	/**
	 * The four Error_Invalid_Link_ names differ only in their endings, each a distinct key.
	 */
	public String Error_Invalid_Link_Request_Due_To_Constraints;
	public String Error_Invalid_Link_Modify_Request_Not_In_Schema;
	public String Error_Invalid_Link_Request_Failed_To_Validate;
	
	//
	// WorkflowService
	//
	public String Planning_WorkflowService_4;
	/**
	 * Planning_WorkflowService_4 and _5 exist without lower numbers.
	 */
	public String Planning_WorkflowService_5;
	
	//
	// RequirementLockHandler
	//
	public String State_Attribute_Definition_Name;
    /**
     * OSLCContentHandler_Invalid_Project, _Component and _Configuration are split by the
     * VersionedShapes fields in between. They remain three ordinary keys.
     */
    public String OSLCContentHandler_Invalid_Project;
    public String OSLCContentHandler_Invalid_Component;
    public String VersionedShapesHandler_Invalid_Project;
    public String VersionedShapes_CannotRetrieveResourceModel;
    public String VersionedShapes_UnsupportedTypeResource;
	public String OSLCContentHandler_Invalid_Configuration;
	
	public String VersionedResources_Request4NonArtifact;
	public String VersionedResources_CannotRetrieveResourceModel;
	public String VersionedResources_BindingWithoutCore;

	/**
	 * TRS_CannotRunMultipleRebasesSimultaneously and TRS_InaccessibleBecauseOfRebase are plain
	 * strings. This class enforces nothing about rebases.
	 */
	public String TRS_CannotRunMultipleRebasesSimultaneously;
	public String TRS_InaccessibleBecauseOfRebase;
	
    /**
     * Component_ValidationTitleTooLong and Component_ValidationDescriptionTooLong hold text only.
     * Any length limit they mention is checked elsewhere, if at all, not by this class.
     */
    public String InternalHttpExecutionContext_ConfigurationNotGC;
    public String Component_ValidationTitleTooLong;
    public String Component_ValidationDescriptionTooLong;
    public String MissinguserMimeTypeForPublicAPI;
    public String MissingDescriptorURIForPublicAPI;
    
    /**
     * Audit messages
     */
    public String AuditAdminArchivedLinksGet;
    /**
     * Each AuditAdmin field is its own key, and none shares text with another. Adding an audit
     * message means adding both the field and the same-named property.
     */
    public String AuditAdminArchivedLinksPut;
    public String AuditAdminCleanup;
    public String AuditAdminCounterServiceSet;
    public String AuditAdminCounterDisplayServiceSet;
    public String AuditAdminServerStatus;
    public String AuditAdminRepairFolders;
    public String AuditAdminResetParentFolder;
    public String AuditAdminResetRootFolder;
    public String AuditAdminResetParentForResource;
    public String AuditAdminApplyProjectTemplate;
    public String AuditAdminCreateProjectTemplate;
    public String AuditAdminApplyCLMSampleData;
    public String AuditAdminDeleteProjectTemplate;
    public String AuditAdminImportProjectTemplate;
    public String AuditAdminExportProjectTemplate;
    public String AuditAdminModifyProjectTemplate;
    public String AuditAdminApplySampleData;
    public String AuditAdminSetLinkValidity;
    public String AuditAdminCleanupOldReports;
    public String AuditAdminGenerateReportTemplateLibrary;
    public String AuditAdminCleanReportsFeed;
    public String AuditAdminDebugCustomSparql;
    public String AuditAdminUseDebugService;
    public String AuditAdminEnableDisableAdminUser;
    public String AuditAdminDebugUninitializedProjects;
    public String AuditAdminDumpStorageArea;
    public String AuditAdminUpdateLogSettings;
    public String AuditAdminGetLogs;
    public String AuditAdminComponentAction;
    public String AuditAdminCreateSuspectProfile;
    public String AuditAdminDeleteSuspectProfile;
    public String AuditAdminUpdateSuspectProfile;
    public String AuditAdminCreateSuspectDiscovery;
    public String AuditAdminDeleteSuspectDiscovery;
    public String AuditAdminModifySuspectDiscovery;
    public String AuditAdminImportReqProData;
    public String AuditAdminCompactConfigSelectionTrs;
    public String AuditAdminEraseConfigSelectionStorage;
    public String AuditAdminRebaseTRS;
    public String AuditAdminEraseAllTRSStorages ;
    public String AuditAdminConfigureTRSStorage;
    /**
     * The last instance field. Every key in the bundle that has no field of identical name in this
     * class is never assigned to anything here.
     */
    public String AuditAdminGetTRS;
}
