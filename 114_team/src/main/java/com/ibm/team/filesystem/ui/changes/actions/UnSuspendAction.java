/*
 * Resumes suspended remote activities chosen in a selection. run keeps only the
 * ISuspendedRemoteActivity elements and passes them to resumeRemoteActivity, which queues one
 * repository operation. That operation groups the activities by workspace sync context and accepts
 * each group's change sets through AcceptPatchAction. Each group gets its own warning for
 * unchecked-in changes and its own RESUME dilemma handler, seeded with the local namespace of each
 * component involved.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISuspendedRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.PendingChangesUtil;
import com.ibm.team.internal.filesystem.ui.util.WarnWorkspaceUpdate;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class UnSuspendAction extends AbstractActionDelegate  {

    @Override
	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        Set[] sets;

        // filter returns one set per class passed. Index 0 therefore holds exactly the suspended
        // activities, and all other selected elements are dropped.
        sets = ComponentSyncUtil.filter(selection.toList(), new Class[] {
        		ISuspendedRemoteActivity. class
        });
        
        resumeRemoteActivity(getContext(), sets[0]);
    }
    
    public static void resumeRemoteActivity(UIContext context, final Collection<ISuspendedRemoteActivity> activities) {
    	final String opName = Messages.UnSuspendAction_0;
        // The operation is bound to the team repositories the activities belong to, and the runner
        // queues it instead of running it now.
        context.getUserOperationRunner().enqueue(opName, new RepositoryOperation(ComponentSyncUtil.getTeamRepositories(activities)) {
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
    	        Set<IWorkspaceSyncContext> wscs = ComponentSyncUtil.getWorkspaceContexts(activities);
    	        // One unit of progress per workspace context, consumed by the single accept call
    	        // made for that context.
    	        SubMonitor progress = SubMonitor.convert(monitor, wscs.size());
    	        for (IWorkspaceSyncContext wsc : wscs) {
    	            Collection<ISuspendedRemoteActivity> elements = ComponentSyncUtil.filter(activities, wsc);
    	            // The warning and dilemma handler are rebuilt for each workspace context, so
    	            // any answers they keep apply to that context only.
    	            WarnWorkspaceUpdate warnWorkspaceUpdate= new WarnWorkspaceUpdate(context, opName, Messages.UnSuspendAction_UNCHECKED_IN_CHANGES_MSG, Messages.UnSuspendAction_CHECK_IN_AND_RESUME, Messages.UnSuspendAction_RESUME);
    	            StandardAcceptDilemmaHandler dilemmaHandler= new StandardAcceptDilemmaHandler(context, opName, StandardAcceptDilemmaHandler.AcceptType.RESUME);
    	            // Built only from this context's activities, so the handler prefers the
    	            // namespaces of components in the workspace being resumed.
    	            dilemmaHandler.setPreferredNamespaces(computePreferredNamespaces(elements));
    	            List<ItemLocator<IChangeSet>> changeSets = AcceptPatchAction.extractChangeSets(elements);
    	            AcceptPatchAction.acceptChanges(warnWorkspaceUpdate, dilemmaHandler, changeSets, progress.newChild(1));
    	        }
            }
        });
    }

    /**
     * Maps each activity's component to its local namespace, skipping elements that are not
     * suspended activities. If two activities share a component, the later one in iteration order
     * wins.
     */
    private static Map<ItemId<IComponent>, ItemNamespace> computePreferredNamespaces(Collection<ISuspendedRemoteActivity> activities) {
    	Map<ItemId<IComponent>, ItemNamespace> result = NewCollection.hashMap();
        for (Object next : activities) {
        	if (next instanceof ISuspendedRemoteActivity) {
        		IRemoteActivity activity = (IRemoteActivity) next;
                final IComponentSyncContext context = activity.getActivitySource().getModel();
                result.put(PendingChangesUtil.getComponent(context), PendingChangesUtil.getLocalNamespace(context));
            }
        }
        return result;
	}

}
