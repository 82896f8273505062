package com.ibm.team.filesystem.ui;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.internal.HardcodedPermissionUtils;
import com.ibm.team.filesystem.client.internal.PlatformDetector;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.daemon.trace.DaemonTraceConfigurator;
import com.ibm.team.filesystem.client.internal.namespace.impl.WorkspaceContext;
import com.ibm.team.filesystem.client.rest.ILifecycleRestClient;
import com.ibm.team.filesystem.client.restproxy.Discovery2;
import com.ibm.team.filesystem.client.restproxy.IDaemonHandle;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.ide.ui.internal.preferences.PreferencesListener;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.AutoCommitManager;
import com.ibm.team.filesystem.rcp.core.internal.compare.ExternalCompareToolManager;
import com.ibm.team.filesystem.rcp.core.internal.compare.IExternalCompareTool;
import com.ibm.team.filesystem.rcp.core.internal.resources.RepositoryProviderChangeNotifier;
import com.ibm.team.filesystem.rcp.core.patches.PatchModel;
import com.ibm.team.filesystem.rcp.ui.internal.util.DialogUtil;
import com.ibm.team.filesystem.rcp.ui.internal.util.IConflictDialogFactory;
import com.ibm.team.filesystem.ui.autocommit.AutoCommitParticipant;
import com.ibm.team.filesystem.ui.changes.actions.ResolveWithProposed;
import com.ibm.team.filesystem.ui.editor.SharedFormColors;
import com.ibm.team.filesystem.ui.wrapper.AbstractWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContributorAdapterFactory;
import com.ibm.team.filesystem.ui.wrapper.ContributorWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.changes.ColorRegistry;
import com.ibm.team.internal.filesystem.ui.corruption.CorruptCopyFileAreaListener;
import com.ibm.team.internal.filesystem.ui.ignore.IdeIgnoreManagerEventConnector;
import com.ibm.team.internal.filesystem.ui.util.WorkingSetUtils;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewNode;
import com.ibm.team.jface.JazzResources;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.rcp.ui.internal.utils.StandardActionFilter;
import com.ibm.team.scm.client.SCMPlatform;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The main application plugin class.
 *
 */
public class UiPlugin extends AbstractUIPlugin {
	
	// Unique plug-in identifier.
	public static final String PLUGIN_ID = "com.ibm.team.filesystem.ide.ui";
	
	// Some applicatons for which we don't do extra initialization.
	private static final List TEST_APPLICATIONS = Arrays.asList(new String[] {
		"org.eclipse.test.uitestapplication", "org.eclipse.test.coretestapplication", 
		"org.eclipse.pde.junit.runtime.uitestapplication", 
		"org.eclipse.pde.junit.runtime.coretestapplication", 
		"org.eclipse.pde.junit.runtime.legacyUItestapplication",
		"org.eclipse.pde.junit.runtime.legacyCoretestapplication"
	});
    
    private static final String APPLICATION_PROPERTY = "eclipse.application"; //$NON-NLS-1$

    private static final String APPLICATION_ARG = "-application"; //$NON-NLS-1$
    
    public static boolean TRACE_AML_MARKUP;
    static {
    	// Outside debug mode the markup trace is always off, whatever the debug options hold.
    	if (Platform.inDebugMode()) {
    		TRACE_AML_MARKUP = "true".equalsIgnoreCase(Platform.getDebugOption(PLUGIN_ID + "/trace.process.markup")); //$NON-NLS-1$ //$NON-NLS-2$
    	} else {
    		TRACE_AML_MARKUP = false;
    	}
	}
    
    public static final String AUTO_COMMIT_PREFERENCE = "auto commit"; //$NON-NLS-1$
    public static final String AUTO_MERGE_CONTENT_PROMPT ="com.ibm.team.filesystem.ide.ui.prompt_auto_merge_content"; //$NON-NLS-1$
    public static final String SHOW_NOT_LOADED_COMPONENTS = "com.ibm.team.filesystem.ide.ui.show_not_loaded_components"; //$NON-NLS-1$
    public static final String SHOW_COMPONENTS_WITH_NO_CHANGES_PREFERENCE = "com.ibm.team.filesystem.ide.ui.prefs_show_with_no_changes"; //$NON-NLS-1$
    public static final String USE_CURRENT_PROJECTAREA_FORWORKITEMPROMPTS = "com.ibm.team.filesystem.ide.ui.prefs_use_currentproject_workitem_prompts";//$NON-NLS-1$
    public static final String SHOW_PENDING_VIEW_ON_CHANGES = "com.ibm.team.filesystem.ide.ui.prefs_show_pending_view_on_changes"; //$NON-NLS-1$
    public static final String SHOW_CONFLICT_PROMPT_DIALOG_ON_CONFLICT = "com.ibm.team.filesystem.ide.ui.prefs_show_conflict_prompt_dialog_on_conflict"; //$NON-NLS-1$
    public static final String SHOW_METRONOME_TRIM = "prefs_show_metronome_trim"; //$NON-NLS-1$
    public static final String ENABLED_MODEL_PROVIDERS = "prefs_enabled_model_providers"; //$NON-NLS-1$
    public static final String REFRESH_ECLIPSE_RESOURCE_WHEN_REFRESHING_SANDBOX = "prefs_skip_eclipse_resources_whenrefreshing"; //$NON-NLS-1$
    public static final String PREF_HISTORY_VIEW_ORIENTATION = "prefs_history_view_orientation"; //$NON-NLS-1$

	public static final Object PROP_NEW_WORKSPACE_COMPARE = new Object();
	public static final Object PROP_NEW_UPDATE_REPORT = new Object();
	public static final String ADD_A_DESCRIPTION = ""; //$NON-NLS-1$
	public static final String COMPONENT_TEAM_PLACES_DECORATION_PREFERENCE = //$NON-NLS-1$
	"COMPONENT_TEAM_PLACES_DECORATION_PREFERENCE";//$NON-NLS-1$
	public static final String ACTIVITY_MODIFIED_DECORATION_PREFERENCE = //$NON-NLS-1$
	"ACTIVITY_MODIFIED_DECORATION";//$NON-NLS-1$
	public static final String ACTIVITY_LINK_DECORATION_PREFERENCE = //$NON-NLS-1$
	"ACTIVITY_LINK_DECORATION";  //$NON-NLS-1$
	public static final String SOURCE_CONNECTION_STATUS_DECORATION_PREFERENCE = //$NON-NLS-1$
	"SOURCE_CONNECTION_STATUS_DECORATION_PREFERENCE";  //$NON-NLS-1$
	public static final String CHANGE_SUMMARY_TYPE_DECORATION_PREFERENCE = //$NON-NLS-1$
	"CHANGE_SUMMARY_TYPE_DECORATION"; //$NON-NLS-1$
	public static final String BASIS_COMPONENT_DECORATION = //$NON-NLS-1$
	"BASIS_COMPONENT_DECORATION"; //$NON-NLS-1$
	public static final String CHANGE_SUMMARY_CONFLICT_TYPE_DECORATION_PREFERENCE = //$NON-NLS-1$
	"CHANGE_SUMMARY_CONFLICT_TYPE_DECORATION"; //$NON-NLS-1$
	public static final String ACTIVITY_MODIFIED_BY_DECORATION_PREFERENCE = //$NON-NLS-1$
	"ACTIVITY_MODIFIED_BY_DECORATION";  //$NON-NLS-1$
	public static final String SHOW_ALL_OCCURRENCES = //$NON-NLS-1$
	"SHOW_ALL_OCCURRENCES";  //$NON-NLS-1$

	/**
	 * Preference whether or not to show version identifiers.
	 */
	public static final String SHOW_VERSION_IDENTIFIERS = "SHOW_VERSION_IDENTIFIERS";  //$NON-NLS-1$

	// Preferences for auto commit.
	public static final String AUTOCOMMIT_ON_SAVE_PREFERENCE = "commit_on_save"; //$NON-NLS-1$
	public static final String AUTOCOMMIT_ON_BLUR_PREFERENCE = "commit_on_blur"; //$NON-NLS-1$
	public static final String AUTOCOMMIT_MAX_INTERVAL_PREFERENCE = "max_commit_interval"; //$NON-NLS-1$
	public static final String AUTOCOMMIT_MIN_INTERVAL_PREFERENCE = "min_commit_interval"; //$NON-NLS-1$
	public static final String AUTOCOMMIT_INTERVAL_ENABLED_PREFERENCE = "commit_interval_enabled"; //$NON-NLS-1$
	public static final String AUTOCOMMIT_MIN_IDLE_PREFERENCE = "keyboard_idle_commit"; //$NON-NLS-1$
	public static final String AUTOCOMMIT_ON_SHUTDOWN = "commit_on_shutdown"; //$NON-NLS-1$
	
	/**
	 * The shared instance.
	 */
	private static UiPlugin plugin;
	
	/**
	 * Classes with action filters that need to be registered
	 */
	private Class[] classesWithActionFilters = new Class[] { AbstractWrapper.class, StructuralChangesViewNode.class };

	private boolean isShutdown = false;
	private ColorRegistry colorRegistry;
	private WorkingSetUtils workingSetUtils = new WorkingSetUtils();
	private SharedFormColors sharedFormColors;
	private ScopedPreferenceStore corePreferenceStore;
	
    /*
     * Preference key name that indicates whether unchecked-in changes must be committed as part of
     * the current operation.
	 * 			--INT32 - User's default action in the case that uncommitted changes are encountered.   
	 * 			Default is 0, meaning that you will be prompted in the case that there
	 * 			are uncommitted changes upon the curent operation.
	 * 			1 means that we will always check in the uncommitted changes on your behalf.
	 * 			-1 means that we will abort the current operation.
	 * 
	 */
    public static final String PREF_UNCHECKED_IN_CHANGES = "uncheckedInChanges"; //$NON-NLS-1$
	/**
	 * Preference key name that indicates what to do about unchecked-in changes when suspending changes.
	 * 			--INT32 - User's default action in the case that uncommitted changes are encountered.   
	 * 			0 means that you will be prompted in the case that there
	 * 			are uncommitted changes upon the curent operation.
	 * 			1 means that we will always automatically suspend the uncommitted changes on your behalf.
	 * 			-1 means that we will always automatically discard the uncommitted changes on your behalf.
	 * 
	 */
	public static final String PREF_UNCHECKED_IN_CHANGES_SUSPEND = "uncheckedInChangesForSuspend"; //$NON-NLS-1$

	/**
	 * Same preference as above, but used for preferences when un-sharing local copies.
	 */
	public static final String PREF_UNCHECKED_IN_UNSHARE_CHANGES = "uncheckedInUnshareChanges"; //$NON-NLS-1$

    /*
     * Indicates how link warnings are displayed on check-in.
     *   0 - COMPONENT_WARNINGS;
     *   1 - COMPONENT_AND_SUBFOLDER_WARNINGS;
     *   2 - ONLY_PLACES;
     */
    public static final String PREF_CHECKIN_LINK_WARNINGS = "checkinLinkWarnings"; //$NON-NLS-1$

    /*
     * Should we warn about disconnected or locked components when a user is going to add some projects to sandbox.
     * 		By default, we will prompt.
     */
    public static final String PREF_WARN_DISCONNECTED_COMPONENTS = "warn_disconnected_components";//$NON-NLS-1$

	/*
	 * Default action when locks are held.
	 * <ul>
	 * <li>0 - prompt on lock conflict;
	 * <li>1 - unlock on lock conflict;
	 * <li>-1 - don't unlock on lock conflict;
	 * </ul>
	 */
	public static final String PREF_LOCK_BEING_HELD = "lockBeingHeld";//$NON-NLS-1$

	/*
	 * Flag to indicate whether locks are currently held for the current user.
	 * <ul>
	 * <li>false - locks are not currently held
	 * <li>true - locks are currently held
	 * </ul>
	 */
	public static final String PREF_LOCKS_WERE_HELD = "locksWereHeld";//$NON-NLS-1$
	
	/*
	 * Default action when unlocking locks is required.
	 * <ul>
	 * <li>0 - prompt;
	 * <li>1 - unlock locks;
	 * <li>-1 - don't unlock locks;
	 * </ul>
	 */
	public static final String PREF_LOCKS_TO_RELEASE = "locksToRelease";//$NON-NLS-1$

	/**
	 * Preference key name that indicates whether files that were not patched should be shown.
	 */
	public static final String PREF_SHOW_FILES_NOT_PATCHED = "show_files_not_patched"; //$NON-NLS-1$

	/**
	 * Preference key name that indicates whether to prompt before sorting the change set history.
	 */
	public static final String PREF_PROMPT_SORT_CHANGE_SET_HISTORY = "prompt_sort_change_set_history";//$NON-NLS-1$

	/**
	 * Preference key that indicates whether apply patch dialog should prompting its info or not.
	 */
	public static final String PREF_INFO_APPLY_PATCH = "info_apply_patch";//$NON-NLS-1$

	/**
	 * Preference key that indicates whether create patch dialog should prompt its info or not.
	 */
	public static final String PREF_INFO_CREATE_PATCH = "info_create_patch"; //$NON-NLS-1$

	/**
	 * Preference key that indicates whether load problems dialog should prompt its info or not.
	 */
	public static final String PREF_INFO_LOAD_PROBLEMS = "info_load_problems";//$NON-NLS-1$

	/**
	 * Preference key that indicates whether to prompt when loading without creating projects.
	 */
	public static final String PREF_PROMPT_LOAD_WITHOUT_PROJECT_CREATION = "prompt_load_without_project_creation";//$NON-NLS-1$

	/**
	 * Preference key to prompt to ignore changed resource or not
	 */
	public static final String PREF_PROMPT_IGNORE_CHANGED_RESOURCE = "prompt_ignore_changed_resource"; //$NON-NLS-1$

	/**
	 * Preference key to warn to ignore changed resource or not
	 */
	public static final String PREF_WARN_IGNORE_CHANGED_RESOURCE = "warn_ignore_changed_resource"; //$NON-NLS-1$

	/**
	 * Preference key to warn the user when committing inaccessible changes.
	 */
	public static final String PREF_WARN_COMMIT_INACCESSIBLE_CHANGES = "warn_commit_inaccessible_changes"; //$NON-NLS-1$

	/**
	 * Preference key to prompt to local sibling shares to add when actually
	 * adding an item to a share.
	 */
	public static final String PREF_PROMPT_SIBLINGS_SHARES_TO_ADD = "prompt_sibling_shares_to_add"; //$NON-NLS-1$

	/**
	 * Preference key to indicate whether we must prompt for disconnect project or not.
	 */
	public static final String PREF_PROMPT_DISCONNECT_PROJECT = "pref_prompt_disconnect_project"; //$NON-NLS-1$

	/**
	 * Preference key to indicate whether we must prompt before locking/unlocking streams in streams view or not.
	 */
	public static final String PREF_PROMPT_STREAMS_LOCK_UNLOCK_DIALOG = "pref_prompt_streams_lock_unlock_dialog"; //$NON-NLS-1$

	/**
	 * Preference key for the compare properties.
	 */
	public static final String PREF_COMPARE_PROPERTIES = "compare_properties"; //$NON-NLS-1$

	/**
	 * Preference key holding the previously seen Eclipse ignore patterns.
	 */
	public static final String PREVIOUS_ECLIPSE_IGNORES_PREFERENCE = "previous_ignore_patterns"; //$NON-NLS-1$ 

	/**
	 * Preference key for default action to take when pending changes is refreshed.
	 * Default value is REMOTE
	 */
	public static final String PREF_PENDING_CHANGES_REFRESH_ACTION = "prefs_pending_changes_refresh_action"; //$NON-NLS-1$

	/**
	 * Only refresh changes in configurations mapped to sandboxes in workspace.
	 */
	public static final String PREF_PENDING_CHANGES_REFRESH_ACTION_SANDBOXES_VALUE = "SANDBOXES"; //$NON-NLS-1$

	/**
	 * Refresh changes in all configurations in the repository.
	 */
	public static final String PREF_PENDING_CHANGES_REFRESH_ACTION_REMOTE_VALUE = "REMOTE"; //$NON-NLS-1$

	// Preferences used by the Change Summary to persist the details pane's
	// visibility
	// state and user response when refreshing a change set that has no change
	// items
	public static final String PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE = "PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE"; //$NON-NLS-1$
	public static final String PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE_PROMPT_ON_INCOMPLETE_CHANGE = "PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE_PROMPT_ON_INCOMPLETE_CHANGE"; //$NON-NLS-1$

	public static final String EXTERNAL_COMPARE_DEFAULT_COMPARE_TOOL = "external_compare_default_tool_preference_key"; //$NON-NLS-1$
	public static final boolean EXTERNAL_COMPARE_DEFAULT_COMPARE_TOOL_DEFAULT = false;
	public static final String EXTERNAL_COMPARE_PREVIOUSY_SELECTED_COMPARE_TOOL = "external_compare_previously_selected_compare_tool"; //$NON-NLS-1$
	public static final String EXTERNAL_COMPARE_PREVIOUSY_SELECTED_COMPARE_TOOL_DEFAULT = "";  //$NON-NLS-1$


	
	public static final String PT_ADVISOR_TAG = "advisor_tag";  //$NON-NLS-1$
	public static final String PT_SANDOBOX_PICKER = "sandboxPicker";  //$NON-NLS-1$
	public static final String PT_SANDOBOX_FILE_EDITOR= "sandboxEditorInputSource";   //$NON-NLS-1$
	
	/**
	 * Preference used for the show close port editor dialog.
	 */
	public static final String PREF_SHOW_CLOSE_PORT_EDITOR_DIALOG = "com.ibm.team.filesystem.ide.ui.show_close_port_editor_dialog"; //$NON-NLS-1$
	
	/**
	 * Preference used for the show hiding outgoing changes dialog.
	 */
	public static final String PREF_SHOW_HIDING_OUTGOING_CHANGES_DIALOG = "com.ibm.team.filesystem.ide.ui.show_hiding_outgoing_changes_dialog"; //$NON-NLS-1$
	
	/**
	 * Preference used for showing resolved port changes.
	 */
	public static final String PREF_SHOW_RESOLVED_PORT_CHANGES = "com.ibm.team.filesystem.ide.ui.show_resolved_port_changes"; //$NON-NLS-1$
	
	/**
	 * Preference used for processing the merge queue after complete.
	 */
	public static final String PREF_PROCESS_MERGE_QUEUE_AFTER_COMPLETE = "com.ibm.team.filesystem.ide.ui.process_merge_queue_after_complete"; //$NON-NLS-1$

	/**
	 * Preference used for hiding the add sandbox warning.
	 */
	public static final String PREF_HIDE_ADD_SANDBOX_WARNING = "com.ibm.team.filesystem.ide.ui.hide_sandbox_warning"; //$NON-NLS-1$
	
	/**
	 * Preference to prompt for a new change set in the comment flow
	 */
	public static final String PREF_PROMPT_COMMENT_NEW_CHANGE_SET = "com.ibm.team.filesystem.ide.ui.prompt_comment_new_change_set"; //$NON-NLS-1$

	/**
	 * Preference to prompt notification before locking the resource or not
	 */
	public static final String PREF_PROMPT_NOTFIY_BEFORE_LOCK = "com.ibm.team.filesystem.ide.ui.prompt_notify_before_lock"; //$NON-NLS-1$

	/**
	 * Flag to indicate whether to unlock locks or not when suspending locks.
	 * <ul>
	 * <li>0 - prompt;
	 * <li>1 - unlock locks;
	 * <li>-1 - don't unlock locks;
	 * </ul>
	 */
	public static final String PREF_SUSPEND_LOCKS_TO_RELEASE = "suspend_locksToRelease";//$NON-NLS-1$
	
	/**
	 * Flag to indicate whether to unlock locks or not when discarding components.
	 * <ul>
	 * <li>0 - prompt;
	 * <li>1 - unlock locks;
	 * <li>-1 - don't unlock locks;
	 * </ul>
	 */
	public static final String PREF_DISCARD_LOCKS_TO_RELEASE = "discard_locksToRelease";//$NON-NLS-1$

	/**
	 * Flag to indicate whether to unlock locks or not when undoing checkin.
	 * <ul>
	 * <li>0 - prompt;
	 * <li>1 - unlock locks;
	 * <li>-1 - don't unlock locks;
	 * </ul>
	 */
	public static final String PREF_UNDO_LOCKS_TO_RELEASE = "undo_locksToRelease";//$NON-NLS-1$

	/**
	 * Flag to indicate whether to lock resources or not when resuming components.
	 * <ul>
	 * <li>0 - prompt;
	 * <li>1 - lock resources;
	 * <li>-1 - don't lock resources;
	 * </ul>
	 */
	public static final String PREF_RESUME_LOCKS_TO_RELEASE = "resume_locksToRelease";//$NON-NLS-1$

	/**
	 * Preference  whether to warn if the component does not have a recent backup baseline before removing components
	 */
	public static final String PREF_WARN_NO_BACKUP_BASELINE_BEFORE_REMOVE = "warn_no_backup_baseline_before_remove"; //$NON-NLS-1$
	
	/**
	 * Preference  whether to warn if the component does not have a recent backup baseline before replacing
	 */
	public static final String PREF_WARN_NO_BACKUP_BASELINE_BEFORE_REPLACE = "warn_no_backup_baseline_before_replace"; //$NON-NLS-1$
	
	/**
	 * Preference to use the workspace relationship when adding components. Default value is true.
	 */
	public static final String ADD_COMPONENT_FROM_WORKSPACE_WITH_HIERARCHY_PREF_KEY = "com.ibm.team.filesystem.ide.ui.add_component_from_workspace_with_hierarchy"; //$NON-NLS-1$
	public static final boolean ADD_COMPONENT_FROM_WORKSPACE_WITH_HIERARCHY_PREF_DEFAULT_VALUE = true;
	
	/**
	 * Preference to use the workspace relationship when replacing with the contents of the baseline. Default value is true.
	 */
	public static final String REPLACE_COMPONENT_FROM_WORKSPACE_WITH_HIERARCHY_PREF_KEY = "com.ibm.team.filesystem.ide.ui.replace_component_from_workspace_with_hierarchy"; //$NON-NLS-1$
	public static final boolean REPLACE_COMPONENT_FROM_WORKSPACE_WITH_HIERARCHY_PREF_DEFAULT_VALUE = true;

	/**
	 * Preference to use the workspace relationship when replacing workspace with baseline wizard. Default value is false.
	 */
	public static final String REPLACE_WITH_BASELINE_HIERARCHY_PREF_KEY = "com.ibm.team.filesystem.ide.ui.replace_with_hierarchy"; //$NON-NLS-1$
	public static final boolean REPLACE_WITH_BASELINE_HIERARCHY_PREF_DEFAULT_VALUE = false;

	/**
	 * The constructor.
	 */
	public UiPlugin() {
		super();
		// The shared instance is published in the constructor, so getDefault can return it before
		// start has run.
		plugin = this;
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		// super.start must run first so the bundle context and preference store are ready for the
		// steps below.
		super.start(context);
    	// All three workspace-context trace flags follow one debug option; any value other than
    	// "true", in any case, turns them off.
    	WorkspaceContext.TRACE_CONTEXT = "true".equalsIgnoreCase(Platform
    			.getDebugOption(PLUGIN_ID + "/trace.workspace.context")); //$NON-NLS-1$
		WorkspaceContext.TRACE_INCOMING_EVENTS = WorkspaceContext.TRACE_CONTEXT;
		WorkspaceContext.TRACE_LISTENERS = WorkspaceContext.TRACE_CONTEXT;

		// Reset so a stop followed by a restart reports the plug-in as running again.
		isShutdown = false;
		StandardActionFilter.register(classesWithActionFilters);

		// Register our adapter factory.
		Platform.getAdapterManager().registerAdapters(new ContributorAdapterFactory(), ContributorWrapper.class); 
		// The same WorkingSetUtils instance listens for both map and unmap events; stop removes it
		// with a single purgeTypedListener call.
		RepositoryProviderChangeNotifier.getInstance().addGenericListener("map", workingSetUtils); //$NON-NLS-1$
		RepositoryProviderChangeNotifier.getInstance().addGenericListener("unmap", workingSetUtils); //$NON-NLS-1$
		
		IdeIgnoreManagerEventConnector.getInstance().start();

		String appId = getAppId(context);
		
		// Under the listed test applications the UI-thread long-operation check and the
		// corrupt-copy listener are skipped, so tests can run blocking work on the display thread.
		if (! TEST_APPLICATIONS.contains(appId)) {
			// ThreadCheck.prohibitLongOps is run on the display thread: directly when start
			// already runs there, otherwise queued with asyncExec once a workbench exists. With no
			// display and no workbench it is never called.
			if (Display.getCurrent() != null) {
				ThreadCheck.prohibitLongOps();
			} else if (PlatformUI.isWorkbenchRunning()) {
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						ThreadCheck.prohibitLongOps();
					}
				});
			}

			// The cast assumes FileSystemCore hands back the SharingManager implementation; any
			// other ISharingManager would throw ClassCastException and abort start.
			ISharingManager manager = FileSystemCore.getSharingManager();
			((SharingManager)manager).addListener(CorruptCopyFileAreaListener.getInstance());
		}

		// The participant set here is cleared first thing in stop.
		AutoCommitManager.getInstance().setParticipant(new AutoCommitParticipant());
		
		PreferencesListener.start(FileSystemResourcesPlugin.getComponentSyncModel());
		
		PatchModel.loadAsynchronously();
		
		// Installs the UI implementation behind the shared DialogUtil hook so non-UI code can open
		// the conflict dialog through it.
		DialogUtil.conflictDialogFactory = new IConflictDialogFactory() {
			public ListDialog createConflictDialog(Shell shell, Collection<ILogicalChange> conflictItems, String title, String message) {
				return ResolveWithProposed.createConflictDialog(shell, conflictItems, title, message);
			}
		};
		

		// Daemon start failures are logged and swallowed so the plug-in still activates without
		// the daemon.
		try {
			startDaemon(context);
		} catch (Exception e) {
			LogFactory.getLog(this.getClass().getName()).error(Messages.UiPlugin_0, e);
		}
	}
	
	/**
	 * Builds discovery parameters for an in-process daemon started on demand, then resolves it on
	 * a background system job so start does not block on discovery.
	 */
	protected void startDaemon(BundleContext context) throws IOException {
		Discovery2.DiscoveryParams parms = new Discovery2.DiscoveryParams();
		
		parms.setAllowStart(true)
			 .setEnableStats(true)
			 .setRunInProcess(true)
			 .setInterface(ILifecycleRestClient.class)
			 .setPermissionUtils(new HardcodedPermissionUtils(PlatformDetector.LauncherType.ECLIPSE, System.getenv()))
			 .setLauncherType(PlatformDetector.LauncherType.ECLIPSE);
		
		// Trace settings come from the user config directory and the process environment and are
		// applied to parms before the job reads them.
		DaemonTraceConfigurator.configure(parms, FileSystemCore.getUserConfigDir().getConfigDirAsFile(), System.getenv(), null);
		// The application id is read once here and captured by the job, which later uses it as the
		// daemon description.
		final String appId = getAppId(context);
		Job j = new Job(Messages.UiPlugin_1) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Any failure while resolving or describing the daemon is logged; the job
					// still returns OK, so no error dialog is shown for it.
					Object o = Discovery2.RESOLVER.resolve(parms, monitor);
					IDaemonHandle loc = Discovery2.RESOLVER.find(o);
					FSDaemon fsd = loc.getInProcessServer();
					fsd.setDescription(appId, null);
				} catch (Exception e) {
					LogFactory.getLog(this.getClass().getName()).error(Messages.UiPlugin_0, e);
				}
				return Status.OK_STATUS;
			}
		};
		// A system job is hidden from the progress views.
		j.setSystem(true);
		j.schedule();
	}
	
    private String getAppId(BundleContext context) {
    	String[] args = Platform.getCommandLineArgs();
    	// Scans backwards from the second-to-last argument so the last "-application" wins; a
    	// trailing "-application" with no value is never read, and a value starting with "-" is
    	// taken as the next option, not an application id.
    	for (int i = args.length-2; i >= 0; i--) {
    		if (args[i].equals("-application")) { //$NON-NLS-1$
    			if (i < args.length - 1 && !args[i+1].startsWith("-")) { //$NON-NLS-1$
    				return args[i+1];
    			}
    		}
    	}

    	// Falls back to the framework property only when the command line names no application; it
    	// may be null when nothing set it.
    	final String id = context.getProperty(APPLICATION_PROPERTY);
        if (id != null) {
            return id;
        }

        // Last resort is the running product's application; null is returned when there is no
        // product, and TEST_APPLICATIONS.contains(null) is then false, so full initialization
        // runs.
        final IProduct product = Platform.getProduct();
        if (product != null) {
            return product.getApplication();
        }

        return null;
    }


	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
        // Teardown mostly mirrors start; the participant is detached before the listeners go away.
        AutoCommitManager.getInstance().setParticipant(null);
		IdeIgnoreManagerEventConnector.getInstance().stop();
		((SharingManager)FileSystemCore.getSharingManager()).removeListener(CorruptCopyFileAreaListener.getInstance());
		StandardActionFilter.unregister(classesWithActionFilters);
		RepositoryProviderChangeNotifier.getInstance().purgeTypedListener(workingSetUtils);
		// A new factory instance is passed here; whether it unregisters the instance added in
		// start depends on how the adapter manager matches factories.
		Platform.getAdapterManager().unregisterAdapters(new ContributorAdapterFactory(), ContributorWrapper.class);
		PreferencesListener.stop();
		// Colors are created lazily, so they are disposed only when they were ever requested, and
		// the field is cleared so a later call builds them anew.
		if (colorRegistry != null) {
			colorRegistry.dispose();
			colorRegistry = null;
		}
		if (sharedFormColors != null) {
			sharedFormColors.dispose();
			sharedFormColors = null;
		}
		super.stop(context);
		// The flag is set only after super.stop returns, so while stop runs isShutdown() still
		// reports false unless the plug-in was never created.
		isShutdown = true;		
	}

	/**
	 * Returns the shared instance.
	 */
	public static UiPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * True when no instance exists yet or after stop has completed.
	 */
	public static boolean isShutdown() {
		if (plugin != null && !plugin.isShutdown) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Gives clients a change to initialize the preferences store
	 * after the preferences store is created.
	 * @param store the preferences store
	 */
	protected void initializeDefaultPreferences(IPreferenceStore store) {
		// Defaults apply only where the user has not stored a value; changing one here changes
		// behaviour for every user still on the default.
		store.setDefault(AUTO_COMMIT_PREFERENCE, false);
		store.setDefault(COMPONENT_TEAM_PLACES_DECORATION_PREFERENCE, true);
		store.setDefault(ACTIVITY_MODIFIED_DECORATION_PREFERENCE, false);
		store.setDefault(ACTIVITY_LINK_DECORATION_PREFERENCE, true);
		store.setDefault(SOURCE_CONNECTION_STATUS_DECORATION_PREFERENCE, true);	
		store.setDefault(SHOW_VERSION_IDENTIFIERS, true);	

		// AutoCommit preferences.
		store.setDefault(AUTOCOMMIT_ON_SAVE_PREFERENCE, true);
		store.setDefault(AUTOCOMMIT_ON_BLUR_PREFERENCE, false);
		// The interval preferences are plain integers; the unit is whatever AutoCommitManager
		// reads them as.
		store.setDefault(AUTOCOMMIT_MIN_INTERVAL_PREFERENCE, 0);
		store.setDefault(AUTOCOMMIT_MAX_INTERVAL_PREFERENCE, 30);
		store.setDefault(AUTOCOMMIT_INTERVAL_ENABLED_PREFERENCE, false);
		store.setDefault(AUTOCOMMIT_MIN_IDLE_PREFERENCE, 0);
		
		store.setDefault(CHANGE_SUMMARY_TYPE_DECORATION_PREFERENCE, false);
		store.setDefault(CHANGE_SUMMARY_CONFLICT_TYPE_DECORATION_PREFERENCE, false);
		store.setDefault(BASIS_COMPONENT_DECORATION, false);
		store.setDefault(ACTIVITY_MODIFIED_BY_DECORATION_PREFERENCE, true);
		store.setDefault(SHOW_ALL_OCCURRENCES, true);
		store.setDefault(SHOW_NOT_LOADED_COMPONENTS, true);
		store.setDefault(SHOW_COMPONENTS_WITH_NO_CHANGES_PREFERENCE, true);
		store.setDefault(UiPlugin.USE_CURRENT_PROJECTAREA_FORWORKITEMPROMPTS, false);
		store.setDefault(AUTO_MERGE_CONTENT_PROMPT, "prompt"); //$NON-NLS-1$
		store.setDefault(PREF_PROMPT_IGNORE_CHANGED_RESOURCE, true);
		store.setDefault(PREF_WARN_IGNORE_CHANGED_RESOURCE, true);
		store.setDefault(PREF_PROMPT_DISCONNECT_PROJECT, true);
		store.setDefault(PREF_PROMPT_STREAMS_LOCK_UNLOCK_DIALOG, true);
		store.setDefault(SHOW_PENDING_VIEW_ON_CHANGES, true);
		store.setDefault(SHOW_CONFLICT_PROMPT_DIALOG_ON_CONFLICT, true);
		store.setDefault(SHOW_METRONOME_TRIM, false);
		store.setDefault(REFRESH_ECLIPSE_RESOURCE_WHEN_REFRESHING_SANDBOX, true);
		// Default of 10 content transfer threads, read back and clamped at the end of this method.
		store.setDefault("content_threads", 10);  //$NON-NLS-1$
		
		// Default compare off.
		store.setDefault(EXTERNAL_COMPARE_DEFAULT_COMPARE_TOOL, EXTERNAL_COMPARE_DEFAULT_COMPARE_TOOL_DEFAULT);
		
		// No previously selected compare
		store.setDefault(EXTERNAL_COMPARE_PREVIOUSY_SELECTED_COMPARE_TOOL, EXTERNAL_COMPARE_PREVIOUSY_SELECTED_COMPARE_TOOL_DEFAULT);
		
		// Patch preferences
		store.setDefault(PREF_INFO_CREATE_PATCH, true);
		store.setDefault(PREF_INFO_LOAD_PROBLEMS, true);
		store.setDefault(PREF_PROMPT_LOAD_WITHOUT_PROJECT_CREATION, true);
		store.setDefault(PREF_INFO_APPLY_PATCH, true);
		store.setDefault(PREF_PROMPT_SORT_CHANGE_SET_HISTORY, true);
		// We start off wanting to prompt for warning disconnected.
		store.setDefault(PREF_WARN_DISCONNECTED_COMPONENTS, true);
		// We will always want to warn if we try to remove a component
		// and it does not have a recent backup baseline.
		store.setDefault(PREF_WARN_NO_BACKUP_BASELINE_BEFORE_REMOVE, true);
		store.setDefault(PREF_WARN_NO_BACKUP_BASELINE_BEFORE_REPLACE, true);
		// 0 means prompt, following the value table on PREF_UNCHECKED_IN_CHANGES.
		store.setDefault(PREF_UNCHECKED_IN_CHANGES, 0);
		// 1 selects component and subfolder link warnings.
		store.setDefault(PREF_CHECKIN_LINK_WARNINGS, 1);
		// -1 means locks are kept rather than released, per the value tables on these keys.
		store.setDefault(PREF_LOCK_BEING_HELD, -1);
		store.setDefault(PREF_LOCKS_TO_RELEASE, -1);
		store.setDefault(PREF_LOCKS_WERE_HELD, true);
		store.setDefault(PREF_SHOW_FILES_NOT_PATCHED, true);
		store.setDefault(PREF_PENDING_CHANGES_REFRESH_ACTION, PREF_PENDING_CHANGES_REFRESH_ACTION_REMOTE_VALUE);
		store.setDefault(PREF_WARN_COMMIT_INACCESSIBLE_CHANGES, true);

		// This key gets an integer default though its doc speaks only of prompting.
		store.setDefault(PREF_PROMPT_SIBLINGS_SHARES_TO_ADD, -1);
		
		store.setDefault(PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE, false);
		store.setDefault(PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE_PROMPT_ON_INCOMPLETE_CHANGE, true);
		
		store.setDefault(PREF_SHOW_CLOSE_PORT_EDITOR_DIALOG, true);
		
		store.setDefault(PREF_SHOW_HIDING_OUTGOING_CHANGES_DIALOG, true);
		
		store.setDefault(PREF_SHOW_RESOLVED_PORT_CHANGES, true);
		
		store.setDefault(PREF_PROCESS_MERGE_QUEUE_AFTER_COMPLETE, true);
		store.setDefault(PREF_HIDE_ADD_SANDBOX_WARNING, false);		
		// we do not want to prompt new changeset for every comment flow as default
		store.setDefault(PREF_PROMPT_COMMENT_NEW_CHANGE_SET, false);
		
		// We want to prompt notification before locking flow as default
		store.setDefault(PREF_PROMPT_NOTFIY_BEFORE_LOCK, true);
		store.setDefault(PREF_SUSPEND_LOCKS_TO_RELEASE, -1);
		store.setDefault(PREF_DISCARD_LOCKS_TO_RELEASE, -1);
		store.setDefault(PREF_UNDO_LOCKS_TO_RELEASE, -1);
		store.setDefault(PREF_RESUME_LOCKS_TO_RELEASE, -1);
		
		store.setDefault(ADD_COMPONENT_FROM_WORKSPACE_WITH_HIERARCHY_PREF_KEY, ADD_COMPONENT_FROM_WORKSPACE_WITH_HIERARCHY_PREF_DEFAULT_VALUE);
		store.setDefault(REPLACE_COMPONENT_FROM_WORKSPACE_WITH_HIERARCHY_PREF_KEY, REPLACE_COMPONENT_FROM_WORKSPACE_WITH_HIERARCHY_PREF_DEFAULT_VALUE);
		store.setDefault(REPLACE_WITH_BASELINE_HIERARCHY_PREF_KEY, REPLACE_WITH_BASELINE_HIERARCHY_PREF_DEFAULT_VALUE);

		// Each external compare tool supplies its own keys and default values, so new tools get
		// defaults without changes here.
		IExternalCompareTool[] externalTools = ExternalCompareToolManager.getExternalCompareToolsArray();
		for (int i = 0; i < externalTools.length; i++) {
			store.setDefault(externalTools[i].get2WayCompareExecutablePathPrefKey(), externalTools[i].get2WayCompareExecutablePathPrefDefaultValue());
			store.setDefault(externalTools[i].get2WayLocalCompareArgumentsPrefKey(), externalTools[i].get2WayLocalCompareArgumentsPrefDefaultValue());
			store.setDefault(externalTools[i].get2WayRemoteCompareArgumentsPrefKey(), externalTools[i].get2WayRemoteCompareArgumentsPrefDefaultValue());
			store.setDefault(externalTools[i].get3WayMergeExecutablePathPrefKey(), externalTools[i].get3WayMergeExecutablePathPrefDefaultValue());
			store.setDefault(externalTools[i].get3WayMergeArgumentsPrefKey(), externalTools[i].get3WayMergeArgumentsPrefDefaultValue());
		}
		
		// Clamped to 0..50 before it reaches SCMPlatform; for example a stored 80 becomes 50 and
		// -3 becomes 0.
		int contentTransferThreads = store.getInt("content_threads");  //$NON-NLS-1$
		contentTransferThreads = Math.max(0, Math.min(50, contentTransferThreads));
		SCMPlatform.setMaxContentThreads(contentTransferThreads);
	}
	
	/**
     * Gets the image descriptor for a file name.
     * 
     * @param filename
     *            the file name
     * @return the image descriptor
     */
    public static ImageDescriptor getFileSystemImageDescriptor(String filename) {
        // A null name is treated as a folder and gets the shared folder icon.
        if (filename == null) {
            return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
                    ISharedImages.IMG_OBJ_FOLDER);
        }
        IEditorRegistry editorReg = PlatformUI.getWorkbench().getEditorRegistry();
        return editorReg.getImageDescriptor(filename);
    }
    
	/**
	 * Returns the clock icon when the URL is null, no local image URL can be made, or reading it
	 * fails; a descriptor is returned only after it is registered with JazzResources.
	 */
	public static ImageDescriptor getImageDescriptor(URL url) {
		if (url != null) {
			final ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
			try {
				URL localurl = JazzResources.createImageURL(url);
				if (localurl == null)
					return ImagePool.CLOCK_ICON;
				JazzResources.registerUrl(descriptor, localurl);
				return descriptor;
			} catch (IOException e) {
				return ImagePool.CLOCK_ICON;
			}
		} 
		return ImagePool.CLOCK_ICON;
	}

	public ColorRegistry getColorRegistry() {
		Display display = Display.getCurrent();
		// The registry is bound to the current display, so it may only be created and fetched on
		// the UI thread; elsewhere Assert fails.
		Assert.isNotNull(display, "Must be called from UI thread."); //$NON-NLS-1$
		if (colorRegistry == null) {
			colorRegistry = new ColorRegistry(display);
		}
		return colorRegistry;
	}

	/**
	 * Returns the boolean value of a preference.
	 * @param preference the preference key
	 * @return the preference value, or false if the plug-in is shut down
	 */
	public static boolean getBooleanPreference(String preference) {
		// After stop, or before the plug-in exists, every boolean preference reads as false rather
		// than touching a disposed store.
		if (isShutdown()) {
			return false;
		}
		return getDefault().getPreferenceStore().getBoolean(preference);
	}

	/**
	 * Check if the property is preference that changes whether changes are
	 * visible on a Changes node or not.
	 * 
	 * @param property
	 * @return true if property is a change in preferences
	 */
	public static boolean isChangeProperty(String property) {
		// Listeners use this to decide whether a preference change needs the change tree redrawn.
		// A null property throws NullPointerException.
		if (!(property.equals(COMPONENT_TEAM_PLACES_DECORATION_PREFERENCE) 
				|| property.equals(ACTIVITY_MODIFIED_DECORATION_PREFERENCE) 
				|| property.equals(ACTIVITY_LINK_DECORATION_PREFERENCE)						
				|| property.equals(CHANGE_SUMMARY_TYPE_DECORATION_PREFERENCE) 
				|| property.equals(CHANGE_SUMMARY_CONFLICT_TYPE_DECORATION_PREFERENCE)				
				|| property.equals(ACTIVITY_MODIFIED_BY_DECORATION_PREFERENCE)
				|| property.equals(SHOW_ALL_OCCURRENCES)
				|| property.equals(SHOW_NOT_LOADED_COMPONENTS)
				|| property.equals(SHOW_COMPONENTS_WITH_NO_CHANGES_PREFERENCE)
				|| property.equals(BASIS_COMPONENT_DECORATION)
				|| property.equals(SOURCE_CONNECTION_STATUS_DECORATION_PREFERENCE)
				|| property.equals(SHOW_VERSION_IDENTIFIERS))) {
			return false;
		}
		return true;
	}

	/**
	 * Get the <code>SharedFormColors</code> for the given display
	 * @return a <code>FormColors</code>
	 */
	public FormColors getSharedFormColors(Display display) {
		// Created on first use and disposed in stop; the display argument only chooses which
		// FormColors are returned.
		if (sharedFormColors == null) {
			sharedFormColors = new SharedFormColors();
		}
		return sharedFormColors.getFormColors(display);
	}

	/**
	 * A lazily built view of the instance-scope preferences of another bundle; it is not disposed
	 * in stop.
	 */
	public IPreferenceStore getCorePreferenceStore() {
		if (corePreferenceStore == null) {
			corePreferenceStore = new ScopedPreferenceStore(
					new InstanceScope(), "com.ibm.team.filesystem.rcp.core"); //$NON-NLS-1$
		}
		return corePreferenceStore;
	}
	
	/**
	 * Defaults to true; only the system property set to a value other than "true", ignoring case,
	 * turns it off.
	 */
	public static boolean isDistributedUI() {
		String distributed = System.getProperty("filesystem.ide.ui.distributed", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		return Boolean.parseBoolean(distributed);
	}
}
