/*
 * Answers share dilemmas with dialogs on the given shell. Backup questions always go to one
 * WarnBackupUser, and line-delimiter upload failures go to one WarnCommitUser. The out-of-sync
 * handler is built fresh on each request. It lists every out-of-sync share, sorted by message, in
 * a status dialog, and picks its wording by whether those shares have pending local changes. Both
 * the share handler and each out-of-sync handler return the same backup instance.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ILineDelimiterUploadFailure;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ShareDilemmaHandler;
import com.ibm.team.filesystem.rcp.ui.internal.util.StatusDialog;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnBackupUser;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.internal.filesystem.ui.Messages;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class WarnShareUser extends ShareDilemmaHandler {

	private Shell shell;
	private String title;
	private WarnBackupUser warnBackupUser;
	private WarnCommitUser warnCommitUser;
	
	public WarnShareUser(Shell shell, String title) {
		this.shell = shell;
		this.title = title;
		warnBackupUser = new WarnBackupUser(shell, title);
		warnCommitUser = new WarnCommitUser(shell, title);
	}

	/**
	 * Subclasses can override this to change the text shown when the out-of-sync shares have
	 * pending local changes.
	 */
	protected String getDirectionWhenLocalChanges() {
		return Messages.WarnShareUser_0;
	}

	@Override
	public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
		return new OutOfSyncDilemmaHandler() {
			public int outOfSync(final Collection<IShareOutOfSync> sharesOutOfSync) {
				// With no shares there is nothing to show, so 0 is returned without a dialog; this
				// also guarantees statuses[0] exists later.
				if (sharesOutOfSync.isEmpty())
					return 0;
				
				// The result defaults to 1, which is returned when the workbench is not running or
				// the dialog closes with any code other than 0.
				final int result[] = { 1 };
				final IShare shares[] = new IShare[sharesOutOfSync.size()];
				int i=0;
				for (IShareOutOfSync shareOutOfSync : sharesOutOfSync) 
					shares[i++] = shareOutOfSync.getShare();
				// The shares are collected into an array so the local change manager can report
				// pending changes for all of them in one call.
				final ILocalChange[] pendingChanges = FileSystemCore.getSharingManager().getLocalChangeManager().getPendingChanges(shares);
				
				final String direction;
				if (pendingChanges.length > 0)
					direction = getDirectionWhenLocalChanges();	
				else
					direction = Messages.WarnShareUser_1;
				
				if (PlatformUI.isWorkbenchRunning()) {
					Display display = PlatformUI.getWorkbench().getDisplay();
					// The dialog is built and opened with syncExec on the workbench display, so
					// this method waits for the user's answer.
					display.syncExec(new Runnable() {
						public void run() {
							IStatus[] statuses = new IStatus[sharesOutOfSync.size()];
							int i=0;
							for (IShareOutOfSync shareOutOfSync : sharesOutOfSync) {
								String componentInfo = ""; //$NON-NLS-1$
								ISharingDescriptor descriptor = shareOutOfSync.getShare().getSharingDescriptor();
								// A share without a sharing descriptor gets no connection or
								// component text in its line.
								if (descriptor != null) 
									componentInfo = NLS.bind(Messages.WarnShareUser_3, descriptor.getConnectionName(), descriptor.getComponentName());
								statuses[i++] = FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.WarnShareUser_4, shareOutOfSync.getShare().getPath(), componentInfo));
							}
							// Statuses are sorted by message without regard to case, for example
							// "b/x" after "A/y", so the listing order does not depend on the
							// collection's order.
							Arrays.sort( statuses, new Comparator() {
								public int compare(Object o1, Object o2) {
									String msg1 = ((IStatus)o1).getMessage();
									String msg2 = ((IStatus)o2).getMessage();
									return msg1.compareToIgnoreCase(msg2);
								}						
							} );
							IStatus status;
							// Two or more shares are wrapped in a MultiStatus whose message
							// includes the count; a single share's status is shown directly.
							if (statuses.length > 1)
								status = new MultiStatus("com.ibm.team.filesystem.client", 4, statuses, NLS.bind(Messages.WarnShareUser_5, statuses.length), null); //$NON-NLS-1$
							else
								status = statuses[0];
							StatusDialog dialog = new StatusDialog(DialogUtil.checkShell(shell), title, direction, "", status, IStatus.ERROR | IStatus.INFO | IStatus.WARNING); //$NON-NLS-1$
							// Only a dialog return code of 0 changes the result to 0.
							if (dialog.open() == 0) {
								result[0] = 0;
							}
						}
					});
				}
				return result[0];
			}
			public boolean willIgnoreAllSharesOutOfSync() {
				// Shares are never silently ignored; each out-of-sync case reaches outOfSync.
				return false;
			}
			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return warnBackupUser;
			}
		};
	}

	@Override
	public BackupDilemmaHandler getBackupDilemmaHandler() {
		return warnBackupUser;
	}
	
	@Override
	public int lineDelimiterErrors(Collection<? extends ILineDelimiterUploadFailure> failures, IProgressMonitor monitor) throws FileSystemException {
		// Line-delimiter failures are answered exactly as the commit handler answers them, with
		// the same progress monitor.
		return warnCommitUser.lineDelimiterErrors(failures, monitor);
	}
	
}
