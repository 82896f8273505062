/*
 * Answers the questions a folder move raises. uncheckedInChanges asks through a blocking
 * three-button message, and every other question is handed on. Out-of-sync, backup and
 * deleted-content questions go to one WarnOutOfSync built in the constructor from the shell and
 * title. Commit questions go to a new WarnCommitUser built from the same pair on each call.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.MoveFoldersDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnOutOfSync;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;

import java.util.Collection;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class WarnMoveFoldersUser extends MoveFoldersDilemmaHandler {

    /**
     * Created once and shared by getOutOfSyncDilemmaHandler, getBackupDilemmaHandler and
     * deletedContent.
     */
    private WarnOutOfSync warnOutOfSync;
    private Shell shell;
    private String title;
    
    public WarnMoveFoldersUser(Shell shell, String title) {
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
        // A new instance on each call.
        return new WarnCommitUser(shell, title);
    }
    
    @Override
    public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
        // Returned unchanged when the workbench is not running or the code is neither 0 nor 1.
        int result = 1;

        if (PlatformUI.isWorkbenchRunning()) {             
            DialogUtil.pauseIfNeededBeforeShowingDialog();
            // Asks every time and stores no answer. Code 0 gives 0, code 1 gives 3, and any other
            // code leaves 1.
            int code = JFaceUtils.showMessageButtonsBlocking(
                            Messages.WarnMoveFoldersUser_0,
                            Messages.WarnMoveFoldersUser_1, 
                            new String[] {
                                    Messages.WarnMoveFoldersUser_2, 
                                    Messages.WarnMoveFoldersUser_3,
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
    
    /**
     * Passes straight to the shared WarnOutOfSync.
     */
    public int deletedContent(Collection<IShareable> contentDeleted) {
        return warnOutOfSync.deletedContent(contentDeleted);
    }

}
