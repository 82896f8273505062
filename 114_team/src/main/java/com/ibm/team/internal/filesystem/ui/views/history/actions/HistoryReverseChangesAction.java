/*
 * Lets a user take change sets from history entries or from remote activities and hand them to
 * ApplyPatchUtil.applyAsPatch with a StandardApplyPatchDilemmaHandler, inside a
 * RepositoryOperation queued on the context's user operation runner. The run method turns the
 * selection into context-bound wrappers and delegates to reverseChanges. The reverseActivities
 * method first fetches any change sets that are not loaded. It then checks that each involved
 * component has at most one best accept context before applying the patch. Both static entry
 * points take the repository from the first list element.
 */
package com.ibm.team.internal.filesystem.ui.views.history.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.ui.changes.actions.StandardApplyPatchDilemmaHandler;
import com.ibm.team.filesystem.ui.configuration.IHistoryEntry;
import com.ibm.team.filesystem.ui.item.Repositories;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetInContextWrapper;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.patches.ApplyPatchUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.impl.MessageDialogFactory;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.util.ItemLists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class HistoryReverseChangesAction extends AbstractActionDelegate {

    @Override
    public void run(Shell shell, IWorkbenchPage page, IStructuredSelection ss) {
        List<ChangeSetInContextWrapper> changeSets = new ArrayList<ChangeSetInContextWrapper>();
        for (Object object : ss.toArray()) {
            // Each selected element is cast without a check, so anything other than an
            // IHistoryEntry fails with a ClassCastException.
            IHistoryEntry entry = (IHistoryEntry) object;
            ChangeSetWrapper csw = entry.getChangeSet();

            // One entry without a change set aborts the whole action after the dialog, so no
            // operation is queued even if other entries were valid.
            if(csw == null) {
                MessageDialogFactory.showMessage(shell, 1, Messages.HistoryReverseChangesAction_invalidSelectionErrorMessage, Messages.HistoryReverseChangesAction_noChangeSetFoundErrorMessage);
                return;
            }

            // Wrappers that already carry a context are reused as they are. Others are rebound to
            // the namespace of the entry's dynamic context so the patch knows where to apply.
            if (csw instanceof ChangeSetInContextWrapper ) {
                changeSets.add((ChangeSetInContextWrapper) csw);
            }
            else 
                changeSets.add(new ChangeSetInContextWrapper(entry.getDynamicContext().getNamespace(), csw.getChangeSet()));
        }
        reverseChanges(getContext(), changeSets);
    }

    /**
     * Only the first wrapper's repository is used for the operation, and an empty list makes
     * next() throw NoSuchElementException. The work is queued rather than run here.
     */
    public static void reverseChanges(final UIContext context, final List<? extends ChangeSetWrapper> changeSets) {
        ITeamRepository repository = changeSets.iterator().next().getRepository();
        String name = Messages.HistoryReverseChangesAction_reversingJobName; 
        context.getUserOperationRunner().enqueue(name, new RepositoryOperation(repository) {

            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
                    throws TeamRepositoryException, FileSystemException, OperationFailedException {
                // The operation reads the captured list when it runs, so changes made to the list
                // after enqueueing would be seen.
                ApplyPatchUtil.applyAsPatch(new StandardApplyPatchDilemmaHandler(context), changeSets, true, true, monitor);
            }
        });
    }

    public static void reverseActivities(final UIContext context, final List<IRemoteActivity> activities) {

        // As in reverseChanges, the repository comes from the first activity only, and an empty
        // list throws.
        ITeamRepository repository = Repositories.getRepository(activities.iterator().next());
        String name = Messages.HistoryReverseChangesAction_reversingJobName; 
        context.getUserOperationRunner().enqueue(name, new RepositoryOperation(repository) {

            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
                    throws TeamRepositoryException, FileSystemException, OperationFailedException {
                List<IChangeSetHandle> handles = new ArrayList<IChangeSetHandle>();

                List<ChangeSetWrapper> changeSets = new ArrayList<ChangeSetWrapper>();
                // Keyed by component item id, so a component shared by several activities is
                // recorded once for the single-context check below.
                HashMap<UUID, IComponent> components = new HashMap<UUID, IComponent>();
                ITeamRepository repo = null;
                for (IRemoteActivity activity : activities) {
                    IChangeSet changeSet = activity.getChangeSet();
                    // A null change set means it is not loaded yet. Its handle is queued for one
                    // batch fetch, and repo is overwritten each time, so the last such activity's
                    // repository does the fetch.
                    if (changeSet == null) {
                        handles.add(activity.getChangeSetHandle());
                        repo = Repositories.getRepository(activity);
                    } else {
                        IComponentSyncContext syncContext = ComponentSyncUtil.getContext(activity);
                        WorkspaceNamespace namespace = WorkspaceNamespace.create(syncContext.getWorkspaceSyncContext().getLocal(), syncContext.getComponent());
                        changeSets.add(new ChangeSetInContextWrapper(namespace, changeSet));
                        components.put(syncContext.getComponent().getItemId(), syncContext.getComponent());
                    }
                }

                // The repo is non-null only when at least one change set was missing, so the fetch
                // and the monitor split are skipped otherwise.
                if (repo != null) {
                    // Ten ticks: one for the server fetch and nine left for applying the patch at
                    // the end.
                    SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
                    //for change sets that are not loaded yet, fetch the item from the server and create a change set in context wrapper
                    List<?> items = repo.itemManager().fetchCompleteItems(handles, 0, subMonitor.newChild(1));
                    for (Object item : items) {
                        IChangeSet changeSet = (IChangeSet)item;
                        
                        // Each fetched change set is matched to the first activity whose handle
                        // has the same item id, which supplies its component and workspace
                        // context. The cost grows with items times activities.
                        for (Object o : activities) {
                            IRemoteActivity activity = (IRemoteActivity) o;
                            if (changeSet.sameItemId(activity.getChangeSetHandle())) {
                            	IComponentSyncContext syncContext = ComponentSyncUtil.getContext(o);
                            	WorkspaceNamespace namespace = WorkspaceNamespace.create(syncContext.getWorkspaceSyncContext().getLocal(), syncContext.getComponent());
                            	changeSets.add(new ChangeSetInContextWrapper(namespace, changeSet));
                            	components.put(syncContext.getComponent().getItemId(), syncContext.getComponent());
                                break;
                            }
                        }
                    }
                    // The remaining nine ticks go to applyAsPatch. When nothing was fetched, the
                    // caller's monitor is passed on unchanged.
                    monitor = subMonitor.newChild(9);
                }
                
                // Each component must have a single context to accept into
                for (IComponent component : components.values()) {
					Collection<IComponentSyncContext> contexts = ComponentSyncUtil.getBestContextsForAccept(component);
                	// Two or more candidate contexts fail the whole operation before anything is
                	// applied. Zero contexts does not stop it.
                	if (contexts.size() > 1) {
                        throw new OperationFailedException(StatusUtil.newStatus(this, Messages.HistoryReverseChangesAction_multipleWorkspacesMessage));
                	}
                }
                ApplyPatchUtil.applyAsPatch(new StandardApplyPatchDilemmaHandler(context), changeSets, true, true, monitor);
            }
        });
    }

    /**
     * Returns whether the specified workspace connection has active changes for the
     * given component.
     * 
     * @param connection
     * @param component
     * @param monitor
     * @return true if the workspace connection has active changes for the component
     * @throws TeamRepositoryException 
     */
    protected boolean hasActiveChanges(IWorkspaceConnection connection, IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException {
        // The method fetches the current state of every active change set for the component. It
        // returns true at the first one with a non-empty change list, and false when there are
        // none or all are empty.
        List<IChangeSetHandle> activeChangeSets = connection.activeChangeSets(component);
        Collection<IChangeSet> changeSets = RepoFetcher.fetchCurrents(connection.teamRepository(), ItemLists.handlesToIds(activeChangeSets), monitor).values();
        for (IChangeSet changeSet : changeSets)
            if(!changeSet.changes().isEmpty())
                return true;
        return false;
    }
}
