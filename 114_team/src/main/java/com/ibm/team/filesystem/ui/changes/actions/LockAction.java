/*
 * Locks the files behind the selected remote change summaries and local changes, as a queued
 * repository operation. The items are split into a remote set and a local set. Each item whose
 * incoming team place is a stream is added, through the static lock helper of the file LockAction,
 * to a lock operation that is shared across both loops. The combined operation then runs once at
 * the end. selectionChanged enables the action only when containsOnlyFiles finds no folder in the
 * selection.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.operations.ILockOperation;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnLockUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class LockAction extends AbstractActionDelegate {
    
	@Override
    public void run(Shell shell, IWorkbenchPage page, final IStructuredSelection selection) {
        // The operation covers the repositories of the selected items; the runner calls
        // repositoryRun later, not during this call.
        getOperationRunner().enqueue(Messages.LockAction_0, new RepositoryOperation(ComponentSyncUtil.getTeamRepositories(selection.toList())) {
            @SuppressWarnings("unchecked")
			@Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector sc)
                    throws TeamRepositoryException, FileSystemException, OperationFailedException
            {
                // Each item gets 10 units, 1 for its lock step and a share of 9 for the final run;
                // for example, 4 items give 40 units, of which 36 go to the run.
                SubMonitor progress = SubMonitor.convert(monitor, selection.size() * 10);
                // The operation is created with a WarnLockUser, which is the object the factory
                // uses for lock warnings.
                ILockOperation lockOp = IOperationFactory.instance.getLockOperation(new WarnLockUser());

                Set[] sets = ComponentSyncUtil.filter(selection.toList(), new Class[] {
	                 IRemoteChangeSummary.class,
	                 ILocalChange.class,
	             });
                
                for (Iterator i = sets[0].iterator(); i.hasNext();) {
                    IRemoteChangeSummary next = (IRemoteChangeSummary)i.next();
                    IVersionableHandle item = next.getItem();
                    IComponentSyncContext context = ComponentSyncUtil.getContext(next);
                    // only lock when the incoming team place is a stream
                    IWorkspaceConnection incomingTeamPlace = context.getIncomingTeamPlace();
                    // Items whose incoming team place is not a stream are skipped silently and use
                    // no progress.
                    if(incomingTeamPlace.isStream()) {
	                    ItemNamespace workspace = ItemNamespace.getNamespace(incomingTeamPlace, context.getComponent());
	                    
	                    if (context != null) {
	                        // The operation returned by the helper replaces lockOp for the next
	                        // item, and the null check before the final run covers a null result.
	                        lockOp = com.ibm.team.filesystem.ide.ui.internal.actions.file.LockAction.lock(lockOp, item, workspace, progress.newChild(1), sc);
	                    }
                    }
                }
                
                for (Iterator i = sets[1].iterator(); i.hasNext();) {
                	ILocalChange next = (ILocalChange)i.next();
                	IVersionableHandle item = next.getTarget();
                	// Local changes find their sync context through the component sync model,
                	// while remote summaries are resolved directly.
                	IComponentSyncContext context = ComponentSyncUtil.getContext(FileSystemResourcesPlugin.getComponentSyncModel(), next);
                    IWorkspaceConnection incomingTeamPlace = context.getIncomingTeamPlace();
                    if(incomingTeamPlace.isStream()) {
	                    ItemNamespace workspace = ItemNamespace.getNamespace(incomingTeamPlace, context.getComponent());

	                    if (context != null) {
	                        lockOp = com.ibm.team.filesystem.ide.ui.internal.actions.file.LockAction.lock(lockOp, item, workspace, progress.newChild(1), sc);
	                    }
                    }
                }

                
                if (lockOp != null) {
                    // All the locks gathered from both loops are applied in this single call.
                    lockOp.run(progress.newChild(selection.size() * 9));
                }
            }
        });
    }
	
    @SuppressWarnings("unchecked")
	/*
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        super.selectionChanged(action, selection);
        IStructuredSelection selectedObjects = (IStructuredSelection) selection;
        action.setEnabled(containsOnlyFiles(selectedObjects.toList()));
    }
    
    
	/**
	 * Returns false at the first remote item or local target that is a folder handle. Items
	 * matching neither class are not checked, so an empty selection returns true.
	 */
	public static boolean containsOnlyFiles(Collection selection) {
		Set[] sets = ComponentSyncUtil.filter(selection, new Class[] {
                IRemoteChangeSummary.class,
                ILocalChange.class,
            });

		for (Iterator i = sets[0].iterator(); i.hasNext();) {
			IRemoteChangeSummary remoteThing = (IRemoteChangeSummary) i.next();
			IVersionableHandle item = remoteThing.getItem();
			if(item instanceof IFolderHandle) {
				return false;
			}
		}

		for (Iterator i = sets[1].iterator(); i.hasNext();) {
			ILocalChange localThing = (ILocalChange) i.next();
			IVersionableHandle item = localThing.getTarget();
			if(item instanceof IFolderHandle) {
				return false;
			}
		}


		return true;
	}
    
    
}
