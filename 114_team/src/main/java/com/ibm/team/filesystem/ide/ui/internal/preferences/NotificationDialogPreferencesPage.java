/*
 * Builds a preference page that shows its prompt and warning settings in one group: a run of
 * checkboxes followed by radio choices. The constructor first builds each radio setting's options
 * as {label, value} string pairs, then collects every entry into the static promptInfos array.
 * createFieldEditors passes that whole array to the inherited createPreferencesGroup. init makes
 * the UI plugin's store the page store, while one checkbox names the RCP UI plugin's store itself.
 * performOk and performDefaults only delegate, and createControl attaches a help context once the
 * control exists.
 */
package com.ibm.team.filesystem.ide.ui.internal.preferences;

import com.ibm.team.filesystem.rcp.ui.internal.RcpUiPlugin;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.internal.filesystem.ui.Messages;

import java.util.ArrayList;

import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class NotificationDialogPreferencesPage extends PrefInfoPreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * The id of the Notification Dialog preferences.
	 */
	public static final String ID = "com.ibm.team.filesystem.ui.preferences.NotificationDialogPreferencePage"; //$NON-NLS-1$
	
	// This will include the RCP dialog prefs
	static PrefInfo[] promptInfos;

	/**
	 * Each construction rebuilds the static promptInfos, so all instances share the array made by
	 * the latest constructor.
	 */
	public NotificationDialogPreferencesPage() {
		// Only the FLAT style is passed; unlike ChangesPreferencePage, no page title is given.
		super(FLAT);
		// Each option is a two-element array of message label, then value string;
		// String.valueOf(3) yields "3", so literal and computed values end up as the same kind of
		// string.
		ArrayList<String[]> uncheckedInChangesWhenSuspending = new ArrayList<String[]>();
		
		// Label _14 appears in several lists with different values: "0" here and in the delivering
		// list, but "-1" in the lock lists. The same label therefore does not imply the same
		// value.
		uncheckedInChangesWhenSuspending.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_14, 
			"0"}); //$NON-NLS-1$
		
		uncheckedInChangesWhenSuspending.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_15,
			String.valueOf(3) });
		// This list differs from the delivering list below only in its third label (_34 rather
		// than _16); both have the values 0, 3 and 2.
		uncheckedInChangesWhenSuspending.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_34,
			String.valueOf(2) });
		
		ArrayList<String[]> uncheckedInChangesWhenDelivering = new ArrayList<String[]>();
		
		uncheckedInChangesWhenDelivering.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_14, 
			"0"}); //$NON-NLS-1$
		
		uncheckedInChangesWhenDelivering.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_15,
			String.valueOf(3) });
		uncheckedInChangesWhenDelivering.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_16,
			String.valueOf(2) });
		
		
		ArrayList<String[]> brokenLinks = new ArrayList<String[]>();
		
		// Values 0, 1 and 2 in list order; this list backs the checkinLinkWarnings radio setting.
		brokenLinks.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_23, 
			"0"}); //$NON-NLS-1$
		
		brokenLinks.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_25, 
			"1"}); //$NON-NLS-1$
		
		brokenLinks.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_26,
			"2"}); //$NON-NLS-1$ 
		
		ArrayList<String[]> nonInteroperableLinks = new ArrayList<String[]>();
		
		nonInteroperableLinks.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_24, 
			"0"}); //$NON-NLS-1$
		
		nonInteroperableLinks.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_28,
			"2"}); //$NON-NLS-1$
		nonInteroperableLinks.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_30,
			"3"}); //$NON-NLS-1$
		
		// This one list object is shared by four radio settings (locksToRelease, suspend_,
		// discard_ and undo_locksToRelease), so changing it changes the choices of all four.
		ArrayList<String[]> locksToRelease = new ArrayList<String[]>();
		
		locksToRelease.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_14, 
			"-1"}); //$NON-NLS-1$

		locksToRelease.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_18,
			String.valueOf(3) });
		locksToRelease.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_19,
			String.valueOf(2) });
		
		// Same shape as locksToRelease but with its own labels, and the values after "-1" run 2
		// then 3 instead of 3 then 2; it backs lockBeingHeld.
		ArrayList<String[]> locksBeingHeld = new ArrayList<String[]>();
		
		locksBeingHeld.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_14, 
			"-1"}); //$NON-NLS-1$

		locksBeingHeld.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_20,
			String.valueOf(2) });
		locksBeingHeld.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_21,
			String.valueOf(3) });
		
		// Here the values are words rather than numbers: always, never and prompt.
		ArrayList<String[]> compareProperties = new ArrayList<String[]>();
		compareProperties.add(new String[] { 
				Messages.NotificationDialogPreferencesPage_22_ALWAYS, 
				"always"}); //$NON-NLS-1$
		compareProperties.add(new String[] { 
				Messages.NotificationDialogPreferencesPage_22_NEVER, 
				"never"}); //$NON-NLS-1$
		compareProperties.add(new String[] { 
				Messages.NotificationDialogPreferencesPage_22_PROMPT, 
				"prompt"}); //$NON-NLS-1$
		
		ArrayList<String[]> siblingSharesToAdd = new ArrayList<String[]>();
		siblingSharesToAdd.add(new String[] { 
				Messages.NotificationDialogPreferencesPage_LOAD_SHARES, 
				String.valueOf(2) }); 
		siblingSharesToAdd.add(new String[] { 
				Messages.NotificationDialogPreferencesPage_DO_NOT_LOAD_SHARES, 
				String.valueOf(3) }); 	
		// The "-1" option comes last here, whereas it comes first in the lock lists.
		siblingSharesToAdd.add(new String[] { 
				Messages.NotificationDialogPreferencesPage_PROMPT_TO_LOAD_SHARES, 
				"-1"}); //$NON-NLS-1$
		
		// Backs only resume_locksToRelease, so that setting offers the acquire labels instead of
		// the release labels used by its neighbours.
		ArrayList<String[]> locksToAcquire = new ArrayList<String[]>();
		
		locksToAcquire.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_14, 
			"-1" }); //$NON-NLS-1$
		
		locksToAcquire.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_ACQUIRE_LOCKS,
			String.valueOf(2) });
		
		locksToAcquire.add(new String[] { 
			Messages.NotificationDialogPreferencesPage_DO_NOT_ACQUIRE_LOCKS,
			String.valueOf(3) });	
		
		// Entry order here is display order within the single group. Every CheckPrefInfo except
		// one passes true as its third argument; the exception passes a preference store instead.
		promptInfos = new PrefInfo[] { 
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_1, 
						"pref_prompt_disconnect_project", true), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_0, 
						"info_load_problems", true), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_10, 
						"prompt_load_without_project_creation", true), //$NON-NLS-1$
						
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_2, 
						"prompt_ignore_changed_resource", true), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_3, 
						"warn_ignore_changed_resource", true), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_4, 
						"prompt_sort_change_set_history", true), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_5, 
						"info_apply_patch", true), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_6, 
						"info_create_patch", true), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_7, 
						"show_files_not_patched", true), //$NON-NLS-1$
				
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_11, 
						"warn_disconnected_components", true), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_PREF_NO_BACKUP_ON_REMOVE, 
						"warn_no_backup_baseline_before_remove", true), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_PREF_NO_BACKUP_ON_REPLACE, 
						"warn_no_backup_baseline_before_replace", true), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_17, 
						"locksWereHeld", true), //$NON-NLS-1$
						
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_INACCESSBLE_CHANGES_DESC, 
						"warn_commit_inaccessible_changes", true), //$NON-NLS-1$
				// stored in the RCP UI plugin's preference store
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_32,
						"pref_confirm_resolve_as_merged", RcpUiPlugin.getDefault().getPreferenceStore()), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_33,
						"PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE_PROMPT_ON_INCOMPLETE_CHANGE", true), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_35,
						"pref_prompt_streams_lock_unlock_dialog", true), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_PROMPT_COMMENT_NEW_CHANGE_SET,
						"com.ibm.team.filesystem.ide.ui.prompt_comment_new_change_set", true), //$NON-NLS-1$
				new CheckPrefInfo(Messages.NotificationDialogPreferencesPage_PROMPT_NOTFIY_BEFORE_LOCK,
				        "com.ibm.team.filesystem.ide.ui.prompt_notify_before_lock", true), //$NON-NLS-1$
						
				// These radio buttons are not from the RCP UI namespace
				new RadioPrefInfo(Messages.NotificationDialogPreferencesPage_8, 
						"lockBeingHeld", locksBeingHeld, true), //$NON-NLS-1$
				new RadioPrefInfo(Messages.NotificationDialogPreferencesPage_12, 
						"locksToRelease", locksToRelease, true), //$NON-NLS-1$
				new RadioPrefInfo(Messages.NotificationDialogPreferencesPage_PREF_SUSPEND_LOCKED_RESOURCE, 
						"suspend_locksToRelease", locksToRelease, true), //$NON-NLS-1$
				new RadioPrefInfo(Messages.NotificationDialogPreferencesPage_PREF_DISCARD_LOCKED_RESOURCE, 
						"discard_locksToRelease", locksToRelease, true), //$NON-NLS-1$
				new RadioPrefInfo(Messages.NotificationDialogPreferencesPage_PREF_UNDO_LOCKED_RESOURCE, 
						"undo_locksToRelease", locksToRelease, true), //$NON-NLS-1$
				new RadioPrefInfo(Messages.NotificationDialogPreferencesPage_PREF_RESUME_LOCKED_RESOURCE, 
						"resume_locksToRelease", locksToAcquire, true), //$NON-NLS-1$
				
				new RadioPrefInfo(Messages.NotificationDialogPreferencesPage_13, 
						"uncheckedInChanges", uncheckedInChangesWhenDelivering, true), //$NON-NLS-1$
				new RadioPrefInfo(Messages.NotificationDialogPreferencesPage_31, 
						"uncheckedInChangesForSuspend", uncheckedInChangesWhenSuspending, true), //$NON-NLS-1$
				new RadioPrefInfo(Messages.NotificationDialogPreferencesPage_29, 
						"checkinLinkWarnings", brokenLinks, true), //$NON-NLS-1$
				new RadioPrefInfo(Messages.NotificationDialogPreferencesPage_22, 
						"compare_properties", compareProperties, true), //$NON-NLS-1$
				new RadioPrefInfo(Messages.NotificationDialogPreferencesPage_LOAD_NEW_SHARES_DESC, 
						"prompt_sibling_shares_to_add", siblingSharesToAdd, true) //$NON-NLS-1$
		};
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	public boolean performOk() {
		// Delegates unchanged; unlike ChangesPreferencePage, there is no separate editor to store
		// and no plugin preferences to save here.
		return super.performOk();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		// Delegates unchanged; every setting on this page is a PrefInfo entry, so there is no
		// separate editor to reset.
		super.performDefaults();
	}

	/**
	 * {@inheritDoc}
	 *
	 * Uses the UI plugin's preference store.
	 */
	public void init(IWorkbench workbench) {
		// The page store is the UI plugin's store; the one checkbox built with the RCP UI plugin's
		// store is the only entry that names its own.
		setPreferenceStore(UiPlugin.getDefault().getPreferenceStore());
	}

	/**
	 * {@inheritDoc}
	 *
	 * Creates the field editors.
	 */
	protected void createFieldEditors() {
		final Composite parent = getFieldEditorParent();
		
		// All entries go into one group under label _9, so the order of promptInfos is the only
		// grouping the page has.
		createPreferencesGroup(parent, Messages.NotificationDialogPreferencesPage_9, promptInfos);
		
		Point spacing = LayoutConstants.getSpacing();
		// The cast requires the field editor parent to use a GridLayout; the standard vertical
		// spacing is applied after the group exists.
		GridLayout layout = (GridLayout)parent.getLayout();
		layout.verticalSpacing = spacing.y;
        // Sets the dialog font on the parent and all the controls created above.
        applyDialogFont(parent);
	}

	/* (non-Javadoc)
	 * Method declared on PreferencePage
	 */
	public void createControl(Composite parent) {
		// Help is attached after super.createControl, since getControl() is null before it.
		super.createControl(parent);
		PlatformUI.getWorkbench().getHelpSystem()
			.setHelp(getControl(), "com.ibm.team.filesystem.ide.ui.preference_page_notification_dialog"); //$NON-NLS-1$
	}
}
