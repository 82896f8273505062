/*
 * Gathers the text of the server's user-facing and log messages into one class built on the
 * Eclipse NLS message-bundle support. BUNDLE_NAME names the properties bundle, and each String
 * field stands for one message key. Under the NLS convention a field's name is its key, so every
 * name, including its exact spelling, case and any trailing digits or underscores, must stay in
 * step with the bundle entries. Most fields are instance fields, read through a ServerMessages
 * object, while a few groups are declared static and are read through the class itself. The class
 * declares no methods; it only holds the strings.
 */
package com.ibm.rdm.fronting.server;

import org.eclipse.osgi.util.NLS;

/**
 * Message bundle for translated RRDi RRS messages 
 * 
 */
public class ServerMessages extends NLS {

    /**
     * Dotted base name of the properties bundle; the standard bundle lookup resolves it to
     * servermessages.properties in the com/ibm/rdm/fronting/server package, plus locale variants
     * such as servermessages_de.properties, so moving or renaming the file means changing this
     * constant. Being public, static and final, it lets other classes refer to the same bundle
     * without repeating the literal.
     */
    public static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.servermessages"; //$NON-NLS-1$
        
	/**
	 * Each of these instance fields starts as null, the Java default for a String field, and holds
	 * its text only once something assigns it, so code must not read them before the messages are
	 * loaded.
	 */
	public String UpgradeJob_JobNotStarted;
	public String UpgradeJob_UpgradeStarted;
	public String UpgradeJob_UpgradeJobDoesNotExist;
	public String UpgradeJob_UpgradeJobComplete;
	public String UpgradeJob_UpgradeJobCompleteWithSkippedBaselines;
	public String UpgradeJob_RetrievedResources;
	public String UpgradeJob_ProcessingProject;
	public String UpgradeJob_CreateBulkMappings;
	public String UpgradeJob_RetrievingHeadRevisions;
	public String UpgradeJob_NotMigratingProject;
	public String UpgradeJob_ProcessingRemainingResources;
	
    /**
     * These keys have no class prefix, so the key is the bare field name; Java rejects two fields
     * with one name in a class, which also keeps every key here unique.
     */
    public String RepoCurrentState;
    public String RepoStateChange;
    public String RepoStateChangeTrace;
    public String UpgradeStatusCheck;
    public String RequirementBatchServiceInternal_1;
    /**
     * Numeric suffixes are part of the key, not an index: RequirementChangeValidator_10 and _12
     * exist while _11 does not, so code cannot loop over them by number and must name each field
     * directly.
     */
    public String RequirementChangeValidator_1;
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
    public String RequirementChangeValidator_6;
    public String RequirementChangeValidator_7;
    public String RequirementChangeValidator_8;
    public String RequirementChangeValidator_9;
    /**
     * Declaration order carries no meaning for lookup: _10 through _13 are listed before _2 and
     * _4, and a field is matched only by its full name.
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
     * Declared apart from the rest of its prefix group; where a field sits in the class has no
     * effect on lookup, so grouping by prefix only helps readers.
     */
    public String RequirementChangeValidator_26;
    
    
    /**
     * The Review_ and Reviews_ prefixes form separate keys, so a new field must use the prefix its
     * bundle entry actually uses, not the one that looks more consistent.
     */
    public String Review_Changed;
    public String Review_Name_Changed;
    public String Review_Participants_Changed;
    
    /**
     * Field names here are spelled exactly as their keys, for example Particpant and Notifictaion,
     * so changing the spelling of a field without changing its bundle entry breaks the match
     * between the two.
     */
    public String Reviews_Error_ParticpantResult_No_hasParticipant;
    public String Reviews_Error_ParticpantResult_No_Associated_Review;
    public String Reviews_Error_Updating_Review_JFS;
    public String Reviews_Error_Participant_Result_Request_Bad_Path;
    public String Reviews_Error_Participant_Result_Request_No_UserId;
    public String Reviews_Error_Diff_Service_Unknown_ContentType;
    public String Reviews_Warn_Mail_Notifictaion_User_Not_Found_In_JFS;
    
    /**
     * Each of the three entries, Baseline, Workspace and Baseline2, has both a Name and a Desc
     * field, so adding another variant in the same style means adding two keys.
     */
    public String Review_Baseline_Name;
    public String Review_Baseline_Desc;
    public String Review_Workspace_Name;
    public String Review_Workspace_Desc;
    public String Review_Baseline2_Name;
    public String Review_Baseline2_Desc;
    
    public String Reviews_Save_In_Progress;
    public String Reviews_Save_Task;
    
    // root services	
    public String RootServices_10;
    
	//RRSException
	public String RRSException_0;
	/**
	 * RRSException_0 and RRSException_1 are named only by number, so the meaning of each lives in
	 * the bundle text and in the code that reads it, not in the field name.
	 */
	public String RRSException_1;

	// JFS500Exception
	public String JFS500Exception_Failure_To_Process_Log_Message;
	/**
	 * A field can share its name with a prefix used by others: JFS500Exception is its own key,
	 * separate from JFS500Exception_Log_Message and the Jena_Tdb entries, because matching is by
	 * whole name.
	 */
	public String JFS500Exception;
	public String JFS500Exception_Log_Message;
	public String JFS500Exception_Jena_Tdb;
	public String JFS500Exception_Jena_Tdb_Log_Message;

	/**
	 * Error_Writing_To_Log has no class prefix, so searching the bundle for a class name will not
	 * find it; it is found only by its full key.
	 */
	public String Error_Writing_To_Log;

	// BaselineCreate
	public String Baseline_Create_Missing_Param;
	public String Baseline_Bad_Xml_Character;

	// Module Baseline Create
	public String ModuleBaseline_Create_Missing_Param_ID;
	/**
	 * The module baseline creation keys cover missing parameters, a bad ID, concurrent change or
	 * deletion, and general failure, each as its own field, so a new failure case needs a new
	 * field and a new key.
	 */
	public String ModuleBaseline_Create_Missing_Param_Module;
	public String ModuleBaseline_Create_Failed;
	public String ModuleBaseline_Create_Bad_ID;
	public String ModuleBaseline_Create_Concurrent_Change;
	public String ModuleBaseline_Create_Concurrent_Deletion;
	public String ModuleBaseline_Description_Message;

	// Module BL Create Task
	public String ModuleBaselineCreate_Task_Beginning;
	/**
	 * Task progress keys come as a Beginning, InProgress and Created trio, mirrored below for
	 * project baselines; a stage added to one task type has no counterpart in the other unless
	 * both get a field.
	 */
	public String ModuleBaselineCreate_Task_InProgress;
	public String ModuleBaselineCreate_Task_Created;

	// Project BaselineCreate Task
	public String ProjectBaselineCreate_Task_Beginning;
	public String ProjectBaselineCreate_Task_InProgress;
	public String ProjectBaselineCreate_Task_Created;
	/**
	 * ProjectBaseline_Create_Failed uses the ProjectBaseline_ prefix, not ProjectBaselineCreate_,
	 * so it is a different key family from the task messages just above it.
	 */
	public String ProjectBaseline_Create_Failed;

	// RRSRestServiceBase
	
	public String Param_Not_Specified;
	/**
	 * These fields sit under the RRSRestServiceBase heading but carry no such prefix; their keys
	 * are exactly the names shown, for example OslcLinkTypeNotFound.
	 */
	public String Operation_Not_Valid;
	public String OslcLinkTypeNotFound;
	public String OSLCLinkCreationRequiresSource;
	public String OSLCLinkCreationRequiresTarget;
	public String OslcLinks_CannotSubmitProjectForBacklinkRemoval;
	public String OslcLinks_CannotCancelBacklinkRemoval;
	
	/**
	 * Declared static, unlike the instance fields around it, so these two are read as
	 * ServerMessages.RRSRestServiceBase_ServerRename11 and hold one value for the whole class
	 * rather than one per ServerMessages object; changing a field between static and instance
	 * changes how every caller must reach it.
	 */
	public static String RRSRestServiceBase_ServerRename11;
	public static String RRSRestServiceBase_ServerRename12;
	
	// FolderHelper
	public String FolderHelper_0;
	/**
	 * FolderHelper_0 and FolderHelper_7 exist with nothing in between, so the suffix is only a
	 * name, never a position.
	 */
	public String FolderHelper_7;

	// FolderServiceInternal
	public String FolderServiceInternal_0;
	public String FolderServiceInternal_1;
	public String FolderServiceInternal_5;
	/**
	 * Four prefixes are mixed in this group, FolderServiceInternal_, FolderServiceUtil_,
	 * FoldersServiceInternal_ and the longer named entries, so code for one class can draw on keys
	 * under another prefix, and each key must be written out in full.
	 */
	public String FolderServiceUtil_3;
	public String FoldersServiceInternal_1;
	public String FoldersServiceInternal_17;
	public String FolderServiceInternal_CannotDeleteInUseAssetFolder;
	public String FolderServiceInternal_CannotDeleteContainsArtifactsInModules;
	
	// FolderServiceInternal timeout parameter
	public String TouchFolderTimeout;
	
	// TOC model
	public String TableOfContentsOmitted;
	
	/**
	 * Three different prefixes appear here, TagCountServiceInternal_, Tags_ and
	 * TagServiceInternal_, each forming its own keys.
	 */
	public String TagCountServiceInternal_1;
	public String Tags_Unable_To_Retrieve_Tag;
	public String TagServiceInternal_6;

	// internal change set title messages
    public String ChangeSetTitle_Delete_Folder;
    /**
     * Change set title keys; Create_Artifact_In_Folder1 and Folder2, and Update_Module and
     * Update_Module2, are separate keys chosen by name, and the digit carries no order.
     * Edit_Link_Prefernce_For_Type keeps its spelling because it must match the bundle key.
     */
    public String ChangeSetTitle_Edit_Artifact;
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
    public String ChangeSetTitle_Create_Link_Preference;
    public String ChangeSetTitle_Edit_Link_Preference;
    public String ChangeSetTitle_Edit_Link_Prefernce_For_Type;
    public String ChangeSetTitle_Delete_Link_Preference;
    public String ChangeSetTitle_Create_View;
    public String ChangeSetTitle_Edit_View;
    public String ChangeSetTitle_Delete_View;
    public String ChangeSetTitle_Create_Tag;
    public String ChangeSetTitle_Edit_Tag;
    public String ChangeSetTitle_Delete_Tag;
    public String ChangeSetTitle_Update_Module;
    public String ChangeSetTitle_Update_Module2;
    public String ChangeSetTitle_Delete_Bookmark;
    public String ChangeSetTitle_Acquire_Lock;
    public String ChangeSetTitle_Remove_Artifact_From_Module;
    public String ChangeSetTitle_Delete_Artifact;
    public String ChangeSetTitle_Delete_Unknown_Artifact;

    /**
     * Multi_Fetch_Results_Next_Page stands alone without a class prefix, so its key is just this
     * name.
     */
    public String Multi_Fetch_Results_Next_Page;
    
	/**
	 * CALMQueryServiceInternal keys run 21, 22, 23, 24 and then 27, with no 25 or 26, so a caller
	 * cannot derive a key by adding one to another.
	 */
	public String CALMQueryServiceInternal_21;
	
	public String CALMQueryServiceInternal_22;
	
	public String CALMQueryServiceInternal_23;
	
	public String CALMQueryServiceInternal_24;

	public String CALMQueryServiceInternal_27;
	
	// AbstractOSLCContentHandler
	
	public String AbstractOSLCContentHandler_Cannot_Post_To_An_OSLC_Service;
	/**
	 * Each AbstractOSLCContentHandler key names one rejected input case, such as a wrong content
	 * type, a missing artifact property or an unsupported link type.
	 */
	public String AbstractOSLCContentHandler_Requirement_Content_Is_Not_Valid;
	public String AbstractOSLCContentHandler_Content_Type_Must_Be;
	public String AbstractOSLCContentHandler_Artifact_Format_Must_Be;
	public String AbstractOSLCContentHandler_Artifact_Property_Missing;
	public String AbstractOSLCContentHandler_Collections_can_not_be_part_of_a_Collection;
	public String AbstractOSLCContentHandler_UnSupported_Link_Type;
	
	// AdminHome
	public String AdminHome_ProjectAreas;
	/**
	 * Most entries pair a label with a Desc field; AdminHome_Server_adm has no Desc counterpart,
	 * and AdminHome_ServerAdministration with its Desc is declared much further down under the
	 * same prefix, so the whole class must be searched before adding an AdminHome key.
	 */
	public String AdminHome_ProjectAreasDesc;
	public String AdminHome_Reports;
	public String AdminHome_ReportsDesc;
	public String AdminHome_Server;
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
	 * AppContextNotInitialized, AppDescription and AppName are bare keys with no grouping prefix.
	 */
	public String AppContextNotInitialized;
	public String AppDescription;
	public String AppName;
	
	// CALMFilterServiceInternal
	public String CALMFilterServiceInternal_missingParam;
	/**
	 * Two keys for the CALM filter service: one for a missing parameter and one for when no filter
	 * is present.
	 */
	public String CALMFilterServiceInternal_noFilter;
	
	// Startup
	public String ConfigInitialize;
	/**
	 * ConfigInitialize and the other Config keys use a shorter prefix than the Configuration_ keys
	 * below, so the two families never share a key.
	 */
	public String ConfigNotInitialized;
	public String ConfigBootstrap;
	public String ConfigBootstrapError;
	public String ConfigTempDirCreated;
	public String ConfigTempDirCreateError;
	
	public String Configuration_OAuthLoad;
	/**
	 * Configuration_PropLoad is both a key and the start of longer keys such as
	 * Configuration_PropLoad_Error and _JTS; each full name is matched separately.
	 */
	public String Configuration_OAuthInitLoad;
	public String Configuration_PropLoad;
	public String Configuration_PropLoad_Error;
	public String Configuration_PropLoad_Msg;
	public String Configuration_PropLoad_JTS;
	public String Configuration_PropLoad_RM;
	
	public String ConfigurationRegistration_RMContext;
	/**
	 * Registration keys come in RMContext and JTSContext pairs, with matching Reload pairs, so a
	 * third context would need a new field in each pair.
	 */
	public String ConfigurationRegistration_JTSContext;
	public String ConfigurationRegistration_fileSaved;
	public String ConfigurationRegistration_updated;
	public String ConfigurationReload_JTSContext;
	public String ConfigurationReload_RMContext;
	public String ConfigurationReload_Failed;
	
	public String Configuration_StorageArea_w_FrontingName_Created;
	/**
	 * Storage area creation has three outcomes as separate keys: created with a fronting name,
	 * created without one, and not created.
	 */
	public String Configuration_StorageArea_wo_FrontingName_Created;
	public String Configuration_StorageArea_Not_Created;
	
	public String Configuration_StorageArea_Updated;
	public String Configuration_StorageArea_Not_Updated;
	
	public String Configuration_StorageArea_Found;
	public String Configuration_StorageArea_Retrieve_Failed;
	
	public String Configuration_Run_Setup;
	public String Configuration_Templates_Created;
	/**
	 * Configuration_Template_Created and Configuration_Templates_Created differ only by the plural
	 * s; they are two distinct keys.
	 */
	public String Configuration_Template_Created;
	
	public String Configuration_Publishing_Initialized;
	public String Configuration_Hostname_Set;
	public String Configuration_Server_Needs_Restart;
	public String Configuration_Hostname_Not_Set;
	public String Configuration_Template_Not_Created;
	public String Configuration_Templates_Not_Created;
	/**
	 * Configuration is a key by itself, separate from every Configuration_ key, because names are
	 * matched whole, never by prefix.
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
	/**
	 * Configuration_AppID_RM follows the same RM suffix style as the registration keys above.
	 */
	public String Configuration_AppID_RM;
	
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
	/**
	 * Registration handler keys separate a general failure, a successful set, an unsupported
	 * finalize and a parameter error, one field each.
	 */
	public String Configuration_RegistrationHandler_Set;
	public String Configuration_RegistrationHandler_FinalizeNotSupported;
	public String Configuration_RegistrationHandler_ParmError;
	
	public String Configuration_JFS_URL_Property_Set;
	public String Configuration_JFS_RootUrl_Invalid;
	
	public String Configuration_Functional_User_License_Set;
	/**
	 * Functional user licence keys cover licence set, already licensed, licence not available,
	 * user not available and user not determined, five states each with its own key.
	 */
	public String Configuration_Functional_User_Already_Licensed;
	public String Configuration_Functional_User_License_Not_Available;
	public String Configuration_Functional_User_Not_Available;
	public String Configuration_Functional_User_Not_Determined;
	public String Configuration_No_Cache_Affinity_For_Type;
	
	public String Configuration_JTS_User_License_Not_Available;
	/**
	 * The JTS user keys mirror the functional user ones with an extra Unexpected case and without
	 * Not_Determined, so the two families are not one-to-one.
	 */
	public String Configuration_JTS_User_Not_Available;
	public String Configuration_JTS_User_License_Set;
	public String Configuration_JTS_User_License_Unexpected;
	
	
	// LogoutServiceInternal
	public String LogoutServiceInternal_Logout_Successful;
	
	// ProjectArea
	public String ProjectArea_IsValid;
	/**
	 * ProjectArea keys use long descriptive suffixes except AddMember_Error_1 to _3 and
	 * List_Failed_1 and _2, where only the number tells the entries apart.
	 */
	public String ProjectArea_AddRoles_TransformConfigError;
	public String ProjectArea_AddRoles_TransformError;
	public String ProjectArea_Creation_Failed;
	public String ProjectArea_List_Failed_1;
	public String ProjectArea_List_Failed_2;
	public String ProjectArea_RolesList_Failed;
	public String ProjectArea_CreationInProjectTemplateContext_Error;
	public String ProjectArea_GetCurrentUser_Failed;
	public String ProjectArea_GetCurrentUserInternal_NotFound;
	public String ProjectArea_GetCurrentUserInternal_WhoamiStatusCode;
	public String ProjectArea_GetCurrentUserInternal_WhoamiRequest;
	public String ProjectArea_GetCurrentUserInternal_WhoamiHeader;
	public String ProjectArea_AddMember_Error_1;
	public String ProjectArea_AddMember_Error_2;
	public String ProjectArea_AddMember_Error_3;
	
	// Saving Document
	public String SavingDocument;
	
	// SendMailService
	public String SendMailService_Posting_Of_Mail_Failed;
	/**
	 * Three SendMailService keys: posting failed, mailer status failed and authentication failed.
	 */
	public String SendMailService_Get_Mailer_Status_Failed;
	public String SendMailService_Could_Not_Authenticate_To_Mail_Service;

	
	// ServerInitialized
	public String ServerInitialized;
	
	/**
	 * These keys carry no class prefix and sit outside any commented group.
	 */
	public String UnsupportedImageTypeDownloadLink;
	
	public String User_Has_Invalid_License;
	/**
	 * Two separate licence keys; the second names a requested operation, the first does not.
	 */
	public String User_Has_Invalid_License_For_Requested_Operation;
	
	public String ContainedResourcesUtil_0;
	
	// Word
	public String ImageX;
	/**
	 * Initializing sits under the Word heading but shares no prefix with ImageX; headings in this
	 * class do not bound the groups.
	 */
	public String Initializing;
	
	// InternalDomainServiceBase
	
	public String InternalDomainServiceBase_1;
	/**
	 * InternalDomainServiceBase_1 and _2 are numbered keys whose meaning lives only in the bundle.
	 */
	public String InternalDomainServiceBase_2;
	
	public String Process_Context_Not_Found;
	/**
	 * Two process keys: one where the process context is not found and one where the operation is
	 * forbidden.
	 */
	public String Process_Operation_Forbidden;

	/**
	 * Declared out of numeric order, 10, 15, 2, 34, 8 and 9; the numbers are names, not positions.
	 */
	public String ProjectTemplatePostRequest_10;
	public String ProjectTemplatePostRequest_15;
	public String ProjectTemplatePostRequest_2;
	public String ProjectTemplatePostRequest_34;
	public String ProjectTemplatePostRequest_8;
	public String ProjectTemplatePostRequest_9;
	
	public String ProjectTemplatePutRequest_1;
	
	/**
	 * ProjectTemplatesPostRequest_3 uses the plural Templates prefix, a key family distinct from
	 * ProjectTemplatePostRequest_.
	 */
	public String ProjectTemplatesPostRequest_3;
	
	/**
	 * Template import failure keys separate single and plural cases, Importing_Resource_Failed
	 * against Importing_Resources_Failed and Update_Stub_Failed against Update_Stubs_Failed, as
	 * separate keys.
	 */
	public String ProjectTemplatePostRequest_Import_Well_Known_Resource_Failed;
	public String ProjectTemplatePostRequest_Importing_Resource_Failed;
	public String ProjectTemplatePostRequest_Importing_Resources_Failed;
	public String ProjectTemplatePostRequest_Create_Stub_Failed;
	public String ProjectTemplatePostRequest_Update_Stub_Failed;
	public String ProjectTemplatePostRequest_Update_Stubs_Failed;
	public String ProjectTemplatePostRequest_Error_Updating_Content_Links;
	
	public String ProjectTemplateStatusServiceInternal_0;
	
	public String ProjectTemplatePostRequest_Unexpected_AttrDef_Default_Value_Type;
	public String ProjectTemplatePostRequest_Invalid_AttrDef_Default_Value_Format;
	
	public String ProjectTemplatePostRequest_module_structure_not_found_JTS_exception;
	/**
	 * ProjectTemplateGetRequest_could_not_retrieve_metadata_template_file and the same name ending
	 * in _for are two keys, because one is a prefix of the other and matching is on the whole
	 * name.
	 */
	public String ProjectTemplateGetRequest_could_not_retrieve_metadata_template_file;
	public String ProjectTemplateGetRequest_could_not_retrieve_metadata_template_file_for;
	public String ProjectTemplateGetRequest_manifest_not_found_in_template_archive;
	
	/**
	 * One key per kind of item imported from a template; the field order matches no import order
	 * enforced here, so adding an import step only needs a matching field and key.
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
	/**
	 * ProjectServiceInternalPostRequest_ is a prefix used only by this key.
	 */
	public String ProjectServiceInternalPostRequest_Invalid_Project_Template_ID;
	
	/**
	 * QueryServiceInternal keys 23, 48 and 50, and QueryServiceUtil keys 66 and 67, leave wide
	 * gaps, so each number is a fixed name.
	 */
	public String QueryServiceInternal_23;
	
	public String QueryServiceInternal_48;
	
	public String QueryServiceInternal_50;

	public String QueryServiceUtil_66;
	
	public String QueryServiceUtil_67;
	/**
	 * QueryServiceUtil_Null_Query_Results mixes a descriptive suffix with the numbered keys of the
	 * same prefix.
	 */
	public String QueryServiceUtil_Null_Query_Results;
	
	public String StoredQueryServiceInternal_1; 
	/**
	 * Trailing spaces after some of these declarations are outside the names and have no effect on
	 * the keys.
	 */
	public String StoredQueryServiceInternal_2;
	
	public String StoredQueryModel_2;
	public String StoredQueryModel_3; 
	public String StoredQueryModel_4; 
	
	public String StoredQueryParameterModel_1;
	
	public String StoredQueryExecutor_1;
	
	public String CommentsService_IntErr;
	/**
	 * Each Notif key has an Update counterpart for the title, the body and the resource body, so a
	 * change to one kind of mail text usually has a matching key in the other.
	 */
	public String CommentsService_EmailNotifTitle;
	public String CommentsService_EmailUpdateTitle;
	public String CommentsService_EmailNotifBody;
	public String CommentsService_EmailUpdateBody;
	public String CommentsService_EmailNotifResourceBody;
	public String CommentsService_EmailUpdateResourceBody;
	
	/**
	 * CommentsService_CommentModifyWrongReviewState is not part of the mail key pairs above.
	 */
	public String CommentsService_CommentModifyWrongReviewState;
	
	// Sync server messages
	
	public String SynchServer_Server_Not_Started;
	/**
	 * Synch server failure keys, one per kind of failure, ending with a shared Message_Prefix key.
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
	public String SynchServer_Message_Prefix;
	
	public String SynchServer_Request_Migration;
	/**
	 * One key per request kind plus Migration; a kind with no field here, such as PATCH or
	 * OPTIONS, has no text of its own in this group.
	 */
	public String SynchServer_Request_Get;
	public String SynchServer_Request_Put;
	public String SynchServer_Request_Post;
	public String SynchServer_Request_Delete;
	public String SynchServer_Request_Head;
	
	public String SynchServer_Resource_Composer_Project;
	/**
	 * Four resource kind keys on the Composer side, matched below by six on the ReqPro side, so
	 * the two lists are not one-to-one.
	 */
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
	/**
	 * Two repository name keys, one for each side of the synch.
	 */
	public String SynchServer_Repository_Composer;
	
	public String MoreInfoAtUniqueId;
	
	// RevisionServiceInternal
	
	public String RevisionServiceInternal_Could_Not_Find_Storage_Location_For_Url;
	/**
	 * Two near-identical keys for storage location lookups, one ending in _For_Url and one in
	 * _For, each matched by its full name.
	 */
	public String RevisionServiceInternal_Could_Not_Retrieve_Storage_Location_For;
	
	//Rendering

	public String Compact_Rendering_Html_Comments;
	
	/**
	 * The two Compact_Rendering_Html keys, Comments and Links, sit under the Rendering heading;
	 * the fields after them carry no shared prefix.
	 */
	public String Compact_Rendering_Html_Links;
	
	public String Completed;
	
	public String Configuration_Template_Verify_License;
	
	public String ConversionResults;
	
	public String ConvertingDocument;
	
	public String ConvertingImages;
	
	public String Error_Property_Validation_FromTo_Message;
	/**
	 * Three property validation keys: a from-to message, a to-only message and a missing message.
	 */
	public String Error_Property_Validation_To_Message;
	public String Error_Property_Validation_Missing_Message;
	
	/**
	 * The XYX suffix is part of the key as written, for both this field and
	 * ErrorUpdatingRequirementXYX.
	 */
	public String ErrorCreatingRequirementXYX;
	
	public String ErrorLogUniqueIdEntry;
	
	public String ErrorUpdatingRequirementXYX;
	
	// No_Type_Resource_In_Model
	public String No_Type_Resource_In_Model;
	
	// Types
	public String Types_Invalid_Header_Content_Type;
	/**
	 * The Types_ keys reject PUT and DELETE on artifact formats and require a context parameter
	 * for the types feed; WaitingForConversion that follows has no Types_ prefix.
	 */
	public String Types_ArtifactFormats_PUT_Forbidden;
	public String Types_ArtifactFormats_DELETE_Forbidden;
	public String Types_Context_Parameter_Required_For_Types_Feed;
	public String WaitingForConversion;

	// WellKnownTypeUtilTypes
	public String WellKnownTypeUtilTypes_Error_Writing_MatchingProperty;

	/**
	 * WellKnownTypeUtilTypes has two keys, one for an error writing a matching property and one
	 * for adding well-known types to a project.
	 */
	public String WellKnownTypeUtilTypes_Add_well_known_types_to_project;
	
	// WrappedResource
	public String WordArtNotConverted;
	
	/**
	 * WrappedResourceServiceInternal keys run 14, 15, 17, 18, 19, 33, 41, 42 and 45 to 48; any
	 * number outside that list has no field.
	 */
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
	
	/**
	 * WrapperResourceChangeValidator_ (Wrapper, not Wrapped) is a separate prefix from the keys
	 * above.
	 */
	public String WrapperResourceChangeValidator_1;
	
	public String WrapperResourceChangeValidator_OuputStreams_Are_Not_Supported;
	
	// Message used when string date is not in correct format
	public String Wrong_date_format;
	
	/**
	 * Message used when service provider is not found
	 */
	public String Internal_Service_Provider_Service_Not_Found;

	// RRSAppInitializer
	
	public String Startup_RRSAppInitializer_Context_Path_Unkown;
	
	/**
	 * Startup keys split into Error_ and Info_ families, and the first one is spelled
	 * Context_Path_Unkown as its key must be.
	 */
	public String Startup_RRSAppInitializer_Error_ConfigFileNotFound;
	
	public String Startup_RRSAppInitializer_Info_LogConfigLoaded;
	
	public String Startup_RRSAppInitializer_Info_FriendsConfigLoaded;
	
	public String Startup_RRSAppInitializer_Error_FriendsConfigErrorLoading;
	
	/**
	 * The ContextProperties keys start with an Intro key and then one key per reported directory
	 * or search path entry.
	 */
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
	
	/**
	 * These key names repeat friends-config failures already covered above, such as
	 * Error_FriendsConfigErrorLoading beside Error_ErrorLoadingFriendsConfigFile; each is still
	 * its own key.
	 */
	public String Startup_RRSAppInitializer_Error_ErrorLoadingFriendsConfigFile;
	
	public String Startup_RRSAppInitializer_Error_NoFriendsConfigFound;
	
	public String Startup_RRSAppInitializer_Error_NoFriendFound;
	
	public String Startup_RRSAppInitializer_Error_NoConsumerKeyFound;
	
	public String Startup_RRSAppInitializer_Error_NoConsumerSecretFound;
	
	public String Startup_RRSAppInitializer_CouldNotStartServerFriendsConfigProblem;
	
	/**
	 * Failed_To_Retrieve_User, FatalErrorsDuringConversionX and the two Command keys share no
	 * prefix.
	 */
	public String Failed_To_Retrieve_User;
	public String FatalErrorsDuringConversionX;
	public String Command_Not_Complete;
	public String Command_Error;
	
	/**
	 * DiscoveryServiceInternal keys 0, 1, 2, 3, 5, 6 and 8 exist; 4 and 7 have no field.
	 */
	public String DiscoveryServiceInternal_0;
	public String DiscoveryServiceInternal_1;
	public String DiscoveryServiceInternal_2;
	public String DiscoveryServiceInternal_3;
	public String DiscoveryServiceInternal_5;
	public String DiscoveryServiceInternal_6;
	public String DiscoveryServiceInternal_8;
	
	public String SetupWizard_AppTitle;
	/**
	 * Two setup wizard title keys, one for the application and one for setup.
	 */
	public String SetupWizard_RRSSetupTitle;
	
	public String ShapeNotConverted;
	/**
	 * Progress-style keys for creating comments, images and links, declared next to
	 * ShapeNotConverted but with no common prefix.
	 */
	public String CreatingComments;
	public String CreatingImages;
	public String CreatingLinks;
	
	/* Invalid href value in the field used for linkification. We do not allow javascript in the field value
	 * 
	 */
	public String Invalid_Href_Value_Javascript;
	
	/* 
	 * If there is a problem matching the term associated with the URI, return this
	 * message in the HTML representation in place of the term information.
	 * 
	 */
	public String Glossary_Associated_Term_Info_Missing;
	
	/* 
	 * Problem with JFS query when determining whether or not there is a term matching the URI value.
	 * 
	 */
	public String Glossary_Term_Lookup_JFS_Query_Error;
	
	/**
	 * GroupShapesNotConverted sits apart from ShapeNotConverted and the other not-converted keys,
	 * though all are bare names.
	 */
	public String GroupShapesNotConverted;
	/**
	 * message for scenarios where the IHS is not hooked up to RRDI
	 */
	public String OauthAuthenticationService_requiresAuthorization_ihs_error;
	/**
	 * The OauthAuthenticationService keys differ only in their last word, ihs_error or
	 * principal_error.
	 */
	public String OauthAuthenticationService_requiresAuthorization_principal_error;
	public String OLEObjectNotConverted;
	public String OLEObjectWithIdXNotConverted;
	/**
	 * ValidationFailed and Xconversion are bare keys with no grouping prefix.
	 */
	public String ValidationFailed;
	public String Xconversion;
	
	/**
	 * Several keys end in an underscore or a cut-off word, such as Importing_tag_ and
	 * Must_specify_valid_Project_could_n_; those trailing characters are part of the key and must
	 * be kept whenever the bundle or a caller is edited.
	 */
	public String ProjectTemplatePostRequest_Could_not_remove_member_role_assign_;
	public String ProjectTemplatePostRequest_Must_specify_valid_Project_could_n_;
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
	/**
	 * ProjectTemplatePostRequest_0_was_not_updated_stub_resource_ has a digit after the prefix,
	 * but it is a fixed name in the same way as the rest.
	 */
	public String ProjectTemplatePostRequest_Corresponding_wrapper_for_template_;
	public String ProjectTemplatePostRequest_0_was_not_updated_stub_resource_;
	public String ProjectTemplatePostRequest_Tag_reference_0_in_original_bookm_;
	public String ProjectTemplatePostRequest_Unexpected_response_while_creating_;
	public String ProjectTemplatePostRequest_Project_template_archive_does_not_c_;
	
	public String RRCContentLinkReplaceFilter_RRC_content_link_not_fixed_up_0_;
	/**
	 * Two link fix-up keys with different prefixes, one for RRC content links and one for XHTML
	 * links.
	 */
	public String XhtmlLinkReplaceFilter_Link_not_fixed_up_0_in_resourc_;
	
	public String ProjectTemplateUtil_Referenced_archive_could_not_be_ret_;
	public String LicenseCheckService_Current_user_could_not_be_retrieved_;
	public String ProjectTemplateArchivePostRequest_There_are_too_many_resources_to_be_;
	public String ProjectTemplateArchivePostRequest_Project_Name_Exists;
	public String ProjectTemplatePostRequest_Module_without_folders;
	public String ServerHelper_Error_creating_artifact_Could_not_;
	/**
	 * OperationsProvider keys are one per failing operation kind, such as create, delete or modify
	 * type, link or folder, plus lock release.
	 */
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
	public String OperationsProvider_ModifyContent;
	public String OperationsProvider_ReleaseLockError;
	
	/**
	 * These request-check keys are bare names; CSRF_Vulnerability_Request_Log is a separate key,
	 * not a variant of the first.
	 */
	public String CSRF_Vulnerability;
	public String CSRF_Vulnerability_Request_Log;
	public String DirectRequest_Vulnerability;
	public String RichClientNotSupported;
	
	/**
	 * UpdateModuleError keys run 1 to 4 with no gaps, so the set is complete only as long as no
	 * number is added or removed on both sides.
	 */
	public String UpdateModuleError_1;
	public String UpdateModuleError_2;
	public String UpdateModuleError_3;
	public String UpdateModuleError_4;
	
	public String ModuleDefaultViewWarning_1;
	/**
	 * ModuleCopyCommandStatus runs 1 to 4 plus UnknownError, and ModuleCopyTitleWithPrefix sits
	 * among them without that prefix.
	 */
	public String ModuleCopyCommandStatus_1;
	public String ModuleCopyCommandStatus_2;
	public String ModuleCopyCommandStatus_3;
	public String ModuleCopyCommandStatus_4;
	public String ModuleCopyTitleWithPrefix;
	public String ModuleCopyCommandStatus_UnknownError;
	
	/**
	 * Module delete status keys come from two prefixes, AbstractModuleDelete and DeleteModule,
	 * each a separate key family.
	 */
	public String AbstractModuleDeleteInitialisingStatus;
	public String AbstractModuleDeleteResourcesDeletedStatus;
	public String AbstractModuleDeleteLinkRemovalChangeSetDescription;
	
	public String DeleteModuleArtifactRunningStatus;
	public String DeleteModuleArtifactCompletedStatus;
	/**
	 * DeleteModuleRetreivingContainedArtifacts keeps its spelling because it must match its key.
	 */
	public String DeleteModuleRetreivingContainedArtifacts;
	public String DeleteModuleCompletedStatus;
	
	/**
	 * Each key pairs a class prefix with one warning, name or error from that class.
	 */
	public String ModuleBindingCreator_NoFolderDefinedForModuleWarning;
	public String ModuleBindingCreator_DefaultAssetFolderName;
	public String AddAsSiblingBindingUpdateStrategy_IllegalRelativePositionError;
	public String AssetFolderCreator_NoPermissionsForAssetFolderCreationError;
	
	public String ErrorCreatingLinkBetweenCopiedAndOriginal;
	public String ErrorValidatingLinkBetweenCopiedAndOriginal;
	
	/**
	 * The copy-and-link data checks have one key for the link type and one for the link direction.
	 */
	public String InvalidCopyAndLinkData_LinkType;
	public String InvalidCopyAndLinkData_LinkDirection;
	
	/**
	 * Recursive folder operation keys: one for getting requirements, three deletion stages, one
	 * update stage and one deletion error.
	 */
	public String FolderPostRequest_GettingRequirements;
	public String DeleteRecursivePostRequest_DeletingRequirements;
	public String DeleteRecursivePostRequest_DeletingModules;
	public String DeleteRecursivePostRequest_DeletingFolders;
	public String UpdateRecursivePostRequest_UpdatingRequirements;
	public String DeleteRecursivePostRequest_ErrorDeletingArtifact;
	
	/**
	 * RepeatExecutor_TimedOut is the only key under its prefix.
	 */
	public String RepeatExecutor_TimedOut;
	
	/**
	 * One key per kind of Word content the converter reports on, including a key for rendering
	 * failures and one for unknown image types.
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
	
	/**
	 * The CommentsUtil key is spelled author_inititals_created, which must match the bundle key as
	 * written.
	 */
	public String CommentsUtil_author_inititals_created;
	public String CommentsUtil_imported_comment_data;
	
	/**
	 * The trailing 7 is part of the key name, as is the 0 in
	 * SimpleListLocatorVisitor_paras_processed0 below.
	 */
	public String ConvertVisitor_paras_processed7;
	
	public String ConvertVisitor_extracted_unsupported_URL;
	
	/**
	 * DocumentConverterPostRequest_Errors_while_coverting_document keeps its spelling to match the
	 * bundle; the empty-file key is separate.
	 */
	public String DocumentConverterPostRequest_Errors_while_coverting_document;
	public String DocumentConverterPostRequest_Empty_file_uploaded;
	
	/**
	 * Flat and module persistence keys share the saving_artifacts and status_report suffixes but
	 * live under different prefixes, so each is looked up on its own.
	 */
	public String FlatRequirementPersistence_creating_links_comments;
	public String FlatRequirementPersistence_saving_artifacts;
	public String FlatRequirementPersistence_source;
	public String FlatRequirementPersistence_status_report;
	
	public String ModuleRequirementPersistence_creating_module;
	public String ModuleRequirementPersistence_saving_artifacts;
	public String ModuleRequirementPersistence_status_report;
	
	/**
	 * Stage keys for persisting requirements, spelled commiting as in the key, plus a default
	 * module name key.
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
	 * Preview task keys are one per stage or failure, together with a task name key and a keyword
	 * delimiter error.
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
	 * DocumentConverterPostRequest keys are split into progress and task names, per-step messages,
	 * and warning or error names.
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
	 * Request error keys for the document converter: no files, an unspecified parameter, an
	 * unknown parameter value, a bad URI and a body without exactly one file.
	 */
	public String DocumentConverterPostRequest_no_files_exception;
	public String DocumentConverterPostRequest_request_parameter_unspecified;
	public String DocumentConverterPostRequest_parameter_has_unknown_value;
	public String DocumentConverterPostRequest_bad_uri_request_exception;
	public String DocumentConverterPostRequest_body_content_must_include_one_file_exception;
	
	/**
	 * These are bare keys with no grouping prefix.
	 */
	public String ServerHasBeenRenamed;
	
	public String converterURLdesc;
	
	public String helpURLdesc;
	
	/**
	 * LockService_LockNotFound is declared here, apart from the other LockService keys further
	 * down.
	 */
	public String LockService_LockNotFound;
	
	/**
	 * LinkPreferencesPutRequest_1 is the only key with this prefix.
	 */
	public String LinkPreferencesPutRequest_1;
	
    // ProjectService
	
	public String ProjectServiceInternal_1;
	/**
	 * ProjectServiceInternal keys 1, 2, 3 and 6; 4 and 5 have no field.
	 */
	public String ProjectServiceInternal_2;
	public String ProjectServiceInternal_3;
	public String ProjectServiceInternal_6;
	
	/**
	 * Artifact copy has a started key and a complete key.
	 */
	public String ArtifactCopyStartedStatus;
	public String ArtifactCopyCompleteStatus;

	
	/**
	 * The TypeSystemCopyService keys are split into section labels for each type kind and the
	 * warning texts that follow.
	 */
	public String TypeSystemCopyService_ArtifactTypes;
	public String TypeSystemCopyService_ArtifactAttributes;
	public String TypeSystemCopyService_AttributeDataTypes;
	public String TypeSystemCopyService_LinkTypes;
	public String TypeSystemCopyService_Warnings;
	public String TypeSystemCopyService_NewTypeAdded;
	public String TypeSystemCopyService_Name;
	
	/**
	 * The last three keys name warning kinds for multi-valued, range and value type differences.
	 */
	public String TypeSystemCopyService_TypeExists;
	public String TypeSystemCopyService_ReviewPropertyChanges;
	public String TypeSystemCopyService_DataLoss;
	public String TypeSystemCopyService_ProjectNameDescription;
	public String TypeSystemCopyService_None;
	public String TypeSystemCopyService_MultiValWarning;
	public String TypeSystemCopyService_RangeWarning;
	public String TypeSystemCopyService_ValueTypeWarning;
	
	/**
	 * AdminHome_ServerAdministration and its Desc belong to the AdminHome family declared far
	 * above.
	 */
	public String AdminHome_ServerAdministration;
	public String AdminHome_ServerAdministrationDesc;
	
	/**
	 * Three command status names, one per state: initialized, running and complete.
	 */
	public String RRSCommandStatus_initialized_name;
	public String RRSCommandStatus_running_name;
	public String RRSCommandStatus_complete_name;
	
	/**
	 * InternalTaskManager has one key for an unexpected exception and one for an internal
	 * interrupt.
	 */
	public String InternalTaskManager_UnexpectedException;
	public String InternalTaskManager_InternalInterruptException;
	
	/**
	 * Type system cache keys are one per failing operation: create, update and retrieve.
	 */
	public String TypeSystemCache_CreateFailed;
	public String TypeSystemCache_UpdateFailed;
	public String TypeSystemCache_RetrieveFailed;
	
	public String History_CannotCalculateDifference;
	/**
	 * History change log keys are one per failing step, with SetFeed as the single Warning key.
	 */
	public String History_ChangeLog_Error_AddingToFeed;
	public String History_ChangeLog_GetFeed_Error;
	public String History_ChangeLog_TaskCompletion_Error;
	public String History_ChangeLog_MigrationTaskCompletion_Error;
	public String History_ChangeLog_SaveFeedLogOnDisk_Error;
	public String History_ChangeLog_SetFeed_Warning;
	
	/**
	 * LockService keys for an unknown id, title or user, and LockService_userWlockResourceXYonZ,
	 * whose suffix is part of the key as written.
	 */
	public String LockService_unknownId;
	public String LockService_unknownTitle;
	public String LockService_unknownUser;
	public String LockService_userWlockResourceXYonZ;
	
	/**
	 * FolderService keys, distinct from the FolderServiceInternal keys above; AlsoOccured and
	 * Occured are spelled as their keys.
	 */
	public String FolderService_FollowingProblemsAlsoOccured;
	public String FolderService_FollowingProblemsOccured;
	public String FolderService_OneOrMoreArtifactsNotReassignedTeamArea;
	
	/**
	 * HttpStatusCode_Error is a general key beside the per-code ones below.
	 */
	public String HttpStatusCode_Error;
	
	/**
	 * One key per status code given its own text; a code with no field here, such as 402 or 502,
	 * has no entry in this group.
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
	
	/**
	 * The upper-case suffixes are part of the keys and must match the bundle exactly, including
	 * INDETERMINED.
	 */
	public String RepositoryAccessManager_INDETERMINED;
	public String RepositoryAccessManager_INITIALIZING;
	public String RepositoryAccessManager_INVALID_CONFIGURATION;
	public String RepositoryAccessManager_OPEN_FOR_BUSINESS;
	public String RepositoryAccessManager_REQUIRES_CONFIGURATION;
	public String RepositoryAccessManager_REQUIRES_MIGRATION;
	public String RepositoryAccessManager_SERVER_RENAME_IN_PROGRESS;
	public String RepositoryAccessManager_UNREGISTERED;
	
	/**
	 * ViewScheduler_1 to _3 are numbered keys whose meaning lives only in the bundle.
	 */
	public String ViewScheduler_1;
	public String ViewScheduler_2;
	public String ViewScheduler_3;
	
	/**
	 * Static fields, read through the class rather than an instance, like every field from here to
	 * FullObjectFetchTransformer_deletedArtifactPropagatedCause; Activator_10 is declared after
	 * Activator_1, and order has no effect.
	 */
	public static String Activator_0;
	public static String Activator_1;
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
	 * Debug service
	 */
	public static String DebugService_0;
	/**
	 * DebugService_0 and _1 are static, so they hold one value for the whole class.
	 */
	public static String DebugService_1;
	
	/**
	 * Patching server
	 */
	public static String PatchService_0;
	/**
	 * PatchService keys run 0 to 15 with no gaps, all static.
	 */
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
	/**
	 * ArtifactTypeEventHandler_1 is static like the PatchService block, although it has a
	 * different prefix.
	 */
	public static String ArtifactTypeEventHandler_1;
	
	/**
	 * The last static field in the class; the fields after it are instance fields again.
	 */
	public static String FullObjectFetchTransformer_deletedArtifactPropagatedCause;
	
	/**
	 * RelativePlacementStrategyHelper_1 is an instance field, so it must be read through a
	 * ServerMessages object.
	 */
	public String RelativePlacementStrategyHelper_1;
	

    /**
     * The remaining keys mix the Vvc and Oslc prefixes with the bare Changeset_Description; each
     * is matched by its full name.
     */
    public String VvcEventReceiverService_CreateChangeEvent;
    public String VvcClient_ApplicationNotFound;
    public String VvcClient_ArtifactNotFoundInGC;
    public String OslcLocalConfigServiceProviderTitle;
    public String OslcCmCatalogTitle;
    public String OslcCmCatalogDescription;
    public String OslcCmComponentPickerLabel;
    public String Changeset_Description;
    
    /**
     * ConfigurationNotFound is a bare key, separate from the Configuration_ family above.
     */
    public String ConfigurationNotFound;
	
}
