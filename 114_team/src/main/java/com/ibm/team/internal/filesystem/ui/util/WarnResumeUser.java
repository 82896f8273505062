/*
 * Answers resume dilemmas with dialogs on the given shell. Out-of-sync, backup and deleted-content
 * cases go to one shared WarnOutOfSync, and commit dilemmas go to a new WarnCommitUser.
 * Unchecked-in changes and lock questions are asked directly, but only while the workbench is
 * running; otherwise fixed defaults are returned. The lock-to-acquire answer can be remembered in
 * the plugin's preference store.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ResumeDilemmaHandler;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.DetailsDialog;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.lock.LockPreventsDeliverDialog;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnOutOfSync;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class WarnResumeUser extends ResumeDilemmaHandler {

	private WarnOutOfSync warnOutOfSync;
	private Shell shell;
	private String title;
	
	public WarnResumeUser(Shell shell, String title) {
		this.shell = shell;
		this.title = title;
		warnOutOfSync = new WarnOutOfSync(shell, title);
	}

	@Override
	public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
		return warnOutOfSync;
	}

	@Override
	public BackupDilemmaHandler getBackupDilemmaHandler() {
		return warnOutOfSync.getBackupDilemmaHandler();
	}

	@Override
	public CommitDilemmaHandler getCommitDilemmaHandler() {
		// A new handler is created on every call; it shares nothing with the out-of-sync instance
		// except the shell and title.
		return new WarnCommitUser(shell, title);
	}

	@Override
	public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
		// This default is returned when no workbench is running, and also when the user picks
		// Cancel.
		int result = 1;
		if (PlatformUI.isWorkbenchRunning()) {
			DialogUtil.pauseIfNeededBeforeShowingDialog();
			int code = JFaceUtils.showMessageButtonsBlocking(
					Messages.WarnResumeUser_0,
					Messages.WarnResumeUser_1,
					new String [] {Messages.WarnResumeUser_2, Messages.WarnResumeUser_3, IDialogConstants.CANCEL_LABEL},
					4,
					0);
			// Button indices map to results: index 0 gives 0, index 1 gives 3, and Cancel at index
			// 2 (or any other code) keeps 1.
			if (code == 0) result = 0;
			else if (code == 1) result = 3;
		}
		return result;
	}

	@Override
	public int deletedContent(Collection<IShareable> contentDeleted) {
		return warnOutOfSync.deletedContent(contentDeleted);
	}

	@Override
	public void locksWereHeld(Map<IStreamLockReport, IWorkspaceConnection> locks) {
		// With no locks there is nothing to report, so the dialog is skipped entirely.
		if (locks.isEmpty()) return;
		if (PlatformUI.isWorkbenchRunning()) {
			// Locks are grouped by contributor so the message can describe who holds them.
			Collection<LocksByContributor> locksByContributor = LocksByContributor.getLocks(locks);
			LockPreventsDeliverDialog dialog = new LockPreventsDeliverDialog(shell, Messages.WarnDeliverUser_14, getLocksWereHeldMessage(locksByContributor), 
					Messages.WarnResumeUser_LOCKS_HELD_BY_OTHER_USERS, 8, locks, DetailsDialog.ButtonBar.OkDetails);
			dialog.setDefaultButtonId(0);
			// Null arguments are passed to the "don't show this again" toggle setup, so no
			// preference key is attached to it here.
			dialog.initializeToggleButtonDontShowMeThisAgain(null, null);
			dialog.open(shell.getDisplay());
		}
	}

	private static String getLocksWereHeldMessage(Collection<LocksByContributor> locksByContributor) {
		return LocksByContributor.getLocksHeldMsg(locksByContributor,
				Messages.WarnResumeUser_6,  
				Messages.WarnResumeUser_7,    
				Messages.WarnResumeUser_8, 
				Messages.WarnResumeUser_9);
	}

	@Override
	public Map<IStreamLockReport, IWorkspaceConnection> locksToAcquire(Map<IStreamLockReport, IWorkspaceConnection> locks) {
		// An empty request is returned as is, without a dialog.
		if (locks.isEmpty()) return locks;
		if (PlatformUI.isWorkbenchRunning()) {
			DialogUtil.pauseIfNeededBeforeShowingDialog();
			LockPreventsDeliverDialog dialog = new LockPreventsDeliverDialog(shell, Messages.WarnResumeUser_4, Messages.WarnResumeUser_5, 
					Messages.WarnResumeUser_LOCKS_TO_ACQUIRE, MessageDialog.INFORMATION, locks, DetailsDialog.ButtonBar.YesNoDetails);
			// The user's decision can be saved under "resume_locksToRelease"; openOrGetPreference
			// may then return the stored answer without showing the dialog.
			dialog.initializeToggleButtonRememberMyDecision(getPreferences(), "resume_locksToRelease"); //$NON-NLS-1$
			dialog.setDefaultButtonId(3);
			int code = dialog.openOrGetPreference(shell.getDisplay());
			// Only code 2 returns the requested locks; any other code, or a workbench that is not
			// running, falls through to an empty map, meaning no locks are acquired.
			switch (code) {
				case 2:
					return locks;
			}
		}
		return Collections.emptyMap();
	}	
	
    /**
     * Resolves the store on each call from the UI plugin singleton.
     */
    public static IPreferenceStore getPreferences() {
        return UiPlugin.getDefault().getPreferenceStore();
	}
	
}
