/*
 * Lets the user pick a stream as the new flow target for a local workspace, either for the whole
 * workspace or for some of its components only. selectionChanged checks the selection and records
 * the workspace context and, when components were chosen, their component contexts. run reads that
 * state to fill the stream selection dialog, then queues a repository operation that applies the
 * choice. An empty component list changes the whole workspace; a non-empty one limits the change
 * to those components.
 */
package com.ibm.team.filesystem.ui.actions.flows;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.ui.WORKSPACES_OR_STREAMS;
import com.ibm.team.filesystem.ui.WorkspaceAndStreamSelectionDialog;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Changes the flow target of a workspace, or of selected components
 * of a workspace.
 */
public class SwitchCollaborationAction extends AbstractActionDelegate {
	
	/**
	 * Set by selectionChanged only when it enables the action; run dereferences it without a null
	 * check, so run relies on an enabling selection change having come first.
	 */
	private IWorkspaceSyncContext workspaceContext;
	/**
	 * Null when a single workspace context was selected, otherwise the selected component
	 * contexts, which all belong to workspaceContext.
	 */
	private Set<IComponentSyncContext> contexts;
	
    /**
     * Casts each element to IWorkspaceConnection and shows its name; any other element type raises
     * ClassCastException.
     */
    class MyLabelProvider extends LabelProvider {
        public String getText(Object element) {
        	IWorkspaceConnection teamPlace = (IWorkspaceConnection)element;
            return teamPlace.getName();
        }
    }

	@Override
	public void run(final Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		final IWorkspaceConnection local = workspaceContext.getLocal();
		// Stays empty when contexts is null, which later makes the operation target the whole
		// workspace instead of individual components.
		List<IComponentHandle> components = new ArrayList<IComponentHandle>();
		if (contexts != null) {
			for (Iterator<IComponentSyncContext> iContexts = contexts.iterator(); iContexts.hasNext();) {
				IComponentSyncContext context = iContexts.next();
				components.add(context.getComponent());
			}
		}
    	// Offers streams only, relative to the local workspace and the selected components; a null
    	// result queues nothing.
    	final AbstractPlaceWrapper pw = WorkspaceAndStreamSelectionDialog.getWorkspaceOrStream(shell, local.teamRepository(), local, components, WORKSPACES_OR_STREAMS.STREAMS, true, null, null, true);
    	if (pw != null) {
    		// Final alias so the anonymous operation below can capture the list.
    		final List<IComponentHandle> components2 = components;
	        getOperationRunner().enqueue(Messages.SwitchCollaborationAction_ChangingFlowTargetJobName,
	        	new RepositoryOperation(pw.getRepository()) {
		            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
		                // Two work units: one for resolving the chosen stream into a connection,
		                // one for the collaboration change.
		                SubMonitor progress = SubMonitor.convert(monitor, Messages.SwitchCollaborationAction_ChangingFlowTargetMonitorProgress, 2);
		                final IWorkspaceConnection remote = pw.getWorkspaceConnection(progress.newChild(1));
		                // Persisting is requested only for a local workspace that is not a stream,
		                // which selectionChanged already requires before enabling.
		                boolean persist = !local.isStream();
		                // Example: selecting one workspace leaves the list empty and switches the
		                // workspace flow target; selecting two of its components switches only
		                // those two.
		                if (components2.isEmpty()) {
		                	FileSystemResourcesPlugin.getActiveWorkspaceManager().setWorkspaceCollaboration(local.getResolvedWorkspace(), remote, persist, progress.newChild(1));
		                } else {
		                	FileSystemResourcesPlugin.getActiveWorkspaceManager().setComponentCollaboration(local.getResolvedWorkspace(), components2, remote, persist, progress.newChild(1));
		                }
		            }
	    	    });
    		
    	}
	}
	
	/*
	 * Enablement
	 * 
	 * No selected workspace may be a stream, and "show all flow targets" must be false.
	 * Then one of following must be true:
	 * 
	 * Only workspace contexts are selected and there is only one
	 * Only components are selected, they belong to only one workspace context and all of them are local
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		// Cleared first so a rejected selection leaves no stale context for run.
		workspaceContext = null;
		contexts = null;
		boolean enable = false;
		List ss = ((IStructuredSelection)selection).toList();
		// if any of them is a stream then don't enable
		Set<IWorkspaceSyncContext> wscs = ComponentSyncUtil.getWorkspaceContexts(ss);
		boolean isStream = false;
		for (IWorkspaceSyncContext wsc : wscs) {
			if (wsc.getLocal().isStream()) {
				isStream = true;
				break;
			}
		}
		if (!isStream) {			
			// The action can be enabled only when the third set, the one matched against
			// Object.class, is empty.
			Set[] result = ComponentSyncUtil.filter(ss, new Class[] {IWorkspaceSyncContext.class, IComponentSyncContext.class, Object.class});
			if (result[2].isEmpty()) {
				// All workspace attached resources
				boolean allFlows = FileSystemResourcesPlugin.getDefault().getPluginPreferences().getBoolean("show_all_flow_targets");
				if (!allFlows) {
					// exactly one workspace context is selected
					if (result[0].size() == 1 && result[1].isEmpty()) {
						workspaceContext = (IWorkspaceSyncContext)result[0].iterator().next();
						enable = true;
					} 
					// Components-only case; it cannot match together with the branch above, which
					// needs exactly one workspace context where this one needs none.
					if (result[0].isEmpty() && !result[1].isEmpty()) {
						// should have same workspace context also
						Set workspaceContexts = ComponentSyncUtil.getWorkspaceContexts(result[1]);
						if (workspaceContexts.size() == 1) {
							// all components must be local
							boolean isLocal = true;
							// Stops at the first non-local component; one non-local component in
							// the selection keeps the action disabled.
							for (Iterator iContexts = result[1].iterator(); iContexts.hasNext();) {
								IComponentSyncContext context = (IComponentSyncContext)iContexts.next();
								if (!context.isLocal()) {
									isLocal = false;
									break;
								}
							}
							if (isLocal) {
								workspaceContext = (IWorkspaceSyncContext)workspaceContexts.iterator().next();
								contexts = result[1];
								enable = true;
							}
						}
					}						
				}							
				
			}
		}
		// action may be null, in which case only the fields are updated.
		if (action != null) {
			action.setEnabled(enable);
		}
	}
}
