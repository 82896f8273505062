/*
 * Creates a repository workspace from the settings held in a TeamPlaceWorkingCopy. The workspace
 * is created for the logged-in contributor, given the owner and read scope from the working copy,
 * and then filled with components and flows under a write lock. If the logged-in user owns the
 * result, it is activated. setFlowTable is public and static and is also called from
 * NewStreamOperation. It turns the working copy's collaboration entries into flows, along with
 * default and current flow markers, in a single flow-table write.
 */
package com.ibm.team.filesystem.ui.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.ui.views.CollaborationEntry;
import com.ibm.team.filesystem.ui.views.ComponentEntry;
import com.ibm.team.filesystem.ui.views.TeamPlaceWorkingCopy;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IReadScope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class NewWorkspaceOperation extends RepositoryOperation {
    private final TeamPlaceWorkingCopy workingCopy;

    public NewWorkspaceOperation(TeamPlaceWorkingCopy workingCopy) {
        this.workingCopy = workingCopy;
    }

    /**
     * Unlike the stream variant, this only attaches the new component wrappers to each entry;
     * addOps.get(i) must correspond to componentsToAdd.get(i).
     */
    private void createComponents(IWorkspaceConnection workspace, SubMonitor progress) throws TeamRepositoryException {
        List<ComponentEntry> componentsToAdd = new ArrayList<ComponentEntry>(workingCopy.getComponentsToAdd());
        if (componentsToAdd.isEmpty()) {
            return;
        }
        progress.setWorkRemaining(100);
        SubMonitor collectOpsProgress= progress.newChild(25);
        collectOpsProgress.setWorkRemaining(componentsToAdd.size());
        ITeamRepository repo = workspace.teamRepository();
        List<IFlowNodeConnection.IComponentOp> addOps= new ArrayList<IFlowNodeConnection.IComponentOp>();
        for (ComponentEntry entry : componentsToAdd) {
            addOps.add(EditWorkspaceOperation.getAdditionOp(workspace, entry, collectOpsProgress.newChild(1)));
        }
        workspace.applyComponentOperations(addOps, progress.newChild(75));
        for (int i = 0; i < componentsToAdd.size(); i++) {
            ComponentEntry entry = componentsToAdd.get(i);
            IFlowNodeConnection.IComponentOp op = addOps.get(i);
            entry.setComponent(new ComponentWrapper(repo, (IComponent) op.getComponent()));
        }
    }

    private IWorkspaceConnection createWorkspace(SubMonitor progress) throws TeamRepositoryException {
        progress.setWorkRemaining(1);
        ITeamRepository repo = workingCopy.getRepository();
        IContributor loggedinContributorHandle = repo.loggedInContributor();
        // The working copy's owner must be a contributor handle, or this cast throws
        // ClassCastException.
        IContributorHandle owner = (IContributorHandle) workingCopy.getOwner();
        // The workspace is always created by the logged-in contributor; the owner is changed only
        // when the chosen owner is someone else, otherwise NOOP_OWNER is passed.
        boolean ownerIsUser = owner.sameItemId(loggedinContributorHandle);
        String name = workingCopy.getPlaceName();
        String description = workingCopy.getDescription();
        IReadScope readScope = workingCopy.getReadScope();

        SubMonitor subMonitor= SubMonitor.convert(progress, 2);
        IWorkspaceConnection connection = SCMPlatform.getWorkspaceManager(repo).createWorkspace(loggedinContributorHandle, name, description, subMonitor.newChild(1));
        connection.setOwnerAndVisibility(ownerIsUser ? IScmService.NOOP_OWNER : owner, readScope, subMonitor.newChild(1));

        workingCopy.setWorkspaceWrapper(WorkspaceUtil.toWrapper(connection));
        workingCopy.setWorkspaceConnection(connection);
        return connection;
    }

    public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException {
        SubMonitor progress= SubMonitor.convert(monitor, Messages.NewWorkspaceOperation_creating, 100);
        IWorkspaceConnection workspace = createWorkspace(progress.newChild(10));
        // The new workspace is write-locked for all later steps, and the lock is released in the
        // finally block even on failure.
        FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(workspace, progress.newChild(1));
        try {
            createComponents(workspace, progress.newChild(75));
            setFlowTable(workspace, workingCopy, progress.newChild(10));
            // Runs last, inside the lock, after components and flows are in place.
            track(workspace);
        } finally {
            WorkspaceLockUtil.release(workspaceLock);
        }
    }

    private void track(IWorkspaceConnection workspace) {
        // A workspace handed to another contributor is not activated for the current user.
        if (workspace.getOwner().sameItemId(workspace.teamRepository().loggedInContributor())) {
            FileSystemResourcesPlugin.getActiveWorkspaceManager().activate(workspace.getResolvedWorkspace());
        }
    }

    /**
     * Does nothing at all when there are no collaboration entries, in which case the default and
     * current settings are not applied either. Otherwise it uses 70 ticks to resolve one remote
     * per entry and 30 for the single setFlowTable write.
     */
    public static void setFlowTable(IWorkspaceConnection workspace, TeamPlaceWorkingCopy workingCopy, SubMonitor progress) throws TeamRepositoryException {
        List collaborationsToAdd = workingCopy.getCollaborationsToAdd();
        if (!collaborationsToAdd.isEmpty()) {
            SubMonitor addProgress= progress.newChild(70);
            addProgress.setWorkRemaining(collaborationsToAdd.size());
            IFlowTable flowTable = workspace.getFlowTable().getWorkingCopy();
            for (Iterator i = collaborationsToAdd.iterator(); i.hasNext();) {
                CollaborationEntry entry = (CollaborationEntry) i.next();
                // Entries marked deleted are skipped and cost no progress tick.
                if (!entry.isDeleted()) {
                    IWorkspaceConnection remote = entry.getCollaboration().getWorkspaceConnection(addProgress.newChild(1));
                    FlowTableUtil.addCollaboration(flowTable, workspace, remote);
                    // add any component scopes
                    flowTable.setComponentScopes(entry.getCollaboration().getWorkspace(), entry.getComponentScopes());
                }
            }
            // Applied after the loop, so the default handle may name a flow added in this pass; a
            // deleted or missing default leaves the table's default unchanged.
            CollaborationEntry defaultEntry = workingCopy.getDefaultCollaboration();
            if (defaultEntry != null && !defaultEntry.isDeleted()) {
                IWorkspaceHandle defaultWorkspaceHandle = (IWorkspaceHandle) defaultEntry.getCollaboration().getWorkspace().getItemHandle();
                FlowTableUtil.setDefaultCollaboration(flowTable, defaultWorkspaceHandle);
            }
            // Follows the same rule as the default entry; a deleted or null current entry leaves
            // the current flow untouched.
            CollaborationEntry currentEntry = workingCopy.getCurrentCollaboration();
            if (currentEntry != null && !currentEntry.isDeleted()) {
                IWorkspaceHandle currentWorkspaceHandle = (IWorkspaceHandle) currentEntry.getCollaboration().getWorkspace().getItemHandle();
                FlowTableUtil.setCurrentCollaboration(flowTable, currentWorkspaceHandle);
            }
            workspace.setFlowTable(flowTable, progress.newChild(30));
        }
    }
}
