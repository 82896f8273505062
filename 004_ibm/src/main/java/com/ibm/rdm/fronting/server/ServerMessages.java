/*
 * Holds the server's message texts as public String fields, one field per message key, next to a
 * constant that gives the base name of the resource bundle the keys belong to. Every message field
 * is an instance field with no initializer, and the class has no constructor, initializer block or
 * method of its own. A new instance therefore starts with each message field null until some code
 * assigns it. Callers reach a text by writing the field's identifier, so each identifier is part
 * of the interface this class shares with the rest of the program.
 */
package com.ibm.rdm.fronting.server;

import org.eclipse.osgi.util.NLS;

/**
 * Java supplies an implicit public no-argument constructor here, and each instance holds its own
 * copy of every message field, so reading a field through one instance says nothing about another.
 * Because the class extends NLS, static NLS helpers can be called through this class's name. For
 * example, ServerMessages.bind("Saved {0}", "x") replaces the numbered placeholder and yields
 * "Saved x". The message fields are neither final nor private, so any code holding an instance can
 * overwrite a text.
 */
public class ServerMessages extends NLS {

	/**
	 * As a static final String initialized from a literal, this is a compile-time constant.
	 * Classes that read it get the value copied in when they are compiled, so changing it means
	 * recompiling those callers too. The trailing NON-NLS marker tells Eclipse's externalization
	 * tooling that this literal is not itself a translatable message.
	 */
	public static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.servermessages"; //$NON-NLS-1$

	/**
	 * Each of these statements declares one field. Writing them separately or as one comma list,
	 * as further down, yields the same fields with the same type and modifiers.
	 */
	public String UpgradeJob_JobNotStarted;
	public String UpgradeJob_UpgradeStarted;
	public String UpgradeJob_UpgradeJobDoesNotExist;
	public String UpgradeJob_UpgradeJobComplete;
	/**
	 * This field is unrelated to UpgradeJob_UpgradeJobComplete just above despite the shared stem,
	 * so changing one text never changes the other.
	 */
	public String UpgradeJob_UpgradeJobCompleteWithSkippedBaselines;
	public String UpgradeJob_RetrievedResources;
	public String UpgradeJob_ProcessingProject;
	public String UpgradeJob_CreateBulkMappings;
	public String UpgradeJob_RetrievingHeadRevisions;
	public String UpgradeJob_NotMigratingProject;
	public String UpgradeJob_ProcessingRemainingResources;
	
	/**
	 * These four names carry no prefix ending in an underscore, so a search by a prefix such as
	 * UpgradeJob_ will not find them. Java identifiers must be matched exactly, including case.
	 */
	public String RepoCurrentState;
	public String RepoStateChange;
	public String RepoStateChangeTrace;
	public String UpgradeStatusCheck;

	
	/**
	 * One statement introduces every name in this comma list. The numeric suffixes run in text
	 * order rather than numeric order: RequirementChangeValidator_10 is listed before
	 * RequirementChangeValidator_3. They also skip values such as _2 and _5, so no suffix can be
	 * worked out from a position or a count. Another RequirementChangeValidator_ field, _26, is
	 * declared on its own further down, so a search for one prefix has to cover the whole class.
	 */
	public String RequirementBatchServiceInternal_1,
			RequirementChangeValidator_1, RequirementChangeValidator_10,
			RequirementChangeValidator_12, RequirementChangeValidator_16,
			RequirementChangeValidator_17, RequirementChangeValidator_18,
			RequirementChangeValidator_22, RequirementChangeValidator_25,
			RequirementChangeValidator_3, RequirementChangeValidator_4,
			RequirementChangeValidator_30, RequirementChangeValidator_31,
			RequirementChangeValidator_6, RequirementChangeValidator_7,
			RequirementChangeValidator_8, RequirementChangeValidator_9,
			RequirementCommandHelper_0, RequirementCommandHelper_10,
			RequirementCommandHelper_11, RequirementCommandHelper_12,
			RequirementCommandHelper_13, RequirementCommandHelper_2,
			RequirementCommandHelper_4, RequirementCommandHelper_7,
			RequirementCommandHelper_9, RequirementDiffService_0,
			RequirementPostRequest_0, RequirementPutRequest_0,
			RequirementPutRequest_11, RequirementPutRequest_7,
			RequirementPutRequest_9, RequirementPutRequest_12;

	/**
	 * This field is declared apart from the Requirement list above. The split has no effect: it
	 * behaves exactly as if it were part of that list.
	 */
	public String RequirementDeleteRequest_0;

	/**
	 * This completes the RequirementChangeValidator_ set. Declaring a name that already exists
	 * anywhere in the class, in any list, fails compilation as a duplicate variable, so every new
	 * key must be checked against all declarations.
	 */
	public String RequirementChangeValidator_26;

	/**
	 * This list mixes prefixes. Review_ and Reviews_ are different identifiers, and Dump_Task sits
	 * here although the other Dump_ names are declared further down. Review_Baseline2_Name and
	 * Review_Baseline2_Desc are separate fields from Review_Baseline_Name and
	 * Review_Baseline_Desc, not indexed variants of them.
	 */
	public String Review_Changed,
			Review_Name_Changed,
			Review_Participants_Changed,
			Reviews_Error_ParticpantResult_No_hasParticipant,
			Reviews_Error_ParticpantResult_No_Associated_Review,
			Reviews_Error_Updating_Review_JFS,
			Reviews_Error_Participant_Result_Request_Bad_Path,
			Reviews_Error_Participant_Result_Request_No_UserId,
			Reviews_Error_Diff_Service_Unknown_ContentType,
			Reviews_Warn_Mail_Notifictaion_User_Not_Found_In_JFS,
			Review_Baseline_Name, Review_Baseline_Desc, Review_Workspace_Name,
			Review_Workspace_Desc, Review_Baseline2_Name,
			Review_Baseline2_Desc, Reviews_Save_In_Progress,
			Reviews_Save_Task, Dump_Task;

	/**
	 * Cleanup_In_Progress shares the Cleanup_ prefix but is declared with the baseline names
	 * below, so this list does not hold every Cleanup_ field.
	 */
	public String Cleanup_Delete_Task, Cleanup_Delete_Unknown_Error,
			Cleanup_Delete_Started, Cleanup_Delete_Version_Deleted,
			Cleanup_Delete_Completed, Cleanup_Delete_Uri_Invalid,
			Cleanup_Delete_System_Uri, Cleanup_Delete_Retrieve_Failed,
			Cleanup_Delete_Delete_Failed, Cleanup_Delete_Failure_Summary, Cleanup_Delete_Component_Redacted,
			Cleanup_Delete_Configuration_Redacted;

	/**
	 * Data_Purge_Enabled_Not_Specified is listed among the Dump_ names. Grouping inside a
	 * declaration has no meaning at compile or run time, so moving a name between lists changes
	 * nothing as long as it stays declared exactly once.
	 */
	public String Dump_Dir_Not_Specified,
			Data_Purge_Enabled_Not_Specified, Dump_Dir_Not_Absolute,
			Dump_Failed_Unknown_Error, Dump_Failed_Write_Resource_Error,
			Dump_Directory_Creation_Error, Dump_File_Creation_Error,
			Dump_Started, Dump_Project, Dump_Storage_Area, Dump_Completed,
			Dump_Canceled, Dump_Component, Dump_Configurations ;

	/**
	 * This is the only RootServices_ field. A suffix of 10 does not mean fields 1 to 9 exist, and
	 * referring to one that is not declared fails to compile.
	 */
	public String RootServices_10;

	/**
	 * These are two independent fields. Nothing in the class ties RRSException_0 to RRSException_1
	 * or limits the suffixes to these two.
	 */
	public String RRSException_0, RRSException_1;

	/**
	 * A field may share its simple name with a type, as JFS500Exception does here. Wherever a
	 * simple name could mean either a variable or a type, Java chooses the variable. An expression
	 * such as JFS500Exception.x written in this class therefore resolves to this String field, and
	 * a type of that name would need its qualified name there.
	 */
	public String JFS500Exception_Failure_To_Process_Log_Message,
			JFS500Exception, JFS500Exception_Log_Message,
			JFS500Exception_Jena_Tdb, JFS500Exception_Jena_Tdb_Log_Message;

	public String Error_Writing_To_Log;

	/**
	 * Besides baseline names, this list holds Dump_In_Progress and Cleanup_In_Progress, which by
	 * prefix belong with the Dump_ and Cleanup_ lists above. ModuleBaseline_Create_ and
	 * ModuleBaselineCreate_ are distinct prefixes that differ only by one underscore.
	 */
	public String Baseline_Create_Missing_Param,
			Baseline_Bad_Xml_Character, ModuleBaseline_Create_Missing_Param_ID,
			ModuleBaseline_Create_Missing_Param_Module,
			ModuleBaseline_Create_Failed,
			ModuleBaseline_Create_Bad_ID,
			ModuleBaseline_Create_Concurrent_Change,
			ModuleBaseline_Create_Concurrent_Deletion,
			ModuleBaseline_Description_Message, ModuleBaselineCreate_Task_Beginning,
			ModuleBaselineCreate_Task_InProgress,
			ModuleBaselineCreate_Task_Created,
			ProjectBaselineCreate_Task_Beginning,
			ProjectBaselineCreate_Task_InProgress,
			ProjectBaselineCreate_Task_Created,
			ProjectBaseline_Create_Failed, Dump_In_Progress, Cleanup_In_Progress;

	/**
	 * Param_Not_Specified and Operation_Not_Valid carry no class-like prefix and share a statement
	 * only by placement.
	 */
	public String Param_Not_Specified, Operation_Not_Valid;

	/**
	 * Prefix casing differs within this list. OslcLinkTypeNotFound and the OslcLinks_ names use
	 * one casing, while the two OSLCLinkCreationRequires names use another. Java names are
	 * case-sensitive, so writing OSLCLinkTypeNotFound would not compile, and searches for related
	 * fields should ignore case.
	 */
	public String OslcLinkTypeNotFound,
			OSLCLinkCreationRequiresSource,
			OSLCLinkCreationRequiresTarget,
			OslcLinks_CannotSubmitProjectForBacklinkRemoval,
			OslcLinks_CannotCancelBacklinkRemoval;

	/**
	 * FolderHelper_0 and FolderHelper_7 are the only FolderHelper_ fields. The gap between the
	 * suffixes carries no meaning the code can use.
	 */
	public String FolderHelper_0, FolderHelper_7;

	/**
	 * The FolderServiceInternal_ suffixes here are 0, 1 and 5. Further FolderServiceInternal_
	 * fields with word suffixes follow a few statements down.
	 */
	public String FolderServiceInternal_0, FolderServiceInternal_1,
			FolderServiceInternal_5;

	public String FolderServiceUtil_3;

	/**
	 * The FoldersServiceInternal_ prefix differs from FolderServiceInternal_ above by one letter.
	 * FoldersServiceInternal_1 and FolderServiceInternal_1 are two separate fields that can hold
	 * different texts.
	 */
	public String FoldersServiceInternal_1, FoldersServiceInternal_17;

	/**
	 * This and the next two statements declare further FolderServiceInternal_ fields. Each has its
	 * own key, however similar the wording.
	 */
	public String FolderServiceInternal_CannotDeleteInUseAssetFolder;

	public String FolderServiceInternal_CannotDeleteContainsArtifactsInModules;

	public String FolderServiceInternal_CannotDeleteInUseCommonAssetParentFolder;

	public String TouchFolderTimeout;

	public String TableOfContentsOmitted;

	/**
	 * TagCountServiceInternal_1 is the only field with its prefix. A suffix of 1 does not mean a
	 * _0 exists.
	 */
	public String TagCountServiceInternal_1;

	/**
	 * Tags_ and TagServiceInternal_ are unrelated prefixes that share a statement, and
	 * TagServiceInternal_6 is the only field of its prefix.
	 */
	public String Tags_Unable_To_Retrieve_Tag,
			TagServiceInternal_6;

	/**
	 * Each ChangeSetTitle_ name is its own field. Pairs that differ only by a trailing digit are
	 * distinct fields, such as Create_Artifact_In_Folder1 and Create_Artifact_In_Folder2, or
	 * Update_Module and Update_Module2. A caller must name the exact one, since nothing in the
	 * class links a numbered variant to the plain one. The Link_ preference and constraint names
	 * also come in plain and For_Type forms that are separate fields.
	 */
	public String ChangeSetTitle_Delete_Folder,
			ChangeSetTitle_Edit_Artifact, ChangeSetTitle_Create_Artifact_In_Folder1,
			ChangeSetTitle_Create_Artifact_In_Folder2,
			ChangeSetTitle_Move_Folder, ChangeSetTitle_Rename_Folder,
			ChangeSetTitle_Create_Folder,
			ChangeSetTitle_Upload_Artifact_In_Folder,
			ChangeSetTitle_Update_Folder_Contents,
			ChangeSetTitle_Delete_Folder_Contents,
			ChangeSetTitle_Create_Link, ChangeSetTitle_Delete_Link,
			ChangeSetTitle_Edit_Link, ChangeSetTitle_Change_In_Link_Direction,
			ChangeSetTitle_Create_Comment, ChangeSetTitle_Delete_Comment,
			ChangeSetTitle_Edit_Comment,
			ChangeSetTitle_Create_Artifact_In_Module,
			ChangeSetTitle_Create_Type, ChangeSetTitle_Create_Attribute_Type,
			ChangeSetTitle_Create_Attribute_Definition,
			ChangeSetTitle_Create_Artifact_Type, ChangeSetTitle_Delete_Type,
			ChangeSetTitle_Delete_Attribute_Type,
			ChangeSetTitle_Delete_Attribute_Definition,
			ChangeSetTitle_Delete_Artifact_Type,
			ChangeSetTitle_Delete_Link_Type, ChangeSetTitle_Edit_Type,
			ChangeSetTitle_Edit_Attribute_Type,
			ChangeSetTitle_Edit_Attribute_Definition,
			ChangeSetTitle_Edit_Artifact_Type,
			ChangeSetTitle_Create_Link_Preference,
			ChangeSetTitle_Edit_Link_Preference,
			ChangeSetTitle_Edit_Link_Prefernce_For_Type,
			ChangeSetTitle_Delete_Link_Preference,
			ChangeSetTitle_Create_Link_Constraint,
			ChangeSetTitle_Edit_Link_Constraint,
			ChangeSetTitle_Edit_Link_Constraint_For_Type,
			ChangeSetTitle_Delete_Link_Constraint, ChangeSetTitle_Create_View,
			ChangeSetTitle_Edit_View, ChangeSetTitle_Delete_View,
			ChangeSetTitle_Create_Tag, ChangeSetTitle_Tag_Artifact,
			ChangeSetTitle_Edit_Tag, ChangeSetTitle_Delete_Tag,
			ChangeSetTitle_Update_Module, ChangeSetTitle_Update_Module2,
			ChangeSetTitle_Delete_Bookmark, ChangeSetTitle_Acquire_Lock,
			ChangeSetTitle_Remove_Artifact_From_Module,
			ChangeSetTitle_Delete_Artifact,
			ChangeSetTitle_Delete_Unknown_Artifact,
			ChangeSetTitle_Create_Module,
			ChangeSetTitle_Remove_Types_Module_Preferences,
			ChangeSetTitle_Orphan_Folder_Reparent,
			ChangeSetTitle_Create_Module_Assets_Parent,
			ChangeSetTitle_Update_Module_Assets_Parent,
			ChangeSetTitle_Delete_Module_Assets_Parent,
			ChangeSetTitle_Import_Project_Properties,
			ChangeSetTitle_Add_Imported_Artifacts_To_Folders;

	public String Multi_Fetch_Results_Next_Page;

	/**
	 * The suffixes here are 21 to 24 and 27. Because fields are reached by name at compile time,
	 * referring to CALMQueryServiceInternal_25 or _26 fails to compile rather than yielding null.
	 */
	public String CALMQueryServiceInternal_21,
			CALMQueryServiceInternal_22, CALMQueryServiceInternal_23,
			CALMQueryServiceInternal_24,
			CALMQueryServiceInternal_27;

	public String AbstractOSLCContentHandler_Cannot_Post_To_An_OSLC_Service,
			AbstractOSLCContentHandler_Requirement_Content_Is_Not_Valid,
			AbstractOSLCContentHandler_Content_Type_Must_Be,
			AbstractOSLCContentHandler_Artifact_Format_Must_Be,
			AbstractOSLCContentHandler_Artifact_Property_Missing;

	/**
	 * This field is declared apart from the AbstractOSLCContentHandler_ list above, and so is the
	 * next one. The separation makes no difference to how either field is reached.
	 */
	public String AbstractOSLCContentHandler_Collections_can_not_be_part_of_a_Collection;
	
	public String AbstractOSLCContentHandler_UnSupported_Link_Type;



	/**
	 * These are three fields in one statement, each ending in Name. PUT, POST and DEL are part of
	 * the identifiers exactly as written.
	 */
	public String OSLCPUTName, OSLCPOSTName, OSLCDELName;

	/**
	 * Further AdminHome_ fields, AdminHome_ServerAdministration and its Desc partner, are declared
	 * much later in the class, so this list is not the full AdminHome_ set. Many names here come
	 * in pairs where the second adds Desc. Each half is a separate field that must be assigned on
	 * its own.
	 */
	public String AdminHome_ProjectAreas, AdminHome_ProjectAreasDesc,
			AdminHome_Reports, AdminHome_ReportsDesc, AdminHome_Server,
			AdminHome_Server_adm, AdminHome_Templates,
			AdminHome_TemplatesDesc, AdminHome_Users, AdminHome_UsersDesc,
			AdminHome_SuspicionProfiles, AdminHome_SuspicionProfilesDesc,
			AdminHome_Action_CreateProjectArea,
			AdminHome_Action_CreateProjectAreaDesc,
			AdminHome_Action_ManageAllProjectAreas,
			AdminHome_Action_ManageAllProjectAreasDesc,
			AdminHome_Action_ViewProjectAreas,
			AdminHome_Action_ViewProjectAreasDesc,
			AdminHome_Action_ProjectAreaCreateInfocenter,
			AdminHome_Action_ProjectAreaCreateInfocenterDesc;

	/**
	 * These name fields carry no prefix. AppName, AppShortName, ProductName, ProductShortName and
	 * ProductAbbreviation are each independent, so setting one leaves the others unchanged.
	 */
	public String AppContextNotInitialized, AppDescription, AppName,
			AppShortName, ProductName,
			ProductShortName, ProductAbbreviation;

	/**
	 * CALMFilterServiceInternal_ joins a lower-case word to the prefix, unlike the numbered
	 * CALMQueryServiceInternal_ fields above.
	 */
	public String CALMFilterServiceInternal_missingParam,
			CALMFilterServiceInternal_noFilter;

	public String ConfigInitialize, ConfigNotInitialized,
			ConfigBootstrap, ConfigBootstrapError, ConfigTempDirCreated,
			ConfigTempDirCreateError;

	public String Configuration_OAuthLoad,
			Configuration_OAuthInitLoad, Configuration_PropLoad,
			Configuration_PropLoad_Error, Configuration_PropLoad_Msg,
			Configuration_PropLoad_JTS, Configuration_PropLoad_RM;

	/**
	 * Registration and Reload names both refer to RM and JTS contexts. Each combination is its own
	 * field, so ConfigurationReload_RMContext and ConfigurationRegistration_RMContext can differ.
	 */
	public String ConfigurationRegistration_RMContext,
			ConfigurationRegistration_JTSContext,
			ConfigurationRegistration_fileSaved,
			ConfigurationRegistration_updated, ConfigurationReload_JTSContext,
			ConfigurationReload_RMContext, ConfigurationReload_Failed;

	/**
	 * One name in this list is plain Configuration. As with JFS500Exception above, an expression
	 * such as Configuration.x written in this class resolves to this String field before any type
	 * of that name. The list also mixes singular and plural forms, such as
	 * Configuration_Template_Created and Configuration_Templates_Created, which are different
	 * fields.
	 */
	public String Configuration_StorageArea_w_FrontingName_Created,
			Configuration_StorageArea_wo_FrontingName_Created,
			Configuration_StorageArea_Not_Created,
			Configuration_StorageArea_Updated,
			Configuration_StorageArea_Not_Updated,
			Configuration_StorageArea_Found,
			Configuration_StorageArea_Retrieve_Failed,
			Configuration_Run_Setup,
			Configuration_Templates_Created,
			Configuration_Template_Created, Configuration_Publishing_Initialized,
			Configuration_Hostname_Set,
			Configuration_Server_Needs_Restart,
			Configuration_Hostname_Not_Set,
			Configuration_Template_Not_Created,
			Configuration_Templates_Not_Created, Configuration,
			Configuration_Rebuild, Configuration_HostName,
			Configuration_Hostname_Message, Configuration_Rebuild_Message,
			Configuration_Replace_Message, Configuration_Replace, Configuration_Index_Not_Deleted,
			Configuration_StorageArea_Dropped,
			Configuration_StorageArea_Created,
			Configuration_Manifest_Not_Found,
			Configuration_Resources_Created,
			Configuration_Indices_Rebuilt,
			Configuration_Version_Not_Updated,
			Configuration_Error_Rebuilding_Indices,
			Configuration_Resource_Not_Deleted,
			Configuration_Resource_Not_Created,
			Configuration_Properties_JFS_NoRefresh ,
			Configuration_AppID_RM;

	/**
	 * ConfigurationFriendsConfig_Updated has no underscore after Configuration, unlike the other
	 * three names here, so a search for the Configuration_ prefix will not match it.
	 */
	public String ConfigurationFriendsConfig_Updated,
			Configuration_FriendsConfigRdf_Set,
			Configuration_FriendsConfigRdf_NotSet,
			Configuration_No_FriendsConfigRdf;

	
	/**
	 * Set and Not_Set pairs, such as Configuration_Pathname_Set and
	 * Configuration_Pathname_Not_Set, are separate fields. So are the
	 * Configuration_JFS_URL_Property pair, split across the start and end of this list.
	 */
	public String Configuration_JFS_URL_Property_Not_Set,
			Configuration_NoDirectory,
			Configuration_Pathname_Set,Configuration_Pathname_Not_Set,
			Configuration_Version_Not_Created,
			Configuration_RegistrationHandler_Failed,
			Configuration_RegistrationHandler_Set,
			Configuration_RegistrationHandler_FinalizeNotSupported,
			Configuration_RegistrationHandler_ParmError,
			Configuration_JFS_URL_Property_Set,
			Configuration_JFS_RootUrl_Invalid;

	public String Configuration_Functional_User_License_Set,
			Configuration_Functional_User_Already_Licensed,
			Configuration_Functional_User_License_Not_Available,
			Configuration_Functional_User_Not_Available,
			Configuration_Functional_User_Not_Determined,
			Configuration_No_Cache_Affinity_For_Type;

	public String Configuration_JTS_User_License_Not_Available,
			Configuration_JTS_User_Not_Available,
			Configuration_JTS_User_License_Set;

	/**
	 * This field is declared apart from the Configuration_JTS_User_ list just above but is an
	 * ordinary instance field like the others.
	 */
	public String Configuration_JTS_User_License_Unexpected;

	public String LogoutServiceInternal_Logout_Successful;

	/**
	 * ProjectArea_List_Failed_1 and ProjectArea_List_Failed_2 are two fields, not an array, so
	 * code needing both must name each one.
	 */
	public String ProjectArea_IsValid,
			ProjectArea_AddRoles_TransformConfigError,
			ProjectArea_AddRoles_TransformError,
			ProjectArea_Creation_Failed, ProjectArea_Creation_DefaultStreamName, ProjectArea_List_Failed_1,
			ProjectArea_List_Failed_2, ProjectArea_RolesList_Failed,
					ProjectArea_CreationInProjectTemplateContext_Error;

	/**
	 * The ProjectArea_GetCurrentUserInternal_ names all share one prefix but are independent
	 * fields. Only the first name in this list lacks the Internal part.
	 */
	public String ProjectArea_GetCurrentUser_Failed,
	ProjectArea_GetCurrentUserInternal_NotFound,
	ProjectArea_GetCurrentUserInternal_WhoamiStatusCode,
	ProjectArea_GetCurrentUserInternal_WhoamiRequest,
	ProjectArea_GetCurrentUserInternal_WhoamiHeader;

	public String ProjectArea_AddMember_Error_1,
			ProjectArea_AddMember_Error_2, ProjectArea_AddMember_Error_3;

	/**
	 * SavingDocument has no prefix and shares this statement with the SendMailService_ fields only
	 * by placement.
	 */
	public String SavingDocument,
			SendMailService_Posting_Of_Mail_Failed,
			SendMailService_Get_Mailer_Status_Failed,
			SendMailService_Could_Not_Authenticate_To_Mail_Service;

	public String ServerInitialized, UnsupportedImageTypeDownloadLink,
			User_Has_Invalid_License,
			User_Has_Invalid_License_For_Requested_Operation,
			User_License_Check_Failed,
			User_License_Checkout_Failed;

	public String ContainedResourcesUtil_0, ImageX, Initializing;

	public String InternalDomainServiceBase_1,
			InternalDomainServiceBase_2;

	public String Process_Context_Not_Found, Process_Operation_Forbidden;

	/**
	 * The numbered ProjectTemplatePostRequest_ fields are spread over this statement and the next
	 * two, and descriptive ProjectTemplatePostRequest_ names follow later. The suffixes in use are
	 * 2, 3, 8, 9, 10, 15, 16 and 34, so gaps are normal.
	 */
	public String ProjectTemplatePostRequest_10,
					ProjectTemplatePostRequest_15,
					ProjectTemplatePostRequest_2,
					ProjectTemplatePostRequest_3, ProjectTemplatePostRequest_34;

	public String ProjectTemplatePostRequest_8,
			ProjectTemplatePostRequest_9;

	/**
	 * ProjectTemplatesPostRequest_3, with Templates in the plural, is a different field from
	 * ProjectTemplatePostRequest_3 declared two statements up. Both exist and may hold different
	 * texts.
	 */
	public String ProjectTemplatePutRequest_1,
			ProjectTemplatesPostRequest_3, ProjectTemplatePostRequest_16;

	/**
	 * Singular and plural names here, such as Importing_Resource_Failed and
	 * Importing_Resources_Failed, or Update_Stub_Failed and Update_Stubs_Failed, are separate
	 * fields.
	 */
	public String ProjectTemplatePostRequest_Import_Well_Known_Resource_Failed,
			ProjectTemplatePostRequest_Importing_Resource_Failed,
			ProjectTemplatePostRequest_Importing_Resources_Failed,
			ProjectTemplatePostRequest_Create_Stub_Failed,
			ProjectTemplatePostRequest_Update_Stub_Failed,
			ProjectTemplatePostRequest_Resource_Not_Found_In_Template,
			ProjectTemplatePostRequest_Update_Stubs_Failed,
			ProjectTemplatePostRequest_Error_Updating_Content_Links;

	public String ProjectTemplateStatusServiceInternal_0;

	public String ProjectTemplatePostRequest_Unexpected_AttrDef_Default_Value_Type;

	public String ProjectTemplatePostRequest_Invalid_AttrDef_Default_Value_Format;

	/**
	 * The second name repeats the first with _for added. Each is its own field, so assigning one
	 * leaves the other as it was.
	 */
	public String ProjectTemplateGetRequest_could_not_retrieve_metadata_template_file,
			ProjectTemplateGetRequest_could_not_retrieve_metadata_template_file_for,
			ProjectTemplateGetRequest_manifest_not_found_in_template_archive;

	public String ProjectTemplatePostRequest_module_structure_not_found_JTS_exception;

	/**
	 * Each Importing_..._from_template field is separate from the shorter Importing_ fields
	 * declared near the end of the class, such as
	 * ProjectTemplatePostRequest_Importing_attribute_type_. Similar wording does not make them the
	 * same key.
	 */
	public String ProjectTemplatePostRequest_Importing_attribute_types_from_template,
			ProjectTemplatePostRequest_Importing_attribute_definitions_from_template,
			ProjectTemplatePostRequest_Importing_requirement_types_from_template,
			ProjectTemplatePostRequest_Importing_link_types_from_template,
			ProjectTemplatePostRequest_Importing_link_preferences_from_template,
			ProjectTemplatePostRequest_Importing_tags_from_template,
			ProjectTemplatePostRequest_Importing_views_from_template,
			ProjectTemplatePostRequest_Importing_artfifact_templates_from_template;

	public String ProjectTemplatePostRequest_ChangesetTitle;

	public String ProjectTemplatePostRequest_Repeat_UpdateStubs_Error;

	public String ProjectServiceInternalPostRequest_Invalid_Project_Template_ID;

	public String CLMSampleContributionGenericErrorMessage;

	/**
	 * Only the suffixes 23, 48 and 50 exist for QueryServiceInternal_. As elsewhere in the class,
	 * the numbering is sparse.
	 */
	public String QueryServiceInternal_23, QueryServiceInternal_48,
			QueryServiceInternal_50;

	/**
	 * QueryServiceUtil_ mixes numbered names with a descriptive one in the same statement. All
	 * three are independent fields.
	 */
	public String QueryServiceUtil_66, QueryServiceUtil_67,
			QueryServiceUtil_Null_Query_Results;

	public String StoredQueryServiceInternal_1,
			StoredQueryServiceInternal_2;

	/**
	 * StoredQueryModel_ starts at 2. Other StoredQuery prefixes in the nearby statements,
	 * StoredQueryServiceInternal_, StoredQueryParameterModel_ and StoredQueryExecutor_, are
	 * distinct.
	 */
	public String StoredQueryModel_2, StoredQueryModel_3,
			StoredQueryModel_4;

	public String StoredQueryParameterModel_1;

	public String StoredQueryExecutor_1;

	/**
	 * The CommentsService_ names come in Notif and Update pairs for title, body and resource body.
	 * Each half is independent, so changing one does not change its partner.
	 */
	public String CommentsService_IntErr,
			CommentsService_EmailNotifTitle,
			CommentsService_EmailUpdateTitle,
			CommentsService_EmailNotifBody,
			CommentsService_EmailUpdateBody,
			CommentsService_EmailNotifResourceBody,
			CommentsService_EmailUpdateResourceBody,
			CommentsService_CommentModifyWrongReviewState;

	/**
	 * This list holds every SynchServer_ field in the class. The Request_ names cover Migration
	 * and the methods Get, Put, Post, Delete and Head, each a separate field. The Resource_ names
	 * split under ReqPro and Composer segments that match the two SynchServer_Repository_ fields
	 * at the end.
	 */
	public String SynchServer_Server_Not_Started, SynchServer_Server_Terminated,
			SynchServer_Project_Synch_Not_Started,
			SynchServer_Project_Synch_Not_Stopped,
			SynchServer_Connection_Name_Failed,
			SynchServer_Connection_Failed, SynchServer_Request_Failed,
			SynchServer_Composer_User_Not_Exist,
			SynchServer_Composer_User_No_Permission,
			SynchServer_Composer_FunctionalUser_No_Permission,
			SynchServer_Resource_Name_Not_Found,
			SynchServer_Resource_Not_Found, SynchServer_Map_Initialization_Failed,
			SynchServer_General_Error, SynchServer_Message_Prefix,
			SynchServer_Request_Migration, SynchServer_Request_Get, SynchServer_Request_Put,
			SynchServer_Request_Post, SynchServer_Request_Delete, SynchServer_Request_Head,
			SynchServer_Resource_Composer_Project,
			SynchServer_Resource_Composer_Requirement,
			SynchServer_Resource_Composer_AttributeGroup,
			SynchServer_Resource_Composer_Attribute,
			SynchServer_Resource_ReqPro_Project,SynchServer_Resource_ReqPro_TLog,
			SynchServer_Resource_ReqPro_Requirement, SynchServer_Resource_ReqPro_RequirementType,
			SynchServer_Resource_ReqPro_UserDefinedField, SynchServer_Resource_ReqPro_UserDefinedListItem,
			SynchServer_Repository_ReqPro, SynchServer_Repository_Composer;

	public String MoreInfoAtUniqueId;

	public String RevisionServiceInternal_Could_Not_Find_Storage_Location_For_Url,
			RevisionServiceInternal_Could_Not_Retrieve_Storage_Location_For;

	/**
	 * Compact_Rendering_Html_Comments and the next field share a prefix that no other field in the
	 * class uses. They are still declared in separate statements.
	 */
	public String Compact_Rendering_Html_Comments;

	public String Compact_Rendering_Html_Links;

	public String Completed;

	public String Configuration_Template_Verify_License;

	public String ConversionResults;

	public String ConvertingDocument;

	public String ConvertingImages;

	/**
	 * Error_Property_Validation_ has three variants across this and the next two statements,
	 * FromTo, To and Missing, each a separate field.
	 */
	public String Error_Property_Validation_FromTo_Message;

	public String Error_Property_Validation_To_Message;

	public String Error_Property_Validation_Missing_Message;

	/**
	 * The XYX at the end of this name, and of ErrorUpdatingRequirementXYX below, is part of the
	 * identifier as written, so callers must spell it exactly.
	 */
	public String ErrorCreatingRequirementXYX;

	public String ErrorLogUniqueIdEntry;

	public String ErrorUpdatingRequirementXYX;

	/**
	 * No_Type_Resource_In_Model sits with the Types_ fields. Types_ArtifactFormats_PUT_Forbidden
	 * and Types_ArtifactFormats_DELETE_Forbidden are separate fields, one per method named.
	 */
	public String No_Type_Resource_In_Model,
			Types_Invalid_Header_Content_Type,
			Types_ArtifactFormats_PUT_Forbidden,
			Types_ArtifactFormats_DELETE_Forbidden,
			Types_Context_Parameter_Required_For_Types_Feed,
			Types_Cannot_Update_Workflow_Attributes,
			Types_Being_Initialized;

	public String WaitingForConversion;

	public String WellKnownTypeUtilTypes_Error_Writing_MatchingProperty,
			 WellKnownTypeUtilTypes_Add_well_known_types_to_project, WellKnownTypeUtilTypes_Add_well_known_types_to_component;

	public String WordArtNotConverted;

	/**
	 * Messages for WrappedResourceServiceInternal
	 */
	public String 
	WrappedResourceServiceInternal_14,
	WrappedResourceServiceInternal_15,
	WrappedResourceServiceInternal_17,
	WrappedResourceServiceInternal_18,
	WrappedResourceServiceInternal_19,
	WrappedResourceServiceInternal_33,
	WrappedResourceServiceInternal_41,
	WrappedResourceServiceInternal_42,
	WrappedResourceServiceInternal_45,
	WrappedResourceServiceInternal_46,
	WrappedResourceServiceInternal_47,
	WrappedResourceServiceInternal_48;

	/**
	 * WrapperResourceChangeValidator
	 */
	public String WrapperResourceChangeValidator_1, WrapperResourceChangeValidator_OuputStreams_Are_Not_Supported;

	public String Wrong_date_format;

	/**
	 * InternalServiceProviderActivator
	 */
	public String Internal_Service_Provider_Service_Not_Found;

	/**
	 * RRSAppInitializer
	 */

	public String Startup_RRSAppInitializer_Context_Path_Unkown,
			Startup_RRSAppInitializer_Error_ConfigFileNotFound,
			Startup_RRSAppInitializer_Info_LogConfigLoaded,
			Startup_RRSAppInitializer_Info_FriendsConfigLoaded,
			Startup_RRSAppInitializer_Error_FriendsConfigErrorLoading,
			Startup_RRSAppInitializer_Info_ContextProperties_Intro,
			Startup_RRSAppInitializer_Info_ContextProperties_ContextName,
			Startup_RRSAppInitializer_Info_ContextProperties_AppConfigDir,
			Startup_RRSAppInitializer_Info_ContextProperties_AppContextConfigDir,
			Startup_RRSAppInitializer_Info_ContextProperties_AppDataDir,
			Startup_RRSAppInitializer_Info_ContextProperties_BundleDataDir,
			Startup_RRSAppInitializer_Info_ContextProperties_ConfigSearchPathsIntro,
			Startup_RRSAppInitializer_Info_ContextProperties_ConfigSearchPathPrefix,
			Startup_RRSAppInitializer_Error_openingContextFile,
			Startup_RRSAppInitializer_Info_fallingBackToDefaultContextName,
			Startup_RRSAppInitializer_Info_NoContextNameAvailable,
			Startup_RRSAppInitializer_Error_ErrorLoadingFriendsConfigFile,
			Startup_RRSAppInitializer_Error_NoFriendsConfigFound,
			Startup_RRSAppInitializer_Error_NoFriendFound,
			Startup_RRSAppInitializer_Error_NoConsumerKeyFound,
			Startup_RRSAppInitializer_Error_NoConsumerSecretFound,
			Startup_RRSAppInitializer_CouldNotStartServerFriendsConfigProblem;

	/**
	 * Session messages
	 */
	public String Failed_To_Retrieve_User;

	/**
	 * Conversion messages
	 */
	public String FatalErrorsDuringConversionX;

	/**
	 * Generic message for RDM Command
	 */
	public String Command_Not_Complete,
					     Command_Error;


	/**
	 * The DiscoveryServiceInternal_ suffixes here are 0, 1, 2, 3, 5, 6 and 8, while 4 and 7 are
	 * not declared. Code referring to either would fail to compile.
	 */
	public String DiscoveryServiceInternal_0, DiscoveryServiceInternal_1,
			DiscoveryServiceInternal_2, DiscoveryServiceInternal_3,
			DiscoveryServiceInternal_5, DiscoveryServiceInternal_6,
			DiscoveryServiceInternal_8;


	public String SetupWizard_AppTitle, SetupWizard_RRSSetupTitle;


	public String ShapeNotConverted;


	public String CreatingComments;


	public String CreatingImages;


	public String CreatingLinks;


	public String TextSearch_Trim;


	public String Invalid_Href_Value_Javascript;

	public String Glossary_Associated_Term_Info_Missing,
						 Glossary_Term_Lookup_JFS_Query_Error;

	public String GroupShapesNotConverted;


	/**
	 * These two fields differ only in the segment after requiresAuthorization_. The space before
	 * the semicolon has no effect.
	 */
	public String OauthAuthenticationService_requiresAuthorization_ihs_error,
						OauthAuthenticationService_requiresAuthorization_principal_error ;

	public String OLEObjectNotConverted;


	/**
	 * OLEObjectWithIdXNotConverted is a distinct name from OLEObjectNotConverted above, not a
	 * variant chosen through it.
	 */
	public String OLEObjectWithIdXNotConverted;


	public String ValidationFailed;


	public String Xconversion;
	
	/**
	 * From here to ProjectTemplateApplying, each name is declared alone, and many end in an
	 * underscore that is part of the identifier. Dropping that underscore names a different field,
	 * which is not declared.
	 */
	public String ProjectTemplatePostRequest_Could_not_remove_member_role_assign_;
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
	/**
	 * Completed_with_error_ and Completed_with_warning_ on the next line are separate fields.
	 */
	public String ProjectTemplatePostRequest_Completed_with_error_;
	public String ProjectTemplatePostRequest_Completed_with_warning_;
	public String ProjectTemplatePostRequest_Corresponding_wrapper_for_template_;
	/**
	 * A digit inside an identifier, such as the 0 after the prefix here, is just a character of
	 * the name. It does not refer to any of the numbered ProjectTemplatePostRequest_ fields.
	 */
	public String ProjectTemplatePostRequest_0_was_not_updated_stub_resource_;
	public String ProjectTemplatePostRequest_Tag_reference_0_in_original_bookm_;
	public String ProjectTemplatePostRequest_Unexpected_response_while_creating_;
	public String ProjectTemplatePostRequest_Project_template_archive_does_not_c_;
	public String ProjectTemplateApplying;
	
	
	/**
	 * The _0_ inside this name and inside XhtmlLinkReplaceFilter_Link_not_fixed_up_0_in_resourc_
	 * is likewise part of each identifier.
	 */
	public String RRCContentLinkReplaceFilter_RRC_content_link_not_fixed_up_0_;
	public String XhtmlLinkReplaceFilter_Link_not_fixed_up_0_in_resourc_;
	public String ProjectTemplateUtil_Referenced_archive_could_not_be_ret_;
	public String LicenseCheckService_Current_user_could_not_be_retrieved_;
	/**
	 * The two ProjectTemplateArchivePostRequest_ fields use a prefix of their own, distinct from
	 * ProjectTemplatePostRequest_.
	 */
	public String ProjectTemplateArchivePostRequest_There_are_too_many_resources_to_be_;
	public String ProjectTemplateArchivePostRequest_Project_Name_Exists;
	
	public String ProjectTemplatePostRequest_Module_without_folders;
	
	public String ServerHelper_Error_creating_artifact_Could_not_;

	/**
	 * Most OperationsProvider_ names end in Error, but TypeNotFound, ModifyPublicTags and
	 * ModifyContent do not. Each is a separate field whatever its ending.
	 */
	public String OperationsProvider_CreateTypeError,
								OperationsProvider_DeleteTypeError,
								OperationsProvider_ModifyTypeError,
								OperationsProvider_CreateTypeModuleError,
								OperationsProvider_DeleteTypeModuleError,
								OperationsProvider_CreateLinkError,
								OperationsProvider_DeleteLinkError,
								OperationsProvider_ModifyLinkError,
								OperationsProvider_TypeNotFound,
								OperationsProvider_CreateFolderError,
								OperationsProvider_UpdateFolderError,
								OperationsProvider_DeleteFolderError,
								OperationsProvider_RemoveFolderError,
								OperationsProvider_ModifyTeamSecuritySpecificationError,
								OperationsProvider_ModifyPublicTags,
								OperationsProvider_ModifyPublicViewError,
								OperationsProvider_ModifyContent,
								OperationsProvider_ReleaseLockError;

	/**
	 * CSRF_Vulnerability and CSRF_Vulnerability_Request_Log are separate fields.
	 * DirectRequest_Vulnerability and RichClientNotSupported share the statement only by
	 * placement.
	 */
	public String CSRF_Vulnerability,
			CSRF_Vulnerability_Request_Log,
			DirectRequest_Vulnerability,
			RichClientNotSupported;


	/**
	 * ModuleCopy Service
	 */
	public String UpdateModuleError_1, UpdateModuleError_2, UpdateModuleError_3, UpdateModuleError_4;


	public String ModuleDefaultViewWarning_1;

	/**
	 * ModuleCopyCommandStatus_ runs from 1 to 4 here. Named variants follow in the next statement
	 * and on the line after it, and all of them are independent fields.
	 */
	public String ModuleCopyCommandStatus_1,
			ModuleCopyCommandStatus_2, ModuleCopyCommandStatus_3, ModuleCopyCommandStatus_4;
	public String ModuleCopyCommandStatus_Link_Error_Caused_By_Link_Constraints,
			ModuleCopyCommandStatus_Link_Error_Generic;
	public String ModuleCopyTitleWithPrefix;
	/**
	 * This joins the ModuleCopyCommandStatus_ family declared across the statements above. A new
	 * member must avoid every name already used there.
	 */
	public String ModuleCopyCommandStatus_UnknownError;

	/**
	 * Abstract Module Delete service
	 */
	public String 
		AbstractModuleDeleteInitialisingStatus,
		AbstractModuleDeleteResourcesDeletedStatus,
		AbstractModuleDeleteLinkRemovalChangeSetDescription;


	public String DeleteModuleArtifactRunningStatus;
	public String DeleteModuleArtifactCompletedStatus;
	/**
	 * DeleteModuleRetreivingContainedArtifacts must be referenced exactly as spelled here. Its
	 * neighbours in this run are each declared in their own statement.
	 */
	public String DeleteModuleRetreivingContainedArtifacts;
	public String DeleteModuleCompletedStatus;
	
	/**
	 * ModuleBindingCreator
	 */
	public String ModuleBindingCreator_NoFolderDefinedForModuleWarning, 
	                      ModuleBindingCreator_DefaultAssetFolderName;
	
	public String AddAsSiblingBindingUpdateStrategy_IllegalRelativePositionError;
	
	/**
	 * AssetFolderCreator
	 */
	 public String AssetFolderCreator_NoPermissionsForAssetFolderCreationError;

	 /**
	  * This line and the Link Copier fields below are indented with an extra space before public.
	  * Indentation has no effect on the declaration.
	  */
	 public String ModuleAssetsParent_NoPermissionError;
	
	 /**
	  * Link Copier
	  */
	 public String ErrorCreatingLinkBetweenCopiedAndOriginal;
	 public String ErrorValidatingLinkBetweenCopiedAndOriginal;
	 /**
	  * InvalidCopyAndLinkData_LinkType and InvalidCopyAndLinkData_LinkDirection are two separate
	  * fields.
	  */
	 public String InvalidCopyAndLinkData_LinkType;
	 public String InvalidCopyAndLinkData_LinkDirection;
	 
	 /**
	 * FolderPostRequest
	 */
	public String FolderPostRequest_GettingRequirements;
	/**
	 * The DeleteRecursivePostRequest_ and UpdateRecursivePostRequest_ fields follow the
	 * FolderPostRequest javadoc block. A javadoc comment attaches only to the declaration directly
	 * after it, so these lines carry none.
	 */
	public String DeleteRecursivePostRequest_DeletingRequirements;
	public String DeleteRecursivePostRequest_DeletingModules;
	public String DeleteRecursivePostRequest_DeletingFolders;
	public String UpdateRecursivePostRequest_UpdatingRequirements;
	public String DeleteRecursivePostRequest_ErrorDeletingArtifact;

	/*
	 * RepeatExecutor
	 */

	public String RepeatExecutor_TimedOut;


	/**
	 * AbstractWordConverter
	 */
	public String AbstractWordConverter_Drawings,
			AbstractWordConverter_OfficeMath, AbstractWordConverter_OLE,
			AbstractWordConverter_Picture, AbstractWordConverter_PictureRenderingFailed,
			AbstractWordConverter_Shape, AbstractWordConverter_WordArt, 
			AbstractWordConverter_Linked_To_Requirement,
			AbstractWordConverter_ImageTypeUnknown,
			AbstractWordConverter_TableNonRectangularWithNumber,
			AbstractWordConverter_TableNonRectangular,
			AbstractWordConverter_BookmarkEndError;

	public String CommentsUtil_author_inititals_created,
			CommentsUtil_imported_comment_data;

	public String ConvertVisitor_paras_processed7,
			ConvertVisitor_extracted_unsupported_URL;

	public String DocumentConverterPostRequest_Errors_while_coverting_document,
			DocumentConverterPostRequest_Empty_file_uploaded;

	/**
	 * FlatRequirementPersistence_ and ModuleRequirementPersistence_ in the next statement both use
	 * saving_artifacts and status_report suffixes, yet each prefix makes a different field.
	 */
	public String FlatRequirementPersistence_creating_links_comments,
						 FlatRequirementPersistence_saving_artifacts,
						 FlatRequirementPersistence_source,
						 FlatRequirementPersistence_status_report;

	public String ModuleRequirementPersistence_creating_module,
	   					 ModuleRequirementPersistence_saving_artifacts,
	   					 ModuleRequirementPersistence_status_report;

	public String PersistRequirementsTask_commiting,
			PersistRequirementsTask_creating,
			PersistRequirementsTask_loading_config,
			PersistRequirementsTask_persisting,
			PersistRequirementsTask_source_loading,
			PersistRequirementsTask_default_module_name,
			PersistRequirementsTask_changeset_title;


	public String SimpleListLocatorVisitor_paras_processed0;


	public String WordConverter_loading, WordConverter_processing;


	/**
	 * PreviewRequirementsTask_html_anchor_invalid is a different field from
	 * DocumentConverterPostRequest_html_anchor_invalid in the next statement, though the suffix is
	 * the same.
	 */
	public String PreviewRequirementsTask_generating_preview,
			PreviewRequirementsTask_errors_loading_source,
			PreviewRequirementsTask_parsing_source,
			PreviewRequirementsTask_expanding_embedded_links,
			PreviewRequirementsTask_unknown_format,
			PreviewRequirementsTask_html_anchor_invalid,
			PreviewRequirementsTask_error_loading_embed,
			PreviewRequirementsTask_saving_preview,
			PreviewRequirementsTask_task_name,
			PreviewRequirementsTask_invalid_keywordDelimiter,
			PreviewRequirementsTask_BadType_Log;


	/**
	 * Several names in this list end in _name or _exception. Those endings are plain parts of the
	 * identifiers with no meaning to Java.
	 */
	public String DocumentConverterPostRequest_html_anchor_invalid,
			DocumentConverterPostRequest_progress_name,
			DocumentConverterPostRequest_conversion_name,
			DocumentConverterPostRequest_changeset_title,
			DocumentConverterPostRequest_errors_performing_operation,
			DocumentConverterPostRequest_create_link_to_with_label,
			DocumentConverterPostRequest_creating_folder_for_images,
			DocumentConverterPostRequest_error_storing_image,
			DocumentConverterPostRequest_creating_comment,
			DocumentConverterPostRequest_retrieve_name_from_doc,
			DocumentConverterPostRequest_replace_bookmarks_with_links,
			DocumentConverterPostRequest_conversion_error_fatal_name,
			DocumentConverterPostRequest_html_anchor_warning_name,
			DocumentConverterPostRequest_conversion_warning_name,
			DocumentConverterPostRequest_bookmark_spans_table_cells,
			DocumentConverterPostRequest_bookmark_warning_name,
			DocumentConverterPostRequest_validation_failed_name,
			DocumentConverterPostRequest_no_files_exception,
			DocumentConverterPostRequest_request_document_name,
			DocumentConverterPostRequest_request_parameter_unspecified,
			DocumentConverterPostRequest_parameter_has_unknown_value,
			DocumentConverterPostRequest_bad_uri_request_exception,
			DocumentConverterPostRequest_body_content_must_include_one_file_exception;


	/**
	 * About messages
	 */
	public String ServerHasBeenRenamed;
	   					 
	/**
	 * These two names start in lower case. Java allows that for fields, and callers must match the
	 * case exactly.
	 */
	public String converterURLdesc,
						 helpURLdesc;
	
	/**
	 * LockService
	 */
	public String LockService_LockNotFound;
	
	/**
	 * LinkPreferencesPutRequest
	 */
	public String LinkPreferencesPutRequest_1;
	
	/**
	 * LinkConstraintsResource
	 */
	public String LinkConstraintsPostRequest_1;
	/**
	 * LinkConstraintsPostRequest_1 and LinkConstraintsPutRequest_1 differ only in Post and Put,
	 * and each is its own field.
	 */
	public String LinkConstraintsPutRequest_1;
	
	/**
	 * ProjectServiceInternal
	 */
	public String ProjectServiceInternal_1, ProjectServiceInternal_2, ProjectServiceInternal_3, ProjectServiceInternal_6;
	
	/**
	 * ArtifactCopyCommand
	 */
	public String ArtifactCopyStartedStatus;
	
	public String ArtifactCopyCompleteStatus;
	
	public String ArtifactCopyErrorStatus;

	/**
	 * RequirementFactory
	 */
	public String RequirementFactory_UnableToDeriveConfigurationForComponent;
	
	/**
	 * TypeSystemCopyService
	 */
	public String TypeSystemCopyService_ArtifactTypes;
	
	/**
	 * Each TypeSystemCopyService_ field is declared in its own statement. The order of
	 * declarations has no effect on values or on how callers reach them.
	 */
	public String TypeSystemCopyService_ArtifactAttributes;
	
	public String TypeSystemCopyService_AttributeDataTypes;
	
	public String TypeSystemCopyService_LinkTypes;
	
	public String TypeSystemCopyService_LinkConstraints;
	
	/**
	 * This is a separate field from TypeSystemCopyService_LinkConstraints two statements above,
	 * not a value stored inside it.
	 */
	public String TypeSystemCopyService_LinkConstraints_ANY_Value;
	
	public String TypeSystemCopyService_Warnings;
	
	public String TypeSystemCopyService_NewTypeAdded;
	
	public String TypeSystemCopyService_Name;
	
	public String TypeSystemCopyService_TypeExists;
	
	public String TypeSystemCopyService_NewLinkConstraintRules;
	
	/**
	 * The LC_ names here and in the next two statements, SourceArtifactType, TargetArtifactType
	 * and LinkType, are three independent fields.
	 */
	public String TypeSystemCopyService_LC_SourceArtifactType;
	
	public String TypeSystemCopyService_LC_TargetArtifactType;
	
	public String TypeSystemCopyService_LC_LinkType;
	
	public String TypeSystemCopyService_ReviewPropertyChanges;
	
	public String TypeSystemCopyService_DataLoss;
	
	public String TypeSystemCopyService_ProjectNameDescription;
	
	public String TypeSystemCopyService_None;
	
	/**
	 * The Warning names MultiVal, Range, AddMin, AddMax, RemoveMin, RemoveMax and ValueType,
	 * running down to TypeSystemCopyService_ValueTypeWarning, are all separate fields.
	 */
	public String TypeSystemCopyService_MultiValWarning;
	
	public String TypeSystemCopyService_RangeWarning;
	
	public String TypeSystemCopyService_AddMinWarning;
	
	public String TypeSystemCopyService_AddMaxWarning;
	
	public String TypeSystemCopyService_RemoveMinWarning;
	
	public String TypeSystemCopyService_RemoveMaxWarning;
	
	public String TypeSystemCopyService_ValueTypeWarning;
	
	public String TypeSystemCopyService_Incompatible_CustomURI_Mapping;

	public String TypeSystemCopyService_Configuration_Not_Found;
	
	/**
	 * AdminHome
	 */
	
	public String AdminHome_ServerAdministration,
						 AdminHome_ServerAdministrationDesc;
	
	/**
	 * The four RRSCommandStatus_ fields end in _name. That ending is part of each identifier.
	 */
	public String RRSCommandStatus_initialized_name, RRSCommandStatus_queued_name, RRSCommandStatus_running_name, RRSCommandStatus_complete_name;
	
	/**
	 * InternalTaskManager
	 */
	public String InternalTaskManager_UnexpectedException, InternalTaskManager_InternalInterruptException;
	
	/**
	 * TypeSystemCache
	 */
	public String TypeSystemCache_CreateFailed;
	public String TypeSystemCache_UpdateFailed;
	public String TypeSystemCache_RetrieveFailed;

	/**
	 * History service messages 
	 */
	public String History_CannotCalculateDifference;
	
	/**
	 * History change log messages
	 */
	public String History_ChangeLog_Error_AddingToFeed,
	                     History_ChangeLog_GetFeed_Error,
	                     History_ChangeLog_TaskCompletion_Error,
	                     History_ChangeLog_MigrationTaskCompletion_Error,
	                     History_ChangeLog_SaveFeedLogOnDisk_Error,
	                     History_ChangeLog_SetFeed_Warning,
	                     History_ChangeLog_Detail_Retrieve_Warning,
	                     History_ChangeLog_Detail_Cloned_Source_Folder_Title;
	
	/**
	 * Deliver service
	 */
	public String Deliver_Service_Title,
						 Deliver_Service_Format;
	
	/**
	 * These LockService_ names join LockService_LockNotFound, declared earlier beside the
	 * converter URL fields. They share one prefix but live in two statements.
	 */
	public String LockService_unknownId, LockService_unknownTitle, LockService_unknownUser, LockService_userWlockResourceXYonZ;

	/**
	 * FolderService_ is a third folder prefix beside FolderServiceInternal_ and
	 * FoldersServiceInternal_. FollowingProblemsOccured and FollowingProblemsAlsoOccured are two
	 * fields.
	 */
	public String FolderService_FollowingProblemsAlsoOccured, FolderService_FollowingProblemsOccured, FolderService_OneOrMoreArtifactsNotReassignedTeamArea;

	/**
	 * Http Status Code messages
	 */
	/**
	 * Used to indicate a system error that doesn't match the messages below
	 */
	public String HttpStatusCode_Error,
	/**
	 * 400 - Bad Request
	 */
	HttpStatusCode_400,
	/**
	 * 401 - Unauthorized, authentication required
	 */
	HttpStatusCode_401,
	/**
	 * 403 - Forbidden
	 */
	HttpStatusCode_403,
	/**
	 * 404 - Not Found
	 */
	HttpStatusCode_404,
	/**
	 * 405 - Method Not Allowed
	 */
	HttpStatusCode_405,
	/**
	 * 406 - Not Acceptable
	 */
	HttpStatusCode_406,
	/**
	 * 409 - Conflict
	 */
	HttpStatusCode_409,
	/**
	 * 410 - Gone
	 */
	HttpStatusCode_410,
	/**
	 * 412 - Precondition Failed
	 */
	HttpStatusCode_412,
	/**
	 * 415 - Unsupported Media Type
	 */
	HttpStatusCode_415,
	/**
	 * 500 - Server Error
	 */
	HttpStatusCode_500,
	/**
	 * 501 - Not Implemented
	 */
	HttpStatusCode_501,
	/**
	 * 503 - Service Not Available
	 */
	HttpStatusCode_503;

	/**
	 * RepositoryAccessManager
	 */
	
	public String RepositoryAccessManager_INDETERMINED,
			RepositoryAccessManager_INITIALIZING,
			RepositoryAccessManager_INVALID_CONFIGURATION,
			RepositoryAccessManager_OPEN_FOR_BUSINESS,
			RepositoryAccessManager_REQUIRES_CONFIGURATION,
			RepositoryAccessManager_REQUIRES_MIGRATION,
			RepositoryAccessManager_SERVER_RENAME_IN_PROGRESS,
			RepositoryAccessManager_UNREGISTERED;
	
	/**
	 * ViewScheduler
	 */
	
	public String ViewScheduler_1, 
						 ViewScheduler_2,
						 ViewScheduler_3;
	
	/**
	 * ViewServiceInternal
	 */
	public String View_Service_Unavailable_Busy;
	
	/**
	 * Activator
	 */
	
	public String Activator_0, Activator_1, Activator_10, Activator_2, Activator_3, Activator_4, Activator_5, Activator_6, Activator_7, Activator_8, Activator_9;


	/**
	 * DebugService
	 */
	public String DebugService_0, DebugService_1;
	
	/**
	 * RRSRestServiceBase
	 */
	
	public String RRSRestServiceBase_ServerRename11, RRSRestServiceBase_ServerRename12;

	/**
	 * PatchService
	 */
	public String PatchService_0, PatchService_1, PatchService_2, PatchService_3, PatchService_4, PatchService_5, PatchService_6, PatchService_7, PatchService_8, PatchService_9, PatchService_10, PatchService_11, PatchService_12, PatchService_13, PatchService_14, PatchService_15;
	
	/**
	 * ArtifactTypeEventHandler
	 */
	public String ArtifactTypeEventHandler_1;

	/**
	 * FullObjectFetchTransformer
	 */
	public String FullObjectFetchTransformer_deletedArtifactPropagatedCause;
	
	/**
	 * RelativePlacementStrategyHelper
	 */
	public String RelativePlacementStrategyHelper_1;
	
	
	/**
	 * Event Receiver Service
	 */
	public String VvcEventReceiverService_CreateChangeEvent;

	
	/**
	 * VvcClient
	 */
	public String VvcClient_ApplicationNotFound;
	/**
	 * VvcClient_ArtifactNotFoundInGC joins VvcClient_ApplicationNotFound on the line before under
	 * one prefix but in its own statement.
	 */
	public String VvcClient_ArtifactNotFoundInGC;
	
	/**
	 * Oslc Config Client messages
	 */
	
	public String OslcLocalConfigServiceProviderTitle,
	OslcCmCatalogTitle,
	OslcCmCatalogDescription,
	OslcCmComponentPickerLabel,
	OslcCmConfigurationPickerLabel;
	
	/**
	 * ChangeSet in tracked resoruces
	 */
	
	public String Changeset_Description;
	
	/**
	 * Variant Management messages
	 */
	public String ConfigurationNotFound;
	
	/**
	 * Link Constraint Validator
	 */
	public String Error_Invalid_Link_Request_Not_In_Schema;
	/**
	 * Together with the Error_Invalid_Link_Request_Not_In_Schema field just above, these form five
	 * Error_Invalid_Link_ fields, each declared alone.
	 */
	public String Error_Invalid_Link_Request_For_Type_Not_In_Schema;
	public String Error_Invalid_Link_Request_Due_To_Constraints;
	public String Error_Invalid_Link_Modify_Request_Not_In_Schema;
	public String Error_Invalid_Link_Request_Failed_To_Validate;

	
	/**
	 * PJT Workflow Service
	 */
	public String Planning_WorkflowService_4;
	
	public String Planning_WorkflowService_5;
	
	public String State_Attribute_Definition_Name;
	
	/**
	 * OSLC Content Handler
	 */
	public String OSLCContentHandler_Invalid_Project,
			OSLCContentHandler_Invalid_Component;

	/**
	 * VersionedShapesHandler_ and the VersionedShapes_ prefix on the next line are different
	 * prefixes, and VersionedResources_ below is different again.
	 */
	public String VersionedShapesHandler_Invalid_Project;
	public String VersionedShapes_CannotRetrieveResourceModel,
			VersionedShapes_UnsupportedTypeResource;

	public String OSLCContentHandler_Invalid_Configuration;
	
	public String VersionedResources_Request4NonArtifact;
	public String VersionedResources_CannotRetrieveResourceModel;
	public String VersionedResources_BindingWithoutCore;
	
	
	public String TRS_CannotRunMultipleRebasesSimultaneously;
	public String TRS_InaccessibleBecauseOfRebase;
	
	public String InternalHttpExecutionContext_ConfigurationNotGC;
	
	public String Component_ValidationTitleTooLong;
	public String Component_ValidationDescriptionTooLong;

	public String MissinguserMimeTypeForPublicAPI;
	public String MissingDescriptorURIForPublicAPI;

    /**
     * These three lines are indented with spaces while most of the class uses tabs. Whitespace
     * does not change the declarations.
     */
    public String Signature_CommentMustBeProvided;
    public String Signature_ReasonMustBeProvided;
    public String Signature_InvalidReason;
	
	/**
	 * Audit Log for Admin "Verbs"
	 */
	public String AuditAdminArchivedLinksGet;
	/**
	 * Each AuditAdmin field stands alone in its own statement. Adding one means a new line and a
	 * name not used anywhere else in the class.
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
	public String AuditAdminEraseAllTRSStorages;
	public String AuditAdminConfigureTRSStorage;
	public String AuditAdminGetTRS;

	/**
	 * ConfigurationNameTooLong has no underscore after Configuration, so a search for the
	 * Configuration_ prefix will not find it.
	 */
	public String ConfigurationNameTooLong;
	
	/**
	 * RootFolderUtil_Add_root_folder_to_project
	 */
	public String RootFolderUtil_Add_root_folder_to_project;
	
	/**
	 * RogueQueryMonitor
	 */
	public String  RogueQueryMonitorStarted,
						  RogueQueryMonitorDisabled,
						  RogueQueryMonitorQueryDetected,
						  RogueQueryMonitorQueryFinished,
						  RogueQueryMonitorCheckError,
						  RogueQueryMonitorScheduleError,
						  RogueQueryMonitorScheduleStop;
	
	public String AddChangeSetToGCNotAllowed;
	
	public String FullTextIndexQueueFull;
	
	/**
	 * Binding Copier
	 */
	public String BindingCopierErrorUpdatingHyperTextLink;
	
	/**
	 * Counters
	 */

	public String loadingCacheCounterDescription,
	asyncTasksCounterDescription,
	glossarySearchCounterDescription,
	viewQueryCounterDescription,
	viewTransformFullObjectFetchCounterDescription,
	viewBuildQueryCounterDescription,
	viewTransormCounterDescription,
	viewOverallCounterDescription,
	viewDuplicateQueryCounterDescription,
	viewInlineCounterDescription,
	viewPersistedCounterDescription,
	viewServerQueryServiceCounterDescription,
	viewProcessQueryResultCounterDescription,
	viewFullTextSearchCounterDescription,
	storage06FetchItemStateCounterDescription,
	storage06FetchItemStatesCounterDescription,
	storage06FetchItemCounterDescription,
	storage06FetchItemsCounterDescription,
	storage06PrimaryTextRetrieveCounterDescription,
	storage06DiagramRetrieveCounterDescription,
	storage06SaveItemCounterDescription,
	storage06DeleteItemCounterDescription,
	storage06ConvertPojoToModelItemCounterDescription,
	storage06ConvertModelItemToPojoCounterDescription,
	storage06ItemLargeAttributeRetrieveCounterDescription,
	artifactCopyCreateBacklinksGenerateCounterDescription,
	artifactCopyCreateBacklinksCLMLinksCounterDescription,
	artifactCopyCreateBacklinksWaitingForIndexerCounterDescription,
	artifactCopyCreateBacklinksQueryCLMLinksCounterDescription,
	fullTextQueryLuceneCounterDescription,
	fullTextQueryBindingToResultsCounterDescription,
	fullTextQueryScopingQueryToModuleCounterDescription,
	fullTextQueryScopingQueryToCollectionCounterDescription,
	reqifImportTypesCounterDescription,
	reqifImportLinkPrefsCounterDescription,
	reqifImportFoldersCounterDescription,
	reqifImportResourcesCounterDescription,
	reqifImportViewsAndTagsCounterDescription,
	reqIFIdentifierUpdateRejected,
	auditHistoryGenerateHistoryCounterDescription,
	auditHistoryFetchNeighborsCounterDescription,
	auditHistoryVersionHistoryCounterDescription,
	auditHistoryInterimStatesCounterDescription,
	auditHistoryDiffTwoVersionsCounterDescription,
	auditHistorySummaryCounterDescription,
	auditHistoryFullCounterDescription,
	auditHistoryFetchHistoryCounterDescription,
	auditHistoryLoadDetailsCounterDescription,
	auditHistoryCountComment,
	auditHistoryCountsComment,
	noTRSResourcesToRepair,
	trsResourcesNotRepaired,
	trsEventsNotPublished;
}
