/*
 * Page chain for the wizard that creates a workspace joined to a stream: a name page, a repository
 * page, a visibility page and a components page. init creates and registers all four pages once.
 * getPageOrder is recomputed on request, pushing the seed data into the pages and leaving out the
 * repository or components page when they do not apply. setInputs must supply the seed data before
 * the order is asked for. getJoinOperation then gathers every page's values into one
 * JoinOperation.
 */
package com.ibm.team.internal.filesystem.ui.wizards.join;

import com.ibm.team.filesystem.ui.operations.JoinOperation;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.internal.filesystem.ui.wizards.newworkspace.NewWorkspaceVisibilityPage;
import com.ibm.team.internal.filesystem.ui.wizards.newworkspace.SelectRepositoryPage;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.repository.rcp.ui.wizards.PageChain;
import com.ibm.team.repository.rcp.ui.wizards.PageChainSite;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;

public class JoinStreamChain extends PageChain {

    private JoinWorkspaceNamePage workspaceNamePage;
    private JoinComponentsToAddPage componentsToAddPage;
    private SelectRepositoryPage selectRepositoryPage;
    private NewWorkspaceSeedData seedData;
    private ITeamRepository initialRepo;
    private boolean loadWorkspace = true;
    private NewWorkspaceVisibilityPage visibilityPage;
    private boolean forceRepo;
    private IReadScope defaultScope;
    /**
     * Set by setInputs; when forceRepo is false, this flag decides whether the repository page is
     * shown.
     */
    private boolean collaborate;

    public JoinStreamChain(ITeamRepository initialRepo, boolean loadWorkspace, boolean forceRepo, IReadScope defaultScope) {
        this.initialRepo = initialRepo;
        this.loadWorkspace = loadWorkspace;
        this.forceRepo = forceRepo;
        this.defaultScope = defaultScope;
    }

    @Override
    public void init(PageChainSite site) {
        // All four pages are created and added here, including ones getPageOrder may leave out.
        // super.init runs only after they are registered.
        workspaceNamePage = new JoinWorkspaceNamePage();
        site.addPage(workspaceNamePage);

        selectRepositoryPage = new SelectRepositoryPage(initialRepo);
        site.addPage(selectRepositoryPage);

        visibilityPage = new NewWorkspaceVisibilityPage(initialRepo, defaultScope);
        site.addPage(visibilityPage);

        componentsToAddPage = new JoinComponentsToAddPage();

        // Set the default of the load workspace option on the components page
        componentsToAddPage.setLoadWorkspace(loadWorkspace);
        site.addPage(componentsToAddPage);
        super.init(site);
    }

    @Override
    public List<IWizardPage> getPageOrder() {
        // Rebuilt on every call, so the visible pages follow the latest seed data, the collaborate
        // flag and the name page's state.
        List<IWizardPage> result = NewCollection.arrayList();

        // Depends on setInputs having run: seedData is handed to the name page and, below, its
        // read scope is read.
        workspaceNamePage.setInputs(seedData);
        result.add(workspaceNamePage);

        // With forceRepo false and collaborate true the order is name, repository, visibility and
        // possibly components; otherwise the repository page is skipped.
        if (!forceRepo && collaborate) {
            selectRepositoryPage.setInputs(seedData);
            result.add(selectRepositoryPage);
        }
        // getRepository prefers the repository page's choice and falls back to the seed data's
        // repository, so the visibility page follows the current pick.
        ITeamRepository selectRepository= getRepository();
        if (selectRepository != null) {
            visibilityPage.setInput(selectRepository, seedData.getReadScope());
        }
        result.add(visibilityPage);

        // When the name page reports no component list, the components page is left out of the
        // order.
        List<WorkspaceComponentWrapper> wcw = workspaceNamePage.getAvailableComponents();
        if (wcw != null) {
            componentsToAddPage.setAvailableComponents(wcw);
            result.add(componentsToAddPage);
        }

        return result;
    }

    public void setInputs(NewWorkspaceSeedData seedData, boolean collaborate) {
        this.seedData = seedData;
        this.collaborate = collaborate;
    }

    public JoinOperation getJoinOperation(UIContext context) {
        // A stream must be chosen on the name page; without one there is nothing to join and
        // IllegalStateException is thrown.
        if (workspaceNamePage.getStream() != null) {
            return new JoinOperation(context.getShell(), selectRepositoryPage.getRepository(), seedData
                    .getTeamRepository(), ItemId.forItem(workspaceNamePage.getStream()), workspaceNamePage.getWorkspaceName(),
                    workspaceNamePage.getWorkspaceDescription(), visibilityPage.getReadScope(), WorkspaceUtil
                            .getItems(componentsToAddPage.getComponentsToAdd()), componentsToAddPage
                            .isAllComponentsChosen(), componentsToAddPage.getLoadWorkspace());
        }
        throw new IllegalStateException();
    }

    /**
     * @return the name entered by the user
     */
    public String getWorkspaceName() {
        return workspaceNamePage.getWorkspaceName();
    }

    /**
     * @return the description entered by the user
     */
    public String getWorkspaceDescription() {
        return workspaceNamePage.getWorkspaceDescription();
    }

    /**
     * @return the name entered by the user for the default component
     */
    public String getDefaultComponentName() {
        return workspaceNamePage.getDefaultComponentName();
    }

    public boolean shouldCreateDefaultComponent() {
        return workspaceNamePage.shouldCreateDefaultComponent();
    }

    /**
     * @return the selected repository, or the seed data's repository if none is selected
     */
    public ITeamRepository getRepository() {
        ITeamRepository repository = selectRepositoryPage.getRepository();
        if (repository != null)
            return repository;
        return seedData.getTeamRepository();
    }

    public IReadScope getReadScope() {
        return visibilityPage.getReadScope();
    }
}
