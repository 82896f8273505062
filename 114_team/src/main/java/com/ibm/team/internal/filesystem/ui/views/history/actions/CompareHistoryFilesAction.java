/*
 * Compares entries selected in the history view, either two entries with each other or one entry
 * with its previous state. The comparison runs as an operation enqueued on the context's user
 * operation runner, and UI work is posted back to a display from there. When both entries, or the
 * single entry, have a target file, a preference decides whether an external compare tool or the
 * built-in compare editor is used. Entries without a target file are handed to
 * ShowInChangeExplorerAction for a configuration comparison. selectionChanged keeps the action's
 * text and enablement in step with how many entries are selected.
 */
package com.ibm.team.internal.filesystem.ui.views.history.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.ClientConfigurationChangeFactory;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.namespace.impl.DescriptionRecord;
import com.ibm.team.filesystem.client.internal.namespace.impl.EraCache;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenFileItemInExternalCompareOperation;
import com.ibm.team.filesystem.rcp.ui.internal.compare.FileChangeEditorInput;
import com.ibm.team.filesystem.rcp.ui.internal.compare.FileStateComputer;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.OpenInCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenInExternalCompareAction;
import com.ibm.team.filesystem.ui.configuration.IHistoryEntry;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnOpenInExternalCompare;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.ChangesViewConverter;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IRemoteFunction;
import com.ibm.team.repository.rcp.common.NullUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * A delegate to support comparing files in history.
 */
public class CompareHistoryFilesAction extends AbstractActionDelegate {

	@Override
	public void run(final Shell shell, final IWorkbenchPage page, IStructuredSelection ss) {
		// An empty selection only shows a message asking the user to select states; nothing is
		// enqueued.
		if (ss.size() < 1) {
			MessageDialog.openInformation(shell, null, Messages.CompareHistoryFilesAction_selectStates);
		} else if (ss.size() == 2) {
			IHistoryEntry[] entries = HistoryEntryUtil.getTwoHistoryEntries(ss);
			IHistoryEntry entry1 = entries[0];
			IHistoryEntry entry2 = entries[1];
			compareHistoryEntries(getContext(), entry1, entry2);
		} else {
			// Any size other than 0 or 2 ends up here, and only the first element is used;
			// selectionChanged enables the action for exactly 1 or 2 elements.
			IHistoryEntry entry = (IHistoryEntry) ss.getFirstElement();
			compareWithPrevious(getContext(), entry);
		}
	}

    /**
     * Branches on which entries carry a target file: both do gives a file comparison, neither does
     * gives a configuration comparison, and a mix gives a warning dialog.
     */
    public static void compareHistoryEntries(final UIContext context, final IHistoryEntry entry1,
            final IHistoryEntry entry2) {
        final AbstractFileSystemItemWrapper wrapper1 = entry1.getTargetItem();
        final AbstractFileSystemItemWrapper wrapper2 = entry2.getTargetItem();
        final IOperationRunner runner = context.getUserOperationRunner();
        if (wrapper1 != null && wrapper2 != null) {
            // comparing the states of two files
            final Display d = Display.getCurrent();
            runner.enqueue(Messages.CompareHistoryFilesAction_comparingFilesJobName, new RepositoryOperation() {
                @Override
                public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
                        throws TeamRepositoryException, FileSystemException {
                    ChangeSetWrapper cs1 = entry1.getChangeSet();
                    ChangeSetWrapper cs2 = entry2.getChangeSet();
                    // If either entry has no change set, the operation ends without comparing and
                    // without a message.
                    if (cs1 != null && cs2 != null) {
                        Collection<IChangeSet> changeSets = new ArrayList<IChangeSet>();
                        changeSets.add(cs1.getChangeSet());
                        changeSets.add(cs2.getChangeSet());
                        ITeamRepository repo = entry1.getRepository();
                        // Both descriptions come from one fetch, keyed by change set ItemId; a
                        // change set missing from the map leaves its record null, and the null
                        // check below handles that.
                        final Map<ItemId<IChangeSet>, DescriptionRecord> descriptions = EraCache.fetchDescriptions(repo, changeSets, IRepositoryResolver.EXISTING_SHARED, monitor);
                        final DescriptionRecord d1 = descriptions.get(ItemId.forItem(cs1.getChangeSet()));
                        final DescriptionRecord d2 = descriptions.get(ItemId.forItem(cs2.getChangeSet()));
                        // Read on each run, so a preference change takes effect on the next
                        // comparison.
                        boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean("external_compare_default_tool_preference_key"); //$NON-NLS-1$
                        if (useExternalCompareTool){
                    		final OpenInExternalCompareAction.ExternalCommandLinePreference externalCommandLinePreference = OpenInExternalCompareAction.get2WayRemoteCompareCommandLine();
                    		final String commandLine = externalCommandLinePreference.getCommandLine();
                    		// With no command line configured, the user is asked whether to open
                    		// the preferences dialog, and the operation stops whether or not they
                    		// do.
                    		if (commandLine == null) {
                    			final Shell shell = context.getShell();
                    			SWTUtil.greedyExec(shell.getDisplay(), new Runnable() {
                    				@Override
                    				public void run() {
                    					boolean openEclipsePreference = MessageDialog.openQuestion(shell, Messages.OpenInThreeWayExternalCompareAction_Tile, Messages.OpenInExternalCompareAction_5);
                    					if (openEclipsePreference) {
                    						PreferencesUtil.createPreferenceDialogOn(shell, null, null, null).open();
                    					}
                    				}
                    			});
                    			return;
                    		}                       	
                        	
                            // Each side's file state computation gets 10 of the 100 units.
                            SubMonitor progress = SubMonitor.convert(monitor, 100);
		        			// Each side takes its file item and the repository handle from the
		        			// same entry.
		        			IRemoteFunction<FileState> leftStateComputer = new FileStateComputer(wrapper1.getRepositoryHandle(),
		            				 wrapper1.getFileItem()).getRight();
		                    FileState leftFileState = leftStateComputer.compute(progress.newChild(10));		   
		                    IRemoteFunction<FileState> rightStateComputer = new FileStateComputer(wrapper2.getRepositoryHandle(),
		            				 wrapper2.getFileItem()).getRight();
		                    FileState rightFileState = rightStateComputer.compute(progress.newChild(10));
		                    // As in the internal compare branch, nothing is compared without both
		                    // descriptions.
		                    if (d1 == null || d2 == null) {
		                        return;
		                    }
		                    String leftDescription = d1.getDescription();
		                    String rightDescription = d2.getDescription();
		                    // Each label is the change set description with one leading space, so
		                    // "Fix build" becomes " Fix build".
		                    String leftLabel = new StringBuilder(" ").append(leftDescription).toString(); //$NON-NLS-1$
		                    String rightLabel =  new StringBuilder(" ").append(rightDescription).toString(); //$NON-NLS-1$
		                    // entry1 supplies the left side and entry2 the right side, each with
		                    // the label built from its own description.
		                    IFileSystemOperation externalCompareOperation = new OpenFileItemInExternalCompareOperation(commandLine, leftFileState, leftLabel,
			                    		rightFileState, rightLabel, new WarnOpenInExternalCompare(context));
		                    externalCompareOperation.run(monitor);                        }
                        else {
                            // Unlike the external branch, no file states are computed here; the
                            // compare is posted with asyncExec to the captured display, so it runs
                            // on that display's thread after this operation returns.
                            if (d1 != null && d2 != null) {
                                d.asyncExec(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChangesViewConverter.compareFilesAndChangeSets(context, wrapper2, wrapper1, d1, d2, true, false);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        } else if (wrapper1 == null && wrapper2 == null) {
            // comparing two configurations
            final Display d = Display.getCurrent();
            // Neither entry has a target file, so the whole configurations are compared, using the
            // display and page captured from the context.
            runner.enqueue(Messages.CompareHistoryFilesAction_comparingConfigurationsJobName, new RepositoryOperation() {
                @Override
                public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
                        throws TeamRepositoryException {
                    ShowInChangeExplorerAction.compareHistoryEntries(d, context.getPage(), entry1, entry2, monitor);
                }
            });            
        }
        else {
            // Exactly one entry has a target file; no operation is enqueued and only the warning
            // dialog is shown.
            context.asyncExec(new Runnable() {
                @Override
                public void run() {
                    MessageDialog
                    .openWarning(context.getShell(),
                            Messages.CompareHistoryFilesAction_CannotCompareFilesDialogTitle,
                            Messages.CompareHistoryFilesAction_CannotCompareFilesDialogMessage);
                }
            });
        }
    }

	/**
	 * Unlike compareHistoryEntries, the display comes from the context, so this method does not
	 * depend on the thread it is called from.
	 */
	public static void compareWithPrevious(final UIContext context, final IHistoryEntry entry) {
		final Display d = context.getDisplay();
		final AbstractFileSystemItemWrapper targetItem = entry.getTargetItem();
		if (targetItem != null) {
			// compare the state of the file with its previous state
			context.getUserOperationRunner().enqueue(Messages.CompareHistoryFilesAction_fetchingJobName, new RepositoryOperation() {
				@Override
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
						throws TeamRepositoryException, FileSystemException, OperationFailedException {
                    SubMonitor progress = SubMonitor.convert(monitor, 100);
					// The target is the entry's item within the component of the entry's change
					// set, so the change is looked up only in that one change set.
					IChangeSet changeSet = entry.getChangeSet().getChangeSet();
					SiloedItemId<IVersionable> target = SiloedItemId.create(
							targetItem.getItem(),
							ChangeSetUtil.getComponent(changeSet));
					// Computing the change takes 25 of the 100 units; the external compare gets
					// the remaining 75.
					final List<FileChange> changes = ClientConfigurationChangeFactory.getChangeForTarget(entry.getRepository(),
							Collections.singletonList(changeSet), progress.newChild(25), target);
					// No change for the target means there is no earlier state to compare against,
					// so only the no-previous-version message is shown.
					if (changes.isEmpty()) {
						d.asyncExec(new Runnable() {
							@Override
							public void run() {
								ShowInChangeExplorerAction.openNoPreviousVersionMessage(context);
							}
						});
					}
					else {
						boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean(
								"external_compare_default_tool_preference_key"); //$NON-NLS-1$
						if (useExternalCompareTool) {
							final OpenInExternalCompareAction.ExternalCommandLinePreference externalCommandLinePreference = OpenInExternalCompareAction.get2WayRemoteCompareCommandLine();
		            		final String commandLine = externalCommandLinePreference.getCommandLine();
		            		// Same handling as in compareHistoryEntries: ask about opening
		            		// preferences, then stop either way.
		            		if (commandLine == null) {
		            			final Shell shell = context.getShell();
		            			SWTUtil.greedyExec(shell.getDisplay(), new Runnable() {
		            				@Override
		            				public void run() {
		            					boolean openEclipsePreference = MessageDialog.openQuestion(shell, Messages.OpenInThreeWayExternalCompareAction_Tile, 
		            							Messages.OpenInExternalCompareAction_5);
		            					if (openEclipsePreference) {
		            						PreferencesUtil.createPreferenceDialogOn(shell, null, null, null).open();
		            					}
		            				}
		            			});
		            			return;
		            		}
		            		// Only the first change is used; its final state goes on the left and
		            		// its initial state on the right.
		            		FileChange fileChange = changes.iterator().next();
		                    FileState leftFileState = fileChange.getFinal();
		                    FileState rightFileState = fileChange.getInitial();
	                        // Labels get the same single leading space as in
	                        // compareHistoryEntries.
	                        String leftLabel = new StringBuilder(" ").append(Messages.OpenAction_0).toString(); //$NON-NLS-1$
	                        String rightLabel =  new StringBuilder(" ").append(Messages.OpenAction_1).toString(); //$NON-NLS-1$
		                    progress.setTaskName(Messages.OpenInExternalCompareAction_2);
		                    IFileSystemOperation externalCompareOperation = new OpenFileItemInExternalCompareOperation(commandLine, 
		                    		leftFileState, leftLabel,
		                    		rightFileState, rightLabel, new WarnOpenInExternalCompare(context));
		                    externalCompareOperation.run(progress.newChild(75));
                        } else {
                            // The editor opens asynchronously, so the progress is finished here
                            // rather than left waiting.
                            progress.setWorkRemaining(0);
                            d.asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    // The editor input uses the same two labels as the external
                                    // tool, without the leading space.
                                    FileChange change = changes.iterator().next();
                                    FileChangeEditorInput input = FileChangeEditorInput.createFrom(change);
                                    input.setLabels(Messages.OpenAction_0, Messages.OpenAction_1);
                                    OpenInCompareAction.openCompareEditor(input, context.getPage());
                                }
                            });
                        }
					}
				}
			});
		} else {
			// no target file: compare the change sets of the entry with the previous state
			context.getUserOperationRunner().enqueue(Messages.CompareHistoryFilesAction_fetchingChangeSetsJobName, new RepositoryOperation() {
				@Override
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
						throws TeamRepositoryException {
					// The display and page captured from the context are passed on, since the
					// comparison is delegated from inside the operation.
					ShowInChangeExplorerAction.compareWithPrevious(d, context.getPage(), entry, monitor);
				}
			});
		}
	}
	
	/**
	 * The default text is the plain compare action; a single element switches it to
	 * compare-with-previous, and enablement is set only for structured selections, true for 1 or 2
	 * elements.
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		String actionName = Messages.CompareHistoryFilesAction_compareAction;
		action.setImageDescriptor(ImagePool.CHANGES_VIEW_ICON);
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			if (ss.size() == 1) {
				actionName = Messages.CompareHistoryFilesAction_compareWithPreviousAction;
			}
			action.setEnabled(ss.size() == 1 || ss.size() == 2);
		}
		// The text is set only when it differs from the current one.
		if (!NullUtil.equals(action.getText(), actionName)) {
			action.setText(actionName);
		}
	}

}
