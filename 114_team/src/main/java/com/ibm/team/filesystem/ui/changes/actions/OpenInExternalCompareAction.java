/*
 * Opens one selected remote file change in the external compare tool the user configured.
 * Selection checks enable the action only for a single change summary whose item is not a folder.
 * Running it either reports a path-only change or queues a repository operation. That operation
 * chooses between comparing against the local file and comparing the change's two remote states,
 * then asks one of the static builders to read the tool preferences. A builder returns either a
 * quoted executable plus arguments, or an error title and message that drive a confirm dialog
 * leading to the external compare tool preference page.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ConfigurationChangeFactory;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.FileChangeFactory;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.compare.ExternalCompareToolManager;
import com.ibm.team.filesystem.rcp.core.internal.compare.IExternalCompareTool;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenFileItemInExternalCompareOperation;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenShareableInExternalCompareOperation;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnOpenInExternalCompare;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * This action opens a {@link IRemoteChangeSummary} in an
 * external tool
 */
public class OpenInExternalCompareAction extends AbstractActionDelegate {

    /**
     * Result of a command-line lookup, in one of two forms: a command line on success, or an error
     * title and message when the preferences are incomplete. Callers tell the forms apart by
     * whether getCommandLine returns null.
     */
    public static class ExternalCommandLinePreference{
        /**
         * Set only by the success constructor, so it stays null in the error form.
         */
        private String commandLine;
        /**
         * Set only by the error constructor; used as the title of the confirm dialog.
         */
        private String errorTitle;
        private String errorMessage;
        
        public ExternalCommandLinePreference(String commandLine){
        	this.commandLine = commandLine;
        }
        
        public ExternalCommandLinePreference(String errorTitle, String errorMessage){
        	this.errorTitle = errorTitle;
        	this.errorMessage = errorMessage;
        }

		/**
		 * Returns null for an instance built with the error constructor, which callers treat as
		 * the signal to show the preference dialog.
		 */
		public String getCommandLine() {
			return commandLine;
		}
				/**
		 * Asks the user to confirm and then opens the external compare tool
		 * preference page.
		 * 
		 * @param shell
		 */
		public void openPreferenceDialog(Shell shell) {
			openPreferenceDialog(shell, null);
		}

		/**
		 * Shows the stored error as an OK/Cancel confirm. Only a confirm opens the external
		 * compare tools preference page, and the optional data object is passed through to that
		 * page. In the success form the title and message are null, so this is meant for error
		 * instances.
		 */
		public void openPreferenceDialog(Shell shell, Object data) {
			boolean result = MessageDialog.openConfirm(shell, errorTitle, errorMessage);
			if (result) { 
			    PreferenceDialog dialog= PreferencesUtil.createPreferenceDialogOn(shell, 
				"com.ibm.team.filesystem.ide.ui.internal.preferences.ExternalCompareToolsPreferencePage", //$NON-NLS-1$
				null, data);
				dialog.open();
			}
		}
		
    }
    
	/**
	 * Builds the command line for comparing a local file against a remote state. Checks run in
	 * order: tool name known, tool supports 2-way compare, executable path set and present on
	 * disk, local-compare arguments set. Any failed check switches the result to the error form.
	 */
	public static ExternalCommandLinePreference get2WayLocalCompareCommandLine() {
		
		IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
		
		boolean preferenceError = false;
		String errorTitle = null;
		String errorMessage = null;
		
		// The selected tool is found by name through a shared preference key that all three
		// builders read.
		String nameOfToolUsed = store.getString("external_compare_previously_selected_compare_tool"); //$NON-NLS-1$
		if (nameOfToolUsed == null || nameOfToolUsed.equals("") || ExternalCompareToolManager.getToolByName(nameOfToolUsed) == null) { //$NON-NLS-1$
			preferenceError = true;
			errorTitle = Messages.OpenShareableInExternalCompareAction_PREFERENCE_DESCRIPTION_0;
			errorMessage = Messages.OpenShareableInExternalCompareAction_PREFERENCE_DESCRIPTION_1;
		}
		
		// Looked up again even after a failed name check; a null tool skips every later check and
		// leaves the name error standing.
		IExternalCompareTool toolUsed = ExternalCompareToolManager.getToolByName(nameOfToolUsed);
		
		if (toolUsed != null) {
			
			if (preferenceError == false && toolUsed.doesToolSupport2WayCompare() == false) {
				preferenceError = true;
				errorTitle = Messages.OpenShareableInExternalCompareAction_PREFERENCE_DESCRIPTION_2;
				errorMessage = Messages.OpenShareableInExternalCompareAction_PREFERENCE_DESCRIPTION_3;
			}
			
			// The path must name an existing file; an empty string or a missing file both count as
			// a preference error.
			String executablePath = store.getString(toolUsed.get2WayCompareExecutablePathPrefKey());
			if ((preferenceError == false && (executablePath == null)) || executablePath.equals("") || new File(executablePath).exists() == false) { //$NON-NLS-1$
				preferenceError = true;
				errorTitle = Messages.OpenShareableInExternalCompareAction_PREFERENCE_DESCRIPTION_4;
				errorMessage = Messages.OpenShareableInExternalCompareAction_PREFERENCE_DESCRIPTION_5;
			}
			
			String localCompareArgs = store.getString(toolUsed.get2WayLocalCompareArgumentsPrefKey());
			if ((preferenceError == false && (localCompareArgs == null)) || (localCompareArgs.length() <= 0)) {
				preferenceError = true;
				errorTitle = Messages.OpenShareableInExternalCompareAction_PREFERENCE_DESCRIPTION_6;
				errorMessage = Messages.OpenShareableInExternalCompareAction_PREFERENCE_DESCRIPTION_7;
			}
			
		}
		
		// Example: an executable path of /opt/cmp/bin/cmp and arguments of a b give the command
		// line "/opt/cmp/bin/cmp" a b, with the path quoted so it may contain spaces.
		if (preferenceError) {
			return new ExternalCommandLinePreference(errorTitle, errorMessage);
		} else {
			return new ExternalCommandLinePreference(
					"\"" + store.getString(toolUsed.get2WayCompareExecutablePathPrefKey()) + "\" " + store.getString(toolUsed.get2WayLocalCompareArgumentsPrefKey())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
	}
	
	/**
	 * Same checks and output format as the local builder, but it uses the remote-compare arguments
	 * key and its own set of error messages, for comparing two repository states.
	 */
	public static ExternalCommandLinePreference get2WayRemoteCompareCommandLine() {
		
		IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
		
		boolean preferenceError = false;
		String errorTitle = null;
		String errorMessage = null;
		
		String nameOfToolUsed = store.getString("external_compare_previously_selected_compare_tool"); //$NON-NLS-1$
		if (nameOfToolUsed == null || nameOfToolUsed.equals("") || ExternalCompareToolManager.getToolByName(nameOfToolUsed) == null) { //$NON-NLS-1$
			preferenceError = true;
			errorTitle = Messages.OpenInExternalCompareAction_PREFERENCE_DESCRIPTION_0;
			errorMessage = Messages.OpenInExternalCompareAction_PREFERENCE_DESCRIPTION_1;
		}
		
		IExternalCompareTool toolUsed = ExternalCompareToolManager.getToolByName(nameOfToolUsed);
		
		if (toolUsed != null) {
			
			if (preferenceError == false && toolUsed.doesToolSupport2WayCompare() == false) {
				preferenceError = true;
				errorTitle = Messages.OpenInExternalCompareAction_PREFERENCE_DESCRIPTION_2;
				errorMessage = Messages.OpenInExternalCompareAction_PREFERENCE_DESCRIPTION_3;
			}
			
			String executablePath = store.getString(toolUsed.get2WayCompareExecutablePathPrefKey());
			if ((preferenceError == false && (executablePath == null)) || executablePath.equals("") || new File(executablePath).exists() == false ) { //$NON-NLS-1$
				preferenceError = true;
				errorTitle = Messages.OpenInExternalCompareAction_PREFERENCE_DESCRIPTION_4;
				errorMessage = Messages.OpenInExternalCompareAction_PREFERENCE_DESCRIPTION_5;
			}
			
			String argCheck = store.getString(toolUsed.get2WayRemoteCompareArgumentsPrefKey());
			if ((preferenceError == false && (argCheck == null)) || (argCheck.length() <= 0)) {
				preferenceError = true;
				errorTitle = Messages.OpenInExternalCompareAction_PREFERENCE_DESCRIPTION_6;
				errorMessage = Messages.OpenInExternalCompareAction_PREFERENCE_DESCRIPTION_7;
			}
			
		}
		
		if (preferenceError) {
			return new ExternalCommandLinePreference(errorTitle, errorMessage);
		} else {
			return new ExternalCommandLinePreference(
					"\"" + store.getString(toolUsed.get2WayCompareExecutablePathPrefKey()) + "\" " + store.getString(toolUsed.get2WayRemoteCompareArgumentsPrefKey())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
	}
	
	/**
	 * Three-way counterpart: it requires 3-way merge support and reads the merge executable and
	 * merge argument keys instead of the 2-way ones, with the conflict-action error messages.
	 */
	public static ExternalCommandLinePreference get3WayCommandLine() {

		IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();

		boolean preferenceError = false;
		String errorTitle = null;
		String errorMessage = null;

		String nameOfToolUsed = store.getString("external_compare_previously_selected_compare_tool"); //$NON-NLS-1$
		if (nameOfToolUsed == null || nameOfToolUsed.equals("") || ExternalCompareToolManager.getToolByName(nameOfToolUsed) == null) { //$NON-NLS-1$
			preferenceError = true;
			errorTitle = Messages.OpenConflictInExternalCompareAction_PREFERENCE_DESCRIPTION_0;
			errorMessage = Messages.OpenConflictInExternalCompareAction_PREFERENCE_DESCRIPTION_1;
		}

		IExternalCompareTool toolUsed = ExternalCompareToolManager.getToolByName(nameOfToolUsed);

		if (toolUsed != null) {

			if (preferenceError == false && toolUsed.doesToolSupport3WayMerge() == false) {
				preferenceError = true;
				errorTitle = Messages.OpenConflictInExternalCompareAction_PREFERENCE_DESCRIPTION_2;
				errorMessage = Messages.OpenConflictInExternalCompareAction_PREFERENCE_DESCRIPTION_3;
			}

			String executablePath = store.getString(toolUsed.get3WayMergeExecutablePathPrefKey());
			if ((preferenceError == false && (executablePath == null)) || executablePath.equals("") || new File(executablePath).exists() == false) { //$NON-NLS-1$
				preferenceError = true;
				errorTitle = Messages.OpenConflictInExternalCompareAction_PREFERENCE_DESCRIPTION_4;
				errorMessage = Messages.OpenConflictInExternalCompareAction_PREFERENCE_DESCRIPTION_5;
			}

			String argCheck = store.getString(toolUsed.get3WayMergeArgumentsPrefKey());
			if ((preferenceError == false && (argCheck == null)) || (argCheck.length() <= 0)) {
				preferenceError = true;
				errorTitle = Messages.OpenConflictInExternalCompareAction_PREFERENCE_DESCRIPTION_6;
				errorMessage = Messages.OpenConflictInExternalCompareAction_PREFERENCE_DESCRIPTION_7;
			}

		}

		if (preferenceError) {
			return new ExternalCommandLinePreference(errorTitle, errorMessage);
		} else {
			return new ExternalCommandLinePreference(
					"\"" + store.getString(toolUsed.get3WayMergeExecutablePathPrefKey()) + "\" " + store.getString(toolUsed.get3WayMergeArgumentsPrefKey())); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

    /**
     *  {@inheritDoc}
     */
    public void selectionChanged(IAction action, ISelection selection) {
        // The superclass records the selection first, so getStructuredSelection returns the new
        // one before the action's enabled state is set from it.
        super.selectionChanged(action, selection);
        IStructuredSelection ss = getStructuredSelection();
        action.setEnabled(isValidSelection(ss));
    }
    
    /**
     * Opens the selected change in the external compare tool.
     */
   	public void run(Shell shell, IWorkbenchPage workbenchPage, IStructuredSelection ss) {
        // Checked again because run can be reached with a selection that was never passed through
        // selectionChanged; the cast below relies on this check.
        if (isValidSelection(ss)) {
        	Object element = ss.getFirstElement();
            IRemoteChangeSummary change = (IRemoteChangeSummary)element;
        	openInExternalTool(change);
        }
    }

    /**
     * True only for a selection of exactly one IRemoteChangeSummary that has a change summary
     * whose item is not a folder. Empty and multi-element selections give false.
     */
    public boolean isValidSelection(IStructuredSelection ss) {
        boolean isValidselection = false;
        // Only enable for single file changes
        if (ss.size() == 1) {
            Object element = ss.getFirstElement();
            if (element instanceof IRemoteChangeSummary) {
                IRemoteChangeSummary remoteChangeSummary = (IRemoteChangeSummary)element;
                IChangeSummary changeSummary = remoteChangeSummary.getChangeSummary();                
                if (changeSummary != null && !(changeSummary.item() instanceof IFolderHandle)) {
                    isValidselection = true;
                }
            } 
        }
        return isValidselection;
    }
    
	public void openInExternalTool(final IRemoteChangeSummary change) {
        final IChangeSummary changeSummary = change.getChangeSummary();
        final Shell shell = getContext().getShell();
		// A summary with change type 8 but not change type 4 is not compared. Its before and after
		// paths are shown in an information dialog instead.
		if (changeSummary.isChangeType(8)
		        && !changeSummary.isChangeType(4)) {
			String oldPath = getPathString(changeSummary, true /* before state */);
			String newPath = getPathString(changeSummary, false /* after state */);
			MessageDialog.openInformation(shell,
					Messages.OpenInExternalCompareAction_0,
					NLS.bind(Messages.OpenInExternalCompareAction_1, newPath, oldPath));
		} else {
			// The compare work runs as a queued repository operation because it may contact the
			// repository and write files, which must not block the UI thread.
			getOperationRunner().enqueue(Messages.OpenInExternalCompareAction_2, new RepositoryOperation() { 
                @SuppressWarnings("synthetic-access")
                public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                    SubMonitor progress = SubMonitor.convert(monitor, 100);
                    
                    // Compare against the local file if the change belongs to an active outgoing
                    // change set and the local file is in the change's after state
                    final IShareable[] shareables = new IShareable[1];
                    try {
                        // The three local checks take up to 15 of the 100 progress units. A failed
                        // lookup or a lookup exception falls back to the remote compare through
                        // the catch blocks below.
                        IShareable shareable = ComponentSyncUtil.findShareable(change, progress.newChild(5));
                        // A local compare needs a shareable, an outgoing change and an active
                        // change set. The shareable's remote must also match the change's after
                        // state, so that the local file starts from the same content as the change
                        // result.
                        if (shareable != null && change instanceof IOutgoingRemoteChangeSummary && change.getActivity().getChangeSet().isActive()) {
                            IVersionableHandle remote = shareable.getRemote(progress.newChild(5));
                            if (remote != null && remote.sameStateId(changeSummary.afterState())) {
                                // Only files can be compared locally
                                if (shareable.getResourceType(progress.newChild(5)) == ResourceType.FILE) {
                                    shareables[0] = shareable;
                                }
                            }
                        }
                    } catch (FileSystemException e){
                        // just open remote
                    } catch (TeamRepositoryException e){
                        // just open remote
                    }
                    
                    final ExternalCommandLinePreference externalCommandLinePreference;
                    // The single slot stays null unless every local condition passed, and null
                    // selects the remote argument set.
                    if (shareables[0] == null) {
                        externalCommandLinePreference = get2WayRemoteCompareCommandLine();
                    } else {
                        externalCommandLinePreference = get2WayLocalCompareCommandLine();
                    }
        			String commandLine = externalCommandLinePreference.getCommandLine();
                    
        			// A null command line means the preferences failed a check. The dialog must be
        			// opened on the display thread, and it is skipped if the shell was closed
        			// while the operation ran.
        			if (commandLine == null) {
                        SWTUtil.greedyExec(shell.getDisplay(), new Runnable() {
                            public void run() {
                                if (!shell.isDisposed()) {
                                    externalCommandLinePreference.openPreferenceDialog(shell);
                                }
                            }
                        });
        				
        			} else {

        				// Resets the budget so the remaining steps split 20 units for building
        				// file states and 80 for running the tool, whatever the earlier lookups
        				// consumed.
        				progress.setWorkRemaining(100);
                        
                        if (shareables[0] != null) {
                            // Open shareable in external tool
                            FileState fileState = FileChangeFactory.createFromRemoteSummary(change, false, progress.newChild(20)).getInitial();
                            IFileSystemOperation externalCompareOperation = 
                                new OpenShareableInExternalCompareOperation(commandLine, shareables[0], fileState, new WarnOpenInExternalCompare(OpenInExternalCompareAction.this.getContext()));
                            externalCompareOperation.run(progress.newChild(80));
                        } else {
                            // Open the remote change, with its final state on the left side of the compare
                            Collection<FileChange> changes =
                                ConfigurationChangeFactory.createChangeForSummaries(Collections.singletonList(change), false, progress.newChild(20))
                                    .getChanges();
                            // No file change could be built for the summary. The user is told on
                            // the display thread and nothing is launched.
                            if (changes.isEmpty()) {
                                SWTUtil.greedyExec(shell.getDisplay(), new Runnable() {
                                    public void run() {
                                        MessageDialog.openInformation(
                                            shell,
                                            null,
                                            Messages.OpenInExternalCompareAction_3
                                        );
                                    }
                                });
                                return;
                            }
                            FileChange fileChange = changes.iterator().next();
                            
                            // The change's final state goes on the left under a fixed label. The
                            // initial state goes on the right, labelled with the name of the
                            // activity's source.
                            FileState leftFileState = fileChange.getFinal();
                            String leftLabel = Messages.OpenInExternalCompareAction_4;
                            String rightLabel = NLS.bind(Messages.OpenInExternalCompareAction_5, change.getActivity().getActivitySource().getName());
                            FileState rightFileState = fileChange.getInitial();
                            
                            IFileSystemOperation externalCompareOperation =
                                new OpenFileItemInExternalCompareOperation(commandLine,
                                        leftFileState, leftLabel, rightFileState, rightLabel,
                                        new WarnOpenInExternalCompare(OpenInExternalCompareAction.this.getContext()));
                                externalCompareOperation.run(progress.newChild(80));
                        }
        			}
                }
            });
		}
	}
	
	/**
	 * Format the change summary as a path string.
	 * 
	 * @param changeSummary
	 *            The change summary
	 * @param beforeState
	 *            <code>true</code> if the beforeState should be used or
	 *            <code>false</code> if the after state should be used
	 * @return the path of the changed item
	 */
	public static String getPathString(IChangeSummary changeSummary, boolean beforeState) {
		// The after state uses the new path hint when the item moved, and falls back to the before
		// path hint when there is no new one.
		String[] pathHint;
		if (beforeState) {
			pathHint = changeSummary.getPathHint();
		} else {
			pathHint = changeSummary.getNewPathHint();
			if (pathHint == null)
				pathHint = changeSummary.getPathHint();
		}
		// Each segment gets a leading slash, so a hint of proj, src, A.java gives
		// /proj/src/A.java, and an empty hint gives an empty string.
		StringBuffer path = new StringBuffer();
		for (int i = 0; i < pathHint.length; i++) {
			path.append('/').append(pathHint[i]);
		}
		return path.toString();
	}
}
