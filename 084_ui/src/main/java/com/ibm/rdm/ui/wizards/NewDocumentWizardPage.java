/*
 * Abstract wizard page for a new document, which delegates its controls, field values and most
 * validation to a facade from UIFacade. Subclasses supply the content type. The page measures
 * label widths with the dialog font for layout. It holds only the repository itself, which must be
 * set through setRepository before validatePage can pass.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.repository.client.IProject;
import com.ibm.rdm.repository.client.IRepository;
import com.ibm.rdm.tag.base.facade.IFolderTag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.base.facade.INewDocumentWizardPageFacade;
import com.ibm.rdm.ui.base.facade.UIFacade;

import java.net.URL;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page for creating a new <code>Artifact</code>.
 */
public abstract class NewDocumentWizardPage extends WizardPage {
	
	protected boolean needsLocationGroup = true;
	/**
	 * -1 means the width has not been measured yet; getGroupIndent replaces it on first use.
	 */
	private int groupIndent = -1;
	protected IRepository repository  = null;
    /**
     * Package-private, so other classes in this package can reach the facade directly.
     */
    INewDocumentWizardPageFacade facade ;
    
    
	public NewDocumentWizardPage(String pageName) {
		this(pageName,null);
	}

	public NewDocumentWizardPage(String pageName, String historyGroup) {
		super(pageName);
		this.facade = UIFacade.getInstance().createNewDocumentWizardPageFacade(this);
	}

	public void createControl(Composite parent) {
		setControl(facade.createControl(parent));
	}
	
	public int getGroupIndent(){
		// Measured once, then cached; later font changes are not picked up.
		if (groupIndent == -1) {
			GC gc = new GC(getShell());
			gc.setFont(JFaceResources.getDialogFont());
			groupIndent = gc.textExtent(RDMUIMessages.NewDocumentWizardPage_name).x;
			gc.dispose();
		}		
		return groupIndent;
	}
	
	/**
	 * Recomputed on each call: the width of the widest of the project, folder and tags labels, for
	 * example 40, 35 and 52 pixels give 52.
	 */
	public int getColumnWidth(){
		GC gc = new GC(getShell());
		gc.setFont(JFaceResources.getDialogFont());
		int projectLabelWidth = gc.textExtent(RDMUIMessages.ProjectChooser_project).x;
		int folderLabelWidth = gc.textExtent(RDMUIMessages.FolderChooser_folder).x;
		int tagsLabelWidth = gc.textExtent(RDMUIMessages.TagChooser_tags).x;
		gc.dispose();	
		int firstColumnWidth = Math.max(projectLabelWidth, folderLabelWidth);
		firstColumnWidth = Math.max(firstColumnWidth, tagsLabelWidth);
		return firstColumnWidth;
	}

	/**
	 * This is the type of the Base Element that will be created.
	 * 
	 * @return base type id String
	 */
	abstract public String getContentType();

	
	private void setFocus(){
		facade.setFocus();
	}
	
	public String getResourceName() {	
		return facade.getResourceName();
	}

	public IRepository getSelectedRepository(){
		return this.repository;
	}
	
	
	public String getSelectedProjectName() {
		return facade.getSelectedProjectName();
	}
	
	public IProject getProject() {
		return facade.getProject();
	}
	
	
	public URL getTemplateURL() {
		return facade.getTemplateURL();
	}

	public void setDefaultResourceName(String resourceName) {
		facade.setDefaultResourceName(resourceName);
	}

	/**
	 * This will set the project.
	 * 
	 * @param project
	 */
	public void setDefaultProject(IProject project) {
		setDefaultProject(project, true);
	}

	protected void setDefaultProject(IProject project, boolean setInWizard) {
		facade.setDefaultProject(project, setInWizard);
	}

	
	public void setDefaultFolder(IFolderTag defaultFolder){
		facade.setDefaultFolder(defaultFolder);
	    ((NewDocumentWizard)getWizard()).setDefaultFolder(defaultFolder);
	}
	

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Focus is passed to the facade only when the page is shown, not when it is hidden.
		if (visible) {
			setFocus();
		}
	}

	/**
	 * Accessible to force show/hide of template field.
	 * 
	 * @param show
	 */
	public void setShowTemplateField(boolean show){
		facade.setShowTemplateField(show);
	}

	public boolean isShowTemplateField(){
		return facade.isShowTemplateField();
	}
	
	public void setProjectSelectionEnablement(boolean enable) {
		facade.setProjectSelectionEnablement(enable);
	}

	public boolean isProjectSelectable() {
		return facade.isProjectSelecatble();
	}
	
	protected boolean validateFileName(String fileName){
		return facade.validateFileName(fileName);
	}

	protected boolean validateRepo(IRepository repo){
		if(repo != null){
			return true;
		}else{
			return false;
		}	
	}
	
	protected boolean validateProject(){
		return facade.validateProject();
	}
	
	protected boolean validateFolder(){
		// Pages without a location group skip the folder check.
		if(!needsLocationGroup()){
			return true;
		}
		return facade.validateFolder();
	}
	

	public boolean validatePage() {
		// Checks run in order and stop at the first failure: name, repository, project, folder. A
		// null repository fails here until setRepository is called.
		if (!validateFileName(getResourceName()) || !validateRepo(repository) || !validateProject() || !validateFolder()) {
			return false;
		}
		// Messages are cleared only when every check passes; on failure this method leaves any
		// existing message in place.
		setErrorMessage(null);
		setMessage(null);

		return true;
	}

	

	protected boolean isTemplateSelected() {		
		return facade.isTemplateSelected();		
	}

	public void init(IStructuredSelection selection) {
		facade.init(selection);
	}

	@Override
	public boolean canFlipToNextPage() {
		// Selecting a template blocks going to the next page, even if the base class would allow
		// it.
		if( !super.canFlipToNextPage() || isTemplateSelected() ){
			return false;
		}
		return true;
	}
	
	
	
	/*
	 * To override this method and to return true if you want auto assignment of tags to work for your editor
	 */
	public boolean needsTags(){
		return true;
	}
	
	public boolean needsLocationGroup(){
		return needsLocationGroup;
	}
	
	public int getNameLabelWidth(){
		GC gc = new GC(getShell());
		gc.setFont(JFaceResources.getDialogFont());
		int nameLabelWidth = gc.textExtent(RDMUIMessages.NewDocumentWizardPage_name).x;
		gc.dispose();	
		return nameLabelWidth;	
	}
	
	public void enableSnapshotChooser(boolean enable, String templateName){
		
	}
	
	public void setRepository(IRepository repository){
		this.repository = repository;
	}
	
	protected String getFileNameValue(){
		return facade.getFileNameValue();
	}
	
	protected void setFileNameValue(String value){
		facade.setFileNameValue(value);
	}
}
