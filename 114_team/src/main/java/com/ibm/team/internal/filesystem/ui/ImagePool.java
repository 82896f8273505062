/*
 * Builds a fixed catalogue of JFace image descriptors for the team file-system UI and exposes each
 * one as a public static constant. Nearly every constant comes from getImage. It resolves a path
 * inside the com.ibm.team.filesystem.ide.ui bundle, passes the result to
 * JazzResources.registerPath, and substitutes the JFace missing-image descriptor, with a logged
 * message, when the lookup comes back null. Six constants are OverlayIcon composites built from a
 * base descriptor and an overlay declared above them. One derives a disabled look with
 * createWithFlags, and one is fetched from the org.eclipse.ui.ide bundle without going through
 * getImage. All of this runs in the class's static initializer in declaration order, so the first
 * access to any constant performs every lookup in the file.
 */
package com.ibm.team.internal.filesystem.ui;

import com.ibm.team.jface.JazzResources;
import com.ibm.team.jface.OverlayIcon;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Holds only static state: every field is a static final descriptor fixed once at class
 * initialization, so all readers see the same descriptor objects and none can be reassigned later.
 */
public class ImagePool {
	/**
	 * Field initializers run top to bottom when the class is first initialized. getImage never
	 * returns null, so every constant backed by getImage is non-null even when its file is absent
	 * from the bundle.
	 */
	public static final ImageDescriptor SEARCH_VIEW = getImage("icons/view16/searchres.gif");
	/**
	 * Most enabled and disabled pairs are two files with the same name that differ only in folder,
	 * elcl16 for the enabled file and dlcl16 for the disabled one. Renaming a file therefore means
	 * changing both paths.
	 */
	public static final ImageDescriptor SHOW_INCOMING_OUTGOING_DISABLED = getImage("icons/dlcl16/catchuprelease_rls.gif");
	public static final ImageDescriptor SHOW_INCOMING_OUTGOING = getImage("icons/elcl16/catchuprelease_rls.gif");
	public static final ImageDescriptor SHOW_INCOMING = getImage("icons/elcl16/catchup_rls.gif");
	public static final ImageDescriptor SHOW_INCOMING_DISABLED = getImage("icons/dlcl16/catchup_rls.gif");
	public static final ImageDescriptor SHOW_OUTGOING = getImage("icons/elcl16/release_rls.gif");
	public static final ImageDescriptor SHOW_OUTGOING_DISABLED = getImage("icons/dlcl16/release_rls.gif");
	public static final ImageDescriptor DATE = getImage("icons/obj16/date_obj.gif");
	public static final ImageDescriptor PENDING_PATCHES_FOLDER = getImage("icons/view16/pending_patch.gif");
	public static final ImageDescriptor PATCH_ICON = getImage("icons/obj16/patch_obj.gif");
	public static final ImageDescriptor WARNING_ICON = getImage("icons/obj16/warning.gif");
	/**
	 * Wizard banner images: the apply-patch banner on the next line is a PNG while its neighbour
	 * is a GIF. getImage passes the path through unchanged, so the extension must match the file
	 * in the bundle exactly.
	 */
	public static final ImageDescriptor CREATE_PATCH_WIZBAN_IMAGE = getImage("icons/wizban/new_patch_wizban.gif");
	public static final ImageDescriptor APPLY_PATCH_WIZBAN_IMAGE = getImage("icons/wizban/applypatch_wizban.png");
	public static final ImageDescriptor MERGED_HUNK_IMAGE = getImage("icons/obj16/merged_hunk.gif");
	public static final ImageDescriptor BAD_HUNK_IMAGE = getImage("icons/obj16/error_hunk.gif");
	public static final ImageDescriptor LOAD_WORKSPACE_IMAGE = getImage("icons/etool16/load.gif");
	public static final ImageDescriptor CREATE_WORKSPACE = getImage("icons/elcl16/create_workspace.gif");
	public static final ImageDescriptor CREATE_WORKSPACE_DISABLED = getImage("icons/dlcl16/create_workspace.gif");
	public static final ImageDescriptor CREATE_STREAM = getImage("icons/elcl16/create_stream.gif");
	public static final ImageDescriptor CREATE_STREAM_DISABLED = getImage("icons/dlcl16/create_stream.gif");
	public static final ImageDescriptor HISTORY_OF_STREAM = getImage("icons/elcl16/histstream.gif");
	public static final ImageDescriptor HISTORY_OF_STREAM_DISABLED = getImage("icons/dlcl16/histstream.gif");
	public static final ImageDescriptor REPOSITORY_WORKSPACES = getImage("icons/obj16/workspace-repo_obj.png");
	public static final ImageDescriptor REPOSITORY_WORKSPACES_DISABLED = getImage("icons/obj16/dis-workspace-repo_obj.png");
	public static final ImageDescriptor ALL_COMPONENTS = getImage("icons/obj16/compts_obj.gif");
	public static final ImageDescriptor COMPONENT = getImage("icons/obj16/compont_obj.gif");
	/**
	 * Uses the same file as COMPONENT but makes its own getImage call, so it has its own lookup
	 * and registration. Pointing the search icon at a different file only requires changing this
	 * path. SNAPSHOT_SEARCH below repeats the pattern for SNAPSHOT.
	 */
	public static final ImageDescriptor COMPONENT_SEARCH = getImage("icons/obj16/compont_obj.gif");
	public static final ImageDescriptor COMPONENT_UNLOADED = getImage("icons/obj16/compont_unld_obj.gif");
	public static final ImageDescriptor BASELINES = getImage("icons/obj16/baselines_obj.gif");
	public static final ImageDescriptor SNAPSHOT = getImage("icons/obj16/snapshot_obj.gif");
	public static final ImageDescriptor SNAPSHOT_SEARCH = getImage("icons/obj16/snapshot_obj.gif");
	public static final ImageDescriptor BASELINE = getImage("icons/obj16/baseline_obj.gif");
	public static final ImageDescriptor WORKSPACE_SEARCH = getImage("icons/obj16/streams_obj.gif");
	public static final ImageDescriptor CREATE_BASELINE = getImage("icons/elcl16/create_baseline.gif");
	public static final ImageDescriptor CREATE_BASELINE_DISABLED = getImage("icons/dlcl16/create_baseline.gif");
	public static final ImageDescriptor CREATE_SNAPSHOT = getImage("icons/elcl16/create_snapshot.gif");
	public static final ImageDescriptor CREATE_CHANGELOG = getImage("icons/obj16/savedlog_obj.gif");
	public static final ImageDescriptor ALL_FILE_STATES = getImage("icons/elcl16/histrepo.gif");
	public static final ImageDescriptor ALL_FILE_STATES_DISABLED = getImage("icons/dlcl16/histrepo.gif");
	public static final ImageDescriptor OPEN_COLLABORATOR_STREAM = getImage("icons/obj16/stream_obj.gif");
	/**
	 * Instead of loading a second file, the disabled form is derived from the enabled stream
	 * image. createWithFlags with SWT.IMAGE_DISABLE tells the platform to render a
	 * disabled-looking copy when the image is created. The inner getImage call is a third separate
	 * lookup of stream_obj.gif, after OPEN_COLLABORATOR_STREAM above and alongside STREAM below.
	 */
	public static final ImageDescriptor OPEN_COLLABORATOR_STREAM_DISABLED = ImageDescriptor.createWithFlags(getImage("icons/obj16/stream_obj.gif"), SWT.IMAGE_DISABLE);
	public static final ImageDescriptor ALL_USERS = getImage("icons/all_users.gif");
	public static final ImageDescriptor HISTORY_VIEW_ICON = getImage("icons/view16/history_view.gif");
	public static final ImageDescriptor HISTORY_VIEW_STATE_ADD = getImage("icons/obj16/add-state_obj.gif");
	public static final ImageDescriptor HISTORY_VIEW_STATE_DELETE = getImage("icons/obj16/delete-state_obj.gif");
	public static final ImageDescriptor HISTORY_VIEW_STATE_INITIAL = getImage("icons/obj16/initial-state_obj.gif");
	public static final ImageDescriptor HISTORY_VIEW_STATE_MERGE_DELETE = getImage("icons/obj16/merge-delete-state_obj.gif");
	public static final ImageDescriptor HISTORY_VIEW_STATE_MERGE = getImage("icons/obj16/merge-state_obj.gif");
	public static final ImageDescriptor HISTORY_VIEW_STATE_MODIFY = getImage("icons/obj16/modify-state_obj.gif");
	public static final ImageDescriptor HISTORY_VIEW_STATE_MOVE = getImage("icons/obj16/move-state_obj.gif");
	public static final ImageDescriptor HISTORY_VIEW_STATE_RENAME = getImage("icons/obj16/rename-state_obj.gif");
	public static final ImageDescriptor HISTORY_VIEW_STATE_UNDO = getImage("icons/obj16/undo-state_obj.gif");
	public static final ImageDescriptor CHANGES_VIEW_ICON = getImage("icons/view16/chg_explor_view.gif");
	public static final ImageDescriptor STREAM = getImage("icons/obj16/stream_obj.gif");
	public static final ImageDescriptor WORKSPACE = getImage("icons/obj16/workspace_obj.gif");
	public static final ImageDescriptor PROJECT = getImage("icons/Data_project_misc.gif");
	public static final ImageDescriptor TASK = getImage("icons/task.gif");
	public static final ImageDescriptor ADD = getImage("icons/add_obj.gif");
	public static final ImageDescriptor ADD_DISABLED = getImage("icons/add_disabled.gif");
	public static final ImageDescriptor WIZ_SHARING = getImage("icons/wizban/share_wizban.gif");
	public static final ImageDescriptor FILETREE = getImage("icons/filetree.gif");
	public static final ImageDescriptor TEAM_PLACE_CHANGES = getImage("icons/teamPlaceChanges.gif");
	public static final ImageDescriptor CLEAR = getImage("icons/clear.gif");
	public static final ImageDescriptor CHANGE = getImage("icons/obj16/change_obj.gif");
	public static final ImageDescriptor CHANGE_COMPLETED = getImage("icons/obj16/compchange_obj.gif");
	public static final ImageDescriptor CREATE_CHANGE = getImage("icons/elcl16/create_change.gif");
	public static final ImageDescriptor CREATE_CHANGE_DISABLED = getImage("icons/dlcl16/create_change.gif");
	public static final ImageDescriptor DELETE = getImage("icons/etool16/delete_edit.gif");
	public static final ImageDescriptor SAVE_FLOW_IMAGE = getImage("icons/etool16/save_flow_image.gif");
	public static final ImageDescriptor PAL_ADD_STREAM16 = getImage("icons/pal/ad_strm_pal16.gif");
	public static final ImageDescriptor PAL_ADD_STREAM24 = getImage("icons/pal/ad_strm_pal24.gif");
	public static final ImageDescriptor PAL_ADD_WORKSPACE16 = getImage("icons/pal/ad_wrksp_pal16.gif");
	public static final ImageDescriptor PAL_ADD_WORKSPACE24 = getImage("icons/pal/ad_wrksp_pal24.gif");
	public static final ImageDescriptor PAL_CONNECTION16 = getImage("icons/pal/connection_pal16.gif");
	public static final ImageDescriptor PAL_CONNECTION24 = getImage("icons/pal/connection_pal24.gif");
	public static final ImageDescriptor PAL_NEW_FLOW16 = getImage("icons/pal/new_flow_pal16.gif");
	public static final ImageDescriptor PAL_NEW_FLOW24 = getImage("icons/pal/new_flow_pal24.gif");
	public static final ImageDescriptor PAL_NEW_STREAM16 = getImage("icons/pal/new_strm_pal16.gif");
	public static final ImageDescriptor PAL_NEW_STREAM24 = getImage("icons/pal/new_strm_pal24.gif");
	public static final ImageDescriptor PAL_NEW_WORKSPACE16 = getImage("icons/pal/new_wrksp_pal16.gif");
	public static final ImageDescriptor PAL_NEW_WORKSPACE24 = getImage("icons/pal/new_wrksp_pal24.gif");
	public static final ImageDescriptor PAL_NOTE16 = getImage("icons/pal/note_pal16.gif");
	public static final ImageDescriptor PAL_NOTE24 = getImage("icons/pal/note_pal24.gif");
	public static final ImageDescriptor ACCEPT_ALL = getImage("icons/elcl16/accept_all_act.gif");
	public static final ImageDescriptor ACCEPT_ALL_DISABLED = getImage("icons/dlcl16/accept_all_act.gif");
	public static final ImageDescriptor CHECKIN_ALL = getImage("icons/elcl16/checkin_chnge.gif");
	public static final ImageDescriptor CHECKIN_ALL_DISABLED = getImage("icons/dlcl16/checkin_chnge.gif");
	
	public static final ImageDescriptor COLLAPSEALL_ICON = getImage("icons/etool16/collapseall.gif");
	public static final ImageDescriptor EXPANDTOCHANGES_ICON = getImage("icons/etool16/expand_to_changes.gif");

	public static final ImageDescriptor EXPANDALL_ICON = getImage("icons/etool16/expandall.gif");
	/**
	 * Toolbar pairs use etool16 for the enabled file and dtool16 for the disabled one, unlike the
	 * elcl16/dlcl16 pairs above. Each COLLAPSEALL/EXPANDALL constant therefore needs the matching
	 * folder in its path.
	 */
	public static final ImageDescriptor COLLAPSEALL_DISABLED = getImage("icons/dtool16/collapseall.gif");
	public static final ImageDescriptor EXPANDALL_DISABLED = getImage("icons/dtool16/expandall.gif");
	public static final ImageDescriptor DELIVER_ALL = getImage("icons/elcl16/deliver_all_act.gif");
	public static final ImageDescriptor DELIVER_ALL_DISABLED = getImage("icons/dlcl16/deliver_all_act.gif");
	public static final ImageDescriptor REFRESH_ICON = getImage("icons/refresh.gif");
	public static final ImageDescriptor FILTER_ICON = getImage("icons/filter.gif");
	public static final ImageDescriptor REFRESH_SANDBOX_ENABLED_ICON = getImage("icons/elcl16/refresh-sandbox_co.gif");
	public static final ImageDescriptor REFRESH_SANDBOX_DISABLED_ICON = getImage("icons/dlcl16/refresh-sandbox_co.gif");
	public static final ImageDescriptor ZOOM_ICON = getImage("icons/overview.gif");
	public static final ImageDescriptor SHOW_CHANGES_ICON = getImage("icons/view16/pend_chg_view.gif");
	public static final ImageDescriptor ASSIGN_WORK_ITEM_ICON = getImage("icons/etool16/assign_wrk_itm.gif");
	public static final ImageDescriptor NEXT_NAV_ICON = getImage("icons/elcl16/next_nav.gif");
	public static final ImageDescriptor PREVIOUS_NAV_ICON = getImage("icons/elcl16/prev_nav.gif");
	public static final ImageDescriptor CLOCK_ICON = getImage("icons/obj16/timer.gif");
	public static final ImageDescriptor INCOMING_FOLDER_ICON = getImage("icons/obj16/in_folder_obj.gif");
	public static final ImageDescriptor OUTGOING_FOLDER_ICON = getImage("icons/obj16/out_folder_obj.gif");
	public static final ImageDescriptor OUTGOING_FOLDER_DISABLED_ICON = getImage("icons/obj16/outchggroupdis_obj.gif");
	public static final ImageDescriptor SUSPEND_FOLDER_ICON = getImage("icons/obj16/suspend_folder.gif");
	public static final ImageDescriptor ACCEPTED_FOLDER_ICON = getImage("icons/obj16/accfold_obj.gif");
	public static final ImageDescriptor DELIVERED_FOLDER_ICON = getImage("icons/obj16/delfold_obj.gif");
	public static final ImageDescriptor PENDING_FOLDER_ICON = getImage("icons/obj16/pendfold_obj.gif");
	
	/**
	 * From here some paths begin with a slash. getImage hands them to imageDescriptorFromPlugin
	 * exactly as written, with no normalisation, so the path form used here is the form the bundle
	 * lookup receives.
	 */
	public static final ImageDescriptor CHOICE = getImage("/icons/choice_sc_obj.gif");
	public static final ImageDescriptor LOCK = getImage("/icons/elcl16/locks.gif");
	public static final ImageDescriptor SYMBOLIC_LINK = getImage("/icons/obj16/symbolic_link.gif");

	/**
	 * Each change direction has three states (normal, disabled, none), and each state is a
	 * separate obj16 file rather than a flag applied to one image.
	 */
	public static final ImageDescriptor INCOMING_CHANGE_ICON = getImage("/icons/obj16/inchg_obj.gif");
	public static final ImageDescriptor INCOMING_CHANGE_DISABLED_ICON = getImage("/icons/obj16/inchgdis_obj.gif");
	public static final ImageDescriptor INCOMING_CHANGE_NONE_ICON = getImage("/icons/obj16/inchgnone_obj.gif");
	public static final ImageDescriptor OUTGOING_CHANGE_ICON = getImage("/icons/obj16/outchg_obj.gif");
	public static final ImageDescriptor OUTGOING_CHANGE_DISABLED_ICON = getImage("/icons/obj16/outchgdis_obj.gif");
	public static final ImageDescriptor OUTGOING_CHANGE_NONE_ICON = getImage("/icons/obj16/outchgnone_obj.gif");

	// Decorations
	public static final ImageDescriptor LOCKED_BY_ME_OVRL = getImage("icons/ovr16/lock_blue_ovr.gif");
	/**
	 * The overlay descriptors in this group are plain descriptors loaded like any other icon,
	 * mostly from ovr16. Nothing in this class combines them with a base image except the
	 * OverlayIcon constants further down.
	 */
	public static final ImageDescriptor LOCKED_BY_OTHER_OVRL = getImage("icons/ovr16/lock_orange_ovr.gif");
	public static final ImageDescriptor ACTIVE_OVRL = getImage("icons/ovr16/current_ovr.gif");
	public static final ImageDescriptor CLOSED_OVRL = getImage("icons/ovr16/complete_ovr.gif");
	public static final ImageDescriptor CHANGE_DEFECT_OVRL = getImage("icons/ovr16/chng-plus_ovr.gif");
	public static final ImageDescriptor CHANGE_DEFECTS_OVRL = getImage("icons/ovr16/chng-plus-many_ovr.gif");
	public static final ImageDescriptor UNRESOLVED_OVRL = getImage("icons/ovr16/merchg_ovr.gif");
	public static final ImageDescriptor UNRESOLVED_ADD_OVRL = getImage("icons/ovr16/meradd_ovr.gif");
	public static final ImageDescriptor UNRESOLVED_DEL_OVRL = getImage("icons/ovr16/merdel_ovr.gif");
	public static final ImageDescriptor UNRESOLVED_SMALL_OVRL = getImage("icons/ovr16/merconflic_ovr.gif");
	public static final ImageDescriptor INCOMING_OVRL = getImage("icons/ovr16/inchg_ovr.gif");
	public static final ImageDescriptor INCOMING_ADD_OVRL = getImage("icons/ovr16/inadd_ovr.gif");
	public static final ImageDescriptor INCOMING_DEL_OVRL = getImage("icons/ovr16/indel_ovr.gif");
	public static final ImageDescriptor OUTGOING_OVRL = getImage("icons/ovr16/outchg_ovr.gif");
	public static final ImageDescriptor OUTGOING_DISABLED_OVRL = getImage("icons/ovr16/outchgdis_ovr.gif");
	public static final ImageDescriptor OUTGOING_ADD_OVRL = getImage("icons/ovr16/outadd_ovr.gif");
	public static final ImageDescriptor OUTGOING_ADD_DISABLED_OVRL = getImage("icons/ovr16/outadddis_ovr.gif");
	public static final ImageDescriptor OUTGOING_DEL_OVRL = getImage("icons/ovr16/outdel_ovr.gif");
	public static final ImageDescriptor OUTGOING_DEL_DISABLED_OVRL = getImage("icons/ovr16/outdeldis_ovr.gif");
	public static final ImageDescriptor TEAM_CONFLICT_OVRL = getImage("icons/ovr16/conchg_ovr.gif");
	public static final ImageDescriptor TEAM_CONFLICT_ADD_OVRL = getImage("icons/ovr16/conadd_ovr.gif");
	public static final ImageDescriptor TEAM_CONFLICT_DEL_OVRL = getImage("icons/ovr16/condel_ovr.gif");
	public static final ImageDescriptor TEAM_CONFLICT_SMALL_OVRL = getImage("icons/ovr16/conf_ovr.gif");
	/**
	 * in_ovr.gif, out_ovr.gif and inout_ovr.gif are looked up again below for
	 * DECORATION_INCOMING_OVRL, DECORATION_OUTGOING_OVRL and DECORATION_INOUT_OVRL. Each call is
	 * independent, so the two sets share a file but not a lookup.
	 */
	public static final ImageDescriptor INCOMING_SMALL_OVRL = getImage("icons/ovr16/in_ovr.gif");
	public static final ImageDescriptor OUTGOING_SMALL_OVRL = getImage("icons/ovr16/out_ovr.gif");
	public static final ImageDescriptor OUTGOING_SMALL_DIS_OVRL = getImage("icons/ovr16/outdis_ovr.gif");
	public static final ImageDescriptor INOUT_SMALL_OVRL = getImage("icons/ovr16/inout_ovr.gif");
	public static final ImageDescriptor INOUT_SMALL_DIS_OVRL = getImage("icons/ovr16/inoutdis_ovr.gif");
	/**
	 * Unlike its neighbours, this overlay lives in the icons root rather than ovr16, so the path
	 * cannot be derived from the ovr16 pattern.
	 */
	public static final ImageDescriptor PENDING_LOCAL_OVRL = getImage("icons/pending_under.gif");
	public static final ImageDescriptor PRESENCE_OFFLINE_OVRL = getImage("icons/ovr16/presence_offline_ovr.gif");

	/**
	 * Must stay above the composites that use it. Initializers run in textual order, and Java
	 * rejects reading a static final field by simple name above its declaration, so SELF_OVRL,
	 * COMPONENT and COMPONENT_UNLOADED all have to precede SELF_COMPONENT.
	 */
	public static final ImageDescriptor SELF_OVRL = getImage("icons/ovr16/mycompnt_ovr.gif");
	/**
	 * Combines the component base image with an array holding null in the first slot and SELF_OVRL
	 * in the second. How each slot is placed, and what the 16512 argument means, is defined by
	 * OverlayIcon. All six composites in this file pass the same array shape and the same value,
	 * so changing one means checking the other five. The composite itself does not go through
	 * getImage, so it is neither registered nor null-checked here.
	 */
	public static final ImageDescriptor SELF_COMPONENT = new OverlayIcon(COMPONENT, 
			new ImageDescriptor[]{null, SELF_OVRL}, 
			16512);
	/**
	 * Same overlay and arguments over the unloaded component image, giving the unloaded
	 * counterpart of SELF_COMPONENT.
	 */
	public static final ImageDescriptor SELF_COMPONENT_UNLOADED = new OverlayIcon(COMPONENT_UNLOADED, 
			new ImageDescriptor[]{null, SELF_OVRL}, 
			16512);
	
	/**
	 * Private because it only feeds the two PRIVATE_COMPONENT composites. It has to be declared
	 * above them for the same initialization-order reason as SELF_OVRL.
	 */
	private static final ImageDescriptor PRIVATE_OVRL = getImage("icons/ovr16/prvtecompnt_ovr.gif");
	public static final ImageDescriptor PRIVATE_COMPONENT = new OverlayIcon(COMPONENT, 
			new ImageDescriptor[]{null, PRIVATE_OVRL}, 
			16512);
	public static final ImageDescriptor PRIVATE_COMPONENT_UNLOADED = new OverlayIcon(COMPONENT_UNLOADED, 
			new ImageDescriptor[]{null, PRIVATE_OVRL}, 
			16512);

	/**
	 * Unlike the self, private and project components, the team variants are standalone files
	 * rather than OverlayIcon composites, so the unloaded form needs its own file.
	 */
	public static final ImageDescriptor TEAM_COMPONENT = getImage("icons/obj16/teamcompnt_obj.gif");
	public static final ImageDescriptor TEAM_COMPONENT_UNLOADED = getImage("icons/obj16/teamcompnt_unld_obj.gif");
	
	/**
	 * Private for the same reason as PRIVATE_OVRL: it only feeds PROJECT_COMPONENT and
	 * PROJECT_COMPONENT_UNLOADED, and it must precede them.
	 */
	private static final ImageDescriptor PROJECT_OVRL = getImage("icons/ovr16/projcompnt_ovr.gif");
	public static final ImageDescriptor PROJECT_COMPONENT = new OverlayIcon(COMPONENT, 
			new ImageDescriptor[]{null, PROJECT_OVRL}, 
			16512);
	public static final ImageDescriptor PROJECT_COMPONENT_UNLOADED = new OverlayIcon(COMPONENT_UNLOADED, 
			new ImageDescriptor[]{null, PROJECT_OVRL}, 
			16512);

	/**
	 * Bundle id of the Eclipse IDE plug-in. It is used only for LINK_OVRL, which is the one
	 * descriptor here taken from another bundle.
	 */
	private static final String IDEWorkbenchPlugin_IDE_WORKBENCH = "org.eclipse.ui.ide";
	/**
	 * Fetched directly from the IDE bundle instead of through getImage, so this descriptor skips
	 * JazzResources.registerPath and the missing-image fallback. If the bundle or file cannot be
	 * found, the field keeps whatever the call returns and nothing is logged. The $nl$ segment is
	 * resolved by the platform's file locator, which can select a locale-specific copy of the
	 * icon.
	 */
	public static final ImageDescriptor LINK_OVRL = AbstractUIPlugin.imageDescriptorFromPlugin( 
			IDEWorkbenchPlugin_IDE_WORKBENCH,
        "$nl$/icons/full/ovr16/link_ovr.gif");
	
	/**
	 * Separate lookups of the same in/out/inout overlay files used by the *_SMALL_OVRL constants
	 * above, plus the other resource-decoration overlays. Changing a path here leaves the earlier
	 * constants on the old file.
	 */
	public static final ImageDescriptor DECORATION_INCOMING_OVRL = getImage("icons/ovr16/in_ovr.gif");
	public static final ImageDescriptor DECORATION_OUTGOING_OVRL = getImage("icons/ovr16/out_ovr.gif");
	public static final ImageDescriptor DECORATION_INOUT_OVRL = getImage("icons/ovr16/inout_ovr.gif");
	public static final ImageDescriptor DECORATION_ADDED_OVRL = getImage("icons/ovr16/question_ov.gif");
	public static final ImageDescriptor DECORATION_DIRTY_OVRL = getImage("icons/ovr16/dirty_ov.gif");
	public static final ImageDescriptor DECORATION_IGNORED_OVRL = getImage("icons/ovr16/ignored_ovr.gif");
	public static final ImageDescriptor DECORATION_CHECKEDIN_OVRL = getImage("icons/ovr16/version_controlled.gif");

	/**
	 * Four cycle overlays for component hierarchies, each its own ovr16 file: one for a
	 * sub-hierarchy, one general, and one each for above and below.
	 */
	public static final ImageDescriptor COMPONENT_SUBHIERARCHY_CYCLE_OVRL = getImage("icons/ovr16/branch-has-cycle_ovr.gif");
	public static final ImageDescriptor COMPONENT_HIERARCHY_CYCLE_OVRL = getImage("icons/ovr16/cycle_ovr.gif");
	public static final ImageDescriptor COMPONENT_HIERARCHY_CYCLE_ABOVE_OVRL = getImage("icons/ovr16/cycle-above_ovr.gif");
	public static final ImageDescriptor COMPONENT_HIERARCHY_CYCLE_BELOW_OVRL = getImage("icons/ovr16/cycle-below_ovr.gif");
	
	public static final ImageDescriptor BASELINE_HIERARCHY_OVRL = getImage("icons/ovr16/baseline_hierarchy_ovr.gif");

	public static final ImageDescriptor FLAT_LAYOUT = getImage("icons/flatLayout.gif");
	public static final ImageDescriptor HIERARCHICAL_LAYOUT = getImage("icons/hierarchicalLayout.gif");
	public static final ImageDescriptor COMPRESSED_FOLDER_LAYOUT = getImage("icons/compressed_folder_obj.gif");

	public static final ImageDescriptor IDEA_ICON = getImage("icons/idea_obj.gif");

	public static final ImageDescriptor LOCATE_CHANGE_SETS = getImage("icons/obj16/locate-chg-sets_obj.gif");
	
	/**
	 * Tree and table view toggles follow the elcl16/dlcl16 convention: the same file name in the
	 * enabled and disabled folders.
	 */
	public static final ImageDescriptor TREE_VIEW_ENABLED = getImage("icons/elcl16/tree-view_co.gif");
	public static final ImageDescriptor TREE_VIEW_DISABLED = getImage("icons/dlcl16/tree-view_co.gif");
	public static final ImageDescriptor TABLE_VIEW_ENABLED = getImage("icons/elcl16/list-view_co.gif");
	public static final ImageDescriptor TABLE_VIEW_DISABLED = getImage("icons/dlcl16/list-view_co.gif");
	
	public static final ImageDescriptor UNASSIGNED_WORK_ITEM_NODE_ICON = getImage("/icons/obj16/dis-workitem_obj.gif");
	
	/**
	 * Five graded icons, empty, quarter, half, three-quarter and full. They are PNGs in obj16,
	 * while the matching overlays below are GIFs in ovr16. Each path must match the file name on
	 * disk exactly as written, including its spelling, or getImage falls back to the missing-image
	 * descriptor and logs it.
	 */
	public static final ImageDescriptor NO_CHANGE_SETS_FOUND_ICON = getImage("/icons/obj16/match-empty_obj.png");
	public static final ImageDescriptor QUARTER_CHANGE_SETS_FOUND_ICON = getImage("/icons/obj16/match-quater_obj.png");
	public static final ImageDescriptor HALF_CHANGE_SETS_FOUND_ICON = getImage("/icons/obj16/match-half_obj.png");
	public static final ImageDescriptor THREEQUARTER_CHANGE_SETS_FOUND_ICON = getImage("/icons/obj16/match-threequater_obj.png");
	public static final ImageDescriptor ALL_CHANGE_SETS_FOUND_ICON = getImage("/icons/obj16/match-full_obj.png");

	public static final ImageDescriptor NO_CHANGE_SETS_FOUND_OVERLAY = getImage("/icons/ovr16/match-empty_ovr.gif");
	public static final ImageDescriptor QUARTER_CHANGE_SETS_FOUND_OVERLAY = getImage("/icons/ovr16/match-quater_ovr.gif");
	public static final ImageDescriptor HALF_CHANGE_SETS_FOUND_OVERLAY = getImage("/icons/ovr16/match-half_ovr.gif");
	public static final ImageDescriptor THREEQUARTER_CHANGE_SETS_FOUND_OVERLAY = getImage("/icons/ovr16/match-threequater_ovr.gif");
	public static final ImageDescriptor ALL_CHANGE_SETS_FOUND_OVERLAY = getImage("/icons/ovr16/match-full_ovr.gif");
	
	public static final ImageDescriptor PORT_EDITOR_ICON = getImage("/icons/obj16/port_obj.gif");
	public static final ImageDescriptor PORTS_FOLDER_ICON = getImage("/icons/obj16/portsfolder_obj.gif");
	public static final ImageDescriptor CONTENT_CHANGE_DETAIL_ICON = getImage("icons/obj16/contentchange_obj.gif");
	public static final ImageDescriptor CONTENT_TYPE_CHANGE_DETAIL_ICON = getImage("icons/obj16/contenttype_obj.gif");
	public static final ImageDescriptor ENCODING_CHANGE_DETAIL_ICON = getImage("icons/obj16/encode_obj.gif");
	public static final ImageDescriptor EXECUTABLE_BIT_CHANGE_DETAIL_ICON = getImage("icons/obj16/execbit_obj.gif");
	public static final ImageDescriptor FILE_MOVE_CHANGE_DETAIL_ICON = getImage("icons/obj16/filemove_obj.gif");
	public static final ImageDescriptor FILE_RENAME_CHANGE_DETAIL_ICON = getImage("icons/obj16/filerename_obj.gif");
	public static final ImageDescriptor FOLDER_MOVE_CHANGE_DETAIL_ICON = getImage("icons/obj16/foldermove_obj.gif");
	public static final ImageDescriptor FOLDER_RENAME_CHANGE_DETAIL_ICON = getImage("icons/obj16/folderrename_obj.gif");
	public static final ImageDescriptor SYM_LINK_MOVE_CHANGE_DETAIL_ICON = getImage("icons/obj16/linkmove_obj.gif");
	public static final ImageDescriptor SYM_LINK_RENAME_CHANGE_DETAIL_ICON = getImage("icons/obj16/linkrename_obj.gif");
	public static final ImageDescriptor LINE_DELIMITER_CHANGE_DETAIL_ICON = getImage("icons/obj16/linedelimiter_obj.gif");
	public static final ImageDescriptor PROPERTY_ADD_CHANGE_DETAIL_ICON = getImage("icons/obj16/propadd_obj.gif");
	public static final ImageDescriptor PROPERTY_MOD_CHANGE_DETAIL_ICON = getImage("icons/obj16/propmod_obj.gif");
	public static final ImageDescriptor PROPERTY_REMOVAL_CHANGE_DETAIL_ICON = getImage("icons/obj16/propremoval_obj.gif");
	public static final ImageDescriptor SYMBOLIC_LINK_CHANGE_DETAIL_ICON = getImage("icons/obj16/link_obj.gif");
    /**
     * PORT_TARGET_OVERLAY and IS_A_PORT_OVERLAY load the same port_ovr.gif through two separate
     * calls. The following two overlays use different files even though their names suggest a
     * related pair.
     */
    public static final ImageDescriptor PORT_TARGET_OVERLAY = getImage("icons/ovr16/port_ovr.gif");
    public static final ImageDescriptor IS_A_PORT_OVERLAY = getImage("icons/ovr16/port_ovr.gif");
    public static final ImageDescriptor HAS_PORTS_OVERLAY = getImage("icons/ovr16/originalcs_ovr.gif");
    public static final ImageDescriptor HAS_PORTS_AND_WORK_ITEMS_OVERLAY = getImage("icons/ovr16/originalwi_ovr.gif");

    public static final ImageDescriptor PROGRESS_ANIM = getImage("icons/obj16/progress.gif");
    
    
    // wizban
    public static final ImageDescriptor ADD_COMPONENT_WIZBAN = getImage("icons/wizban/add_component_wizban.gif");
    /**
     * Wizard banners come from the wizban folder like the two banners near the top of the class.
     * All of these are GIFs.
     */
    public static final ImageDescriptor CHANGE_FILE_PROPERTIES_WIZBAN = getImage("icons/wizban/change_file_properties_wizban.gif");
    public static final ImageDescriptor CHECKOUT_SELECTED_WIZBAN = getImage("icons/wizban/checkout_selected_wizban.gif");
    public static final ImageDescriptor COMPARE_WITH_SNAPSHOT_WIZBAN = getImage("icons/wizban/compare_with_snapshot_wizban.gif");
    public static final ImageDescriptor NEW_WKSP_WIZBAN = getImage("icons/wizban/new_wksp_wizban.gif");
    public static final ImageDescriptor REPLACE_COMPONENT_WIZBAN = getImage("icons/wizban/replace_component_wizban.gif");
    
    // common dialog
    public static final ImageDescriptor CLOSE = getImage("icons/elcl16/close.gif");
    /**
     * Normal and hover images for a close control, both in elcl16. A caller that swaps between
     * them needs both constants.
     */
    public static final ImageDescriptor CLOSE_HOVER = getImage("icons/elcl16/close_hov.gif");
    
    // status icons
    public static final ImageDescriptor WARNING_OBJ = getImage("icons/obj16/warning.gif");
    /**
     * WARNING_OBJ repeats the path of WARNING_ICON above as a separate lookup, so the two can
     * point at different files if one path is changed.
     */
    public static final ImageDescriptor INFO_OBJ = getImage("icons/obj16/info.gif");
    
    public static final ImageDescriptor INFO_ANNOTATION = getImage("icons/ovr16/info_annotation.gif");
    public static final ImageDescriptor ERROR_OBJ = getImage("icons/obj16/error.gif");
    
    // aggregate change sets
    public static final ImageDescriptor AGGREGATE_CHANGE_ADD_OVR = getImage("icons/ovr16/aggregate-chg-add_ovr.gif");
    /**
     * Aggregate change-set overlays: add and delete share the aggregate-chg prefix, while the
     * disjoint overlay uses a different file stem.
     */
    public static final ImageDescriptor AGGREGATE_CHANGE_DEL_OVR = getImage("icons/ovr16/aggregate-chg-del_ovr.gif");
    public static final ImageDescriptor AGGREGATE_CHANGE_DISJOINT_OVR = getImage("icons/ovr16/change-disjoint_ovr.gif");

    // change summaries
    public static final ImageDescriptor CHANGE_SUMMARY_OBJ = getImage("icons/obj16/change-summary_obj.gif");
    /**
     * Although grouped with change summaries, this icon comes from etool16 rather than obj16.
     */
    public static final ImageDescriptor SUMMARY_CHANGE_CONTEXT = getImage("icons/etool16/change-workspace_co.gif");
    
	/**
	 * Private and empty because the class exposes only static constants, so no instance is ever
	 * needed.
	 */
	private ImagePool() {
	}

	/**
	 * Resolves one path against the com.ibm.team.filesystem.ide.ui bundle and never returns null.
	 * Example: for "icons/obj16/date_obj.gif", a file present in the bundle yields its descriptor,
	 * which is registered and returned. If the lookup returns null, registration still runs with
	 * that null, and the method returns the missing-image descriptor after logging "Missing image
	 * descriptor icons/obj16/date_obj.gif - replaced with error icon". It is called only from
	 * field initializers, so it always runs during class initialization.
	 */
	private static ImageDescriptor getImage(String pathname) {
    	// The bundle id appears literally here and again in the registerPath call. Both must name
    	// the same bundle so that the registered path describes the lookup that was actually made.
    	ImageDescriptor descr = AbstractUIPlugin.imageDescriptorFromPlugin(
    	        "com.ibm.team.filesystem.ide.ui", pathname);
    	// Runs before the null check, so it receives the raw lookup result, possibly null,
    	// together with the bundle id and path. The fallback descriptor chosen below is not
    	// registered.
    	JazzResources.registerPath(descr,
    	        "com.ibm.team.filesystem.ide.ui", pathname);
    	// A missing file does not stop loading. Because every call happens while the class
    	// initializes, an exception escaping here would fail initialization, and every later
    	// access to any constant would raise NoClassDefFoundError. Substituting a placeholder
    	// keeps the rest of the catalogue usable.
    	if (descr == null) {
    		descr = ImageDescriptor.getMissingImageDescriptor();
    		// NLS.bind fills {0} with the path. The new Exception is never thrown; it is attached
    		// only so the log entry carries a stack trace through the ImagePool initializer that
    		// requested the missing path.
    		StatusUtil.log(ImagePool.class, NLS.bind("Missing image descriptor {0} - replaced with error icon", pathname), new Exception());
    	}
    	return descr;
	}
}
