/*
 * Defines string constants used as help context identifiers for the filesystem UI's views,
 * editors, dialogs, actions, wizards, wizard pages, preference pages and property pages. Every
 * value is built by appending a suffix to PREFIX, and some page IDs append a further suffix to a
 * wizard's own ID, so each ID is a string starting with PREFIX. The constants are grouped by kind
 * of UI part, and that kind appears as the leading segment of the suffix, such as .view_, .editor_
 * or .dialog_.
 */
package com.ibm.team.internal.filesystem.ui;

public interface IHelpContextIds {
	
	/**
	 * Root of every ID in this interface; changing it changes all values at once. The NON-NLS
	 * markers tell Eclipse's string externalization tooling that these literals are identifiers,
	 * not text to translate. Each value is a constant expression, so classes that read these
	 * fields take a copy of the value when they are built, and after editing a value those classes
	 * need rebuilding as well.
	 */
	public static final String PREFIX = "com.ibm.team.filesystem.ide.ui"; //$NON-NLS-1$
	/**
	 * View IDs are PREFIX plus .view_ and a run-together name, so this one is
	 * com.ibm.team.filesystem.ide.ui.view_pendingchanges.
	 */
	public static final String HELP_CONTEXT_PENDING_CHANGES_VIEW = PREFIX + ".view_pendingchanges"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_HISTORY_VIEW = PREFIX + ".view_history"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CHANGE_EXPLORER_VIEW = PREFIX + ".view_changeexplorer"; //$NON-NLS-1$
	/**
	 * A second change explorer ID whose value differs from the one above only by the forlinks
	 * ending, so the two uses get separate IDs.
	 */
	public static final String HELP_CONTEXT_CHANGE_EXPLORER_VIEW_LINK_EXPLORATION = PREFIX + ".view_changeexplorerforlinks"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CHANGE_SUMMARY_VIEW = PREFIX + ".view_changesummary"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_REPOSITORY_FILES_VIEW = PREFIX + ".view_repositoryfiles"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SNAPSHOTS_VIEW = PREFIX + ".view_snapshots"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SCM_PROPERTIES_VIEW = PREFIX + ".view_properties"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_LOCATE_CHANGE_SETS_RESULTS_VIEW = PREFIX + ".view_locatechangesetsresults"; //$NON-NLS-1$
	
	/**
	 * Wizard IDs use the .wizard_ segment; the new workspace one is also the base that its page
	 * IDs further down append to.
	 */
	public static final String HELP_CONTEXT_ADD_COMPONENT_WIZARD = PREFIX + ".wizard_addcomponent"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_NEW_WORKSPACE_WIZARD = PREFIX + ".wizard_newworkspace"; //$NON-NLS-1$
	
	/**
	 * Editor IDs use .editor_; the two gap editor entries share the editor_gap_ stem and differ
	 * only by page name.
	 */
	public static final String HELP_CONTEXT_STREAM_EDITOR = PREFIX + ".editor_stream"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_REPOSITORY_WORKSPACE_EDITOR = PREFIX + ".editor_repositoryworkspace"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SNAPSHOT_EDITOR = PREFIX + ".editor_snapshot"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_COMPONENT_EDITOR = PREFIX + ".editor_component"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_LOCATE_CHANGE_SETS_EDITOR = PREFIX + ".editor_locatechangesets"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_GAP_EDITOR_CURRENT_MERGE_PAGE = PREFIX + ".editor_gap_currentmergepage"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_GAP_EDITOR_MERGE_QUEUE_PAGE = PREFIX + ".editor_gap_mergequeuepage"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_PATCH_COMPARE_EDITOR = PREFIX + ".editor_patchcompare"; //$NON-NLS-1$
	
	/**
	 * Dialog IDs here use .dialog_ with words run together, whereas the dialog entries at the end
	 * of the interface separate words with underscores.
	 */
	public static final String HELP_CONTEXT_NEWBASELINE_DIALOG = PREFIX + ".dialog_newbaseline"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_NEWSNAPSHOT_DIALOG = PREFIX + ".dialog_newsnapshot"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CHANGE_FLOWTARGET_DIALOG = PREFIX + ".dialog_changeflowtarget"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SEARCH_CHANGE_SETS_DIALOG = PREFIX + ".dialog_searchchangesets"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SEARCH_STREAMS_WORKSPACES = PREFIX + ".dialog_searchstreamsworkspaces"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SEARCH_COMPONENTS = PREFIX + ".dialog_searchcomponents"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SEARCH_SNAPSHOTS = PREFIX + ".dialog_searchsnapshots"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SEARCH_LOCKS = PREFIX + ".dialog_searchlocks"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_AUTO_MERGER_TEXT = PREFIX + ".dialog_automergertext"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SELECT_WORKSPACE_OR_STREAM_DIALOG = PREFIX + ".dialog_selectworkspaceorstream"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_LOCK_PREVENTS_DELIVERY_DIALOG = PREFIX + ".dialog_lockpreventsdelivery"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_REFRESH_SANDBOX_DIALOG = PREFIX + ".dialog_refreshsandbox"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_GENERATE_CHANGE_LOG_DIALOG = PREFIX + ".dialog_generatechangelog"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_WARN_LOCAL_CHANGES_ACCEPT_DIALOG = PREFIX + ".dialog_localchangesaccept"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_WORKSPACE_READ_ACCESS_PERMISSION_DIALOG = PREFIX + ".dialog_workspacereadaccesspermission"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_GENERATE_LOAD_RULES = PREFIX + ".dialog_generateloadrules"; //$NON-NLS-1$
	/**
	 * The force variant inserts force before content in the suffix, giving an ID separate from the
	 * plain confirm delete dialog.
	 */
	public static final String HELP_CONTEXT_CONFIRM_CONTENT_DELETE_DIALOG = PREFIX + ".dialog_confirmcontentdelete"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CONFIRM_FORCE_CONTENT_DELETE_DIALOG = PREFIX + ".dialog_confirmforcecontentdelete"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CONFIGURE_VERSIONABLE_ACCESS_DIALOG = PREFIX + ".dialog_configureversionableaccess"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_WARN_LOCAL_CHANGES_UPDATE_CURRENT_PORT_DIALOG = PREFIX + ".dialog_localchangesupdatecurrentport"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_WARN_LOCAL_CHANGES_COMPLETE_CURRENT_PORT_DIALOG = PREFIX + ".dialog_localchangescompletecurrentport"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CONFIRM_ACCEPT_WITH_GAP_DIALOG = PREFIX + ".dialog_acceptwithgap"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CONFIRM_FILL_GAP_DIALOG = PREFIX + ".dialog_fillgap"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CONFIRM_COMPLETE_RESULTING_CHANGE_SET_DIALOG = PREFIX + ".dialog_completeresultingchangeset"; //$NON-NLS-1$
	/**
	 * Same value as the previous constant with a withlink ending, so the two variants of this
	 * dialog get separate IDs.
	 */
	public static final String HELP_CONTEXT_CONFIRM_COMPLETE_RESULTING_CHANGE_SET_DIALOG_WITH_LINK = PREFIX + ".dialog_completeresultingchangesetwithlink"; //$NON-NLS-1$
	/**
	 * The suffix joins two parts with an underscore, dialog_applyconflicttocomponent and
	 * componentpicker.
	 */
	public static final String HELP_CONTEXT_APPLY_CONFLICTS_TO_OTHER_COMPONENT_PICKER_DIALOG = PREFIX + ".dialog_applyconflicttocomponent_componentpicker"; //$NON-NLS-1$
	
	public static final String HELP_CONTEXT_DELIVERALL_ACTION = PREFIX + ".action_deliverall"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CHECKINALL_ACTION = PREFIX + ".action_checkinall"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_ACCEPTALL_ACTION = PREFIX + ".action_acceptall"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_AUTORESOLVE_ACTION = PREFIX + ".action_autoresolve"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_REFRESHPENDINGCHANGES_ACTION = PREFIX + ".action_refreshpendingchanges"; //$NON-NLS-1$
	/**
	 * Named as a tutorial, but its value uses the .action_ segment like the actions around it.
	 */
	public static final String HELP_CONTEXT_HOWTORESOLVECONFLICTS_TUTORIAL = PREFIX + ".action_howtoresolveconflicts"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CONTENT_ACCEPT_AND_PATCHES = PREFIX + ".action_contentacceptandpatches"; //$NON-NLS-1$

	/**
	 * Page IDs use .page_; the two team place selection pages differ only by the sharing or
	 * filesharing ending.
	 */
	public static final String HELP_CONTEXT_TEAM_PLACE_SELECTION_FOR_SHARING_PAGE = PREFIX + ".page_teamplaceselection_sharing"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_TEAM_PLACE_SELECTION_FOR_FILE_SHARING_PAGE = PREFIX + ".page_teamplaceselection_filesharing"; //$NON-NLS-1$
	
	/**
	 * Sharing wizard page IDs are built from PREFIX with the wizard_share_ stem, not from a
	 * separate sharing wizard constant.
	 */
	public static final String HELP_CONTEXT_SHARING_WIZARD_CONFIGURE_IGNORES_PAGE = PREFIX + ".wizard_share_configureignores"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SHARING_WIZARD_SELECT_PROJECTS_PAGE = PREFIX + ".wizard_share_selectprojects"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SHARING_WIZARD_SELECT_FILES_PAGE = PREFIX + ".wizard_share_selectfiles"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SHARING_WIZARD_TEAM_AREA_SELECTION_PAGE = PREFIX + ".wizard_share_selectteamarea"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SHARING_WIZARD_AUTOCONNECT_PAGE = PREFIX + ".wizard_share_autoconnect"; //$NON-NLS-1$
	/**
	 * Value ends in autoconnectfiles, the file variant of the autoconnect page ID above.
	 */
	public static final String HELP_CONTEXT_SHARING_WIZARD_AUTO_CONNECT_FILE_PAGE= PREFIX + ".wizard_share_autoconnectfiles"; //$NON-NLS-1$
	
	public static final String HELP_CONTEXT_LOAD_WIZARD = PREFIX + ".wizard_load"; //$NON-NLS-1$
	/**
	 * Load wizard pages append to HELP_CONTEXT_LOAD_WIZARD, so this value is
	 * com.ibm.team.filesystem.ide.ui.wizard_load_selectfolders; changing the wizard ID moves every
	 * page ID derived from it.
	 */
	public static final String HELP_CONTEXT_LOAD_WIZARD_SELECT_FOLDERS_PAGE = HELP_CONTEXT_LOAD_WIZARD + "_selectfolders"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_LOAD_WIZARD_OVERWRITES_PAGE = HELP_CONTEXT_LOAD_WIZARD + "_overwrites"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_LOAD_WIZARD_REMOVALES_PAGE = HELP_CONTEXT_LOAD_WIZARD + "_removals"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_LOAD_WIZARD_LOAD_RULE_PAGE = HELP_CONTEXT_LOAD_WIZARD + "_loadrules"; //$NON-NLS-1$
	
	/**
	 * Starts with the same text as the load wizard ID but is built from PREFIX directly, so it
	 * does not follow changes to HELP_CONTEXT_LOAD_WIZARD.
	 */
	public static final String HELP_CONTEXT_LOAD_AS_WIZARD = PREFIX + ".wizard_load_as"; //$NON-NLS-1$

	/**
	 * New workspace wizard pages append to HELP_CONTEXT_NEW_WORKSPACE_WIZARD, giving for example
	 * com.ibm.team.filesystem.ide.ui.wizard_newworkspace_selectteamarea.
	 */
	public static final String HELP_CONTEXT_NEW_WORKSPACE_WIZARD_SELECT_TEAM_AREA_PAGE = HELP_CONTEXT_NEW_WORKSPACE_WIZARD + "_selectteamarea"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_NEW_WORKSPACE_WIZARD_VISIBILITY_PAGE = HELP_CONTEXT_NEW_WORKSPACE_WIZARD + "_visibility"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_NEW_WORKSPACE_WIZARD_WORKSPACE_NAME_PAGE = HELP_CONTEXT_NEW_WORKSPACE_WIZARD + "_entername"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_NEW_WORKSPACE_WIZARD_SELECT_COMPONENTS_PAGE = HELP_CONTEXT_NEW_WORKSPACE_WIZARD + "_selectcomponents"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_NEW_WORKSPACE_WIZARD_SELECT_REPOSITORY_PAGE = HELP_CONTEXT_NEW_WORKSPACE_WIZARD + "_selectrepository"; //$NON-NLS-1$
	
	/**
	 * The two pages below append _update_preferences and _error to this wizard ID.
	 */
	public static final String HELP_CONTEXT_CHANGE_FILE_PROPERTIES_WIZARD = PREFIX + ".wizard_changefileproperties"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CHANGE_FILE_PROPERTIES_WIZARD_UPDATE_PREFERENCES_PAGE = HELP_CONTEXT_CHANGE_FILE_PROPERTIES_WIZARD + "_update_preferences"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CHANGE_FILE_PROPERTIES_WIZARD_ERROR_PAGE = HELP_CONTEXT_CHANGE_FILE_PROPERTIES_WIZARD + "_error"; //$NON-NLS-1$
	
	public static final String HELP_CONTEXT_SELECT_SNAPSHOT_WIZARD = PREFIX + ".wizard_selectsnapshot"; //$NON-NLS-1$
	
	public static final String HELP_CONTEXT_COMPARE_WITH_SNAPSHOT_WIZARD = PREFIX + ".wizard_comparewithsnapshot"; //$NON-NLS-1$
	/**
	 * The value, not the constant name, is the ID; the two need not match, and renaming the
	 * constant leaves the value unchanged.
	 */
	public static final String HELP_CONTEXT_REPLACE_COMPONENT_WIZARD = PREFIX + ".wizard_selectecomponentfromanywhere"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SELECT_COMPONENT_WIZARD = PREFIX + ".wizard_selectcomponentfromworkspaceorstream"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SELECT_BASELINE_WIZARD = PREFIX + ".wizard_selectbaseline"; //$NON-NLS-1$
	
	public static final String HELP_CONTEXT_APPLY_PATCH_WIZARD = PREFIX + ".wizard_applypatch"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CREATE_PATCH_WIZARD = PREFIX + ".wizard_newpatch"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CREATE_REPOSITORY_CONNECTION_WIZARD = PREFIX + ".wizard_createrepositoryconnection"; //$NON-NLS-1$
	
	public static final String HELP_CONTEXT_RESOLVE_PATHS_WIZARD = PREFIX + ".wizard_resolvepaths"; //$NON-NLS-1$
	
	/**
	 * Three wizard IDs whose suffixes separate words with underscores, unlike most other wizard
	 * entries.
	 */
	public static final String HELP_CONTEXT_DELIVER_AND_FIX_WIZARD = PREFIX + ".wizard_deliver_and_fix"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CHECKIN_AND_DELIVER_WIZARD = PREFIX + ".wizard_checkin_and_deliver"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SUBMIT_FOR_REVIEW_WIZARD = PREFIX + ".wizard_submit_for_review"; //$NON-NLS-1$
	
	/**
	 * Declared as public final static, which in an interface means the same as public static
	 * final; every field here is implicitly public, static and final either way.
	 */
	public final static String HELP_CONTEXT_FLOW_BROWSER_ADD_REPOSITORY_WORKSPACES_AND_STREAMS_WIZARD = PREFIX + ".wizard_flowbrowser_addrepositoryworkspacesandstreams"; //$NON-NLS-1$

	/**
	 * Preference page IDs mostly use .preference_page_, but the external compare tools entry uses
	 * only .preference_, giving com.ibm.team.filesystem.ide.ui.preference_external_compare_tools.
	 */
	public static final String HELP_CONTEXT_SOURCE_CONTROL_PREFERENCE_PAGE = PREFIX + ".preference_page_source_control"; //$NON-NLS-1$
	public final static String HELP_CONTEXT_CHANGE_FILE_PROPERTIES_PREFERENCE_PAGE = PREFIX + ".preference_page_changefileproperties"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_CHANGES_PREFERENCE_PAGE = PREFIX + ".preference_page_changes"; //$NON-NLS-1$
	public final static String HELP_CONTEXT_CHECK_IN_PREFERENCE_PAGE = PREFIX + ".preference_page_checkin"; //$NON-NLS-1$
	public final static String HELP_CONTEXT_EXTERNAL_COMPARE_TOOLS_PREFERENCE_PAGE = PREFIX + ".preference_external_compare_tools"; //$NON-NLS-1$

	public static final String HELP_CONTEXT_SHED_BACKUP_PREFERENCE_PAGE = PREFIX + ".preference_page_shed_backup"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_HISTORY_VIEW_PREFERENCES = PREFIX + ".preference_page_history_view"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_SANDBOX_PREFERENCE_PAGE = PREFIX + ".preference_page_sandboxes"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_NOIFICATION_DIALOG_PAGE = PREFIX + ".preference_page_notification_dialog"; //$NON-NLS-1$
	/**
	 * Unlike its neighbours the name lacks the HELP_CONTEXT_ start, but the value is built from
	 * PREFIX in the same way.
	 */
	public static final String LOGICAL_MODELS_PREFERENCE_PAGE = PREFIX + ".preference_page_logical_models"; //$NON-NLS-1$

	/**
	 * Property page IDs use .property_page_ with underscores between words.
	 */
	public static final String HELP_CONTEXT_SOURCE_CONTROL_PROPERTY_PAGE = PREFIX + ".property_page_source_control"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_VERSIONABLE_PROPERTIES_PROPERTY_PAGE = PREFIX + ".property_page_versionable_properties"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_BASELINE_PROPERTY_PAGE = PREFIX + ".property_page_baseline"; //$NON-NLS-1$

	/**
	 * These two dialog IDs use .dialog_ with underscores between words, so the first is
	 * com.ibm.team.filesystem.ide.ui.dialog_warn_of_bad_encoding.
	 */
	public static final String HELP_CONTEXT_WARN_OF_BAD_ENCODING_DIALOG = PREFIX + ".dialog_warn_of_bad_encoding"; //$NON-NLS-1$
	public static final String HELP_CONTEXT_WARN_OF_INCONSISTENT_LINE_DELIMETERS_DIALOG = PREFIX + ".dialog_warn_of_inconsistent_line_delimiters"; //$NON-NLS-1$

}
