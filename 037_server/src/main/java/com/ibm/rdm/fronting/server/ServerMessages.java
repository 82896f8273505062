/*
 * Holds the server's message texts as public static String fields that Eclipse NLS fills from the
 * servermessages resource bundle when the class is first initialized. Each field's name is the key
 * looked up in that bundle. The static block calls NLS.initializeMessages once to copy each
 * matching value into its field. Callers read the fields directly, and the first access to any
 * member triggers class initialization, so the load always finishes before a value is seen. The
 * fields are shared, writable state for the whole class loader, and their text reflects the locale
 * NLS picked during that single load.
 */
package com.ibm.rdm.fronting.server;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS is what lets initializeMessages use this class as a message holder, and the class
 * adds no methods, so all behaviour comes from the inherited loader and the static block. NLS
 * fills only fields that are public, static and not final. It matches each field's exact,
 * case-sensitive name to a key, so every String field declared here takes part in the load.
 */
public class ServerMessages extends NLS {
	/**
	 * The base name is dotted like a class name. NLS resolves it as a class-path resource by
	 * turning dots into slashes and adding .properties, and it also consults locale-suffixed
	 * variants; a value in a more specific locale variant takes precedence over the base one.
	 * Because this field is final, the loader skips it and never treats it as a message key.
	 */
	public static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.servermessages"; //$NON-NLS-1$
	/**
	 * This field receives the value of the bundle entry whose key is
	 * RequirementDeleteNoPermittedRole. If no variant defines that key, NLS stores "NLS missing
	 * message: RequirementDeleteNoPermittedRole in: com.ibm.rdm.fronting.server.servermessages"
	 * instead of leaving null, so callers still get a non-null string.
	 */
	public static String RequirementDeleteNoPermittedRole;
	public static String RepoCurrentState;
	public static String RepoStateChange;
	/**
	 * Numeric suffixes are part of the key, so RequirementBatchServiceInternal_1 and a name ending
	 * in _01 would be two different entries. Lookup is by name alone, so the order of declarations
	 * in this class has no effect on which text a field gets.
	 */
	public static String RequirementBatchServiceInternal_1;
	public static String RequirementChangeValidator_1;
	/**
	 * The suffixes in this group run 1, 10, 12, 16 and onward with gaps. Nothing needs a
	 * contiguous sequence, because each field is resolved on its own, and a gap only means no
	 * field asks for that key. Bundle keys that have no field of the same name are not copied into
	 * anything.
	 */
	public static String RequirementChangeValidator_10;
	public static String RequirementChangeValidator_12;
	public static String RequirementChangeValidator_16;
	public static String RequirementChangeValidator_17;
	public static String RequirementChangeValidator_18;
	public static String RequirementChangeValidator_22;
	public static String RequirementChangeValidator_25;
	public static String RequirementChangeValidator_3;
	public static String RequirementChangeValidator_4;
	public static String RequirementChangeValidator_30;
	public static String RequirementChangeValidator_6;
	public static String RequirementChangeValidator_7;
	public static String RequirementChangeValidator_8;
	public static String RequirementChangeValidator_9;
	/**
	 * Renaming a field here without renaming its key in the base bundle and in every locale
	 * variant turns its text into the missing-message placeholder for that locale. The compiler
	 * cannot catch this, because the link between field and key exists only at runtime through
	 * reflection.
	 */
	public static String RequirementCommandHelper_0;
	public static String RequirementCommandHelper_10;
	public static String RequirementCommandHelper_11;
	public static String RequirementCommandHelper_12;
	public static String RequirementCommandHelper_2;
	public static String RequirementCommandHelper_4;
	public static String RequirementCommandHelper_7;
	public static String RequirementCommandHelper_9;
	public static String RequirementDiffService_0;
	public static String RequirementPostRequest_0;
	public static String RequirementPutRequest_0;
	public static String RequirementPutRequest_11;
	public static String RequirementPutRequest_7;
	public static String RequirementPutRequest_9;
	public static String RequirementPutRequest_12;
	public static String RequirementServiceInternal_0;
	public static String RequirementServiceInternal_2;
	/**
	 * This field sits apart from the other RequirementChangeValidator fields, and that position is
	 * irrelevant to loading. Fields can be regrouped or reordered freely as long as their names
	 * stay the same.
	 */
	public static String RequirementChangeValidator_26;
	public static String Review_Changed;
	public static String Review_Name_Changed;
	public static String Review_Participants_Changed;	
	public static String Reviews_Error_ParticpantResult_No_hasParticipant;
	public static String Reviews_Error_ParticpantResult_No_Associated_Review;
	public static String Reviews_Error_Updating_Review_JFS;
	public static String Reviews_Error_Participant_Result_Request_Bad_Path;
	public static String Reviews_Error_Participant_Result_Request_No_UserId;
	public static String Reviews_Error_Diff_Service_Unknown_ContentType;
	public static String Reviews_Warn_Mail_Notifictaion_User_Not_Found_In_JFS;
	public static String RootServices_10;
	public static String RRSException_0;
	public static String RRSException_1;
	public static String JFS500Exception_Failure_To_Process_Log_Message;
	/**
	 * JFS500Exception and the JFS500Exception_ fields around it are separate keys, even though one
	 * name is a prefix of the others. NLS compares whole names, so the plain JFS500Exception entry
	 * must exist on its own and is never used as a fallback for the longer ones.
	 */
	public static String JFS500Exception;
	public static String JFS500Exception_Log_Message;
	public static String JFS500Exception_Jena_Tdb;
	public static String JFS500Exception_Jena_Tdb_Log_Message;
	public static String Error_Writing_To_Log;
	public static String Baseline_Create_Missing_Param;
	public static String Baseline_Bad_Xml_Character;
	public static String Param_Not_Specified;
	public static String Operation_Not_Valid;
	public static String OslcLinkTypeNotFound;
	public static String OSLCLinkCreationRequiresSource;
	public static String OSLCLinkCreationRequiresTarget;
	public static String FolderHelper_0;
	public static String FolderHelper_7;
	public static String FolderServiceInternal_0;
	public static String FolderServiceInternal_1;
	public static String FolderServiceInternal_5;
	public static String FolderServiceInternal_6;
	public static String FolderServiceInternal_7;
	public static String FolderServiceUtil_3;
	public static String FoldersServiceInternal_1;
	public static String FoldersServiceInternal_17;
	public static String TableOfContentsOmitted;
	public static String TagCountServiceInternal_1;
	public static String Tags_Unable_To_Retrieve_Tag;
	public static String TagServiceInternal_0;
	public static String TagServiceInternal_6;
	public static String Multi_Fetch_No_Page;
	public static String Multi_Fetch_Results_Next_Page;
	public static String CALMQueryServiceInternal_21;
	public static String CALMQueryServiceInternal_22;
	public static String CALMQueryServiceInternal_23;
	public static String CALMQueryServiceInternal_24;
	public static String CALMQueryServiceInternal_27;
	public static String CALMQueryServiceInternal_32;
	public static String AbstractOSLCContentHandler_Cannot_Post_To_An_OSLC_Service;
	public static String AbstractOSLCContentHandler_Requirement_Content_Is_Not_Valid;
	public static String AbstractOSLCContentHandler_Content_Type_Must_Be;
	public static String AbstractOSLCContentHandler_Artifact_Format_Must_Be;
	public static String AbstractOSLCContentHandler_Artifact_Property_Missing;
	/**
	 * All values are assigned during class initialization, which the JVM completes before any
	 * other thread can read a field of this class. Readers on any thread therefore see the loaded
	 * text and never the default null.
	 */
	public static String AdminHome_ProjectAreas;
	public static String AdminHome_ProjectAreasDesc;
	public static String AdminHome_Reports;
	public static String AdminHome_ReportsDesc;
	public static String AdminHome_Server;
	public static String AdminHome_Server_adm;
	public static String AdminHome_Templates;
	public static String AdminHome_TemplatesDesc;
	public static String AdminHome_Users;
	public static String AdminHome_UsersDesc;
	public static String All_Projects;
	public static String AppContextNotInitialized;
	public static String AppDescription;
	public static String AppName;
	public static String CALMFilterServiceInternal_missingParam;
	public static String CALMFilterServiceInternal_noFilter;
	public static String ConfigNotInitialized;
	public static String Configuration_StorageArea_w_FrontingName_Created;
	public static String Configuration_StorageArea_wo_FrontingName_Created;
	public static String Configuration_StorageArea_Not_Created;
	public static String Configuration_StorageArea_Updated;
	public static String Configuration_StorageArea_Not_Updated;
	public static String Configuration_StorageArea_Found;
	public static String Configuration_Run_Setup;
	public static String Configuration_Templates_Created;
	public static String Configuration_Template_Created;
	public static String Configuration_Publishing_Initialized;
	public static String Configuration_Hostname_Set;
	public static String Configuration_Server_Needs_Restart;
	public static String Configuration_Hostname_Not_Set;
	public static String Configuration_Template_Not_Created;
	public static String Configuration_Templates_Not_Created;
	/**
	 * Configuration is also the leading part of many names nearby, but it is matched exactly.
	 * Configuration_Rebuild does not fall back to it when its own key is absent, so each of these
	 * fields needs its own bundle entry.
	 */
	public static String Configuration;
	public static String Configuration_Rebuild;
	public static String Configuration_HostName;
	public static String Configuration_Hostname_Message;
	public static String Configuration_Rebuild_Message;
	public static String Configuration_Replace_Message;
	public static String Configuration_Replace;
	public static String Configuration_Index_Not_Deleted;
	public static String Configuration_StorageArea_Dropped;
	public static String Configuration_StorageArea_Created;
	public static String Configuration_Manifest_Not_Found;
	public static String Configuration_Resources_Created;
	public static String Configuration_Indices_Rebuilt;
	public static String Configuration_Version_Not_Updated;
	public static String Configuration_Error_Rebuilding_Indices;
	public static String Configuration_Resource_Not_Deleted;
	public static String Configuration_Resource_Not_Created;
	public static String Configuration_Properties_JFS_NoRefresh;
	public static String Configuration_FriendsConfigRdf_Set;
	public static String Configuration_No_FriendsConfigRdf;
	public static String Configuration_JFS_URL_Property_Not_Set;
	public static String Configuration_NoDirectory;
	public static String Configuration_Pathname_Set;
	public static String Configuration_Pathname_Not_Set;
	public static String Configuration_Version_Not_Created;
	public static String Configuration_RegistrationHandler_Failed;
	public static String Configuration_RegistrationHandler_Set;
	public static String Configuration_RegistrationHandler_FinalizeNotSupported;
	public static String Configuration_RegistrationHandler_ParmError;
	public static String Configuration_JFS_URL_Property_Set;
	public static String Configuration_JFS_RootUrl_Invalid;	
	public static String Configuration_Functional_User_License_Set;
	public static String Configuration_Functional_User_Already_Licensed;
	public static String Configuration_Functional_User_License_Not_Available;
	public static String Configuration_Functional_User_Not_Available;
	public static String Configuration_Functional_User_Not_Determined;

	/**
	 * Like every field here, this one is writable by any code. Assigning to it replaces the
	 * message for all later readers in this class loader, and nothing reloads the bundle value
	 * afterwards.
	 */
	public static String Configuration_No_Cache_Affinity_For_Type;
	
	public static String LogoutServiceInternal_Logout_Successful;
	public static String SavingDocument;
	public static String SendMailService_Posting_Of_Mail_Failed;
	public static String SendMailService_Get_Mailer_Status_Failed;
	public static String SendMailService_Could_Not_Authenticate_To_Mail_Service;
	public static String ServerInitialized;
	public static String UnsupportedImageTypeDownloadLink;
	public static String User_Has_Invalid_License;
	public static String Could_Not_Assign_Functional_License;
	public static String Functional_User_Not_Found;
	public static String ContainedResourcesUtil_0;
	public static String ImageX;
	public static String Initializing;
	public static String InternalDomainServiceBase_1;
	public static String InternalDomainServiceBase_2;
	public static String Process_Context_Not_Found;
	public static String Process_Operation_Forbidden;
	public static String CLMSampleProjectServiceInternal_Unable_To_Retrieve_The_Requirement_XML;	
	public static String ProjectTemplatePostRequest_10;
	public static String ProjectTemplatePostRequest_11;
	public static String ProjectTemplatePostRequest_13;
	public static String ProjectTemplatePostRequest_15;
	public static String ProjectTemplatePostRequest_2;
	public static String ProjectTemplatePostRequest_34;
	public static String ProjectTemplatePostRequest_8;
	public static String ProjectTemplatePostRequest_9;
	public static String ProjectTemplatePutRequest_1;
	public static String ProjectTemplatesPostRequest_3;
	/**
	 * Descriptive names such as this one and numbered names such as ProjectTemplatePostRequest_10
	 * are handled identically by the loader. The choice of style only affects how the matching key
	 * has to be spelled in the bundle.
	 */
	public static String ProjectTemplatePostRequest_Import_Well_Known_Resource_Failed;
	public static String ProjectTemplatePostRequest_Importing_Resource_Failed;
	public static String ProjectTemplatePostRequest_Importing_Resources_Failed;
	public static String ProjectTemplatePostRequest_Create_Stub_Failed;
	public static String ProjectTemplatePostRequest_Update_Stub_Failed;
	public static String ProjectTemplatePostRequest_Update_Stubs_Failed;
	public static String ProjectTemplatePostRequest_Error_Updating_Content_Links;
	public static String ProjectTemplateStatusServiceInternal_0;
	public static String ProjectTemplatePostRequest_Unexpected_AttrDef_Default_Value_Type;
	public static String ProjectTemplatePostRequest_Invalid_AttrDef_Default_Value_Format;
	public static String QueryServiceInternal_12;
	public static String QueryServiceInternal_23;
	public static String QueryServiceInternal_48;
	public static String QueryServiceInternal_50;
	public static String QueryServiceUtil_66;
	public static String QueryServiceUtil_67;
	public static String QueryServiceUtil_Null_Query_Results;

	public static String StoredQueryServiceInternal_1;
	public static String StoredQueryServiceInternal_2;
	public static String StoredQueryModel_1;
	public static String StoredQueryModel_2;
	public static String StoredQueryModel_3;
	public static String StoredQueryModel_4;
	public static String StoredQueryParameterModel_1;
	public static String StoredQueryExecutor_1;

	public static String CommentsService_ErrorExecQuery;
	public static String CommentsService_RRC;
	public static String CommentsService_IntErr;
	
	/**
	 * The Notif and Update variants of Title, Body and ResourceBody form six independent keys. The
	 * pairing exists only in the names, and nothing here keeps the texts of a pair consistent with
	 * each other.
	 */
	public static String CommentsService_EmailNotifTitle;
	public static String CommentsService_EmailUpdateTitle;
	
	public static String CommentsService_EmailNotifBody;
	public static String CommentsService_EmailUpdateBody;
	
	public static String CommentsService_EmailNotifResourceBody;
	public static String CommentsService_EmailUpdateResourceBody;

	public static String ContentHandlerUtil_ExceptByContentHandler;
	
	// synch server
	public static String SynchServer_Server_Not_Started;
	/**
	 * The SynchServer_ names continue below the line comment above them. Line comments inside the
	 * class body have no effect on which fields the static block loads.
	 */
	public static String SynchServer_Server_Terminated;
	public static String SynchServer_Project_Synch_Not_Started;
	public static String SynchServer_Project_Synch_Not_Stopped;
	public static String SynchServer_Connection_Name_Failed;
	public static String SynchServer_Connection_Failed;
	public static String SynchServer_Request_Failed;
	public static String SynchServer_Composer_User_Not_Exist;
	public static String SynchServer_Composer_User_No_Permission;
	public static String SynchServer_Composer_FunctionalUser_No_Permission;
	public static String SynchServer_Resource_Name_Not_Found;
	public static String SynchServer_Resource_Not_Found;
	public static String SynchServer_Map_Initialization_Failed;
	public static String SynchServer_General_Error;
	public static String SynchServer_Message_Prefix;
	public static String SynchServer_Request_Migration;
	public static String SynchServer_Request_Get;
	public static String SynchServer_Request_Put;
	public static String SynchServer_Request_Post;
	public static String SynchServer_Request_Delete;
	public static String SynchServer_Request_Head;
	public static String SynchServer_Resource_Composer_Project;
	public static String SynchServer_Resource_Composer_Requirement;
	public static String SynchServer_Resource_Composer_AttributeGroup;
	public static String SynchServer_Resource_Composer_Attribute;
	public static String SynchServer_Resource_ReqPro_Project;
	public static String SynchServer_Resource_ReqPro_TLog;
	public static String SynchServer_Resource_ReqPro_Requirement;
	public static String SynchServer_Resource_ReqPro_RequirementType;
	public static String SynchServer_Resource_ReqPro_UserDefinedField;
	public static String SynchServer_Resource_ReqPro_UserDefinedListItem;
	public static String SynchServer_Repository_ReqPro;
	public static String SynchServer_Repository_Composer;
	
	//migration
	public static String Migration_Error_JRS_Info;
	/**
	 * The migration messages repeat a Working, Created, Done and Incomplete set for each item
	 * kind, such as Projects, Folders and Resources. That set is a naming pattern only, so adding
	 * another item kind in the same style means declaring four fields and adding four keys of the
	 * same names.
	 */
	public static String Migration_Created;
	public static String Migration_Updated;
	public static String Migration_Update_Failed;
	public static String Migration_Read_Failed;
	public static String Migration_Create_Failed;
	public static String Migration_JRS_Login_Failed;
	public static String Migration_JFS_Login_Failed;
	public static String Migration_Import_Mode_1;
	public static String Migration_Import_Mode_2;
	public static String Migration_Empty_Fail;
	public static String Migration_Empty_Clear;
	public static String Migration_Clear_Warning;
	public static String Migration_Projects_Working;
	public static String Migration_Projects_Created;
	public static String Migration_Projects_Done;
	public static String Migration_Projects_Incomplete;
	public static String Migration_Folders_Working;
	public static String Migration_Folders_Created;
	public static String Migration_Folders_Done;
	public static String Migration_Folders_Incomplete;
	public static String Migration_Resources_Working;
	public static String Migration_Resources_Created;
	public static String Migration_Resources_Done;
	public static String Migration_Resources_Incomplete;
	public static String Migration_Comments_Working;
	public static String Migration_Comments_Created;
	public static String Migration_Comments_Done;
	public static String Migration_Comments_Incomplete;
	public static String Migration_Tags_Working;
	public static String Migration_Tags_Created;
	public static String Migration_Tags_Done;
	public static String Migration_Tags_Incomplete;
	public static String Migration_Feeds_Working;
	public static String Migration_Feeds_Created;
	public static String Migration_Feeds_Done;
	public static String Migration_Feeds_Incomplete;
	public static String Migration_Attributes_Working;
	public static String Migration_Attributes_Created;
	public static String Migration_Attributes_Done;
	public static String Migration_Attributes_Incomplete;
	public static String Migration_Remaining;
	
	public static String MoreInfoAtUniqueId;
	public static String RevisionServiceInternal_Could_Not_Find_Storage_Location_For_Url;
	public static String RevisionServiceInternal_Could_Not_Retrieve_Storage_Location_For;
	public static String Compact_Rendering_Html_Comments;
	public static String Compact_Rendering_Html_Links;
	public static String Completed;
	public static String Configuration_Template_Verify_License;
	public static String ConversionResults;
	public static String ConvertingDocument;
	public static String ConvertingImages;
	public static String DocumentConverterPostRequest_html_anchor_invalid;
	public static String DocumentConverterPostRequest_set_title_and_type_for_image;
	public static String DocumentConverterPostRequest_moving_converted_doc_to_folder;
	public static String DocumentConverterPostRequest_progress_name;
	public static String DocumentConverterPostRequest_errors_performing_operation;
	public static String DocumentConverterPostRequest_retrieve_name_from_doc;
	public static String DocumentConverterPostRequest_body_content_must_include_one_file_exception;
	public static String DocumentConverterPostRequest_replace_bookmarks_with_links;
	public static String DocumentConverterPostRequest_Errors_while_coverting_document;
	public static String DocumentConverterPostRequest_conversion_error_fatal_name;
	public static String DocumentConverterPostRequest_conversion_warning_name;
	public static String DocumentConverterPostRequest_html_anchor_warning_name;
	public static String DocumentConverterPostRequest_bookmark_spans_table_cells;
	public static String DocumentConverterPostRequest_bookmark_warning_name;
	public static String DocumentConverterPostRequest_bad_uri_request_exception;
	public static String DocumentConverterPostRequest_creating_comment;
	public static String DocumentConverterPostRequest_create_link_to_with_label;
	public static String DocumentConverterPostRequest_creating_folder_for_images;
	public static String DocumentConverterPostRequest_error_storing_image;
	public static String DocumentConverterPostRequest_parameter_has_unknown_value;
	public static String DocumentConverterPostRequest_request_parameter_unspecified;
	public static String DocumentConverterPostRequest_validation_failed_name; 
	public static String Error_Property_Validation_FromTo_Message;
	public static String Error_Property_Validation_To_Message;
	public static String Error_Property_Validation_Missing_Message;
	public static String ErrorCreatingRequirementXYX;
	public static String ErrorLogUniqueIdEntry;
	public static String ErrorUpdatingRequirementXYX;
	public static String No_Type_Resource_In_Model;
	public static String Types_Invalid_Header_Content_Type;
	public static String Types_ArtifactFormats_PUT_Forbidden;
	public static String Types_ArtifactFormats_DELETE_Forbidden;
	public static String Types_Context_Parameter_Required_For_Types_Feed;
	public static String WaitingForConversion;
	public static String WellKnownTypeUtilTypes_Error_Writing_MatchingProperty;
	public static String WordArtNotConverted;
	public static String WrappedResourceServiceInternal_0;
	public static String WrappedResourceServiceInternal_14;
	public static String WrappedResourceServiceInternal_15;
	public static String WrappedResourceServiceInternal_17;
	public static String WrappedResourceServiceInternal_18;
	public static String WrappedResourceServiceInternal_19;
	public static String WrappedResourceServiceInternal_33;
	public static String WrappedResourceServiceInternal_37;
	public static String WrappedResourceServiceInternal_41;
	public static String WrappedResourceServiceInternal_42;
	public static String WrappedResourceServiceInternal_45;
	public static String WrappedResourceServiceInternal_46;
	public static String WrappedResourceServiceInternal_47;
	public static String WrappedResourceServiceInternal_48;
	public static String WrapperResourceChangeValidator_1;
	public static String WrapperResourceChangeValidator_OuputStreams_Are_Not_Supported;
	public static String Wrong_date_format;
	public static String Internal_Service_Provider_Service_Not_Found;
	public static String Startup_RRSAppInitializer_Context_Path_Unkown;
	public static String Startup_RRSAppInitializer_Error_ConfigFileNotFound;
	public static String Startup_RRSAppInitializer_Info_LogConfigLoaded;
	public static String Startup_RRSAppInitializer_Info_FriendsConfigLoaded;
	public static String Startup_RRSAppInitializer_Error_FriendsConfigErrorLoading;
	public static String Startup_RRSAppInitializer_Info_ContextProperties_Intro;
	public static String Startup_RRSAppInitializer_Info_ContextProperties_ContextName;
	public static String Startup_RRSAppInitializer_Info_ContextProperties_AppConfigDir;
	public static String Startup_RRSAppInitializer_Info_ContextProperties_AppContextConfigDir;
	public static String Startup_RRSAppInitializer_Info_ContextProperties_AppDataDir;
	public static String Startup_RRSAppInitializer_Info_ContextProperties_BundleDataDir;
	public static String Startup_RRSAppInitializer_Info_ContextProperties_ConfigSearchPathsIntro;
	public static String Startup_RRSAppInitializer_Info_ContextProperties_ConfigSearchPathPrefix;
	public static String Startup_RRSAppInitializer_Error_openingContextFile;
	public static String Startup_RRSAppInitializer_Info_fallingBackToDefaultContextName;
	public static String Startup_RRSAppInitializer_Info_NoContextNameAvailable;
	public static String Startup_RRSAppInitializer_Error_ErrorLoadingFriendsConfigFile;
	public static String Startup_RRSAppInitializer_Error_NoFriendsConfigFound;
	public static String Startup_RRSAppInitializer_Error_NoFriendFound;
	public static String Startup_RRSAppInitializer_Error_NoConsumerKeyFound;
	public static String Startup_RRSAppInitializer_Error_NoConsumerSecretFound;
	public static String Startup_RRSAppInitializer_CouldNotStartServerFriendsConfigProblem;
	public static String Failed_To_Retrieve_User;
	public static String FatalErrorsDuringConversionX;
	public static String Command_Not_Complete;
	public static String Command_Execution_Failed_Log_Msg;
	public static String Command_Error;
	public static String DiscoveryServiceInternal_0;
	public static String DiscoveryServiceInternal_1;
	public static String DiscoveryServiceInternal_2;
	public static String DiscoveryServiceInternal_3;
	public static String DiscoveryServiceInternal_5;
	public static String DiscoveryServiceInternal_6;
	public static String DiscoveryServiceInternal_7;
	public static String SetupWizard_AppTitle;
	public static String SetupWizard_RRSSetupTitle;
	public static String ShapeNotConverted;
	public static String CreatingComments;
	public static String CreatingImages;
	public static String CreatingLinks;

	public static String Invalid_Href_Value_Javascript;
	public static String Glossary_Associated_Term_Info_Missing;
	public static String Glossary_Term_Lookup_JFS_Query_Error;
	public static String GroupShapesNotConverted;
	public static String OauthAuthenticationService_requiresAuthorization_ihs_error;
	public static String OauthAuthenticationService_requiresAuthorization_principal_error;
	public static String OLEObjectNotConverted;
	public static String OLEObjectWithIdXNotConverted;
	public static String ValidationFailed;
	public static String Xconversion;
	
	 static {
        // Runs once during class initialization and loads each qualifying field, including those
        // declared after this block. This works because NLS enumerates the declared fields by
        // reflection, and fields with no initializer are not reassigned later. Adding an
        // initializer such as = "x" to a field below this block would overwrite the loaded text,
        // because static initializers run in source order. An initializer on a field above the
        // block would itself be replaced by the load.
        NLS.initializeMessages(BUNDLE_NAME, ServerMessages.class);
     }
	
	/**
	 * These fields come after the static block but are still filled by it, for the reason given
	 * there. The trailing underscore is part of each name, so each matching key must end in an
	 * underscore too.
	 */
	public static String ProjectTemplatePostRequest_Could_not_remove_member_role_assign_;;
	public static String ProjectTemplatePostRequest_Must_specify_valid_Project_could_n_;;
	public static String ProjectTemplatePostRequest_Importing_attribute_type_;;
	public static String ProjectTemplatePostRequest_Importing_attribute_definitions_and_;;
	public static String ProjectTemplatePostRequest_Importing_tag_;;
	public static String ProjectTemplatePostRequest_Importing_binary_resource_;;
	public static String ProjectTemplatePostRequest_Creating_artifact_;;
	public static String ProjectTemplatePostRequest_Updating_artifacts_and_fixing_up_li_;;
	public static String ProjectTemplatePostRequest_Creating_view_;;
	public static String ProjectTemplatePostRequest_Creating_artifact_template_;;
	public static String ProjectTemplatePostRequest_Waiting_for_artifacts_to_complete_i_;;
	public static String ProjectTemplatePostRequest_Completed_with_error_;;
	public static String ProjectTemplatePostRequest_Completed_with_warning_;;
	public static String ProjectTemplatePostRequest_Corresponding_wrapper_for_template_;;
	/**
	 * The 0 right after the prefix in ProjectTemplatePostRequest_0_was_not_updated_stub_resource_
	 * is just another character of the key. Java allows digits anywhere in an identifier except
	 * the first position, so the name is legal.
	 */
	public static String ProjectTemplatePostRequest_0_was_not_updated_stub_resource_;;
	public static String ProjectTemplatePostRequest_Tag_reference_0_in_original_bookm_;;
	public static String ProjectTemplatePostRequest_Unexpected_response_while_creating_;;
	public static String ProjectTemplatePostRequest_Project_template_archive_does_not_c_;;
	public static String RRCContentLinkReplaceFilter_RRC_content_link_not_fixed_up_0_;;
	public static String XhtmlLinkReplaceFilter_Link_not_fixed_up_0_in_resourc_;;
	public static String ProjectTemplateUtil_Referenced_archive_could_not_be_ret_;;
	public static String LicenseCheckService_Current_user_could_not_be_retrieved_;;
	public static String ProjectTemplateArchivePostRequest_There_are_too_many_resources_to_be_;;
	public static String ServerHelper_Error_creating_artifact_Could_not_;;
	
	/**
	 * These three names hold text only. Nothing here ties them to a command state or enforces any
	 * order between them.
	 */
	public static String RRSCommandStatus_initialized_name;
	public static String RRSCommandStatus_running_name;
	public static String RRSCommandStatus_complete_name;


	/**
	 * This field holds whatever text the bundle gives at load time, and that text varies by
	 * locale. Code that compares a message against it should compare with the field, not with a
	 * string literal.
	 */
	public static String CSRF_Vulnerability;
	public static String CSRF_Vulnerability_Request_Log;
	public static String DirectRequest_Vulnerability;
	
	/**
	 * Messages of the consumer-provider registration, easy configuration and reporting services.
	 */
	public static String CPA_Register_Call_Failed;
	/**
	 * If the bundle omits a key, the missing-message placeholder contains the field name, for
	 * example CPA_Register_Failed. That makes it easy to trace which entry has to be added.
	 */
	public static String CPA_Register_Failed;
	public static String CPA_Register_No_JTS_CPA;
	public static String CPA_Register_No_Service_CPA;
	public static String CPA_Register_No_URL_CPA;
	public static String CPA_Register_OAuth_Not_Found;
	public static String CPA_Register_Set;
	public static String EasyConfigServiceInternal_Failed_To_Create_Project;
	public static String EasyConfigServiceInternal_Project_Template_Not_Found;
	public static String Reporting_InitializationCompletedSuccessfully;
	public static String Reporting_InvalidServiceRequest;
	public static String Reporting_ResourcePathNotFound;
	/**
	 * To add a message, declare it anywhere in the class body as a public static String with no
	 * initializer and add a key of the same name to the bundle. The static block then picks it up
	 * with no other change.
	 */
	public static String Reporting_SearchLocation;
	
}
