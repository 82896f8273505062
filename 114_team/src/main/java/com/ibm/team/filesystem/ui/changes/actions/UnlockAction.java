/*
 * Unlocks the files behind a selection in the changes view. run reads the current data-binding
 * Realm, then queues a repository operation. That operation turns each remote change summary and
 * each local change whose incoming team place is a stream into a LockEntry, grouped by repository.
 * It then passes the batch to the IDE unlock action, which queues the actual unlock as a further
 * operation. The action is enabled only when LockAction reports that the selection holds only
 * files.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.search.lock.LockEntry;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class UnlockAction extends AbstractActionDelegate  {

	@Override
	public void run(final Shell shell, IWorkbenchPage page, final IStructuredSelection selection) {
		// Read on the thread that runs the action and captured for use inside the queued
		// operation, which may run on another thread.
		final Realm realm= Realm.getDefault();
		
        getOperationRunner().enqueue(Messages.LockAction_0, new RepositoryOperation(ComponentSyncUtil.getTeamRepositories(selection.toList())) {
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                // Index 0 holds the remote change summaries and index 1 the local changes; other
                // selected elements are ignored.
                Set[] result = ComponentSyncUtil.filter(selection.toList(),
                		new Class[] {IRemoteChangeSummary.class, ILocalChange.class });
                
    			// Keyed by repository so that each repository's entries can be unlocked as one
    			// batch.
    			Map<ITeamRepository, List<LockEntry>> repoBatch= new HashMap<ITeamRepository, List<LockEntry>>();
                
                // Process remote change summaries
                for (Iterator iterator = result[0].iterator(); iterator.hasNext();) {
					IRemoteChangeSummary rcs = (IRemoteChangeSummary) iterator.next();
                    IVersionableHandle versionableHandle = rcs.getItem();
                    IComponentSyncContext context = ComponentSyncUtil.getContext(rcs);
					IWorkspaceConnection connection= context == null ? null : context.getIncomingTeamPlace();
					// Items without a sync context, or whose incoming team place is not a stream,
					// are skipped silently.
					if(context != null && connection.isStream()){
						addLockEntry(repoBatch, realm, versionableHandle, connection, context.getComponent(), connection.teamRepository());
					}
                }
				// Process local changes
				for (Iterator iterator = result[1].iterator(); iterator.hasNext();) {
					ILocalChange localChange = (ILocalChange) iterator.next();
					IVersionableHandle versionableHandle = localChange.getTarget();
		            // Local changes are resolved against the plugin's shared component sync model
		            // instead of through the change itself.
		            IComponentSyncContext context = ComponentSyncUtil.getContext(FileSystemResourcesPlugin.getComponentSyncModel(), localChange);
					IWorkspaceConnection connection= context == null ? null : context.getIncomingTeamPlace();
					if(context != null && connection.isStream()){
						addLockEntry(repoBatch, realm, versionableHandle, connection, context.getComponent(), connection.teamRepository());
					}
				}
				
				// Unlock the collected entries
				com.ibm.team.filesystem.ide.ui.internal.actions.team.UnlockAction.enqueueUnlockOperation(
                		UnlockAction.this.getOperationRunner(),
    					repoBatch,
    					UnlockAction.this.getContext());
			}
        });
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		
		// Enablement depends only on the element types in the selection; contexts and streams are
		// checked later inside run.
		action.setEnabled(LockAction.containsOnlyFiles(((IStructuredSelection) selection).toList()));
	}

	/**
	 * Adds an entry to the repository's list and creates that list on first use. The entry uses
	 * the stream's resolved workspace and passes null for the two arguments this class does not
	 * supply.
	 */
	static void addLockEntry(Map<ITeamRepository, List<LockEntry>> repoBatch, Realm realm, IVersionableHandle handle, IWorkspaceConnection stream, IComponentHandle component, ITeamRepository repo){
		List<LockEntry> entries= repoBatch.get(repo);
		if(entries == null){
			entries= new ArrayList<LockEntry>();
			repoBatch.put(repo, entries);
		}

		entries.add(new LockEntry(realm, null, repo, stream.getResolvedWorkspace(), component, handle, null));
	}
}
