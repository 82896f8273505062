/*
 * Page-level hooks for a new-document wizard. They cover building the page control, validating the
 * project, folder and file name, and getting or setting the resource name, project, folder,
 * template and file name values.
 */
package com.ibm.rdm.ui.base.facade;

import com.ibm.rdm.repository.client.IProject;
import com.ibm.rdm.tag.base.facade.IFolderTag;

import java.net.URL;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public interface INewDocumentWizardPageFacade {
    
    /**
     * DEFAULT supplies an empty composite, passes every validation, keeps no values and returns
     * null or false from its getters, so a page built on it shows nothing and is always valid.
     */
    public static final INewDocumentWizardPageFacade DEFAULT = new INewDocumentWizardPageFacade() {

        public Composite createControl(Composite parent) {
            // Creates a bare composite under the given parent, so callers still get a control to
            // lay out.
            return new Composite(parent, SWT.NONE);
        }

        public boolean validateProject() {
            return true;
        }

        public String getSelectedProjectName() {
            return null;
        }

        public void setFocus() {
        }


        public String getResourceName() {
            return null;
        }

        public IProject getProject() {
            return null;
        }

        public URL getTemplateURL() {
            return null;
        }

        public void setDefaultResourceName(String resourceName) {

        }
        
        public void setDefaultProject(IProject project, boolean setInWizard) {

        }

        public void setDefaultFolder(IFolderTag defaultFolder) {

        }

        public void setShowTemplateField(boolean show) {

        }

        public boolean isShowTemplateField() {
            return false;
        }

        public void setProjectSelectionEnablement(boolean enable) {

        }

        // Returns false, and setProjectSelectionEnablement ignores its argument, so project
        // selection always reports as unavailable here.
        public boolean isProjectSelecatble() {
            return false;
        }
        
        public boolean validateFileName(String fileName) {
            return true;
        }

        public boolean validateFolder() {
            return true;
        }

        public boolean isTemplateSelected() {
            return false;
        }

        public void init(IStructuredSelection structuredSelection) {

        }

        public String getFileNameValue() {
            return null;
        }

        public void setFileNameValue(String value) {

        }

    };

    public Composite createControl(Composite parent);
    
    public boolean validateProject(); 

    public String getSelectedProjectName();

    public void setFocus();

    public String getResourceName();
            
    public IProject getProject();
    
    public URL getTemplateURL();
    
    public void setDefaultResourceName(String resourceName);
    
    public void setDefaultProject(IProject project, boolean setInWizard);
    
    public void setDefaultFolder(IFolderTag defaultFolder);
    
    public void setShowTemplateField(boolean show);
    
    public boolean isShowTemplateField();
    
    public void setProjectSelectionEnablement(boolean enable);
    
    public boolean isProjectSelecatble();
    
    public boolean validateFileName(String fileName);

    public boolean validateFolder();

    public boolean isTemplateSelected();

    public void init(IStructuredSelection structuredSelection);

    public String getFileNameValue();

    public void setFileNameValue(String value);

}
