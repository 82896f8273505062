/*
 * Locks the selected files and symbolic links in a stream. run enqueues a repository operation
 * that creates one ILockOperation with a WarnLockUser. It walks the selection, turns each
 * supported element into a versionable handle and namespace, and calls lock to add a request. The
 * operation runs once after all requests are added, and folders are skipped. lock checks the
 * component and requires a stream connection; a failed check reports a problem and returns null,
 * which ends run before the lock operation is run.
 */
package com.ibm.team.filesystem.ide.ui.internal.actions.file;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.impl.WorkspaceContext;
import com.ibm.team.filesystem.client.operations.ILockOperation;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.FileItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.FolderItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.SymbolicLinkItemWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnLockUser;
import com.ibm.team.internal.filesystem.ui.views.history.entries.VersionableHistoryEntry;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewFileNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewFolderNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewSymbolicLinkNode;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class LockAction extends AbstractActionDelegate {

    @Override
    public void run(final Shell shell, final IWorkbenchPage page, final IStructuredSelection selection) {
        getOperationRunner().enqueue(Messages.LockAction_0, new RepositoryOperation() {
            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException,
                                                                                         OperationFailedException {

                // Ten units per selected element: one for each lock request and nine per element
                // for the final run. With three elements that is 30 in all: 3 for requests and 27
                // for the run. Folders still count toward the total.
                SubMonitor sub = SubMonitor.convert(monitor, selection.size() * 10);
                ILockOperation lockOperation = IOperationFactory.instance.getLockOperation(new WarnLockUser());
                for (Object o : selection.toArray()) {
                    if (o instanceof VersionableHistoryEntry) {
                        VersionableHistoryEntry historyEntry = (VersionableHistoryEntry) o;
                        AbstractFileSystemItemWrapper item = historyEntry.getTargetItem();
                        // Only a WorkspaceContext supplies a source namespace. Any other context,
                        // or none, leaves it null, which is the same as the shorter lock overload.
                        IItemContext sourceContext = historyEntry.getDynamicContext();
                        ItemNamespace sourceNamespace = null;
                        if (sourceContext != null) {
                            if (sourceContext instanceof WorkspaceContext) {
                                sourceNamespace = sourceContext.getNamespace();
                            }
                        }
                        lockOperation = lock(lockOperation, (IVersionableHandle)item.getItem().toHandle(),
                            item.getWorkspace(), sourceNamespace, sub.newChild(1), problems);
                    } else if (o instanceof StructuralChangesViewFileNode) {
                        StructuralChangesViewFileNode file = (StructuralChangesViewFileNode) o;
                        // The node's wrapper is cast to FileChange to get the item id. A wrapper
                        // of another type would throw ClassCastException.
                        ItemId<IVersionable> itemId = ((FileChange)file.getWrapper()).getItemId();
                        lockOperation = lock(lockOperation, (IVersionableHandle)itemId.toHandle(), file.getNamespace(), sub.newChild(1), problems);
                    } else if (o instanceof StructuralChangesViewSymbolicLinkNode) {
                        StructuralChangesViewSymbolicLinkNode file = (StructuralChangesViewSymbolicLinkNode) o;
                        ItemId<IVersionable> itemId = ((FileChange)file.getWrapper()).getItemId();
                        // Symbolic-link nodes are handled the same way as file nodes.
                        lockOperation = lock(lockOperation, (IVersionableHandle)itemId.toHandle(), file.getNamespace(), sub.newChild(1), problems);
                    } else if (o instanceof StructuralChangesViewFolderNode) {
                      // folders are not locked
                    } else if (o instanceof FileItemWrapper) {
                        FileItemWrapper wrapper = (FileItemWrapper)o;
                        lockOperation = lock(lockOperation, (IVersionableHandle)wrapper.getItem().toHandle(), 
                            wrapper.getWorkspace(), sub.newChild(1), problems);
                    } else if (o instanceof SymbolicLinkItemWrapper) {
                        SymbolicLinkItemWrapper wrapper = (SymbolicLinkItemWrapper)o;
                        lockOperation = lock(lockOperation, (IVersionableHandle)wrapper.getItem().toHandle(), 
                            wrapper.getWorkspace(), sub.newChild(1), problems);
                    } else if (o instanceof FolderItemWrapper) {
                        // folders are not locked
                    }
                    // Null means lock has already reported a problem. Returning here skips
                    // lockOperation.run, so none of the requests queued so far are run.
                    if(lockOperation == null){
                        return;
                    }
                }
                if(lockOperation != null){
                    lockOperation.run(sub.newChild(selection.size()*9));
                }
            }
        });
    }

    
    /** Adds a lock request for the versionable to the given lock operation; returns null if a problem was reported.
     */
    public static ILockOperation lock(ILockOperation lockOperation, IVersionableHandle versionableHandle, ItemNamespace namespace, IProgressMonitor monitor,
                     IStatusCollector problems) throws TeamRepositoryException {

        // Passes a null source namespace, so no source connection is given to the lock request.
        return lock( lockOperation,  versionableHandle, namespace, null, monitor, problems);
    }
    
    /** Adds a lock request for the versionable to the given lock operation; returns null if a problem was reported.
     */
    public static ILockOperation lock(ILockOperation lockOperation, IVersionableHandle versionableHandle, ItemNamespace namespace, ItemNamespace sourceNamespace,
                                      IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {

        SubMonitor sub = SubMonitor.convert(monitor, 2);

        // The null component id is treated as an error. No connection is fetched and null is
        // returned.
        ItemId<IComponent> componentId = namespace.fetchComponentId(sub.newChild(1));
        if (componentId.equals(ItemId.getNullItem(IComponent.ITEM_TYPE))) {
            problems.reportProblem(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.LockAction_4));
            return null;
        }
        
        // The target connection is fetched before the source namespace is checked.
        IConnection connection = namespace.getConnection(sub.newChild(1));
        IWorkspaceConnection workspaceConnection = null;
        
        IConnection sourceConnection = null;
        if( sourceNamespace != null){
            ItemId<IComponent> componentId2 = sourceNamespace.fetchComponentId(sub.newChild(1));
            // The source namespace gets the same component check as the target and fails the same
            // way.
            if (componentId2.equals(ItemId.getNullItem(IComponent.ITEM_TYPE))) {
                problems.reportProblem(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.LockAction_4));
                return null;
            }
            sourceConnection = sourceNamespace.getConnection(sub.newChild(1));
        }
        
        // The target must be a workspace connection that is a stream. A non-stream workspace, or a
        // connection that is not a workspace connection at all, is rejected with the same message.
        if (connection instanceof IWorkspaceConnection) {
            workspaceConnection = (IWorkspaceConnection) connection;
            if (!workspaceConnection.isStream()) {
                problems.reportProblem(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.LockAction_3));
                return null;
            }
         } else {
            problems.reportProblem(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.LockAction_3));
            return null;
         }
        
        IComponentHandle componentHandle = (IComponentHandle) componentId.toHandle();
        // The source connection is null when no source namespace was given.
        lockOperation.lock((IWorkspaceConnection) sourceConnection, workspaceConnection, componentHandle, versionableHandle);
        
        // The same operation instance is returned so that callers can keep adding requests to it.
        return lockOperation;
        
       
    }

}
