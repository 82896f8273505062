/*
 * Provides a new-baseline wizard with one page that collects the baseline's name, description and
 * date, then creates the baseline in a progress dialog. The constructor stores the target project,
 * and addPages hands the matching repository project to the page so the page can query the server
 * time. On finish, performFinish reads the page's values and runs a CreateBaselineOperation, which
 * also fills newBaseline. If asked, it then opens the new baseline in the baseline editor, and the
 * result depends on that editor opening.
 */
package com.ibm.rdm.baseline.ui.wizards;

import com.ibm.rdm.baseline.ui.Icons;
import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.actions.CreateBaselineOperation;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.dialogs.RepositoryDialogChecker;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.wizards.NewDocumentWizardPage;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for creating new baselines.
 */
public class NewBaselineWizard extends Wizard implements INewWizard{

    private Project project;
    /**
     * Filled inside the progress runnable from the finished operation; it stays null if the
     * operation produced no baseline, and openBaseline then returns false.
     */
    private BaselineEntry newBaseline;
    private boolean openEditorAfterCreate;
    
    /**
     * Create a NewBaselineWizard
     * @param project The project that this baseline will belong to.
     * @param openEditorAfterCreate Whether the baseline editor is opened after the baseline is created.
     */
    public NewBaselineWizard(Project project, boolean openEditorAfterCreate) {
        this.project = project;
        this.openEditorAfterCreate = openEditorAfterCreate;
        setWindowTitle(Messages.CreateBaselineAction_Create_Baseline);
        setDefaultPageImageDescriptor(Icons.BASELINE_WIZARD_BANNER);
    }

    /**
     * addPages casts the result to NewDocumentWizardPage and performFinish casts the starting page
     * to NewBaselineWizardPage, so an override must still return a NewBaselineWizardPage.
     */
    protected IWizardPage getMainPage() {
        NewDocumentWizardPage page = new NewBaselineWizardPage(Messages.Baseline);
        page.setShowTemplateField(false);
        return page;
    }

    public void addPages() {
        NewDocumentWizardPage docWizardPage = (NewDocumentWizardPage)getMainPage();        
        addPage(docWizardPage);
        // Looks up the repository-side project by this project's repository URL and name, which is
        // the type the page's setDefaultProject takes; the page also takes its repository from it
        // for the server-date request.
        docWizardPage.setDefaultProject(RepositoryList.getInstance().getRepository(this.project.getRepository().getUrl()).getProject(this.project.getName()));
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // make sure the user is connected to a repository
        RepositoryDialogChecker.showRepositoryDialog(getShell());
    }

    public boolean performFinish() {
        boolean successful = false;
        final NewBaselineWizardPage page = (NewBaselineWizardPage) getStartingPage();
        final String name = page.getResourceName();
        final String description = page.getArtifactDescription();
        final Date selectedDate = page.getSelectedDate();
        try {
            final CreateBaselineOperation createBaselineOperation = new CreateBaselineOperation(name, description, selectedDate, project);
            ProgressMonitorDialog dlg = new ProgressMonitorDialog(getShell());
            // fork false runs the operation on the UI thread and cancelable false shows no cancel
            // button; anything the operation throws comes back as InvocationTargetException.
            dlg.run(false, false, new IRunnableWithProgress(){
                public void run(IProgressMonitor monitor) throws InvocationTargetException,
                        InterruptedException {
                    createBaselineOperation.run(monitor);
                    newBaseline = createBaselineOperation.getNewBaseline();
                }});

            // When the editor is requested, success depends on it actually opening, so a failed
            // open keeps the wizard open.
            if (openEditorAfterCreate){
                successful = openBaseline(createBaselineOperation.getBaselineUrl());
            } else {
                successful = true;
            }
        } catch (InvocationTargetException e) {
            // Returning false from performFinish keeps the wizard dialog open so the user can
            // retry.
            RDMPlatform.log("com.ibm.rdm.baseline.ui", e); //$NON-NLS-1$
            successful = false;
        } catch (InterruptedException e){
            // op cancelled
            RDMPlatform.log("com.ibm.rdm.baseline.ui", e); //$NON-NLS-1$
        }
        return successful;
    }

    boolean openBaseline(String url) {
        // The editor is only opened when the operation produced a baseline; a null newBaseline or
        // a null editor part both yield false.
        IEditorPart editorPart = (newBaseline == null) ? null : EditorInputHelper.openEditor(URI.createURI(url), "com.ibm.rdm.baseline.ui.BaselineEditor", newBaseline); //$NON-NLS-1$
        if (editorPart != null){
            return true;
        }
        return false;
    }

    public BaselineEntry getNewBaseline() {
        return newBaseline;
    }
    
}
