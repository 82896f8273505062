/*
 * Answers the questions a deliver operation raises by showing JFace dialogs and turning the user's
 * answer into an int code (0, 1 or 3) or a map of locks. Out-of-sync, backup and deleted-content
 * questions go to one WarnOutOfSync built in the constructor from the same shell and title. Commit
 * and lock questions go to a new WarnCommitUser or WarnLockUser on each call. Most prompts first
 * check that the workbench is running, and otherwise return a fixed code or defer to the
 * superclass. Dialogs opened through the display's syncExec run on the UI thread and block the
 * caller until closed. Answers marked "remember" are kept in the UiPlugin preference store under
 * string keys, so later calls can skip a dialog.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DeliverDilemmaHandler;
import com.ibm.team.filesystem.client.operations.LockDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.DetailsDialog;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.lock.LockPreventsDeliverDialog;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnOutOfSync;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.filesystem.ui.changes.dialogs.MessageDialogWithToggleAndButtonLabels;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class WarnDeliverUser extends DeliverDilemmaHandler {

    /**
     * Created once per handler and shared by the out-of-sync, backup and deletedContent paths, so
     * these all use the same shell and title.
     */
    private WarnOutOfSync warnOutOfSync;
    /**
     * Parent for every dialog here except componentsToBeAddedOrRemoved, which takes the shell of
     * the active workbench window instead.
     */
    private Shell shell;
    private String title;
    
    public WarnDeliverUser(Shell shell, String title) {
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
        // A new instance on each call, built from the same shell and title as the out-of-sync
        // handler.
        return new WarnCommitUser(shell, title);
    }
    
    @Override
	public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
		// Kept as 1 when the workbench is not running or the user cancels.
		int result = 1;

		if (PlatformUI.isWorkbenchRunning()) {
			DialogUtil.pauseIfNeededBeforeShowingDialog();

			final IPreferenceStore store = UiPlugin.getDefault()
					.getPreferenceStore();
			// Stored answer under "uncheckedInChanges": 0 means ask, 2 gives result 0 without a
			// dialog, and 3 gives result 3.
			int pref = store.getInt("uncheckedInChanges");

			// One-element arrays let the anonymous Runnable pass the button index and toggle state
			// back to this thread, since captured locals must be effectively final.
			final int[] code = new int[] { 3 }; // A reasonable default
			final boolean[] toggle = new boolean[1];

			boolean ask;
			if (pref == 0) {
				// ask the user
				ask = true;
			} else {
				ask = false;
				code[0] = pref; // already set
				// For a stored 2 or 3 the later code[0] checks match neither branch, so this
				// switch alone sets the result and toggle[0] stays false, so nothing is stored
				// again.
				switch (code[0]) {
				case 2:
					result = 0;
					break;
				case 3:
					result = 3;
					break;
				}
			}

			if (ask) {
				// Total of changes over all configurations, for the message: entries with 3 and 2
				// changes give 5.
				int changesCount = 0;
				for (final Iterator<Map.Entry<ConfigurationFacade, Collection<ILocalChange>>> iterator = changes
						.entrySet().iterator(); iterator.hasNext();) {
					final Map.Entry<ConfigurationFacade, Collection<ILocalChange>> config = iterator
							.next();
					changesCount += config.getValue().size();
				}

				final int changesCount_value = changesCount;

				// syncExec blocks until the dialog closes, so code[0] and toggle[0] are set before
				// they are read below.
				shell.getDisplay().syncExec(new Runnable() {
					public void run() {
						String message = NLS.bind(Messages.WarnDeliverUser_1, changesCount_value);

						MessageDialogWithToggle dialog = new MessageDialogWithToggleAndButtonLabels(
								shell, Messages.WarnDeliverUser_0,
								null /* image */, message,
								MessageDialog.WARNING,
								new String[] {
										Messages.WarnDeliverUser_29,
										Messages.WarnDeliverUser_30,
										IDialogConstants.CANCEL_LABEL },
								0 /* default */, Messages.WarnDeliverUser_15, false);

						code[0] = dialog.open();
						toggle[0] = dialog.getToggleState();
					}
				});
			}

			// Maps the button index to a stored answer. Button 0 stores 2 and returns 0, button 1
			// stores 3 and returns 3. Cancel leaves result 1 and newPref 0, so ticking the toggle
			// with Cancel stores "ask again".
			int newPref = 0;
			if (code[0] == 0) {
				newPref = 2;
				result = 0;
			} else if (code[0] == 1) {
				newPref = 3;
				result = 3;
			}

			if (toggle[0]) {
				store.setValue("uncheckedInChanges", newPref);
			}
		}

		return result;
	}
	
	@Override
	public int notDefaultTarget(Collection<IWorkspaceConnection> targets) {
		// One target is named in the message, several are counted. An empty collection falls to
		// the counted form with 0. Confirming returns 0, anything else 1.
		boolean result = DialogUtil.openConfirm(null, Messages.WarnDeliverUser_2, targets.size() == 1?
			NLS.bind(Messages.WarnDeliverUser_3, targets.iterator().next().getName()):
			NLS.bind(Messages.WarnDeliverUser_13, targets.size()), 4, true);
		return (result)? 0 : 1;
	}
	
	@Override
    public int componentsToBeAddedOrRemoved(List<IComponentHandle> addedComponents, List<IComponentHandle> removedComponents) {  
	    
	    /* The title and message depend on whether components are added, deleted or both,
	     * and on whether one or several components are affected.
        */ 
	    final String title;
	    String caption;
	    // Picks the title by which lists are non-empty, and the caption by whether each count is 1
	    // or more. With 1 addition and 2 deletions, both lists are non-empty, so the title is
	    // WarnDeliverUser_4 and the caption is the 1-add, many-delete form. The total of 3 also
	    // picks the plural question.
	    final int nDeletions = removedComponents.size();
	    final int nAdditions = addedComponents.size();
	    if (nAdditions > 0 && nDeletions > 0 ) {
	        // adds and deletes
	        title = Messages.WarnDeliverUser_4;
	        if (nAdditions == 1){
	            if (nDeletions == 1) {
	                caption = NLS.bind(Messages.WarnDeliverUser_COMPONENT_DIALOG_MSG_1_ADD_1_DELETE, nAdditions, nDeletions); 
	            } else { // > 1
	                caption = NLS.bind(Messages.WarnDeliverUser_COMPONENT_DIALOG_MSG_1_ADD_MANY_DELETE, nAdditions, nDeletions); 
	            }
	        } else { // > 1 
                if (nDeletions == 1) {
                    caption = NLS.bind(Messages.WarnDeliverUser_COMPONENT_DIALOG_MSG_MANY_ADD_1_DELETE, nAdditions, nDeletions); 
                } else { // > 1
                   caption = NLS.bind(Messages.WarnDeliverUser_COMPONENT_DIALOG_MSG_MANY_ADD_MANY_DELETE, nAdditions, nDeletions); 
                }
            } 
	        
	    } else if (nDeletions > 0 ) {
            title = Messages.WarnDeliverUser_6;
            if (nDeletions == 1) {
                caption = NLS.bind(Messages.WarnDeliverUser_COMPONENT_DIALOG_MSG_1_DELETE, nDeletions);
            } else {
                caption = NLS.bind(Messages.WarnDeliverUser_COMPONENT_DIALOG_MSG_MANY_DELETE, nDeletions); 
            }
        }  else { // only adds
            // Also reached when both lists are empty, giving the many-add caption with a count of
            // 0 and the plural question.
            title = Messages.WarnDeliverUser_8;
            if (nAdditions == 1) {
                caption = NLS.bind(Messages.WarnDeliverUser_COMPONENT_DIALOG_MSG_1_ADD, nAdditions); 
            } else {
                caption = NLS.bind(Messages.WarnDeliverUser_COMPONENT_DIALOG_MSG_MANY_ADD, nAdditions); 
            }
        } 
	  
        final String message = (nAdditions + nDeletions == 1) ? caption + Messages.WarnDeliverUser_COMPONENT_DIALOG_MSG_QUESTION_SINGLE :
                                                    caption + Messages.WarnDeliverUser_COMPONENT_DIALOG_MSG_QUESTION_PLURAL;
        final String choice1 = Messages.WarnDeliverUser_11;
        final String choice2 = Messages.WarnDeliverUser_12;
        
        // Stays 1 when there is no workbench page or the dialog is not closed with OK.
        final int result[] = new int[] { 1 }; 
        IWorkbenchPage page = JFaceUtils.getWorkbenchPage();
        if (page == null)
            return result[0];
        // A local shell that hides the field, taken from the current page's window.
        final Shell shell = page.getWorkbenchWindow().getShell();
        
              
        // Open the dialog on the UI thread. 
        shell.getDisplay().syncExec(new Runnable() {
            public void run() {
                ChoiceDialog dialog = new ChoiceDialog(shell, title, message, choice1, choice2);                
                dialog.setBlockOnOpen(true);
                // choice1 (the first radio, selected at first) gives 3, choice2 gives 0.
                if (dialog.open() == IDialogConstants.OK_ID) {
                    if (dialog.getChoice1()) {
                        result[0] = 3;
                    } else if (dialog.getChoice2()) {
                        result[0] = 0;
                    }
                } 
            }
        });
                   
        return result[0];
    }
	
    
    /**
     * A question dialog that lets the user pick one of two options.
     */
    class ChoiceDialog extends MessageDialog {
        
        /**
         * Two radio buttons in one composite, so once a button is pressed exactly one of choice1
         * and choice2 is true.
         */
        Button button1;
        Button button2;

        boolean choice1;
        boolean choice2;

        String label1;
        String label2;
        
        public ChoiceDialog(Shell shell, String title, String message, String label1, String label2) {
            super(shell, title, null, // accept the default window icon
                    message, MessageDialog.QUESTION, new String[] { IDialogConstants.OK_LABEL,
                            IDialogConstants.CANCEL_LABEL }, 0); // OK is the default
       
            this.label1 = label1;
            this.label2 = label2;            
        }

        /**
         * Adds the two radio buttons below the message. The first one starts selected, so OK
         * without any other click picks label1.
         */
        protected Control createCustomArea(Composite parent) {
            Composite choices = new Composite(parent, 8);
            GridLayout gridLayout = new GridLayout();
            gridLayout.numColumns = 1;
            choices.setLayout(gridLayout);
            
            button1 = new Button(choices, SWT.RADIO);
            button1.setText(label1);
            button1.setSelection(true);
            
            button2 = new Button(choices, SWT.RADIO);
            button2.setText(label2);

            return choices;
        }

        @Override
        protected void buttonPressed(int buttonId) {
            // Reads the radio state before super.buttonPressed closes the dialog, because the
            // buttons are disposed once it closes and getChoice1/getChoice2 are called after
            // open() returns.
            choice1 = button1.getSelection();
            choice2 = button2.getSelection();
            super.buttonPressed(buttonId);
        }

        public boolean getChoice1() {
            return choice1;
        }

        public boolean getChoice2() {
            return choice2;
        }
        
    }
    
    @Override
	public int lockBeingHeld(IStreamLockReport lock, IWorkspaceConnection workspaceConnection, int requestsLeft) {
		// With no requests left, returns 0 with no dialog and without checking the workbench.
		if (requestsLeft == 0) {
			return 0;
		}
		if (PlatformUI.isWorkbenchRunning()) {
			DialogUtil.pauseIfNeededBeforeShowingDialog();
			Collection<LocksByContributor> locksByContributor = LocksByContributor.getLocks(workspaceConnection, lock);
			// The dialog takes a map, so the single lock is wrapped with its connection as a
			// one-entry map.
			Map<IStreamLockReport, IWorkspaceConnection> locks = new HashMap<IStreamLockReport, IWorkspaceConnection>();
			locks.put(lock, workspaceConnection);
	
			LockPreventsDeliverDialog dialog = new LockPreventsDeliverDialog(shell, Messages.WarnDeliverUser_14, 
					getLockBeingHeldMsg(locksByContributor), Messages.WarnDeliverUser_LOCKS_PREVENTING_DELIVERY,
					SWT.ICON_WARNING, locks, DetailsDialog.ButtonBar.YesNoDetails);
			// Ties the remember toggle to the "lockBeingHeld" key, so openOrGetPreference's code
			// may come from a stored answer rather than a new click.
			dialog.initializeToggleButtonRememberMyDecision(getPreferences(), "lockBeingHeld");
			int code = dialog.openOrGetPreference(shell.getDisplay());
			switch (code) {
			case IDialogConstants.YES_ID:
				return 0;
			default:
			}
			// Any answer other than Yes, including a remembered one, returns 1.
			return 1;
		}
		return super.lockBeingHeld(lock, workspaceConnection, requestsLeft);
	}
	
	@Override
	public void locksWereHeld(Map<IStreamLockReport, IWorkspaceConnection>locks) {
		// An empty map returns early, before the workbench or preference checks.
		if (locks.isEmpty()) {
			return;
		}
		if (PlatformUI.isWorkbenchRunning()) {
			Collection<LocksByContributor> locksByContributor = LocksByContributor.getLocks(locks);
			IPreferenceStore store = getPreferences();
			// When the "locksWereHeld" flag reads false, no dialog is shown. Ticking the toggle
			// below sets the flag to false, so the notice stops for good.
			boolean sawLocksWereHeld = store.getBoolean("locksWereHeld");
			if (!sawLocksWereHeld) {
				// the dialog is disabled
				return;
			}
			LockPreventsDeliverDialog dialog = new LockPreventsDeliverDialog(shell, Messages.WarnDeliverUser_14, 
					getLocksWereHeldMessage(locksByContributor), Messages.WarnDeliverUser_LOCKS_PREVENTING_DELIVERY,
					SWT.ICON_WARNING, locks, DetailsDialog.ButtonBar.OkDetails);
			dialog.setDefaultButtonId(IDialogConstants.OK_ID);
			dialog.initializeToggleButtonDontShowMeThisAgain(null, null);
			dialog.open(shell.getDisplay());
			if (dialog.getToggleState()) {
				store.setValue("locksWereHeld", false);
			}
		}
	}
	
	@Override
	public int deliveryRequiresHistoryReordering(IWorkspaceConnection source, IWorkspaceConnection target,
			final IComponent component) {
		if (PlatformUI.isWorkbenchRunning()) {
			// Stays 1 unless the user presses OK. Closing the dialog any other way also leaves 1.
			final int[] dilemmaResult = new int[] { 1 };
			DialogUtil.pauseIfNeededBeforeShowingDialog();
			shell.getDisplay().syncExec(new Runnable() {
				public void run() {
					MessageDialog dialog = new MessageDialog(shell, Messages.WarnDeliverUser_16, null /*image*/,
							NLS.bind(Messages.WarnDeliverUser_17, component.getName()),
							MessageDialog.QUESTION, new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);
					int result = dialog.open();
					if (result == IDialogConstants.OK_ID) {
						dilemmaResult[0] = 0;
					}
				}
			});
			return dilemmaResult[0];
		}
		return super.deliveryRequiresHistoryReordering(source, target, component);
	}

    /*
     * The wording depends on whether the locks are held by the current user
     * and on whether both streams are locked.
     */
	private static String getLockBeingHeldMsg(Collection<LocksByContributor> locksByContributor) {
		// Passes four wordings to LocksByContributor.getLocksHeldMsg, which picks one from the
		// grouped locks: same user or not, one stream or both.
		final String sameUser = Messages.WarnDeliverUser_21;
		final String sameUserBothStreams = Messages.WarnDeliverUser_22;
		final String generic = Messages.WarnDeliverUser_23;
		final String genericBothStreams = Messages.WarnDeliverUser_24;

		return LocksByContributor.getLocksHeldMsg(locksByContributor, sameUser, sameUserBothStreams, generic, genericBothStreams);
	}
	
	/**
	 * Same selection as getLockBeingHeldMsg with the WarnDeliverUser_25 to _28 wordings, used for
	 * the OK-only notice in locksWereHeld.
	 */
	private static String getLocksWereHeldMessage(Collection<LocksByContributor> locksByContributor) {
		String sameUser = Messages.WarnDeliverUser_25;
		String sameUserBothStreams = Messages.WarnDeliverUser_26;
		String generic = Messages.WarnDeliverUser_27;
		String genericBothStreams = Messages.WarnDeliverUser_28;

		return LocksByContributor.getLocksHeldMsg(locksByContributor, sameUser, sameUserBothStreams, generic, genericBothStreams);
	}
	
	
	@Override
	public Map<IStreamLockReport, IWorkspaceConnection> locksToRelease(Map<IStreamLockReport, IWorkspaceConnection> locks) {
		// Returns the given empty map itself, not a new one.
		if (locks.isEmpty()) {
			return locks;
		}
		if (PlatformUI.isWorkbenchRunning()) {
			DialogUtil.pauseIfNeededBeforeShowingDialog();	
	        LockPreventsDeliverDialog dialog = new LockPreventsDeliverDialog(shell, Messages.WarnDeliverUser_14, 
		    		Messages.WarnDeliverUser_18, Messages.WarnDeliverUser_LOCKS_TO_RELEASE,
					SWT.ICON_INFORMATION, locks, DetailsDialog.ButtonBar.YesNoDetails);
			// Uses the "locksToRelease" key, separate from the discard handler's key, so a
			// remembered deliver answer does not apply to discards.
			dialog.initializeToggleButtonRememberMyDecision(getPreferences(), "locksToRelease");
			// No is the default button, so pressing Enter releases nothing.
			dialog.setDefaultButtonId(IDialogConstants.NO_ID);
			int code = dialog.openOrGetPreference(shell.getDisplay());
			switch (code) {
			case IDialogConstants.YES_ID:
				// Yes returns every given lock. Any other code, or no running workbench, gives an
				// empty map that cannot be modified.
				return locks;
			default:
			}
		}
		return Collections.emptyMap();
	}
	
	@Override
	public LockDilemmaHandler getLockDilemmaHandler() {
		return new WarnLockUser();
	}
	
	/**
	 * The one UiPlugin store that holds every remembered answer and flag key used in this class.
	 */
	public static IPreferenceStore getPreferences() {
		return UiPlugin.getDefault().getPreferenceStore();
	}
	
    /**
     * Passes straight to the shared WarnOutOfSync.
     */
    public int deletedContent(Collection<IShareable> contentDeleted){
        return warnOutOfSync.deletedContent(contentDeleted);
    }
}
