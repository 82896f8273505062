package com.ibm.rdm.ui.reporting.wizards;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.dialogs.RepositoryDialogChecker;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * 
 * This is a base class for the reporting wizards.
 * 
 * 
 */
public abstract class ReportWizard extends Wizard implements INewWizard
{
    protected IStructuredSelection selection; // current selection when the
                                              // Wizard was launched
    protected IWorkbench workbench; // workbench where the Wizard was launched
    /**
     * Stays null until a finish step assigns it; callers of getCreatedURI must allow for null.
     */
    protected URI createdURI = null; // new resource's URI (may be null if no
                                     // new resource)
    protected boolean openEditor = true;// true by default
    
    protected FolderTag defaultFolder;

    /**
     * Starts as an empty list, but setDefaultTags may replace it with null.
     */
    protected List<Tag> defaultTags = new ArrayList<Tag>();   
    protected Project defaultProject;
    private Project contextProject;
    protected String defaultResourceName;

	protected URL templateURL;

    
    /**
     * This method is called when a wizard is launched for the first time.
     * @param workbench
     * @param selection current selection
     */
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        this.workbench = workbench;
        this.selection = selection;
        
        setNeedsProgressMonitor( true );
        // The repository dialog opens during init, before any page exists, so the user can be
        // asked about repositories before the wizard shows.
        RepositoryDialogChecker.showRepositoryDialog(getShell());
    }
    
    /**
     * @return the URI for the resource created by finish(), may be null if no resource was created
     */
    public final URI getCreatedURI()
    {
        return createdURI;
    }
    
    public void setDefaultResourceName(String resourceName){
    	this.defaultResourceName = resourceName;
    }
    
    public void setDefaultFolder(FolderTag folder) {
        this.defaultFolder = folder;
    }
    
    public void setDefaultProject(Project project) {
    	this.defaultProject = project;
    }
    
    public Project getDefaultProject() {
    	return this.defaultProject;
    }
    
    public FolderTag getDefaultFolder() {
    	return this.defaultFolder;
    }
    
    public void setDefaultTags(List<Tag> tags) {
        this.defaultTags = tags;
    }
    
    public void setOpenEditor(boolean openEditor) {
        this.openEditor = openEditor;
    }
    
    @Override
    public void dispose() {
    	super.dispose();
    	// Events queued while the wizard was open are released once it closes; performCancel does
    	// the same, so listeners hear of them on either path.
    	ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
    }
    
    @Override
    public boolean performCancel() {
    	// The base result is saved first so queued events are released whatever it returns.
    	boolean performCancel = super.performCancel();
    	ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
    	return performCancel;
    }
    
	public URL getTemplateURL() {
		return this.templateURL;
	}

	public Project getContextProject() {
		return contextProject;
	}

	public void setContextProject(Project contextProject) {
		this.contextProject = contextProject;
	}
	
	
}
