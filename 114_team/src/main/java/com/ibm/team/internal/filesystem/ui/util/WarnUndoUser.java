/*
 * Answers the questions an undo operation raises by showing dialogs. Out-of-sync, backup and
 * deleted-content questions go to a WarnOutOfSync, and inaccessible resources go to a
 * WarnCommitUser, both built from the same shell and title. Releasing locks is decided here
 * through a lock dialog whose answer can be remembered in the UI plugin's preference store.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UndoDilemmaHandler;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.DetailsDialog;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.lock.LockPreventsDeliverDialog;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnOutOfSync;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * An undo dilemma handler that warns the user through dialogs
 * 
 */
public class WarnUndoUser extends UndoDilemmaHandler{
	
	/**
	 * Used only as the parent and display source for the lock dialog; the title is passed on and
	 * not stored.
	 */
	protected final Shell shell;
	private WarnOutOfSync warnOutOfSync;
	private WarnCommitUser warnCommitUser;

	public WarnUndoUser(Shell shell, String title) {
		this.shell = shell;
		this.warnOutOfSync = new WarnOutOfSync(shell, title);
		this.warnCommitUser = new WarnCommitUser(shell, title);
	}
	
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.filesystem.client.operations.UndoDilemmaHandler#getOutOfSyncDilemmaHandler()
     */
    @Override
    public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
        return warnOutOfSync;
    }
	    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.filesystem.client.operations.UndoDilemmaHandler#getBackupDilemmaHandler()
     */
    @Override
    public BackupDilemmaHandler getBackupDilemmaHandler() {
        return warnOutOfSync.getBackupDilemmaHandler();
    }
    

	@Override
	public int deletedContent(Collection<IShareable> contentDeleted) {
		return warnOutOfSync.deletedContent(contentDeleted);
	}

	@Override
	public int inaccessibleForUpdate(Collection<IShareable> shareables) {
		return warnCommitUser.inaccessibleForUpdate(shareables);
	}

	@Override
	public Map<IStreamLockReport, IWorkspaceConnection> locksToRelease(Map<IStreamLockReport, IWorkspaceConnection> lockMap) {
		// An empty map is returned at once, so no dialog appears.
		if (lockMap.isEmpty()) {
			return lockMap;
		}
		// Without a running workbench, the dialog is skipped and the empty map below is returned,
		// so no locks are released.
		if (PlatformUI.isWorkbenchRunning()) {
			DialogUtil.pauseIfNeededBeforeShowingDialog();
			LockPreventsDeliverDialog dialog = new LockPreventsDeliverDialog(shell, Messages.WarnDeliverUser_14, Messages.WarnUndoUser_1, Messages.WarnDeliverUser_LOCKS_TO_RELEASE, 2, lockMap, DetailsDialog.ButtonBar.YesNoDetails);
			dialog.initializeToggleButtonRememberMyDecision(getPreferences(), "undo_locksToRelease"); //$NON-NLS-1$
			dialog.setDefaultButtonId(3);
			// Opens the dialog, or returns the answer stored under the undo_locksToRelease key
			// when the user chose to remember it.
			int prefVal = dialog.openOrGetPreference(shell.getDisplay());
			switch (prefVal) {
			case 2:
				// The answer 2 releases every lock in the map; any other answer releases none.
				return lockMap;
			default:
				break;
			}
				
		}
		return Collections.EMPTY_MAP;
	}
	
    /**
     * The UI plugin's store, where the lock dialog keeps its remembered decision.
     */
    public static IPreferenceStore getPreferences() {
        return UiPlugin.getDefault().getPreferenceStore();
    }


}
