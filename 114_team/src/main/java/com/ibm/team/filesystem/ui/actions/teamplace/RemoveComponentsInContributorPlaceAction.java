/*
 * Removes components chosen in a contributor place view from their workspace, along with the
 * subcomponents beneath them in the workspace component hierarchy. run collects the selected
 * component wrappers. A background pass per workspace connection then reads the hierarchy, notes
 * which selected components have children and fetches those children into wrappers. The maps
 * holding this state are captured by the anonymous runnable and shared with a follow-up posted to
 * the SWT display thread. That UI step may warn about a missing backup baseline and then calls
 * removeComponents, which confirms with the user, checks for undelivered changes and enqueues a
 * job that verifies sync, unshares local content and applies the removal operations.
 */
package com.ibm.team.filesystem.ui.actions.teamplace;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.operations.IUnshareOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.filesystem.ui.wrapper.ContributorPlaceComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnUnShareUser;
import com.ibm.team.internal.filesystem.ui.util.WarnUpdateUser;
import com.ibm.team.internal.filesystem.ui.util.WarnWorkspaceUpdate;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.internal.subcomponents.SubcomponentCommonUtils;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Action for deleting component(s) from a Contributor Place
 */
public class RemoveComponentsInContributorPlaceAction extends CommonAction {
    
    /**
     * Enablement is refused when selected component wrappers come from more than one workspace
     * connection, compared by reference. Items that are not ContributorPlaceComponentWrapper are
     * ignored. Otherwise the inherited check decides: two components from connection A fall
     * through to super.isEnabled(), while one from A and one from B return false at once.
     */
    protected boolean isEnabled() {
        IStructuredSelection selection = getStructuredSelection();
        // Only let the action be enabled if the selection comes from a single workspace connection
        IWorkspaceConnection wc = null;
        for (Object o : selection.toList()) {
            if (o instanceof ContributorPlaceComponentWrapper) {
                ContributorPlaceComponentWrapper wrapper = (ContributorPlaceComponentWrapper) o;
                // The first wrapper fixes the connection that every later wrapper must match.
                if (wc == null) {
                    wc = wrapper.getWorkspaceConnection();
                } else if (wrapper.getWorkspaceConnection() != wc) {
                    return false;
                }
            }
        }
        
        return super.isEnabled();
    }
    
    /**
     * The three maps are final because the per-connection runnable fills them on a background
     * thread and the display-thread runnable reads them later. All three must exist before
     * runOnSelection starts.
     */
    public void run(final Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        // Keyed by component item id, so selecting the same component twice leaves one entry.
        final Map<UUID, WorkspaceComponentWrapper> selectedComponentsToRemove = NewCollection.hashMap(selection.size());
        // Filled only during the background pass, with wrappers for the fetched subcomponents.
        final Map<UUID, WorkspaceComponentWrapper> subcomponentsToRemove = NewCollection.hashMap();
        // Subset of the selection that has at least one child in the hierarchy; a non-empty map
        // triggers the backup baseline warning.
        final Map<UUID, WorkspaceComponentWrapper> selectedComponentsWithSubcomponents = NewCollection.hashMap(selection.size());
        
        // Build a map of all top-level components that the user selected
        for (Object o : selection.toList()) {
            if (o instanceof ContributorPlaceComponentWrapper) {
                ContributorPlaceComponentWrapper wrapper = (ContributorPlaceComponentWrapper) o;
                selectedComponentsToRemove.put(wrapper.getItem().getItemId(), wrapper);
            }
        }
        
        // The map-based overload below runs the inherited handling first and only then schedules
        // the UI step, so the dialogs come after super.run returns.
        runOnSelection(selection, new TeamPlaceRunnable() {

            public IStatus run(IWorkspaceConnection workspaceConnection, Object[] selection, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
                // Lookup of this workspace's own component handles by id. A subcomponent id found
                // in the hierarchy but not in this workspace is never fetched.
                Map<UUID, IComponentHandle> componentsInWorkspace = new HashMap<UUID, IComponentHandle>();
                for (Object o : workspaceConnection.getComponents()) {
                    if (o instanceof IComponentHandle) {
                        IComponentHandle component = (IComponentHandle) o;
                        componentsInWorkspace.put(component.getItemId(), component);
                    }
                }
                // Get the component hierarchy from the workspace connection
                IComponentHierarchyResult hierarchy = workspaceConnection.getComponentHierarchy(null);
                // Maps a parent component id to its direct child handles; a missing or empty entry
                // means that component has no subcomponents.
                Map<UUID, Collection<IComponentHandle>> parentToChildMap = hierarchy.getParentToChildrenMap();
                
                // Determine which of the user-selected components actually have subcomponents
                for (Map.Entry<UUID, WorkspaceComponentWrapper> entry : selectedComponentsToRemove.entrySet()) {
                    Collection<IComponentHandle> children = parentToChildMap.get(entry.getKey());
                    if (children != null && !children.isEmpty()) {
                        selectedComponentsWithSubcomponents.put(entry.getKey(), entry.getValue());
                    }
                }
                
                // Build list of subcomponents beneath the user-selected components
                Collection<UUID> childrenToRemove = SubcomponentCommonUtils.determineUniqueHierarchy(selectedComponentsToRemove.keySet(), hierarchy.getParentToChildrenMap());
                
                // Remove the top-level user-selected components from the list of subcomponents
                childrenToRemove.removeAll(selectedComponentsToRemove.keySet());
                
                // Fetch child components to build wrapper objects for them
                List<IComponentHandle> toFetch = new ArrayList<IComponentHandle>();
                // Only ids left after the selected roots were taken out reach here, and an id with
                // no handle in componentsInWorkspace is dropped silently.
                for (UUID id : childrenToRemove) {
                    IComponentHandle child = componentsInWorkspace.get(id);
                    if (child != null) {
                        toFetch.add(child);
                    }
                }
                
                // Fetch
                SubMonitor progress = SubMonitor.convert(monitor, 2);
                // Progress is split into two units and this fetch takes one. Only entries of
                // getRetrievedItems that are IComponent become wrappers below, so nothing else the
                // fetch reports is removed.
                IFetchResult fetchResult = workspaceConnection.teamRepository().itemManager().fetchCompleteItemsPermissionAware(toFetch, 0, progress.newChild(1));
                
                // Build the full set of components to remove
                for (Object retrievedItem : fetchResult.getRetrievedItems()) {
                    if (retrievedItem instanceof IComponent) {
                        IComponent component = (IComponent) retrievedItem;
                        WorkspaceComponentWrapper wrapper = WorkspaceComponentWrapper.newWrapper(workspaceConnection, component);
                        // Keyed by item id, so a subcomponent reachable from two selected parents
                        // is wrapped once.
                        subcomponentsToRemove.put(wrapper.getComponent().getItemId(), wrapper);
                    }
                }
                
                // Always OK; failures surface as the declared exceptions rather than as a status.
                return Status.OK_STATUS;
            }
            
            // Runs the inherited handling first, then hands the prompt and removal to the display
            // thread, where dialogs can be opened. The inherited result is returned unchanged, so
            // the outcome of the removal is not part of it.
            public IStatus run(Map<ITeamRepository, Map<IWorkspaceConnection, Object[]>> selection, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
                IStatus result = super.run(selection, monitor);
                
                shell.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        // Only selections with subcomponents get the backup-baseline warning; a No
                        // answer ends the action before any confirmation dialog.
                        if (!selectedComponentsWithSubcomponents.isEmpty() && !shouldContinueWithNoBackupBaseline(shell, selectedComponentsWithSubcomponents)) {
                            return;
                        }
                        IOperationRunner runner = getOperationRunner();
                        // Copies into fresh sets so removeComponents works on a snapshot of the
                        // shared maps.
                        removeComponents(shell, new HashSet<WorkspaceComponentWrapper>(selectedComponentsToRemove.values()), new HashSet<WorkspaceComponentWrapper>(subcomponentsToRemove.values()), runner);
                    }
                });
                
                return result;
            }
        });
    }
    
    /**
     * Returns true to proceed. With no parent components, or with the preference turned off, it
     * proceeds without asking; otherwise Yes proceeds and any other way of closing the dialog
     * cancels.
     */
    private boolean shouldContinueWithNoBackupBaseline(Shell shell, Map<UUID, WorkspaceComponentWrapper> selectedComponentsWithSubcomponents) {
        boolean shouldContinueToRemoveComponents = true;
        if (!selectedComponentsWithSubcomponents.isEmpty()) {
            // Determine if the user has turned off warnings for this dialog
            IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
            boolean prompt = store.getBoolean("warn_no_backup_baseline_before_remove");
            
            if (prompt) {
                String dialogTitle = WarnWorkspaceUpdate.getNoBackupBaselineForRemoveTitle();
                String dialogMessage;
                // One parent names that component in the message; two or more use the generic
                // plural text.
                if (selectedComponentsWithSubcomponents.size() == 1) {
                    WorkspaceComponentWrapper component = selectedComponentsWithSubcomponents.values().iterator().next();
                    dialogMessage = WarnWorkspaceUpdate.getNoBackupBaselineForRemoveSingleMessage(component.getComponent());
                } else {
                    dialogMessage = WarnWorkspaceUpdate.getNoBackupBaselineForRemovePluralMessage();
                }
                String[] yesNoButtons = { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL };
                // Default button index 1 makes No the default, and the toggle starts unchecked.
                MessageDialogWithToggle dialog = new MessageDialogWithToggle(shell, dialogTitle, null, dialogMessage, 
                        MessageDialog.WARNING, yesNoButtons, 1, Messages.PreferencesListener_18, false);
                dialog.open();
                
                // JFace maps the Yes label to IDialogConstants.YES_ID, which is 2. Only on Yes is
                // the toggle saved, and it is inverted: a checked toggle stores false, so later
                // calls skip the dialog.
                if (dialog.getReturnCode() == 2) {
                    store.setValue("warn_no_backup_baseline_before_remove", !dialog.getToggleState());
                } else {
                    // If user selected "No" then don't remove the components
                    shouldContinueToRemoveComponents = false;
                }
            }
        }
        return shouldContinueToRemoveComponents;
    }
    
    protected String getOperationName() {
        return Messages.DeleteComponentsInContributorPlaceAction_DeleteComponentsJobName;
    }

    /**
     * Static so it can be called without an action instance. The two sets only decide the message
     * wording; the prompts and the job work on their union. Steps run in order: unshare prompt,
     * outgoing-change confirm, then a queued job, and a refusal in either dialog returns before
     * anything is enqueued.
     */
    public static void removeComponents(final Shell shell, final Set<WorkspaceComponentWrapper> selectedComponentsToRemove, final Set<WorkspaceComponentWrapper> subcomponentsToRemove, IOperationRunner runner) {
        Set<WorkspaceComponentWrapper> allComponentsToRemove = new HashSet<WorkspaceComponentWrapper>(selectedComponentsToRemove.size() + subcomponentsToRemove.size());
        allComponentsToRemove.addAll(selectedComponentsToRemove);
        allComponentsToRemove.addAll(subcomponentsToRemove);
        
        String message;
        // Worked cases: one selected and no children gives the singular text, three selected and
        // no children binds 3, one selected with one child names both components, one selected
        // with four children binds 4, and two or more selected with any children binds only the
        // selected count.
        if (subcomponentsToRemove.isEmpty()) {
            if (selectedComponentsToRemove.size() == 1) {
                message = Messages.DeleteComponentsInContributorPlaceAction_DeleteComponentDialogMessage;
            } else {
                message = NLS.bind(Messages.DeleteComponentsInContributorPlaceAction_DeleteComponentsDialogMessage, selectedComponentsToRemove.size());
            }
        } else {
            if (selectedComponentsToRemove.size() == 1) {
                if (subcomponentsToRemove.size() == 1) {
                    WorkspaceComponentWrapper selectedWrapper = selectedComponentsToRemove.iterator().next();
                    WorkspaceComponentWrapper subComponentWrapper = subcomponentsToRemove.iterator().next();
                    message = NLS.bind(Messages.RemoveComponentsInContributorPlaceAction_RemoveComponentHierarchyDialogMessage1, selectedWrapper.getComponent().getName(), subComponentWrapper.getComponent().getName());
                } else {
                    message = NLS.bind(Messages.RemoveComponentsInContributorPlaceAction_RemoveComponentHierarchyDialogMessage2, subcomponentsToRemove.size());
                }
            } else {
                message = NLS.bind(Messages.RemoveComponentsInContributorPlaceAction_RemoveComponentHierarchyDialogMessage3, selectedComponentsToRemove.size());
            }
        }
        // The prompt covers every component including subcomponents, and its result carries the
        // delete-content choice used later by the unshare step.
        UnloadAction.UnshareWarningResults promptResults = UnloadAction.promptIfNeeded(
                shell, Messages.DeleteComponentsInContributorPlaceAction_ConfirmDeleteDialogTitle, 
                message, new StructuredSelection(allComponentsToRemove), true, false);
        if (promptResults.isCancelled()) return;
        
        if (cancelDeleteForOutgoingChanges(shell, allComponentsToRemove)) return;
        
        final String jobName = Messages.DeleteComponentsInContributorPlaceAction_DeletingComponentsJobName;
        // The job takes its connection from the first wrapper in iteration order, and only
        // wrappers holding that same connection object are verified, unshared and removed.
        runner.enqueue(jobName, new RepositoryOperation() {
            
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                WarnUpdateUser problemHandler = new WarnUpdateUser(shell, jobName);
                // Out-of-sync problems found during verification are passed to the dilemma handler
                // obtained from WarnUpdateUser.
                IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
                List<IFlowNodeConnection.IComponentDeletionOp> ops = NewCollection.arrayList();
                List<IComponentHandle> componentHandles = NewCollection.arrayList();
                IWorkspaceConnection connection = allComponentsToRemove.iterator().next().getWorkspaceConnection();
                for (WorkspaceComponentWrapper wrapper : allComponentsToRemove) {
                    if (wrapper.getWorkspaceConnection() == connection) {
                        ops.add(connection.componentOpFactory().removeComponent(wrapper.getComponent(), false));
                        verifyOp.addToVerify(connection, wrapper.getComponent());
                        componentHandles.add(wrapper.getComponent());
                    }
                }
                // Sync is verified before local content is unshared, and the repository-side
                // removal is applied last.
                verifyOp.run(progress.newChild(25));

                IUnshareOperation op = IOperationFactory.instance
                    .getUnshareOperation(new WarnUnShareUser(shell,
                            Messages.DeleteComponentsInContributorPlaceAction_UnShareOperationTitle,
                            promptResults.isDeleteContent()),
							IRepositoryResolver.EXISTING_SHARED);
                op.requestUnshare(connection, componentHandles);
                // Whether local files are deleted follows the choice returned by the earlier
                // prompt.
                op.setDeleteContent(promptResults.isDeleteContent());
                op.run(progress.newChild((1)));

                // All removal ops collected above are applied in one call on the same connection.
                connection.applyComponentOperations(ops, progress.newChild(25));
            }
        });
    }

    /**
     * Returns true when the user declines. If no component has undelivered changes, no dialog
     * opens and the removal goes on. One wrapper picks the singular message, more than one the
     * plural.
     */
    private static boolean cancelDeleteForOutgoingChanges(Shell shell, Set<WorkspaceComponentWrapper> componentWrappers) {
        if (hasOutgoingChanges(componentWrappers)) {
            String message;
            if (componentWrappers.size() == 1) {
                message = Messages.DeleteComponentsInContributorPlaceAction_ComponentOutgoingChangeSetsDialogMessage;
            } else {
                message = Messages.DeleteComponentsInContributorPlaceAction_ComponentsOutgoingChangeSetsDialogMessage;
            }
            return !DialogUtil.openConfirm(shell, Messages.DeleteComponentsInContributorPlaceAction_ConfirmDeleteDialogTitle, message, false);
        }
        return false;
    }

    /**
     * Stops at the first component with undelivered changes, so the rest of the set is not checked
     * once one is found.
     */
    private static boolean hasOutgoingChanges(Set<WorkspaceComponentWrapper> componentWrappers) {
        for (WorkspaceComponentWrapper componentWrapper : componentWrappers) {
            if (WorkspaceUtil.hasUndeliveredChanges(componentWrapper, false)) {
                return true;
            }
        }
        return false;
    }
}
