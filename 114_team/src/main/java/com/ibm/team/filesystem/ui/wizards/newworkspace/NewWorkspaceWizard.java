/*
 * Drives the creation of a new repository workspace, either standalone or joined to a stream. The
 * team area picker page comes first, and once it is complete `getPageOrder` appends the pages of
 * the `JoinStreamChain`. The chain is re-seeded only when the picked workspace or repository
 * changes. `performFinish` reads name, description, read scope and default-component settings back
 * from the chain and enqueues one of two operations. If the user chose not to collaborate, an
 * inline `RepositoryOperation` builds the workspace; otherwise the chain's `JoinOperation` is
 * enqueued. In both branches the optional part result is handed to the operation. `context` must
 * be non-null by then, supplied either by a constructor or by `init`.
 */
package com.ibm.team.filesystem.ui.wizards.newworkspace;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.ide.ui.internal.actions.load.LoadAction;
import com.ibm.team.filesystem.ide.ui.internal.wizards.load.LoadOperationInput;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.ui.operations.JoinOperation;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.wizards.join.JoinStreamChain;
import com.ibm.team.internal.filesystem.ui.wizards.join.NewWorkspaceSeedData;
import com.ibm.team.internal.filesystem.ui.wizards.newworkspace.NewWizardTeamAreaPickerPage;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.repository.rcp.ui.wizards.ChainedWizard;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewWorkspaceWizard extends ChainedWizard implements INewWizard {
    
    /**
     * Load input bound to a single component: the constructor registers that component for loading
     * right away, so calling `doLoad` is all that is left to do.
     */
    private class LoadOperation extends LoadOperationInput {
        private IComponent component;
        protected LoadOperation(IWorkspaceConnection connection, IComponent component) {
            super(connection);
            this.component = component;
            requestLoad(component, Collections.EMPTY_LIST);
        }
        /**
         * Returns the one stored component's name whatever id is asked for; this is correct only
         * because the constructor requests exactly that component.
         */
        @Override
        public String getComponentName(UUID componentId) {
            return component.getName();
        }
    }

    private NewWizardTeamAreaPickerPage teamAreaPickerPage;
    /**
     * Created in the constructor and shared by page ordering and `performFinish`, which reads back
     * the name, description, read scope and default-component choice from it.
     */
    private JoinStreamChain joinStreamChain;

    private UIContext context;

    /**
     * When true, the standalone path loads the new default component after creating it; the same
     * flag is also passed into the chain.
     */
    private boolean loadWorkspace;

    /**
     * Optional receiver of the new workspace's wrapper; when null, neither finish path reports a
     * result.
     */
    private IPartResult<AbstractPlaceWrapper> partResult;

    /**
     * The inputs last given to the chain; null until the picker page first becomes complete, and
     * used to skip re-seeding when the selection has not changed.
     */
    private NewWorkspaceSeedData seedData;

    private ITeamRepository initialRepo;

    private boolean forceRepo;

    /**
     * The read scope put into new seed data; the shorter constructors default it to a private
     * scope.
     */
    private IReadScope defaultScopeOption;
    
    /**
     * Leaves `context` null, so the workbench must call `init` before the wizard finishes.
     */
    public NewWorkspaceWizard() {
        this(null);
    }
    
    public NewWorkspaceWizard(UIContext context) {
        this(context, null);
    }
    
    /**
     * Defaults to loading the workspace, no part result and no forced repository.
     */
    public NewWorkspaceWizard(UIContext context, ITeamRepository initialRepo) {
        this(context, initialRepo, true, null);
    }
    
    @Override
    public boolean canFinish() {
        return super.canFinish();
    }
    
    public NewWorkspaceWizard(UIContext context, ITeamRepository initialRepo, boolean loadWorkspace, IPartResult<AbstractPlaceWrapper> partResult) {
        this(context, initialRepo, loadWorkspace, partResult, false);
    }

    public NewWorkspaceWizard(UIContext context, ITeamRepository initialRepo, boolean loadWorkspace, IPartResult<AbstractPlaceWrapper> partResult, boolean forceRepo) {
        this(context, initialRepo, loadWorkspace, partResult, forceRepo, IReadScope.FACTORY.createPrivateScope());
    }

    /**
     * Builds the chain here rather than in `addPages`, because `getPageOrder` and `performFinish`
     * both depend on it.
     */
    public NewWorkspaceWizard(UIContext context, ITeamRepository initialRepo, boolean loadWorkspace,
            IPartResult<AbstractPlaceWrapper> partResult, boolean forceRepo, IReadScope defaultScopeOption) {
        this.context = context;
        this.loadWorkspace = loadWorkspace;
        this.partResult = partResult;
        this.initialRepo = initialRepo;
        this.forceRepo = forceRepo;
        this.defaultScopeOption = defaultScopeOption;
        joinStreamChain=new JoinStreamChain(initialRepo, loadWorkspace, forceRepo, defaultScopeOption);
        setWindowTitle(Messages.NewWorkspaceWizard_0);
        setDefaultPageImageDescriptor(ImagePool.NEW_WKSP_WIZBAN);
    }
    
    @Override
    public void addPages() {
        teamAreaPickerPage = new NewWizardTeamAreaPickerPage(initialRepo, forceRepo);
        addPage(teamAreaPickerPage);
        // Runs after the picker page is added, so the chain's pages are attached to the wizard
        // behind the picker page.
        joinStreamChain.init(getPageChainSite());
    }

    /**
     * Until the picker page is complete, only that page is returned, so no chain page can be
     * reached.
     */
    public List<IWizardPage> getPageOrder() {
        ArrayList<IWizardPage> result = NewCollection.arrayList();
        result.add(teamAreaPickerPage);
        if (teamAreaPickerPage.isPageComplete()) {
            AbstractPlaceWrapper wrapper = teamAreaPickerPage.getStream();
            
            // With no stream picked, the workspace is null and the repository comes from the
            // picker page. New seed data and `setInputs` happen only if there is no seed yet or
            // `sameAs` reports a different workspace or repository.
            if (seedData == null || !seedData.sameAs(wrapper == null ? null : wrapper.getWorkspace(), 
                    wrapper == null ? teamAreaPickerPage.getRepository() : wrapper.getRepository())) {
                seedData = new NewWorkspaceSeedData(wrapper == null ? teamAreaPickerPage.getRepository() : wrapper.getRepository(), 
                        wrapper == null ? null : wrapper.getWorkspace(), defaultScopeOption);
                joinStreamChain.setInputs(seedData, !teamAreaPickerPage.dontCollaborate());
            }
            result.addAll(joinStreamChain.getPageOrder());
        }
        return result;
    }

    /**
     * Always returns true and closes the wizard: the work itself runs later in the enqueued
     * operation, so failures show up there rather than here.
     */
    public boolean performFinish() {
        String operationName = NLS.bind(Messages.NewWorkspaceWizard_1, getWorkspaceName());

        final String workspaceName = getWorkspaceName();
        final String description = getWorkspaceDescription();
        // Captured now so the operation can later post the part result through `asyncExec`.
        final Display display = context.getDisplay();
        if (teamAreaPickerPage.dontCollaborate()) {
            final ITeamRepository repo = teamAreaPickerPage.getRepository();
            // Copied into a final local so the anonymous operation can read it.
            final boolean load = loadWorkspace;
            context.getUserOperationRunner().enqueue(operationName, new RepositoryOperation(repo) {
                @Override
                public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) 
                        throws TeamRepositoryException, FileSystemException, OperationFailedException {
                    // Six units are allotted. The default-component branch consumes five one-unit
                    // children, while the other branch consumes two.
                    SubMonitor progress = SubMonitor.convert(monitor, 6);
                    IContributor contributor = repo.loggedInContributor();
                    IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
                    // The workspace is created for the logged-in contributor, using the name and
                    // description the chain collected.
                    final IWorkspaceConnection workspace = wm.createWorkspace(contributor, workspaceName,
                            description, progress.newChild(1));
                    workspace.setOwnerAndVisibility(IScmService.NOOP_OWNER, joinStreamChain.getReadScope(), progress.newChild(1));
                    // Either a default component is created, added to the workspace, given the
                    // chain's read scope and optionally loaded, or the empty workspace is made the
                    // active workspace.
                    if (shouldCreateDefaultComponent()) {
                        IComponent newComponent = wm.createComponent(joinStreamChain.getDefaultComponentName(), contributor, progress.newChild(1));
                        IFlowNodeConnection.IComponentAdditionOp addOp = workspace.componentOpFactory().addComponent(newComponent, false);
                        workspace.applyComponentOperations(Collections.singletonList(addOp), progress.newChild(1));                            
                        wm.setComponentOwnerAndVisibility(newComponent, IScmService.NOOP_OWNER, joinStreamChain.getReadScope(), progress.newChild(1));
                        if (load) {
                            // Loading happens only after the component has been added and its
                            // visibility set, so the load sees the workspace's final component
                            // set.
                            LoadOperation op = new LoadOperation(workspace, newComponent);
                            LoadAction.requestShowPendingView(workspace.getResolvedWorkspace());
                            op.doLoad(context.getUserOperationRunner());
                        }
                    }
                    else {
                        FileSystemResourcesPlugin.getActiveWorkspaceManager().activate(workspace.getResolvedWorkspace());            
                    }
                    if (partResult != null) {
                        // Hands the wrapper to the part result through the display's `asyncExec`,
                        // which runs it on the UI thread.
                        display.asyncExec(new Runnable(){
                            public void run() {
                                partResult.setResult(AbstractPlaceWrapper.newWrapper(workspace.getResolvedWorkspace()));
                            }});
                    }
                }
            });
        } else {

            // When collaborating, the chain builds the whole join operation from its pages'
            // inputs; only the part result is attached here.
            JoinOperation op = joinStreamChain.getJoinOperation(context);
            op.setPartResult(partResult);
            context.getUserOperationRunner().enqueue(operationName, op);
        }
        
        return true;
    }

    private String getWorkspaceName() {
        return joinStreamChain.getWorkspaceName();
    }

    private String getWorkspaceDescription() {
        return joinStreamChain.getWorkspaceDescription();
    }

    private boolean shouldCreateDefaultComponent() {
        return joinStreamChain.shouldCreateDefaultComponent();
    }

    /**
     * Replaces any constructor-supplied context with one built from the active workbench window's
     * shell.
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.context = UIContext.createShellContext(workbench.getActiveWorkbenchWindow().getShell());
    }
}
