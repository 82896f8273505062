/*
 * Wizard-level hooks for creating a new document. They cover initialization from the workbench
 * selection, the finish work run under a progress monitor, and the default name, folder, project
 * and template.
 */
package com.ibm.rdm.ui.base.facade;

import com.ibm.rdm.repository.client.IProject;
import com.ibm.rdm.tag.base.facade.IFolderTag;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public interface INewDocumentWizardFacade {
   
    /**
     * DEFAULT keeps no state: its setters discard their values and every getter returns null, so
     * callers must handle a null project, folder, name and template URL.
     */
    public static final INewDocumentWizardFacade DEFAULT = new INewDocumentWizardFacade() {
        public void init(IWorkbench workbench, IStructuredSelection selection) {
        }
        
        public void performFinishRunnable(IProgressMonitor monitor) {
        }
        
        public void setDefaultResourceName(String resoureName) {

        }

        public void setDefaultFolder(IFolderTag folder) {

        }
        
        public void setDefaultProject(IProject project) {

        }

        public IProject getDefaultProject() {
            return null;
        }

        public URL getTemplateURL() {
            return null;
        }

        public IFolderTag getDefaultFolder() {
            return null;
        }

        public String getDefaultResourceName() {
            return null;
        }
    };
    
    public void init(IWorkbench workbench, IStructuredSelection selection);
    
    public void performFinishRunnable(IProgressMonitor monitor);
    
    public void setDefaultResourceName(String resourceName);
    
    public void setDefaultFolder(IFolderTag folder);

    public void setDefaultProject(IProject project);

    public IProject getDefaultProject();
    
    public URL getTemplateURL(); 
    
    public IFolderTag getDefaultFolder();

    public String getDefaultResourceName();
    
}
