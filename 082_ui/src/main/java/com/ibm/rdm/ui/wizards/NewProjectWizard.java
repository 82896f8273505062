/*
 * Wizard that creates a repository project and then opens it. OverviewPage and TemplatePage write
 * their settings into the shared options map, and performFinish hands that map to a
 * ProjectCreationOperation run in the wizard container. Resource change events are queued for the
 * whole finish and flushed once on every path: at the end on the normal path, first on an
 * IllegalArgumentException, and in plain order from the finally block otherwise. On success the
 * repository is reset, the project editor is opened and a change event for the new project is
 * posted.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.RepositoryException;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dialogs.RepositoryDialogChecker;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.projects.ProjectCreationOperation;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class NewProjectWizard extends Wizard implements INewWizard {

    public static String ID = "com.ibm.rdm.ui.wizards.NewProjectWizard"; //$NON-NLS-1$

    private OverviewPage overviewPage;
    
    //we will store our options here.
    HashMap<String, Object> options;
    private IStructuredSelection selection;

    /**
     * A progress monitor is needed because performFinish runs the creation operation through the
     * container.
     */
    public NewProjectWizard() {
        setNeedsProgressMonitor(true);
        setWindowTitle(RDMUIMessages.NewProjectWizard_new_project);
        options = new HashMap<String, Object>();
        setDefaultPageImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(RDMUIPlugin.getDefault().getBundle().getSymbolicName(),
                "icons/full/wizban/rdm_prjct_wiz.gif")); //$NON-NLS-1$
    }

    /**
     * The selection saved by init seeds the overview page before it is added; the template page
     * only shares the options map.
     */
    public void addPages() {
        overviewPage = new OverviewPage(options);

        overviewPage.init(selection);
        addPage(overviewPage);
        addPage(new TemplatePage(options));
    }

    public boolean performFinish() {
        // Cleared once a path has flushed the queued events, so the finally block does not flush
        // them a second time.
        boolean needNotify = true;
        try {
            
            // Events raised while the project is created are held back until one of the flushes
            // below.
            ResourceChangeNotifier.getInstance().queueEvents();
            // The target repository is read from the options the pages filled in.
            Repository repo = (Repository) options.get("project.repository"); //$NON-NLS-1$
            ProjectCreationOperation op = new ProjectCreationOperation(options);
            boolean results = false;
            try {
                // Runs the operation on a separate thread with cancel enabled; failures come back
                // wrapped in InvocationTargetException.
                getContainer().run(true, true, op);
                repo.reset();
                URL newProjectUrl = op.getProjectURL();
                // With no project URL nothing is opened, results stays false, and the wizard stays
                // open.
                if (newProjectUrl!=null){
                    results = openProject(op.getProjectURL());
                    // The project name is URI-fragment encoded before it goes into the change
                    // event.
                    String projectName = URI.encodeFragment(overviewPage.getProjectName(), false);
                    if (ResourceChangeNotifier.isNotifyEnabled()) {
                        ResourceChangeNotifier.getInstance().notifyListeners(new ResourceEvent(
                                newProjectUrl, "application/atom+xml;type=entry", 2, projectName));
                    }
                }
                
            } catch (InvocationTargetException e) {
                // The wrapped exception is logged, but the dialog shows the underlying cause's
                // message.
                Throwable realException = e.getTargetException();
                RDMPlatform.log("com.ibm.rdm.ui", e);
                MessageDialog.openError(getShell(), RDMUIMessages.NewProjectWizard_error_title,
                        NLS.bind(RDMUIMessages.NewProjectWizard_error_msg, realException.getMessage()));
            } catch (InterruptedException e) {
    
            }
            // Normal path, including a cancel: queued events are released with the root event
            // last.
            ResourceChangeNotifier.getInstance().notifyQueuedEventListeners(ResourceChangeNotifier.ROOT_EVENT_POSITION.LAST);
            needNotify = false;
            return results;
        } catch(IllegalArgumentException e) {
            // The queue is flushed with the root event first; an error dialog appears only when
            // the cause is a RepositoryException, and the method then returns false.
            ResourceChangeNotifier.getInstance().notifyQueuedEventListeners(ResourceChangeNotifier.ROOT_EVENT_POSITION.FIRST);
            needNotify = false;
        	if(e.getCause() instanceof RepositoryException) {
        		MessageDialog.openError(getShell(), RDMUIMessages.NewProjectWizard_cannot_connect, e.getCause().getMessage());
        	}   
        } finally {
            // Flushes the queue if any other exception escaped before a flush happened.
            if(needNotify) {
                ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
            }
        }
		return false;
    }

    /**
     * Returns true only when the project editor actually opened.
     */
    boolean openProject(URL url) {
        IEditorPart editorPart =EditorInputHelper.openEditor(URI.createURI(url.toString()), "com.ibm.rdm.ui.explorer.ProjectEditor"); //$NON-NLS-1$
        if (editorPart!=null){
            return true;
        }
        return false;
    }

    /**
     * Keeps the selection for addPages and runs the repository dialog check against the wizard's
     * shell.
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.selection = selection;
        RepositoryDialogChecker.showRepositoryDialog(getShell());
    }
}
