/*
 * Provides localized message text for the repository tools. It declares a long list of public
 * String fields, grouped by name prefix, and one static lookup method over a ResourceBundle. The
 * bundle is loaded once, when the class is initialized, from the base name in BUNDLE_NAME.
 * getString reads that bundle directly by key. When a key has no entry, getString returns the key
 * wrapped in '!', so callers get a visible marker instead of an exception.
 */
package com.ibm.rdm.repotools.nls;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * Hides every compiler warning raised anywhere in the class body, so warnings introduced while
 * editing this class will not be reported either.
 */
@SuppressWarnings("all")
public class Messages extends NLS {
	/**
	 * Base name passed to ResourceBundle.getBundle. The loader resolves it against the package
	 * path com/ibm/rdm/repotools/nls and looks for resources named messages, such as
	 * messages.properties, with locale-suffixed variants tried first. As a public static final
	 * String constant, it is inlined into any other class that reads it. If you change it,
	 * recompile those readers. Reading it from elsewhere does not trigger this class's
	 * initialization, so it does not load the bundle.
	 */
	public static final String BUNDLE_NAME = "com.ibm.rdm.repotools.nls.messages";
	/**
	 * These are public, non-final instance fields, one per name. They are independent of
	 * getString, which looks text up by the key string it is given. A new message is only
	 * reachable through getString once the properties bundle has an entry with that exact key.
	 */
	public String VVCMigration_RetrievedResources;
	public String VVCMigration_CommandSuccess;
	public String Comments_migration_failed;
	public String Comments_migration_started;
	public String Comments_migration_completed;
	public String VVCComments_ProcessingComplete;
	public String VVCComments_ProcessingStarted;
	public String VVCComments_TotalUpdated;
	public String VVCComments_ProcessingProject;
	public String VVCComments_CommentsFeedExists;
	public String VVCComments_CommentsFeedDoesNotExist;
	public String VVCComments_QueryReviewComments;
	public String VVCComments_QueryReviewCommentsCompleted;
	public String VVCComments_QueryReviewCommentsCount;
	public String VVCComments_QueryCommentNumbers;
	public String VVCComments_QueryCommentNumbersProgress;
	public String VVCComments_QueryCommentNumbersCompleted;
	public String VVCComments_DeletingCommentsFeedStorageArea;

	/**
	 * The group sharing the FolderComponentRepair_ prefix. Like every field here, each name is a
	 * separate member. Renaming one breaks any code that refers to it by name, but it leaves
	 * bundle lookups through getString unchanged.
	 */
	public String FolderComponentRepair_Skipped;
	public String FolderComponentRepair_migration_failed;
	public String FolderComponentRepair_ProcessingComplete;
	public String FolderComponentRepair_ProcessingStarted;
	public String FolderComponentRepair_unabletoreadqueries;
	public String FolderComponentRepair_unrecognizeddatabase;
	public String FolderComponentRepair_hostnamelookupfailed;
	public String FolderComponentRepair_TotalFolderCount;
	public String FolderComponentRepair_TotalCount;
	public String FolderComponentRepair_repairmode;
	public String FolderComponentRepair_analyzemode;
	public String FolderComponentRepair_verbose;
	public String FolderComponentRepair_BeginningRepairs;
	public String FolderComponentRepair_RepairedSoFar;
	public String FolderComponentRepair_FetchedSoFar;
	public String FolderComponentRepair_RepairsComplete;
	public String FolderComponentRepair_UpdateError;
	public String FolderComponentRepair_FetchError;
	public String FolderComponentRepair_RepairDetail;
	public String FolderComponentRepair_RenamedSQLServer;
	public String FolderComponentRepair_SQLQuery;
	public String FolderComponentRepair_SQLQuery_AfterRewrite;
	
	/**
	 * The group sharing the ModuleStructureTriplesRepair_ prefix. It follows the same rules as the
	 * fields above: declaring a field here does not, by itself, add an entry to the bundle.
	 */
	public String ModuleStructureTriplesRepair_ProcessingStarted;
	public String ModuleStructureTriplesRepair_ProcessingComplete;
	public String ModuleStructureTriplesRepair_repairmode;
	public String ModuleStructureTriplesRepair_analyzemode;
	public String ModuleStructureTriplesRepair_verbose;
	public String ModuleStructureTriplesRepair_command_failed;
	public String ModuleStructureTriplesRepair_FetchError;
	public String ModuleStructureTriplesRepair_UpdateError;
	public String ModuleStructureTriplesRepair_SubstituteError;
	public String ModuleStructureTriplesRepair_NothingToRepair;
	public String ModuleStructureTriplesRepair_IndexerStarted;
	public String ModuleStructureTriplesRepair_FoundVersions;
	public String ModuleStructureTriplesRepair_Sparql;
	public String ModuleStructureTriplesRepair_FoundModules;
	public String ModuleStructureTriplesRepair_FindingStructures;
	public String ModuleStructureTriplesRepair_AboutToUpdateRepair;
	public String ModuleStructureTriplesRepair_AboutToUpdateAnalyze;
	public String ModuleStructureTriplesRepair_IsDeleted;
	public String ModuleStructureTriplesRepair_06;
		
	
	/**
	 * Lower-case names start here. Field names and bundle keys are both case-sensitive, so a key
	 * that differs only in case from an existing entry is a different key. getString would report
	 * it as missing with the '!' marker.
	 */
	public String action_x_y;
	public String adding_enum_x;
	public String adding_friends;
	public String admin_pass_x;
	public String admin_x;
	public String cant_find;
	public String cant_find_2;
	public String cant_find_service_x;
	public String collecting_resources;
	public String collection_time;
	public String contacting_x_y_skipped_z;
	public String contacting_x_y_users_z;
	public String could_not_find_friend_x;
	public String could_not_path_x;
	public String creating_link_x_resource_y;
	public String deleting_link_x_resource_y;
	public String do_you_want_x;
	public String error_decode;
	public String error_encode;
	public String error_migrated;
	public String error_occured;
	public String error_occured_x;
	public String error_running_migration;
	public String escaped_value;
	public String finished_x_y;
	public String found_existing_x;
	public String found_x;
	public String found_x_links;
	public String found_x_y;
	public String found_x_y_updated;
	public String friends_doesnotexist_x;
	public String friends_error;
	public String friends_migrated;
	public String friends_not_specified;
	public String friendsconfig_not_specified;
	public String friendsconfig_only_friend_x;
	public String invalid_x_y;
	public String jazz_perm_required;
	public String jdbc_password;
	public String jdbc_url;
	public String jtsservice_x;
	public String link_x_consumer_updated_x_y;
	public String link_x_details_updated_x_y;
	public String link_x_services_updated_x_y;
	public String link_x_not_needed;
	public String links_not_updated;
	public String migratin_friend_x_y_z;
	public String migrating_friends_x;
	public String migrating_path_x;
	public String migrating_x_y;
	public String original_location;
	public String path_x_y;
	public String processing_link;
	public String progress_x_y_;
	public String project_x;
	public String remote_links_x_y;
	public String remove_x_value_y;
	public String remove_x_y;
	public String removed_x_value_y_unsed;
	public String removing_x;
	public String repotools_log_notfound;
	public String rmservice_x;
	public String server_mig_failed;
	public String set_x_y;
	public String setting;
	public String some_skipped;
	public String starting;
	public String starting_migration;
	public String starting_rm;
	public String sucess;
	public String sucess_all_links;
	public String sucess_all_updated;
	public String sucess_no_links;
	public String target_no_friend;
	public String teams_updated;
	public String teamserver_updated;
	public String update_resource;
	public String update_storage;
	public String update_template;
	public String update_process_template;
	public String updating_x_changing_x_y;
	public String updating_x_context_x_y;
	public String updating_x_noprocess_x;
	public String updating_x_process_x_y;
	public String updating_x_resources_for_y;
	public String updating_x_y;
	public String updating_x_y_z_aa;
	public String notAvailable;
	public String errorSyncingArtifactFormatAttributeTypeEntries;
	public String errorSyncingArtifactFormatsAttributeTypeEntries;
	public String value_must_be_specified;
	public String y;
	public String yes;
	public String yes_2;
	public String ValidatingRRCConfigurationFiles;
	public String FrontingPropertiesDoesNotExist;
	public String ComposerWebPropertiesDoesNotExist;
	public String JTSURLMustBePresentInFrontingPropertiesFile;
	public String FrontsideURLMustBePresentInFrontingPropertiesFile;
	public String FrontsideURLMalformed;
	public String ValidatingFriendsConfigurationFiles;
	public String BackingUpFrontingProperties;
	public String UpdatingFrontingPropertiesFile;
	public String FrontingPropertiesIsCurrent;
	public String UpdatedFrontingProperties;
	public String ErrorOccurredUpdatingRootServicesLocation;
	public String ErrorOccurredUpdatingFriendsConfigurationFile;
	public String InvalidJTSHomeDirs;
	public String CopyingFriendsConfigPropertiesFile;
	public String EndCopyingFriendsConfigPropertiesFile;
	public String MustHaveOneFriendEntry;
	public String MustNotBeRegisteredApplication;
	public String OneAuthDomainError;
	public String JTSURLMustMatch;
	public String RootServicesLocationError;
	public String AtleastOneFriendEntry;
	public String TwoAuthDomainError;
	public String AuthDomainError;
	public String OneRegisteredAppError;
	public String FriendsConfigurationFileDoesNotExist;
	public String ErrorProcessingFriendsConfigurationFile;
	public String UpdatingFriendsConfigurationFile;
	public String NotMergingJTSConfigurationFiles;
	public String JTSURLMustBeSpecified;
	public String JTSURLMustNotBeEmpty;
	public String JTSURLMustBeSpecifiedWhenJTSDirMounted;
	public String RMVersionCouldNotBeDetermined;
	public String CouldNotFindFile;
	public String can_not_secure_prompt;
	public String CopyUtil_1;
	public String FriendsConfigMigrationHandler_ErrorOccursRetrievingFriendsFromDB;
	public String ListRMAppID_Could_not_locate_friend_for_X;
	public String ListRMAppID_rm_app_id_is_X;
	public String PressEnterToContinue;
	public String RMUpdateConfigurationFiles_11;
	public String RMUpdateConfigurationFiles_12;
	public String RMUpdateConfigurationFiles_15;
	public String RMUpdateConfigurationFiles_16;
	public String RMUpdateConfigurationFiles_17;
	public String RMUpdateConfigurationFiles_18;
	public String RMUpdateConfigurationFiles_34;
	public String RMUpdateConfigurationFiles_35;
	public String RMUpdateConfigurationFiles_37;
	public String RMUpdateConfigurationFiles_39;
	public String RMUpdateConfigurationFiles_40;
	public String RMUpdateConfigurationFiles_46;
	public String RMUpdateConfigurationFiles_49;
	public String RMUpdateConfigurationFiles_51;
	public String RMUpdateConfigurationFiles_52;
	public String RMUpdateConfigurationFiles_54;
	public String RMUpdateConfigurationFiles_56;
	public String RMUpdateConfigurationFiles_57;
	public String RMUpdateConfigurationFiles_60;
	public String RMUpdateConfigurationFiles_61;
	public String RMUpdateConfigurationFiles_62;
	public String RMUpdateConfigurationFiles_63;
	public String RMUpdateConfigurationFiles_65;
	public String RMUpdateConfigurationFiles_66;
	public String RMUpdateConfigurationFiles_67;
	public String RMUpdateConfigurationFiles_68;
	public String RMUpdateConfigurationFiles_71;
	public String RMUpdateConfigurationFiles_72;
	public String RMUpdateConfigurationFiles_73;
	public String RMUpdateConfigurationFiles_74;
	public String Upgrade_admin;
	public String Upgrade_admin_password;
	public String Upgrade_admin_userId;
	/**
	 * Upgrade_C and Upgrade_c are two distinct fields because Java identifiers are case-sensitive.
	 * The same is true of Upgrade_S and Upgrade_s, and of any bundle keys that differ only in
	 * case.
	 */
	public String Upgrade_C;
	public String Upgrade_Command;
	public String Upgrade_c;
	public String Upgrade_check_server_online;
	public String Upgrade_config_merged;
	public String Upgrade_correct;
	public String Upgrade_could_not_find_appid;
	public String Upgrade_could_not_find_file_X;
	public String Upgrade_could_not_locate_repotools_X;
	public String Upgrade_detecting_versions;
	public String Upgrade_Directory_X;
	public String Upgrade_e;
	public String Upgrade_editor_opening;
	public String Upgrade_ensure_servers_online;
	public String Upgrade_enter_app_id;
	public String Upgrade_enter_public_url;
	public String Upgrade_enter_to_continue;
	public String Upgrade_enter_value;
	public String Upgrade_Enter_e_execute;
	public String Upgrade_indent;
	public String Upgrade_invalid_response;
	public String Upgrade_invalid_responses;
	public String Upgrade_n;
	public String Upgrade_not_running;
	public String Upgrade_Open_before_conitnue;
	public String Upgrade_rm_pub_url;
	public String Upgrade_running;
	public String Upgrade_s;
	public String Upgrade_S;
	public String Upgrade_save_when_done;
	public String Upgrade_server_is_X;
	public String Upgrade_step_X_not_success;
	public String Upgrade_update_auto_open;
	public String Upgrade_update_rm_back_links;
	public String Upgrade_verify_db_props;
	public String Upgrade_verify_pub_url;
	public String Upgrade_X_is_not_dir;
	public String Upgrade_y;
	public String UpgradeCommand_11;
	public String UpgradeCommand_7;
	public String UpgradeCommand_9;
	public Object UpdateBackLinks_0;
	
	public String UpdateBackLinks_7;
	public String UpdateBackLinks_16;
	public String UpdateBackLinks_17;
	public String UpdateLinkDescription;
	public String UpdateReferencesLinkType;
	
	public String MigrationVersion;
	public String ProjectToProjectLinks;
	public String PublishInitialization;
	
	public String LinkPreferences;
	public String NoLinkPreferences;
	public String MissingLinkPreferences;
	public String SuspectProfiles;
	public String ChangeProperty;
	public String ModuleBaselines;
	
	/**
	 * Leading and repeated underscores are legal in Java identifiers. These names must be used
	 * exactly as written, including the number of underscores, wherever they are referenced.
	 */
	public String _____s_sorted;
	public String ____updated_stream_in__s___s_mappings_per_second_or__sms_per_mapping_;
	public String ___created_baseline;
	public String ___created_resource_delta;
	public String ___created_uri_delta;
	public String ___deleted;
	public String ___done;
	public String ___done_creating_resources;
	public String ___found__s_comment_number_resources;
	public String ___found__s_formal_reviews;
	public String ___found__s_formal_reviews_in_project;
	public String ___found__s_informal_reviews_in_project;
	public String error_found_retrieving_review;
	public String error_retrieving_review;
	public String ___sorted;
	public String ___sorted__s_uris;
	public String _Module_baseline____s_____s____s;
	public String _No_baseline_;
	public String _Review___s_;
	public String ChangeSet_for__s_s;
	public String ChangeSet_for_active_resources_;
	public String Could_not_find_modified_time__WARNING__Using_current_time_as_modified_time_of_baseline__;
	public String Creating_changeset___s_;
	public String Creating_CM_Baseline___s______s____;
	public String Creating_CM_Review_Stream___s______s____;
	public String Creating_mappings___;
	public String Creating_new_version_resources___;
	public String Creating_resource_delta___;
	public String Creating_uri_delta___;
	public String Current_data_in_default_configuration;
	public String Deleting_migrated_baselines___;
	public String done;
	public String Finding_latest_modified_time_within_module_baseline__s___;
	public String Found__s_baselines;
	public String Found__s_projects;
	public String Found__s_resources_at_point_in_time___s;
	public String Found__s_resources_in_baseline___s_;
	public String Found__s_URIs;
	public String Gathering_comment_number_resources___;
	public String Gathering_revision_metadata___;
	public String Gathering_revisions_for_module_baseline___s__at_time___s_;
	public String Gathering_revisions_for_review___s__at_time___s_;
	public String Got_point_in_time_info__parsing___;
	public String Last_modified_time_is__s_for__s;
	public String Migrating__s_review_resources;
	public String Review_resource_was_deleted;
	public String Review_resource_cannot_be_retrieved;
	public String Artifact_was_deleted;
	public String Migrating__s_artifacts_workflow;
	public String Migration_to_configurations_already_performed_no_work_necessary;
	public String Not_creating__s_versions_which_are_currently_active_in_head__Creating__s_versions___;
	public String Processing_project__s;
	public String Querying_for_formal_reviews_that_need_CM_baselines___;
	public String Reading_revision_data___;
	public String Retrieving_all_active_resource_URIs_from__s;
	public String Retrieving_baseline_metadata___;
	public String Retrieving_baselines___;
	public String Retrieving_revision_information_for__s_active_URIs;
	public String Since_the_last_baseline__s____s_resources_are_new___s_resources_are_removed___s_resources_are_updated;
	public String Sorting_baselines___;
	public String Sorting_review_artifacts___;
	public String Sorting_uris_that_are_versionable___;
	public String Sorting_versionable_uris___;
	public String Total_time_for_updating_stream_with__s_mappings_is__s___s_mappings_per_second__or__sms_per_mapping_;
	public String Updating_informal_reviews__and_formal_reviews_in_draft_state___;
	public String Updating_stream_with_a_batch_of_mappings_of_size__s___;
	public String Using__s_partitions___;
	public String upgrade;
	public String WARNING__removed__s_uris_from_baseline_that_belong_to_foreign_projects;
	public String When_converting_list_of_artifacts_in;
	
	public String migration_failed;
	public String migration_completed_errors;
	public String Error;
	public String had_no_comments_to_migrade;
	public String errorRetrievingComments;
	public String errorDeletingCommentInBulk;
	public String errorDeletingCommentsInBulk;
	public String errorDeletingComments;
	public String errorGettingCommentsToDeleteFromResponse;
	public String errorGettingCommentsToDelete;
	public String errorCreatingResourcesInBulk;
	public String errorCreatingResources;
	public String Migrated_comment_feeds_for_project_;
	public String Retrieved_comments_feed_resources;

	
	public String UpgradeToLocalVersioning_0;
	public String creating_s_mappings;
	public String error_creating_mappings;
	public String resource_delta_has_s;
	public String review_s;
	public String error_retrieve_module_baseline;
	public String error_null_baseline;
	public String error_retrieve_module;
	public String error_retrieve_baseline;
	public String debug_build_module_baseline_metadata;
	public String debug_handle_module_baseline;
	public String error_handle_module_baseline;
	public String error_syncing_version_resources;
	public String warning_removed_resource_not_found;
	public String Planning_Migration_Process_Failed;
	public String Inserted_Workflow_Definition;
	public String Inserted_Workflow_Definition_Into_Project;
	public String Replaced_Workflow_Definition;
	public String Replaced_Workflow_Definition_In_Project;
	public String incorrect_reference_in_module_baseline;
	public String waiting_for_indexing;

	public String Workflow_Attribute_Migration_Skipped;
	public String Migrate_Workflow_Attributes_Started;
	
	public String fgcMigration_Start;
	public String fgcMigration_End;
	public String fgcMigration_Error;
	public String fgcMigration_NoProjectAreas;
	public String fgcMigration_ProjectsWithNoComponent;
	public String fgcMigration_SecondaryComponentsFoundInProject;
	public String fgcMigration_CreationRequestError;
	public String fgcMigration_SkippingDeletionAfterError;
	public String fgcMigration_DeletionRequestError;
	public String fgcMigration_InternalError;
	public String fgcMigration_NotRequired;
	public String fgcMigration_OriginalProjectComponents_Skip;
	public String fgcMigration_OriginalProjectComponents_Rebuild;
	public String fgcMigration_OriginalProjectComponents_Start;
	public String fgcMigration_OriginalProjectComponents_End;
	public String fgcMigration_OriginalProjectComponents_ComponentMapped;
	public String fgcMigration_OriginalProjectComponents_ComponentNameUpdated;
	public String fgcMigration_OriginalProjectComponents_CannotFetchComponent;
	public String fgcMigration_OriginalProjectComponents_CannotSaveComponent;

	public String fgcMigration_ReqIfAlternateIds_NothingToUpdate;
	public String fgcMigration_ReqIfAlternateIds_SkippingProjectMapping;
	public String fgcMigration_ReqIfAlternateIds_Upgraded;
	public String fgcMigration_ReqIfAlternateIds_NoUpgradeRequired;

	public String fgcMigration_Locks_Start;
	public String fgcMigration_Locks_End;
	public String fgcMigration_Locks_NothingToUpdate;
	public String fgcMigration_Locks_GraphMetadataNotAvailable;
	public String fgcMigration_Locks_GraphMetadataUpgraded;
	public String fgcMigration_Locks_UnknownGraphNameFormat;
	public String fgcMigration_Locks_SkippingResource;
	public String fgcMigration_Locks_KeepingExisting;
	public String fgcMigration_Locks_MovingFrom;
	public String fgcMigration_Locks_MovingTo;
	public String fgcMigration_Locks_FailedToMapLockGraphs;
	public String fgcMigration_Locks_FailedToResolveGraphUrl;
	public String fgcMigration_Locks_NoDefaultConfigToMap;
	public String fgcMigration_Locks_CannotRetrieve;
	
	public String fgcMigration_LinkValidityConfigs_Start;
	public String fgcMigration_LinkValidityConfigs_End;
	public String fgcMigration_LinkValidityConfigs_NothingToUpdate;
	public String fgcMigration_LinkValidityConfigs_SkippingResource;
	public String fgcMigration_LinkValidityConfigs_KeepingExisting;
	public String fgcMigration_LinkValidityConfigs_Moving;

	/**
	 * The migration06_ group follows the same pattern as the other prefixed groups. Its members
	 * are plain declarations with no values assigned in this class.
	 */
	public String migration06_controller_separator;
	public String migration06_controller_start;
	public String migration06_controller_end;
	public String migration06_controller_end_successful;
	public String migration06_controller_end_witherrors;
	public String migration06_controller_end_failed;
	public String migration06_controller_terminatedwithtasks;
	public String migration06_producer_unabletoreadqueries;
	public String migration06_producer_unrecognizeddatabase;
	public String migration06_producer_hostnamelookupfailed;
	public String migration06_producer_totalstates;
	public String migration06_producer_statesencountered;
	public String migration06_producer_queryerror;
	public String migration06_producer_querynext;
	public String migration06_producer_stateaddfailed;
	public String migration06_producer_conceptinfoaddfailed;
	public String migration06_transform_transformernotfound;
	public String migration06_transform_stateretrievefailed;
	public String migration06_transform_failed;
	public String migration06_transform_failedqueueing;
	public String migration06_write_exception;
	
	public String rmAddTables_logName;
	public String rmAddTables_loggerName;
	public String rmAddTables_unable_to_setup_log;
	public String rmAddTables_logFile_not_Provided;
	public String rmAddTables_processed_review_baselines;
	public String rmAddTables_processed_module_baselines;
	public String rmAddTables_processed_project_baselines;
	public String rmAddTables_project_separator;
	
	/**
	 * The validationReport group. Like the groups above, this is only a set of String
	 * declarations; nothing in the class formats or combines them.
	 */
	public String validationReportTitle;
	public String validationReportValidationNotRun;
	public String validationReportRepositoryErrors;
	public String validationReportRepositoryTimeInSeconds;
	public String validationReportRepositoryTimeInMinutes;
	public String validationReportComponentsReqIfNotInProjectComponent;
	public String validationReportComponentsLocksNotInProjectComponent;
	public String validationReportContentsTable;
	public String validationReportBaselineTitle;
	public String validationReportTypeErrors;
	public String validationReportResourceErrors;
	public String validationReportGlossaryErrors;
	public String validationReportWrappedResourceErrors;
	public String validationReportCommentErrors; 
	public String validationReportLinkErrors;
	public String validationReportTagErrors;
	public String validationReportViewErrors;
	public String validationReportReviewErrors;
	public String validationReportFolderErrors;
	public String validationReportBookmarkErrors;
	public String validationReportNoBaselinesFound;
	public String validationReportProjectErrors;
	public String validationReportBaselineErrors;
	public String validationReportTotal;
	public String validationReportValidated;
	public String validationReportErrors;
	public String validationReportErroredStatement;
	public String validationReportOriginalComponentSuccess;
	public String validationReportOriginalComponentErrorNoMappingResource;
	public String validationReportOriginalComponentErrorNoComponent;
	public String validationReportComponentsReqIfSuccess;
	public String validationReportComponentsReqIfErrorInProject;
	public String validationReportComponentsLocksSuccess;
	public String validationReportComponentsLocksErrorInProject;
	
	/**
	 * The migrationValidation_ group. It is the largest prefixed block, and it is declared and
	 * handled exactly like the other fields.
	 */
	public String migrationValidation_validateDataUseDefault;
	public String migrationValidation_validateDataIncorrectlySet;
	public String migrationValidation_validateDataSetToZero;
	public String migrationValidation_doRunVersioningValidaion;
	public String migrationValidation_doNotRunVersioningValidaion;
	public String migrationValidation_doRunFgcValidaion;
	public String migrationValidation_doNotRunFgcValidaion;
	public String migrationValidation_validateDataSetTo;
	public String migrationValidation_retrieveFailed;
	public String migrationValidation_multiRetrieveFail;
	public String migrationValidation_findBaselineFailed;
	public String migrationValidation_unequalListSize;
	public String migrationValidation_cantFindStorageArea;
	public String migrationValidation_allBaselinesValidated;
	public String migrationValidation_baselinesNotValidated;
	public String migrationValidation_baselineIsValidated;
	public String migrationValidation_baselineListIsEmpty;
	public String migrationValidation_errorValidatingBaseline;
	public String migrationValidation_allReviewConfigsValidated;
	public String migrationValidation_reviewsNotValidated;
	public String migrationValidation_baselineInfo;
	public String migrationValidation_baselineTimed;
	public String migrationValidation_reviewBaselineTimed;
	public String migrationValidation_validateTimer;
	public String migrationValidation_revisionsVersionsMismatchCreatedUser;
	public String migrationValidation_revisionsVersionsMismatchCreatedTime;
	public String migrationValidation_revisionsVersionsMismatchModifiedUser;
	public String migrationValidation_revisionsVersionsMismatchModifiedTime;
	public String migrationValidation_reviewProjectMismatch;
	public String migrationValidation_reviewMismatchCreatedUser;
	public String migrationValidation_reviewMismatchCreatedTime;
	public String migrationValidation_reviewMismatchModifiedUser;
	public String migrationValidation_reviewMismatchModifiedTime;
	public String migrationValidation_reviewShowUserInfo; 
	public String migrationValidation_reviewShowTimeInfo;
	public String migrationValidation_reviewStatusMismatch;
	public String migrationValidation_reviewFormalInformalMismatch;
	public String migrationValidation_reviewInformalFormalMismatch;
	public String migrationValidation_reviewContributorMismatch;
	public String migrationValidation_reviewArtifactMismatch;
	public String migrationValidation_fgc_originalComponents_begin;
	public String migrationValidation_fgc_originalComponents_errorNoComponentCacheMappingResource;
	public String migrationValidation_fgc_originalComponents_checkingProjects;
	public String migrationValidation_fgc_originalComponents_retrievingComponentCacheMappingResource;
	public String migrationValidation_fgc_originalComponents_foundComponents;
	public String migrationValidation_fgc_originalComponents_errorNoComponentForArchivedProject;
	public String migrationValidation_fgc_originalComponents_errorNoComponent;
	public String migrationValidation_fgc_originalComponents_timeTakenInSeconds;
	public String migrationValidation_fgc_originalComponents_timeTakenInMinutes;
	public String migrationValidation_fgc_originalComponents_success;
	public String migrationValidation_fgc_originalComponents_failed;
	public String migrationValidation_fgc_originalComponents_end;
	public String migrationValidation_fgc_componentsReqIf_begin;
	public String migrationValidation_fgc_componentsReqIf_nothingToCheck;
	public String migrationValidation_fgc_componentsReqIf_errorReqIfNotInProjectComponent;
	public String migrationValidation_fgc_componentsReqIf_errorReqIfInProjectComponent;
	public String migrationValidation_fgc_componentsReqIf_errorReqIfInNotFoundProject;
	public String migrationValidation_fgc_componentsReqIf_errorReqIfInArchivedProject;
	public String migrationValidation_fgc_componentsReqIf_errorReqIfInProject;
	public String migrationValidation_fgc_componentsReqIf_timeTakenInSeconds;
	public String migrationValidation_fgc_componentsReqIf_timeTakenInMinutes;
	public String migrationValidation_fgc_componentsReqIf_success;
	public String migrationValidation_fgc_componentsReqIf_failed;
	public String migrationValidation_fgc_componentsReqIf_end;
	public String migrationValidation_fgc_componentsLocks_begin;
	public String migrationValidation_fgc_componentsLocks_checkingLockGraphs;
	public String migrationValidation_fgc_componentsLocks_errorLockInNull;
	public String migrationValidation_fgc_componentsLocks_errorLockInProject;
	public String migrationValidation_fgc_componentsLocks_errorLockInArchivedProject;
	public String migrationValidation_fgc_componentsLocks_errorLockNotInProjectComponent;
	public String migrationValidation_fgc_componentsLocks_timeTakenInSeconds;
	public String migrationValidation_fgc_componentsLocks_timeTakenInMinutes;
	public String migrationValidation_fgc_componentsLocks_success;
	public String migrationValidation_fgc_componentsLocks_failed;
	public String migrationValidation_fgc_componentsLocks_end;
	public String migrationValidation_reportLocation;
	public String migrationValidation_errorGeneratingReport;
	public String migrationValidation_validationNotRun;
	public String migrationValidation_totalProjectErrorsSuccess;
	public String migrationValidation_totalProjectErrorsFailed;
	public String migrationValidation_totalRepositoryErrorsSuccess;
	public String migrationValidation_totalRepositoryErrorsFailed;
	public String migrationValidation_totalRepositoryTimeInSeconds;
	public String migrationValidation_totalRepositoryTimeInMinutes;
	public String migrationValidation_reviewArtifactConfigCheck;
	public String migrationValidation_reviewArtifactConfigCheckFail;
	public String migrationValidation_reviewArtifactConfigCheckWin;
	public String migrationValidation_reviewArtifactVersionNE;
	public String migrationValidation_reviewArtifactConceptIsVersion;
	public String migrationValidation_reviewArtifactIsConcept;
	public String migrationValidation_reviewArtifactIsVersioned;
	public String migrationValidation_reviewArtifactStateIdMismatch;
	public String migrationValidation_reviewArtifactStateIdMatch;
	public String migrationValidation_reviewPremigrationProjectUnknown;
	public String migrationValidation_reviewPostmigrationProjectUnknown;
	public String migrationValidation_reviewProjectsEqual;
	public String migrationValidation_reviewProjectsUnequal;
	public String migrationValidation_reviewValidationComplete;
	public String migrationValidation_reviewsValidated;
	public String migrationValidation_configDetailsNotFound;

	public String ExplanatoryTextForDefaultDiagramDuringMigration;

	/**
	 * The remaining groups, changeSetsForArchivedResources_ and migrationIssueReporting_, follow
	 * the same declaration-only pattern as every other field.
	 */
	public String changeSetsForArchivedResources_historic_cs_title;
	public String changeSetsForArchivedResources_historic_cs_description;
	public String ExportLinkValidityDataCommand_FileAlreadyExists;
	public String migrationIssueReporting_noIssues;
	public String migrationIssueReporting_oneIssueHeading;
	public String migrationIssueReporting_multipleIssueHeading;
	public String migrationIssueReporting_errorMsgTemplate;
	public String migrationIssueReporting_detailsHeading;
	public String migrationIssueReporting_recommendation;
	public String migrationIssueReporting_explanation;
	public String migrationIssueReporting_issueInProject;
	public String migrationIssueReporting_component;
	public String migrationIssueReporting_module;
	public String migrationIssueReporting_noContext;
	public String migrationIssueReporting_errorObjectsHeading;
	public String migrationIssueReporting_errorObjects;
	public String migrationIssueReporting_migrationDuration;
	public String migrationIssueReporting_migrationFailure;
	public String migrationIssueReporting_migrationNoFailure;
	public String migrationIssueReporting_perfOutput;
	public String migrationIssueReporting_typeOfFailures;

	public String migrationIssueReporting_issueReportUpgrade;
	public String migrationIssueReporting_issueReportDesc;
	public String migrationIssueReporting_fileGenerationFailed;
	public String migrationIssueReporting_errorReportUpgrade;

	/**
	 * A private constructor, so no code outside this class can create an instance. Callers reach
	 * message text through the static getString instead.
	 */
	private Messages() {
	}

	/**
	 * Initialized once, during class initialization, which is triggered by the first call to
	 * getString. It uses the default locale in effect at that moment. Later locale changes do not
	 * affect it, because the loaded bundle stays in this final field. If no bundle matches
	 * BUNDLE_NAME, getBundle throws MissingResourceException. That surfaces as an
	 * ExceptionInInitializerError on first use, and later uses of the class then fail with
	 * NoClassDefFoundError.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Looks up a message by key; unknown keys come back wrapped in '!'.
	 */
	public static String getString(String key) {
		// The try covers only the single lookup, so the only failure turned into a fallback value
		// is a missing key. A null key makes ResourceBundle.getString throw NullPointerException,
		// which is not caught here and reaches the caller.
		try {
			// ResourceBundle.getString searches the loaded locale variant and then its parent
			// bundles before giving up. A key defined only in the base messages file is therefore
			// still found under a more specific locale.
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// The char '!' concatenated with the String key produces a String, not a numeric sum.
			// For example, a missing key "starting" returns "!starting!". The marker lets absent
			// entries appear plainly in output while the caller continues normally.
			return '!' + key + '!';
		}
	}

}
