/*
 * Compares a file item selected in a history view with its loaded local copy, using either an
 * external compare tool or the internal compare editor. run takes the first selected element as a
 * wrapper and hands it to the static compareFile, which can also be called directly with another
 * UIContext. compareFile enqueues a repository operation that finds the local shareables for the
 * item in the wrapper's workspace, insists on exactly one, resolves its repository from the share,
 * and stops silently for anything that is not a file or symbolic link. Dialogs and the internal
 * editor are posted to the display captured when compareFile was called.
 */
package com.ibm.team.internal.filesystem.ui.views.history.actions;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.ide.ui.internal.compare.DelegatingSaveableCompareEditorInput;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenShareableInExternalCompareOperation;
import com.ibm.team.filesystem.rcp.ui.internal.compare.FileStateComputer;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.OpenInCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenInExternalCompareAction;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnOpenInExternalCompare;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IRemoteFunction;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class CompareWithLocalFileAction extends AbstractActionDelegate {
    @Override
    public void run(Shell shell, final IWorkbenchPage page, IStructuredSelection selection) {
        // Only the first selected element is used, and it is cast without a type check.
        final AbstractFileSystemItemWrapper wrapper = (AbstractFileSystemItemWrapper) selection.getFirstElement();
        compareFile(getContext(), wrapper);
    }

    public static void compareFile(final UIContext context, final AbstractFileSystemItemWrapper wrapper) {
        // Display.getCurrent() returns null unless compareFile is called on a UI thread, and the
        // asyncExec calls below run on this captured display.
        final Display display = Display.getCurrent();
        IOperationRunner runner = context.getUserOperationRunner();
        final Shell shell = context.getShell();
        runner.enqueue(Messages.CompareWithLocalFileAction_comparingFilesJobName, new RepositoryOperation() {
            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector collector) throws OperationFailedException,
                    TeamRepositoryException {
                // Progress is split 60 for finding shareables, 29 for reading the share, 1 for the
                // resource type and 10 for the remote fetch on the external path.
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                IShareable shareable = null;
                // Local copies are looked up by the item's id within the workspace the wrapper
                // belongs to.
                Set<IShareable> shareables = CoreShareablesUtil.findShareables(wrapper.getFileItem().getItemId(), wrapper.getWorkspace(), progress.newChild(60));
                // Zero matches means the file is not loaded and two or more means it is loaded
                // more than once; either case shows an information dialog naming the file and ends
                // the operation.
                if (shareables.size() != 1) {
                    display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            if (shareables.size() == 0) {
                                MessageDialog.openInformation(shell, null, NLS.bind(Messages.CompareWithLocalFileAction_fileNotLoadedErrorMessage, wrapper.getName()));
                            } else {
                                MessageDialog.openInformation(shell, null, NLS.bind(Messages.CompareWithLocalFileAction_fileLoadedMoreThanOnceErrorMessage, wrapper.getName()));
                            }
                        }
                    });
                    return;
                }

                // Reaching this point means exactly one match, which becomes the local side of the
                // comparison.
                if (shareables.size() == 1) {
                    shareable = shareables.iterator().next();
                }

                if (shareable != null) {
                    // The repository is taken from the share's sharing descriptor, not from the
                    // wrapper.
                    ISharingDescriptor desc = shareable.getShare(progress.newChild(29)).getSharingDescriptor();
                    final ITeamRepository repository = RepositoryUtils.getTeamRepository(desc);

                    // A final copy lets the anonymous Runnable for the internal editor capture the
                    // shareable.
                    final IShareable finalShareable = shareable;
                    ResourceType resourceType = shareable.getResourceType(progress.newChild(1));

                    // Folders and any other non-file types end the operation with no message shown
                    // to the user.
                    if (resourceType != ResourceType.FILE && resourceType != ResourceType.SYMBOLIC_LINK) {
                        return; // cannot compare folder
                    }

                        /** Open an external compare tool if Use External Compare Tool is selected in Compare and merge preferences */
                        boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean("external_compare_default_tool_preference_key"); //$NON-NLS-1$

                        if (useExternalCompareTool) {

                            //Grab the compare tool command and associated parameters
                            final OpenInExternalCompareAction.ExternalCommandLinePreference externalCommandLinePreference = OpenInExternalCompareAction.get2WayLocalCompareCommandLine();
                            String commandLine = externalCommandLinePreference.getCommandLine();
                            // With no command configured, the preference dialog opens on the UI
                            // thread if the shell is still alive, and the comparison is abandoned
                            // until the user runs it again.
                            if (commandLine == null) {
                                // Prompt user to define command from preference store
                                final Shell shell = context.getShell();
                                SWTUtil.greedyExec(shell.getDisplay(), new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!shell.isDisposed()) {
                                            externalCommandLinePreference.openPreferenceDialog(shell);
                                        }
                                    }
                                });
                                return;
                            }
                            // Only the remote side is fetched here; the local side is passed to
                            // the external operation as the shareable itself.
                            IRemoteFunction<FileState> remoteStateComputer = new FileStateComputer(repository, wrapper.getFileItem()).getRight();
                            FileState remoteFileState = remoteStateComputer.compute(progress.newChild(10));

                            IFileSystemOperation externalCompareOperation = new OpenShareableInExternalCompareOperation(commandLine, finalShareable,
                                    remoteFileState, new WarnOpenInExternalCompare(context));

                            externalCompareOperation.run(monitor);
                        } else {  //* Open Internal Compare Editor */
                            // On this path the remote FileStateComputer function is handed
                            // uncomputed to the editor input, so the remote state is not fetched
                            // inside this job.
                            display.asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    OpenInCompareAction.openCompareEditor(
                                        DelegatingSaveableCompareEditorInput.createInput(context.getPage(), finalShareable,
                                            new FileStateComputer(repository, wrapper.getFileItem()).getRight(), false), context.getPage());
                                }
                            });
                        }
                    }
                }
        });
    }
}
