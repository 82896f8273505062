/*
 * Answers the questions a suspend operation raises, either by showing dialogs or by reusing
 * answers remembered in the UI plugin's preference store. Out-of-sync, backup and deleted-content
 * questions go to a WarnOutOfSync. Inaccessible and sibling-share questions go to a
 * WarnCommitUser; both are built once from the constructor's shell and title. Unchecked-in changes
 * and locks to release are decided here, and each of those paths works only when the workbench is
 * running. Without a workbench, unchecked-in changes yield 1 and a non-empty lock map yields an
 * empty map.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.SuspendDilemmaHandler;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.DetailsDialog;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.lock.LockPreventsDeliverDialog;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnOutOfSync;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.filesystem.ui.changes.dialogs.MessageDialogWithToggleAndButtonLabels;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * A suspend dilemma handler that warns the user through dialogs
 * 
 */
public class WarnSuspendUser extends SuspendDilemmaHandler {
	
	private WarnOutOfSync warnOutOfSync;
	private WarnCommitUser warnCommitUser;
	/**
	 * Kept for the lock dialog and for the commit handlers built on demand in
	 * getCommitDilemmaHandler.
	 */
	private Shell shell;
	private String title;

	public WarnSuspendUser(Shell shell, String title) {
		this.shell = shell;
		this.title = title;
		this.warnOutOfSync = new WarnOutOfSync(shell, title);
		this.warnCommitUser = new WarnCommitUser(shell, title);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.filesystem.client.operations.SuspendDilemmaHandler#getOutOfSyncDilemmaHandler()
     */
    @Override
    public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
        return warnOutOfSync;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.filesystem.client.operations.SuspendDilemmaHandler#getBackupDilemmaHandler()
     */
    @Override
    public BackupDilemmaHandler getBackupDilemmaHandler() {
        return warnOutOfSync.getBackupDilemmaHandler();
    }
    
    @Override
    public CommitDilemmaHandler getCommitDilemmaHandler() {
        // Builds a new WarnCommitUser on every call rather than returning the warnCommitUser
        // field, so the two are separate instances.
        return new WarnCommitUser(shell, title);
    }
    
    @Override
	public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configsAndChanges) {
		// Stays 1 when the workbench is not running, or when the user picks Cancel or closes the
		// dialog.
		int result = 1;
		
		if (PlatformUI.isWorkbenchRunning()) {
			DialogUtil.pauseIfNeededBeforeShowingDialog();
	    	
	        // determine if a dialog is prompted or whether saved response be used 
	        IPreferenceStore configurationManagerPreferences = UiPlugin.getDefault().getPreferenceStore();
	        // A stored value of 0 means ask the user; 2 and 3 are remembered answers written back
	        // at the end of this method.
	        boolean promptForResult = configurationManagerPreferences.getInt("uncheckedInChangesForSuspend") == 0; //$NON-NLS-1$
	
	    	IWorkbenchPage page = JFaceUtils.getWorkbenchPage();
	        
            // One-element arrays let the anonymous Runnable hand its results back; syncExec blocks
            // until run() finishes, so the values are set before they are read below.
            final int[] code = new int[1];
            final boolean[] toggle = new boolean[1];
	    	if (promptForResult) {
	        	// Sums the change counts of every configuration for the message, e.g. 2 and 3
	        	// changes give 5.
	        	int changesCount = 0;
		        for (Iterator i = configsAndChanges.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry)i.next();
					Collection changes = (Collection) entry.getValue();
					changesCount += changes.size();
				}
	        	final String message = NLS.bind(Messages.WarnSuspendUser_1, Integer.valueOf(changesCount));
	        	// With no page, no dialog opens and code[0] keeps its initial 0, which is then
	        	// handled like the first button.
	        	if (page != null) {
	        		// Uses the workbench window's shell, which shadows the shell field for this
	        		// dialog.
	        		final Shell shell = page.getWorkbenchWindow().getShell();
	        		shell.getDisplay().syncExec(new Runnable(){
	        			public void run() {
		        			MessageDialogWithToggle dialog = new MessageDialogWithToggleAndButtonLabels(shell, Messages.WarnSuspendUser_0, null, message,
		        					MessageDialogWithToggle.WARNING, 
		        					new String[] {Messages.WarnSuspendUser_2, Messages.WarnSuspendUser_3, IDialogConstants.CANCEL_LABEL}, 0, 
		        					Messages.WarnSuspendUser_RememberThisDecision, false);
		        			code[0] = dialog.open(); // 0 : yes, 1 : no, 2 : cancel
		        			toggle[0] = dialog.getToggleState(); 
	        			}
	        		});
	        	}
	        } else {
	        	// A remembered 2 replays the first button; any other non-zero value replays the
	        	// second.
	        	if (configurationManagerPreferences.getInt("uncheckedInChangesForSuspend") == 2) { //$NON-NLS-1$
	        		code[0] = 0;
	        	} else {
	        		code[0] = 1;
	        	}
	        }
	    	
            int prefVal = 0;
            
            // Maps the button to the result and the value to remember: first button gives result 0
            // and stores 2, second gives result 3 and stores 3. For example, with the preference
            // at 0, choosing the second button with the toggle checked returns 3 and saves 3; the
            // next call skips the dialog and returns 3 again.
            if (code[0] == 0) {
            	result = 0;
            	prefVal = 2;
            } else if (code[0] == 1) {
            	result = 3;
            	prefVal = 3;
            }
            	
			// The toggle is set only when the dialog was shown, so remembered answers are never
			// rewritten; Cancel with the toggle checked stores 0, which keeps prompting.
			if (toggle[0] == true) {
				configurationManagerPreferences.setValue("uncheckedInChangesForSuspend", prefVal); //$NON-NLS-1$
			}
        }		
		return result;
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
	public int siblingSharesToAdd(Collection<IShareable> shareables) {
		return warnCommitUser.siblingSharesToAdd(shareables);
	}

	@Override
	public Map<IStreamLockReport, IWorkspaceConnection> locksToRelease(Map<IStreamLockReport, IWorkspaceConnection> lockMap) {
		// An empty map is handed back as is, without a dialog.
		if (lockMap.isEmpty()) {
			return lockMap;
		}
		if (PlatformUI.isWorkbenchRunning()) {
			DialogUtil.pauseIfNeededBeforeShowingDialog();
			LockPreventsDeliverDialog dialog = new LockPreventsDeliverDialog(shell, Messages.WarnDeliverUser_14, Messages.WarnSuspendUser_4, Messages.WarnDeliverUser_LOCKS_TO_RELEASE, 2, lockMap, DetailsDialog.ButtonBar.YesNoDetails);
			dialog.initializeToggleButtonRememberMyDecision(getPreferences(), "suspend_locksToRelease"); //$NON-NLS-1$
			dialog.setDefaultButtonId(3);
			// Either opens the dialog or returns the answer saved under the suspend_locksToRelease
			// key.
			int prefVal = dialog.openOrGetPreference(shell.getDisplay());
			switch (prefVal) {
			case 2:
				// Only the answer 2 releases the locks, and then all of them.
				return lockMap;
			default:
				break;
			}
				
		}
		return Collections.EMPTY_MAP;
	}
	
    /**
     * Returns the same store that holds the uncheckedInChangesForSuspend setting.
     */
    public static IPreferenceStore getPreferences() {
        return UiPlugin.getDefault().getPreferenceStore();
    }


}
