/*
 * Answers the questions a discard operation raises with blocking dialogs, turning the user's
 * choice into an int code or the set of locks to release. Out-of-sync, backup and deleted-content
 * questions go to one WarnOutOfSync built in the constructor, and commit questions go to a new
 * WarnCommitUser on each call. uncheckedInChanges shows a three-button message each time with no
 * stored answer. locksToRelease reuses the deliver lock dialog and message keys but remembers its
 * answer under its own "discard_locksToRelease" preference key. Both prompts do nothing visible
 * when the workbench is not running.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DiscardDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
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
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class WarnDiscardUser extends DiscardDilemmaHandler {

    private WarnOutOfSync warnOutOfSync;
    private Shell shell;
    private String title;
    
    public WarnDiscardUser(Shell shell, String title) {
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
        return new WarnCommitUser(shell, title);
    }
    
    @Override
    public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
        // Returned unchanged when the workbench is not running or the code is neither 0 nor 1.
        int result = 1;

        if (PlatformUI.isWorkbenchRunning()) {             
            DialogUtil.pauseIfNeededBeforeShowingDialog();
            // Unlike the deliver handler, this asks every time and stores nothing. Code 0 gives 0
            // and code 1 gives 3.
            int code = JFaceUtils.showMessageButtonsBlocking(
                            Messages.WarnDiscardUser_0,
                            Messages.WarnDiscardUser_1, 
                            new String[] {
                                    Messages.WarnDiscardUser_2, 
                                    Messages.WarnDiscardUser_3,
                                    IDialogConstants.CANCEL_LABEL },
                            4,
                            0 );/*default*/
            if (code == 0) {
                result = 0;
            } else if (code == 1) {
                result = 3;
            }
        }

        return result;
    }
    
    public int deletedContent(Collection<IShareable> contentDeleted) {
        return warnOutOfSync.deletedContent(contentDeleted);
    }
    
    @Override
    public Map<IStreamLockReport, IWorkspaceConnection> locksToRelease(Map<IStreamLockReport, IWorkspaceConnection> locks) {
		// An empty map comes back as is, with no dialog.
		if (locks.isEmpty()) {
			return locks;
		}
		if (PlatformUI.isWorkbenchRunning()) {
			DialogUtil.pauseIfNeededBeforeShowingDialog();	
	        // Borrows the deliver title and "locks to release" label, and only the body text
	        // (WarnDiscardUser_4) is specific to discard.
	        LockPreventsDeliverDialog dialog = new LockPreventsDeliverDialog(shell, Messages.WarnDeliverUser_14, 
		    		Messages.WarnDiscardUser_4, Messages.WarnDeliverUser_LOCKS_TO_RELEASE,
					SWT.ICON_INFORMATION, locks, DetailsDialog.ButtonBar.YesNoDetails);
			// A separate key from deliver's "locksToRelease", so each operation remembers its own
			// answer.
			dialog.initializeToggleButtonRememberMyDecision(getPreferences(), "discard_locksToRelease");
			dialog.setDefaultButtonId(IDialogConstants.NO_ID);
			int code = dialog.openOrGetPreference(shell.getDisplay());
			switch (code) {
			case IDialogConstants.YES_ID:
				// Yes returns every given lock. Any other code, or no running workbench, returns
				// an empty map that cannot be modified.
				return locks;
			default:
			}
		}
		return Collections.emptyMap();
	}
    public static IPreferenceStore getPreferences() {
		return UiPlugin.getDefault().getPreferenceStore();
	}

}
