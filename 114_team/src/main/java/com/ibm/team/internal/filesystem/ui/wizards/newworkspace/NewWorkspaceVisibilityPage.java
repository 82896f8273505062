/*
 * Wizard page where the user picks the read scope of a new workspace through an embedded
 * VisibilityPart. The part's completeness drives the page's completeness. The repository and
 * default scope given to the constructor fill the part when the body is built. setInput can later
 * point the part at another repository and scope.
 */
package com.ibm.team.internal.filesystem.ui.wizards.newworkspace;

import com.ibm.team.internal.filesystem.ui.picker.VisibilityPart;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.repository.rcp.ui.wizards.BaseWizardPage;
import com.ibm.team.scm.common.dto.IReadScope;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class NewWorkspaceVisibilityPage extends BaseWizardPage {
    private final ITeamRepository repo;
    private VisibilityPart part;
    private IReadScope initialScope;

    public NewWorkspaceVisibilityPage(ITeamRepository repo, IReadScope defaultScope) {
        super("Visibility", Messages.NewWorkspaceVisibilityPage_PAGE_DESCRIPTION, null); //$NON-NLS-1$
        setDescription(Messages.NewWorkspaceVisibilityPage_DESCRIPTION_T);
        this.repo = repo;
        this.initialScope = defaultScope;
    }

    @Override
    protected void createBody(Composite parent) {
        // The anonymous subclass forwards the part's completeness to the wizard page, so the
        // wizard buttons follow it.
        part = new VisibilityPart(parent, WidgetFactoryContext.forWizardPage(this), false) {
            @Override
            protected void setPartComplete(boolean finished) {
                NewWorkspaceVisibilityPage.this.setPageComplete(finished);
            }
        };
        GridLayoutFactory.fillDefaults().margins(0, 0).generateLayout(parent);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(parent);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, getHelpId());
        // Applied after layout so the part starts with the constructor's repository and default
        // scope.
        part.setInput(repo, initialScope);
    }

    public IReadScope getReadScope() {
        return part.getReadScope();
    }

    /**
     * @param repo the repository the visibility is chosen in
     * @param readScope the initial read scope
     */
    public void setInput(ITeamRepository repo, IReadScope readScope) {
        // Valid only after createBody, because part is created there.
        part.setInput(repo, readScope);
    }

    /**
     * Used both for the help registered in createBody and for performHelp, so overriding it
     * changes both.
     */
    protected String getHelpId() {
        return "com.ibm.team.filesystem.ide.ui.wizard_newworkspace_visibility"; //$NON-NLS-1$
    }

    @Override
    public void performHelp() {
        PlatformUI.getWorkbench().getHelpSystem().displayHelp(getHelpId());
    }
}
