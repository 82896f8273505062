/*
 * Creates a repository workspace that flows with an existing stream, then optionally hands the
 * result to a UI part and loads it. repositoryRun resolves the stream on streamRepo and calls one
 * of the static createWorkspace overloads on repo. The chosen overload depends on
 * allComponentsChosen: the first takes every component through the workspace manager, the second
 * adds only the listed components. Both overloads end by applying the read scope and adding a
 * collaboration flow to the stream through addTemplateFlows. The new workspace is posted to
 * partResult on the UI thread, so setPartResult must be called before the operation runs.
 */
package com.ibm.team.filesystem.ui.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.ide.ui.internal.actions.load.LoadAction;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.Visibility;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class JoinOperation extends RepositoryOperation {
    private Display display;
    private Shell shell;
    private ITeamRepository streamRepo;
    private ItemId<IWorkspace> streamId;
    private ITeamRepository repo;
    private String workspaceName;
    private String description;
    /**
     * Raw list whose elements are cast to IComponentHandle; read only when allComponentsChosen is
     * false.
     */
    private List componentsToAdd;
    /**
     * Must be non-null, because repositoryRun unboxes it in an if test.
     */
    private Boolean allComponentsChosen;
    private Boolean loadWorkspace;
    /**
     * Optional; when it stays null, the created workspace is not reported to any part.
     */
    private IPartResult<AbstractPlaceWrapper> partResult;
    private final IReadScope scope;

    /**
     * Converts the Visibility to its read scope and delegates to the IReadScope overload.
     */
    public static IWorkspaceConnection createWorkspace(ITeamRepository repo, IWorkspaceConnection stream, String workspaceName, String description, Visibility visibility, IProgressMonitor monitor)
    throws TeamRepositoryException {
        return createWorkspace(repo, stream, workspaceName, description, visibility.getReadScope(), monitor);
    }

    public static IWorkspaceConnection createWorkspace(ITeamRepository repo, IWorkspaceConnection stream, String workspaceName, String description, IReadScope scope, IProgressMonitor monitor) throws TeamRepositoryException {
        // The 100 ticks split as 90 for creation, 3 for owner and visibility, and 7 for the flow
        // table.
        SubMonitor progress= SubMonitor.convert(monitor, 100);
        IWorkspaceManager wsManager= SCMPlatform.getWorkspaceManager(repo);
        
        // The stream is passed for both flow-target arguments, whereas the component-subset
        // overload passes null for the second and adds the components itself.
        IWorkspaceConnection workspace = wsManager.createWorkspace(repo.loggedInContributor(), workspaceName, description,
                stream, stream, progress.newChild(90));

        // Applies the requested read scope, passing IScmService.NOOP_OWNER as the owner argument.
        workspace.setOwnerAndVisibility(IScmService.NOOP_OWNER, scope, progress.newChild(3));
        addTemplateFlows(workspace, stream, progress.newChild(7));
        
        return workspace;
    }
    
    /**
     * Edits a working copy of the workspace's flow table and writes it back with a single
     * setFlowTable call, so the added flow takes effect only at that call.
     */
    private static void addTemplateFlows(IWorkspaceConnection workspace, IWorkspaceConnection stream, IProgressMonitor monitor) throws TeamRepositoryException {
        IFlowTable flowTable = workspace.getFlowTable().getWorkingCopy();
        FlowTableUtil.addCollaboration(flowTable, workspace, stream);
        workspace.setFlowTable(flowTable, monitor);
    }

   public static IWorkspaceConnection createWorkspace(ITeamRepository repo, IWorkspaceConnection stream, String workspaceName, String description, Visibility visibility, List components, IProgressMonitor monitor) throws TeamRepositoryException {
        return createWorkspace(repo, stream, workspaceName, description, visibility.getReadScope(), components, monitor);
    }

    /**
     * The 100 ticks split as 10 to create the workspace, 80 for component additions, 3 for
     * visibility and 7 for flows.
     */
    public static IWorkspaceConnection createWorkspace(ITeamRepository repo, IWorkspaceConnection stream, String workspaceName, String description, IReadScope scope, List components, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress= SubMonitor.convert(monitor, 100);
        IWorkspaceManager wsManager= SCMPlatform.getWorkspaceManager(repo);
        List parentFlow = new ArrayList();
        parentFlow.add(stream.getResolvedWorkspace());
        IWorkspaceConnection workspace = wsManager.createWorkspace(repo.loggedInContributor(), workspaceName, description,
                stream, null, progress.newChild(10));
        SubMonitor componentsProgress= progress.newChild(80);
        componentsProgress.setWorkRemaining(components.size());

        IFlowNodeConnection.IComponentOpFactory factory = workspace.componentOpFactory();
        List compAdds = new ArrayList();
        // Builds one addition op per handle against the stream; any element that is not an
        // IComponentHandle throws ClassCastException here before anything is applied.
        for (Iterator iComponents = components.iterator(); iComponents.hasNext();) {
            IComponentHandle handle = (IComponentHandle) iComponents.next();
            compAdds.add(factory.addComponent(handle, stream, false));
        }
        // All additions are applied in one call, after every op has been built.
        workspace.applyComponentOperations(compAdds, componentsProgress.newChild(1));
        workspace.setOwnerAndVisibility(IScmService.NOOP_OWNER, scope, progress.newChild(3));
        addTemplateFlows(workspace, stream, progress.newChild(7));
        
        return workspace;
    }

    public JoinOperation(Shell shell, ITeamRepository repo, ITeamRepository streamRepo, ItemId<IWorkspace> streamId, String workspaceName, String description, Visibility visibility, List componentsToAdd, Boolean allComponentsChosen, Boolean loadWorkspace) {
        this(shell, repo, streamRepo, streamId, workspaceName, description, visibility.getReadScope(), componentsToAdd, allComponentsChosen, loadWorkspace);
    }

    public JoinOperation(Shell shell, ITeamRepository repo, ITeamRepository streamRepo, ItemId<IWorkspace> streamId, String workspaceName, String description, IReadScope scope, List componentsToAdd, Boolean allComponentsChosen, Boolean loadWorkspace) {
        // The set holds one repository when repo and streamRepo are equal, and two when they
        // differ.
        super(createRepoSet(repo, streamRepo));
        this.shell = shell;
        // Captured now so repositoryRun can later post work to the UI thread with asyncExec.
        display = shell.getDisplay();
        this.streamRepo = streamRepo;
        this.streamId = streamId;
        this.repo = repo;
        this.workspaceName = workspaceName;
        this.description = description;
        this.componentsToAdd = componentsToAdd;
        this.allComponentsChosen = allComponentsChosen;
        this.loadWorkspace = loadWorkspace;
        this.scope = scope;
    }

    private static HashSet<ITeamRepository> createRepoSet(ITeamRepository repo, ITeamRepository streamRepo) {
        HashSet<ITeamRepository> set = new HashSet<ITeamRepository>();
        set.add(repo);
        set.add(streamRepo);
        return set;
    }

    public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
        SubMonitor progress= SubMonitor.convert(monitor, NLS.bind(Messages.JoinOperation_1, workspaceName), 100);

        // The stream is looked up in streamRepo, which may differ from repo, where the workspace
        // is created.
        IWorkspaceConnection stream = SCMPlatform.getWorkspaceManager(streamRepo).getWorkspaceConnection((IWorkspaceHandle) streamId.toHandle(), progress.newChild(20));
        // After the 20-tick lookup, this resets the remaining budget to 100, which the 90-tick
        // creation child and the 10-tick load child fill exactly.
        progress.setWorkRemaining(100);
        final IWorkspaceConnection workspace;
        if (allComponentsChosen) {
            workspace = createWorkspace(repo, stream, workspaceName, description, scope, progress.newChild(90));
        }
        else {
            workspace = createWorkspace(repo, stream, workspaceName, description, scope, componentsToAdd, progress.newChild(90));
        }
        if (partResult != null) {
            // The update runs later on the display's thread; workspace is final so the anonymous
            // Runnable can capture it.
            display.asyncExec(new Runnable() {

                public void run() {
                    partResult.setResult(AbstractPlaceWrapper.newWrapper(workspace.getResolvedWorkspace()));
                }
            });
        }
        if (loadWorkspace) {
            // Loads every component the new workspace ended up with, not only componentsToAdd.
            LoadAction.checkout(display, shell, workspace, workspace.getComponents(), new JobRunner(true), progress.newChild(10));
        }
        progress.done();
    }

    /**
     * Has effect only if called before repositoryRun reaches the result hand-off.
     */
    public void setPartResult(IPartResult<AbstractPlaceWrapper> partResult) {
        this.partResult = partResult;
    }
}
