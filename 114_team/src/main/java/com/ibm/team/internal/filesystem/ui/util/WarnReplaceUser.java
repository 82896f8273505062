/*
 * Answers replace dilemmas by forwarding every case to one WarnOutOfSync built from the shell and
 * title. Out-of-sync shares, the ignore-all check, collisions, backups and deleted content all go
 * to that same object.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.ReplaceDilemmaHandler;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnOutOfSync;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

public class WarnReplaceUser extends ReplaceDilemmaHandler {

	private WarnOutOfSync warnOutOfSync;
	
	public WarnReplaceUser(Shell shell, String title) {
		// Each method below delegates to this one instance, so anything it records during the
		// replace operation is seen by all of the callbacks.
		warnOutOfSync = new WarnOutOfSync(shell, title);
	}

	@Override
	public int outOfSync(Collection<IShareOutOfSync> sharesOutOfSync) {
		return warnOutOfSync.outOfSync(sharesOutOfSync);
	}

	@Override
	public boolean willIgnoreAllSharesOutOfSync() {
		return warnOutOfSync.willIgnoreAllSharesOutOfSync();
	}

	@Override
	public int collision(Collection<ICollision> collisions,
						 Collection<IRemovedShare> removedShares,
						 Collection<IShareOutOfSync> sharesOutOfSync) {
		// The collisions, removed shares and out-of-sync shares are passed through unchanged in
		// the same order.
		return warnOutOfSync.collision(collisions, removedShares, sharesOutOfSync);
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
