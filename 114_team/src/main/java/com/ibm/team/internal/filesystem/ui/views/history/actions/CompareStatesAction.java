/*
 * Compares two selected history states of a file, either in the internal compare editor or in an
 * external compare tool chosen by a preference. run requires exactly two selected entries, treats
 * them as ChangeNodes and enqueues a repository operation on the page context's user operation
 * runner. That operation resolves each node's state into a FileState through FileStateComputer,
 * builds FileItemWrappers and date-stamped labels, then branches on the external-tool preference.
 * createStateId turns a missing state into a deleted null-item StateId, so both the remote fetch
 * and the wrappers always get a StateId to work with.
 */
package com.ibm.team.internal.filesystem.ui.views.history.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ChangeNode;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenFileItemInExternalCompareOperation;
import com.ibm.team.filesystem.rcp.ui.internal.compare.FileStateComputer;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.OpenInExternalCompareAction;
import com.ibm.team.filesystem.ui.wrapper.FileItemWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnOpenInExternalCompare;
import com.ibm.team.internal.filesystem.ui.views.history.HistoryViewUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IRemoteFunction;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.text.DateFormat;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Action for comparing two file states.
 */
public class CompareStatesAction extends AbstractActionDelegate {
    @Override
    public void run(Shell shell, final IWorkbenchPage page, IStructuredSelection selection) {
        // Any selection size other than two shows an information dialog and stops; selecting three
        // states, for example, compares nothing.
        if (selection.size() != 2) {
            MessageDialog.openInformation(shell, null, Messages.CompareHistoryFilesAction_selectStates);
            return;
        }
        // The page context supplies the shell, display and operation runner that the background
        // operation and its UI callbacks reuse later.
        final UIContext context = UIContext.createPageContext(shell, page);
        Object[] sel = selection.toArray();
        // Elements are cast without a type check, so the selection must contain only ChangeNode
        // objects or a ClassCastException is thrown here.
        final ChangeNode node1 = (ChangeNode) sel[0];
        final ITeamRepository repo1 = node1.getNamespace().getRepository();
        final ChangeNode node2 = (ChangeNode) sel[1];
        final ITeamRepository repo2 = node2.getNamespace().getRepository();
        // Both repositories are handed to the operation; they can be the same repository when both
        // states come from one.
        context.getUserOperationRunner().enqueue(Messages.CompareStatesAction_operationMessage,
                new RepositoryOperation(Arrays.asList(repo1, repo2)) {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
                    throws TeamRepositoryException, FileSystemException {
                        // The 100 progress units are split 40 and 40 for fetching the two states
                        // and 20 for the external compare operation.
                        SubMonitor progress = SubMonitor.convert(monitor, 100);
                        // getRight() yields a remote function; nothing is fetched from the
                        // repository until compute is called inside the try block.
                        IRemoteFunction<FileState> leftStateComputer = new FileStateComputer(repo1,
                                createStateId(node1.getState())).getRight();
                        IRemoteFunction<FileState> rightStateComputer = new FileStateComputer(repo2,
                                createStateId(node2.getState())).getRight();

                        // Empty names and null states are the defaults that survive if fetching
                        // fails, so the code after the try block still has values to use.
                        String name1 = "";//$NON-NLS-1$
                        String name2 = "";//$NON-NLS-1$
                        FileState leftFileState = null;
                        FileState rightFileState = null;
                        // The left state is fetched before the right one, so a failure on the left
                        // means the right is never requested.
                        try {
                            leftFileState = leftStateComputer.compute(progress.newChild(40));
                            rightFileState = rightStateComputer.compute(progress.newChild(40));
                            name1 = leftFileState.getPath().getName();
                            name2 = rightFileState.getPath().getName();
                        } catch (TeamRepositoryException e) {
                            // Only TeamRepositoryException is caught; it is logged as a warning
                            // with the exception attached, and the comparison continues instead of
                            // aborting.
                            String combined = Messages.CompareStatesAction_failedToRetrieveFileDescriptionMessage;
                            Status status = new Status(IStatus.WARNING, "com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
                                    combined, e);
                            UiPlugin.getDefault().getLog().log(status);
                            // And make up fake file item wrappers
                        }
                        // Wrappers are built from the nodes' own states and namespaces rather than
                        // the fetched FileStates, so they can be created even after a failed
                        // fetch.
                        final FileItemWrapper fiw1 = createFileItemWrapper(node1, name1);
                        final FileItemWrapper fiw2 = createFileItemWrapper(node2, name2);
                        // Medium date and time style in the default locale; each label combines
                        // the node's change type text with its formatted date.
                        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                        final String label1 = NLS.bind(Messages.CompareStatesAction_comparisonLabel, HistoryViewUtil.getChangeTypeText(node1.getType()), formatter.format(node1.getDate()));
                        final String label2 = NLS.bind(Messages.CompareStatesAction_comparisonLabel, HistoryViewUtil.getChangeTypeText(node2.getType()), formatter.format(node2.getDate()));

                        /** Open an external compare tool if Use External Compare Tool is selected in Compare and merge preferences */
                        boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean("external_compare_default_tool_preference_key"); //$NON-NLS-1$
                        if (useExternalCompareTool) {

                                //Grab the compare tool command and associated parameters
                                final OpenInExternalCompareAction.ExternalCommandLinePreference externalCommandLinePreference = OpenInExternalCompareAction.get2WayRemoteCompareCommandLine();
                                // A null command line means no external compare command has been
                                // configured yet.
                                String commandLine = externalCommandLinePreference.getCommandLine();
                                // The preference dialog is opened on the UI thread only if the
                                // shell is still alive, and the operation returns without
                                // comparing, so the user has to run the action again after setting
                                // the command.
                                if (commandLine == null) {
                                    // Prompt user to define command from preference store
                                    SWTUtil.greedyExec(context.getDisplay(), new Runnable() {
                                        @Override
                                        public void run() {
                                            Shell shell = context.getShell();
                                            if (!shell.isDisposed()) {
                                                externalCommandLinePreference.openPreferenceDialog(shell);
                                            }
                                        }
                                    });
                                    return;
                                }

                                // The external tool receives each label with one leading space
                                // prepended, while the internal editor gets the labels unchanged.
                                String leftLabel = new StringBuilder(" ").append(label1).toString(); //$NON-NLS-1$
                                String rightLabel = new StringBuilder(" ").append(label2).toString(); //$NON-NLS-1$
                                // The external path uses the fetched FileStates rather than the
                                // wrappers, and the operation consumes the remaining 20 progress
                                // units.
                                IFileSystemOperation externalCompareOperation = new OpenFileItemInExternalCompareOperation(commandLine,
                                                                                                                           leftFileState, leftLabel,
                                                                                                                           rightFileState, rightLabel,
                                                                                                                           new WarnOpenInExternalCompare(context));
                                externalCompareOperation.run(progress.newChild(20));
                        } else { /** Open Internal Compare Editor */
                            // Nothing else runs in the job on this path, so progress is finished
                            // here and opening the editor is posted asynchronously to the UI
                            // thread.
                            progress.done();
                            Display.getDefault().asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    CompareFilesAction.openCompareEditor(page, fiw2, fiw1, label1, label2);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Combines the node's StateId with the given display name and the node's namespace; the name
     * is empty when the state could not be fetched.
     */
    private FileItemWrapper createFileItemWrapper(ChangeNode node, String fqName) {
        StateId<IFileItem> stateId = createStateId(node.getState());
        return new FileItemWrapper(stateId, fqName, node.getNamespace());
    }

    /**
     * The raw StateId constructors below are what require the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private StateId<IFileItem> createStateId(IVersionableHandle state) {
        StateId<IFileItem> stateId;
        // A null handle becomes a null item of the null item type marked STATE_DELETED, so callers
        // never receive a null StateId.
        if (state == null) {
            stateId = new StateId(ItemId.getNullItem(ItemId.getNullItemType()), StateId.STATE_DELETED);
        } else {
            stateId = new StateId(state);
        }
        return stateId;
    }
}
