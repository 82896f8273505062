/*
 * Answers move dilemmas through one WarnOutOfSync built from the shell and title. The out-of-sync
 * handler is that object itself, and backup and deleted-content questions are forwarded to it.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.MoveDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnOutOfSync;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

public class WarnMoveUser extends MoveDilemmaHandler {

	private WarnOutOfSync warnOutOfSync;
	
	public WarnMoveUser(Shell shell, String title, String problemMessage) {
		warnOutOfSync = new WarnOutOfSync(shell, title);
	}

	@Override
	public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
		// Returns the single instance created in the constructor, not a new handler per call.
		return warnOutOfSync;
	}

	@Override
	public BackupDilemmaHandler getBackupDilemmaHandler() {
		return warnOutOfSync.getBackupDilemmaHandler();
	}
	
	@Override
    public int deletedContent(Collection<IShareable> contentDeleted) {
		return warnOutOfSync.deletedContent(contentDeleted);
	}

}
