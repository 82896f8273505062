/*
 * Loads the repository contents of the selected file items onto the local disk. run collects file
 * wrappers from the selection and refuses a selection that names the same item twice. loadFile
 * then enqueues a repository operation that fetches all file states in one batch, builds a path
 * resolver and queues one restore request per fetched file on a RestoreFileOperation.
 * LoadDilemmaHandler answers that operation's questions on the display thread: it asks before
 * overwriting local changes, prompts for a save location, and reports the per-request results
 * through showErrors.
 */
package com.ibm.team.filesystem.ide.ui.internal.actions.file;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.snapshot.NamespaceSetId;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ChangePropertiesDilemmaHandler;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.CopyFileAreaPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.FallbackPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SnapshotPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ChangeNode;
import com.ibm.team.filesystem.rcp.core.internal.operations.LoadFileRequest;
import com.ibm.team.filesystem.rcp.core.internal.operations.RestoreFileOperation;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnBackupUser;
import com.ibm.team.filesystem.ui.wrapper.FileItemWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.impl.MessageDialogFactory;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.client.internal.StateLocator;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.FetchProfile;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * A load file action
 */
public class LoadFileAction extends AbstractActionDelegate {

    /**
     * Dilemma handler for the restore. Its int answers use 0 to go ahead and 1 when the user
     * declined, as the prompts below show.
     */
    static class LoadDilemmaHandler extends RestoreFileOperation.RestoreFileDilemmaHandler {

        /**
         * Supplies the display and shell for every dialog. Dialogs go through syncExec or
         * asyncExec, so they run on the display thread whichever thread calls the handler.
         */
        UIContext context;

        public LoadDilemmaHandler(UIContext context) {
            this.context = context;
        }

        @Override
        public void loadCompleted(final Map<LoadFileRequest, IStatus> results) {
            // Reporting is asynchronous, so the operation does not wait for the user to close the
            // result dialog.
            showErrors(context, results);
        }

        @Override
        public int localChangesFound(final List<ILocation> localChanges) {
            // A one-element array lets the anonymous Runnable hand the button index back out.
            // syncExec blocks until the dialog closes, so result[0] is set before it is read
            // below.
            final int[] result = new int[1];
            context.getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    // Only the first changed location is named, even when there are several. An
                    // empty list would make next() throw NoSuchElementException.
                    MessageDialog dialog = new MessageDialog(context.getShell(), Messages.LoadFileAction_LocalChangesFoundDialogTitle, null, NLS
                        .bind(
                            Messages.LoadFileAction_0, localChanges.iterator().next()),
                        MessageDialog.WARNING, new String[] { IDialogConstants.PROCEED_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
                    result[0] = dialog.open();
                }
            });
            // Button index 0 is Proceed. Any other value, whether Cancel or closing the dialog, is
            // mapped to 1.
            if (result[0] == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int restoreLocationNotFound(LoadFileRequest request, IStatus status) {
            // The save dialog starts in the local filesystem location of the Eclipse workspace
            // root.
            return promptForLocation(request, Messages.LoadFileAction_RestoreLocationNotFoundDialogTitle, ResourcesPlugin.getWorkspace().getRoot()
                .getLocation().toOSString());
        }

        @Override
        public int multipleValidLocationsFound(LoadFileRequest request, Collection<IShareable> shareables) {
            // The title names the request's path, and the dialog starts in the parent folder of
            // the first candidate shareable's full path.
            return promptForLocation(request, NLS.bind(Messages.LoadFileAction_1, request.getPath().toString()), shareables
                .iterator()
                .next()
                .getFullPath()
                .getParent()
                .toOSString());
        }

        /**
         * Runs the file dialog synchronously on the display thread and returns its 0 or 1 answer.
         */
        private int promptForLocation(final LoadFileRequest request, final String message, final String filterPath) {
            final int[] result = new int[1];
            context.getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    result[0] = internalPromptForLocation(request, message, filterPath);
                }
            });
            return result[0];
        }

        final int internalPromptForLocation(LoadFileRequest request, final String message, final String filterPath) {
            // SWT.SAVE lets the user pick a file name that does not exist yet. The repository
            // file's name is suggested.
            FileDialog dialog = new FileDialog(context.getShell(), SWT.SAVE);
            dialog.setText(message);
            IFileItem file = request.getFile();
            dialog.setFileName(file.getName());
            dialog.setFilterPath(filterPath);
            String result = dialog.open();
            // A null result means the dialog was cancelled. The request's location is left
            // untouched and 1 is returned.
            if (result == null) {
                return 1;
            }
            // The chosen path replaces the request's location before 0 tells the operation to
            // continue.
            request.setLocation(new PathLocation(new Path(result)));
            return 0;
        }

        @Override
        public BackupDilemmaHandler getBackupDilemmaHandler() {
            return new WarnBackupUser(context.getShell(), Messages.LoadFileAction_0);
        }

        @Override
        public ChangePropertiesDilemmaHandler getChangePropertiesDilemmaHandler() {
            // Every property-difference question gets PROGRESS_MONITOR_CANCELED, whatever the
            // location or items.
            return new ChangePropertiesDilemmaHandler() {

                @Override
                public int propertiesDiffer(ILocation location, IFileItem oldOne, IFileItem newOne) {
                    return ChangePropertiesDilemmaHandler.PROGRESS_MONITOR_CANCELED;
                }
            };
        }
    }

    @Override
    public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        List<FileItemWrapper> wrappers = getWrappers(selection);
        Set<UUID> ids = new HashSet<UUID>();
        boolean duplicate = false;
        // Duplicates are detected by item UUID, not by state. Two wrappers for different states of
        // the same file share a UUID, so they block the whole load. The loop stops at the first
        // repeat.
        for (FileItemWrapper wrapper : wrappers) {
            if (!ids.add(wrapper.getItem().getItemUUID())) {
                duplicate = true;
                break;
            }
        }
        if (duplicate) {
            
            // Nothing is loaded when a duplicate is found; the blocking message is the only
            // effect.
            JFaceUtils.showMessageBlocking(Messages.LoadFileAction_sameItemErrorTitle, Messages.LoadFileAction_sameItemErrorMessage,
               SWT.ICON_ERROR);
        } else {
            loadFile(getContext(), wrappers);
        }
    }

    /**
     * An element that adapts to FileItemWrapper is taken as is. Otherwise a ChangeNode with a
     * non-null state is wrapped as a StateId in the node's namespace. Any other element is skipped
     * silently.
     */
    private List<FileItemWrapper> getWrappers(IStructuredSelection selection) {
        List<FileItemWrapper> wrappers = NewCollection.arrayList();
        for (Object next : selection.toList()) {
            FileItemWrapper nextWrapper = Adapters.getAdapter(next, FileItemWrapper.class);
            if (nextWrapper != null) {
                wrappers.add(nextWrapper);
                continue;
            }
            if (next instanceof ChangeNode) {
                ChangeNode node = (ChangeNode)next;
                ItemNamespace namespace = node.getNamespace();
                IVersionableHandle state = node.getState();
                if (state != null) {
                    FileItemWrapper fiw = new FileItemWrapper(
                            new StateId<IVersionable>(state.getItemType(), state
                                    .getItemId(), state.getStateId()), "", //$NON-NLS-1$
                            namespace);
                    wrappers.add(fiw);
                }
            }
        }
        return wrappers;
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        super.selectionChanged(action, selection);
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection)selection;
            // The action is enabled only when at least one selected element yields a wrapper. A
            // non-structured selection leaves the enablement as the superclass set it.
            action.setEnabled(!getWrappers(ss).isEmpty());            
        }
    }
    
    /**
     * Builds a set, so wrappers for the same repository and file state collapse into one locator
     * and each state is fetched only once.
     */
    private static Set<StateLocator<IVersionable>> getFileStates(List<FileItemWrapper> wrappers) {
        Set<StateLocator<IVersionable>> states = new HashSet<StateLocator<IVersionable>>();
        for (FileItemWrapper wrapper : wrappers) {
            states.add(StateLocator.create(wrapper.getRepository(), wrapper.getFileItem()));
        }
        return states;
    }
    
    /**
     * Builds one SnapshotPathResolver per distinct workspace snapshot, after a copy-file-area
     * resolver placed first. All of them are wrapped in a FallbackPathResolver for the restore.
     */
    private static IPathResolver getPathResolverFor(Collection<FileItemWrapper> wrappers) {
        Set<SnapshotId> snapshots = new HashSet<SnapshotId>();
        for (FileItemWrapper wrapper : wrappers) {
            snapshots.add(NamespaceSetId.create(wrapper.getWorkspace()));
        }
        List<IPathResolver> pathResolvers = new ArrayList<IPathResolver>();
        pathResolvers.add(CopyFileAreaPathResolver.create());
        for (SnapshotId next : snapshots) {
            pathResolvers.add(SnapshotPathResolver.create(next));
        }
        return new FallbackPathResolver(pathResolvers);
    }
    
    public static void loadFile(final UIContext context, final List<FileItemWrapper> wrappers) {
        context.getUserOperationRunner().enqueue(Messages.LoadFileAction_0, new RepositoryOperation() {

            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, OperationFailedException {
                // Progress work: the batch fetch gets wrappers.size() units, the per-wrapper loop
                // 20 and the restore run 80.
                SubMonitor mainProgress = SubMonitor.convert(monitor, 100);
                Set<StateLocator<IVersionable>> states = getFileStates(wrappers);
                IPathResolver pathResolver = getPathResolverFor(wrappers);
                // A single full-profile fetch covers every state. The result map is keyed by the
                // same locators built in getFileStates.
                Map<StateLocator<IVersionable>, IVersionable> fetchedStates = RepoFetcher.fetchItems(states, FetchProfile.createFullProfile(), mainProgress.newChild(wrappers.size()));
                // The loop's 20 units are split one per wrapper.
                SubMonitor loopProgress = mainProgress.newChild(20).setWorkRemaining(wrappers.size());
                
                RestoreFileOperation op = new RestoreFileOperation(pathResolver, new LoadDilemmaHandler(context));                
                
                // restore all the file items
                for (FileItemWrapper next : wrappers) {
                    SubMonitor iterationProgress = loopProgress.newChild(1).setWorkRemaining(100);
                    // Each wrapper's component is fetched separately, using that wrapper's full
                    // one-unit slice.
                    ItemId<IComponent> component = next.getWorkspace().fetchComponentId(iterationProgress.newChild(100));

                    // The locator is rebuilt the same way as in getFileStates so that the map
                    // lookup finds the fetched state by equality.
                    StateLocator<IVersionable> nextState = StateLocator.create(next.getRepository(), next.getFileItem());
                    IVersionable versionable = fetchedStates.get(nextState);
                    // instanceof is also false for null. A state the fetch did not return, or a
                    // versionable that is not a file, is skipped without a request.
                    if (versionable instanceof IFileItem) {
                        IFileItem fileItem = (IFileItem) versionable;
                        op.requestRestore(fileItem, component, next.getRepository());
                    }
                }
                
                try {
                    // Runs every queued restore. During the run the operation calls back into
                    // LoadDilemmaHandler.
                    op.run(mainProgress.newChild(80));
                } catch (FileSystemException e) {
                    // A FileSystemException is logged and shown in an asynchronous error dialog. A
                    // TeamRepositoryException is not caught here and propagates out of
                    // repositoryRun.
                    StatusUtil.log(this, e);
                    final IStatus status = FileSystemStatusUtil.getStatusFor(e);
                    context.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            ErrorDialog.openError(context.getShell(), null, null, status);
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts from OK_STATUS, so an empty collection yields OK. Because the test is >=, a later
     * status of equal severity replaces an earlier one; for two WARNINGs a then b, b is returned.
     */
    private static IStatus getMostSevereStatus(Collection<IStatus> toCheck) {
        IStatus best = Status.OK_STATUS;
        for (IStatus next : toCheck) {
            if (next.getSeverity() >= best.getSeverity()) {
                best = next;
            }
        }
        return best;
    }

    private static void showErrors(final UIContext context, final Map<LoadFileRequest, IStatus> results) {
        final IStatus mostSevere = getMostSevereStatus(results.values());
        // IStatus.OK is 0, so a dialog appears only when some result is worse than OK.
        if (mostSevere.getSeverity() > 0) {
            context.asyncExec(new Runnable() {

                @Override
                public void run() {
                    // A single result at error level gets a message naming the file and the
                    // reason; below error, the status itself is shown. With several results, any
                    // error opens one ErrorDialog that lists every status, OK ones included;
                    // otherwise only the most severe status is shown.
                    if (results.size() == 1) {
                        LoadFileRequest request = results.keySet().iterator().next();
                        IStatus reason = mostSevere;
                        if (reason.getSeverity() >= IStatus.ERROR) {
                            MessageDialogFactory.showMessage(context.getShell(), Messages.StandardLoadFileDilemmaHandler_0, IStatus.ERROR, NLS.bind(
                                Messages.StandardLoadFileDilemmaHandler_1, new Object[] { request.getPath().getFileName(), reason.getMessage() }));
                        } else {
                            MessageDialogFactory.showMessage(context.getShell(), Messages.StandardLoadFileDilemmaHandler_2, mostSevere);
                        }
                    } else if (mostSevere.getSeverity() >= IStatus.ERROR) {
                        List<IStatus> statuses = new ArrayList<IStatus>();
                        statuses.addAll(results.values());
                        IStatus status = StatusUtil.newStatus(this, Messages.StandardLoadFileDilemmaHandler_4, statuses);
                        ErrorDialog.openError(context.getShell(), Messages.StandardLoadFileDilemmaHandler_3, Messages.StandardLoadFileDilemmaHandler_4,
                            status);
                    } else {
                        MessageDialogFactory.showMessage(context.getShell(), Messages.StandardLoadFileDilemmaHandler_5, mostSevere);
                    }
                }
            });
        }
    }

}
