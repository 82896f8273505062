/*
 * Answers the questions an update operation raises by passing each one to a helper. Out-of-sync,
 * backup and deleted-content questions go to a WarnOutOfSync, and inaccessible or sibling-share
 * questions go to a WarnCommitUser. Both helpers are built once from the constructor's shell and
 * title and are reused for every call.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnOutOfSync;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

/**
 * An update dilemma handler that warns the user through dialogs
 * 
 */
public class WarnUpdateUser extends UpdateDilemmaHandler {
	
	private WarnOutOfSync warnOutOfSync;
	private WarnCommitUser warnCommitUser;

	public WarnUpdateUser(Shell shell, String title) {
		this.warnOutOfSync = new WarnOutOfSync(shell, title);
		this.warnCommitUser = new WarnCommitUser(shell, title);
	}
	
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler#getOutOfSyncDilemmaHandler()
     */
    @Override
    public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
        return warnOutOfSync;
    }
    
    @Override
    public BackupDilemmaHandler getBackupDilemmaHandler() {
        // Reuses the backup handler of the out-of-sync helper, so both questions are answered by
        // one WarnOutOfSync.
        return warnOutOfSync.getBackupDilemmaHandler();
    }
    
	@Override
	public int deletedContent(Collection<IShareable> contentDeleted) {
		return warnOutOfSync.deletedContent(contentDeleted);
	}

	/**
	 * Returns whatever code WarnCommitUser gives, with no handling of its own.
	 */
	public int inaccessibleForUpdate(Collection<IShareable> shareables) {
		return warnCommitUser.inaccessibleForUpdate(shareables);
	}

	public int siblingSharesToAdd(Collection<IShareable> shareables) {
		return warnCommitUser.siblingSharesToAdd(shareables);
	}

}
