/*
 * Abstract wizard page that collects a name, a location (project, folder and tags) and an optional
 * template for a new document. createControl builds a two-column grid of choosers. Each chooser's
 * listener copies its value into the page's fields, and for project, folder and tags also forwards
 * it to the owning NewDocumentWizard; the listeners then rerun validatePage, which decides whether
 * the page is complete. Defaults given through init or the setDefault methods before createControl
 * seed the choosers. Subclasses supply getContentType and may override needsTags,
 * needsLocationGroup and enableSnapshotChooser.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.repository.RepositoryControlEvent;
import com.ibm.rdm.ui.repository.RepositoryControlListener;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.widget.FolderChooser;
import com.ibm.rdm.ui.widget.LabelField;
import com.ibm.rdm.ui.widget.ProjectChooser;
import com.ibm.rdm.ui.widget.TagChooser;
import com.ibm.rdm.ui.widget.TemplateChooser;

import java.net.URL;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public abstract class NewDocumentWizardPage extends WizardPage implements
        RepositoryControlListener {

    public static final String RESOURCE_PATH = "resources/rdm/"; //$NON-NLS-1$

    /**
     * Text of the name field, refreshed on every edit or seeded by setDefaultResourceName; while
     * it is null or blank validateFileName fails, so the page stays incomplete.
     */
    private String fileName;

    protected LabelField fileNameText;

    /**
     * Set only through setDefaultProject, from a project the user may save into; validatePage
     * fails while it is null.
     */
    protected Repository repository;

    /**
     * Last project accepted by setDefaultProject; createControl hands it to the ProjectChooser as
     * the starting selection.
     */
    private Project project;

    /**
     * When null, createControl shows the root label in the folder field instead of calling
     * setFolder.
     */
    private FolderTag folder;

    private List<Tag> tags;

    private ProjectChooser projectChooser;

    private FolderChooser folderChooser;

    private TagChooser tagChooser;

    private TemplateChooser templateChooser;

    /**
     * Read only in createControl, so setShowTemplateField takes effect only if it is called before
     * the control is built.
     */
    private boolean showTemplateField = true;

    /**
     * Like showTemplateField, this is consulted only when the ProjectChooser is constructed.
     */
    private boolean enableProjectSelection = true;

    /**
     * Backs the default needsLocationGroup(); when false, no project, folder or tag chooser is
     * created and those fields stay null.
     */
    protected boolean needsLocationGroup = true;

    /**
     * True once the template chooser holds a real template, so enableSnapshotChooser is called
     * only on a switch between no template and a template, not on every edit.
     */
    private boolean usingTemplate = false;

    /**
     * -1 marks the indent as not yet measured; getGroupIndent replaces it with a pixel width on
     * first use.
     */
    private int groupIndent = -1;

    /**
     * Delegates with a null history id.
     */
    public NewDocumentWizardPage(String pageName) {
        this(pageName, null);
    }
    public NewDocumentWizardPage(String pageName, String historyId) {
        super(pageName);
    }
    /**
     * {@inheritDoc}
     */
    public void createControl(Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        // The label width is measured from the name label text in the dialog font, so the name
        // label fits its text.
        int nameLabelWidth = getNameLabelWidth();
        fileNameText = new LabelField(composite, SWT.NONE, nameLabelWidth, 0);
        fileNameText.setLabelValue(RDMUIMessages.NewDocumentWizardPage_name);
        // Every edit re-reads the field and revalidates, so the page's completion state follows
        // the typing.
        fileNameText.addModifyListener( 
            new ModifyListener() {

                public void modifyText(ModifyEvent e) {
                    fileName = fileNameText.getResourceValue();
                    setPageComplete(validatePage());
                }
                
                
            }
        );
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 2;
        gridData.grabExcessHorizontalSpace = true;
        fileNameText.setLayoutData(gridData);

        // Without the location group, validateProject and validateFolder return true early, so the
        // choosers they would read are never touched.
        if (needsLocationGroup()) {
            Group locationGroup = new Group(composite, SWT.NONE);
            locationGroup.setLayout(new GridLayout(2, false));
            gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
            gridData.horizontalSpan = 2;
            // The indent is the pixel width of the name label text, taken from getGroupIndent.
            gridData.horizontalIndent = getGroupIndent();
            locationGroup.setLayoutData(gridData);
    
            locationGroup
                    .setText(RDMUIMessages.NewDocumentWizardPage_Location);
    
            // One shared label width for project, folder and tags, so their input fields line up.
            int firstColumnWidth = getColumnWidth();
    
    
            //---- project chooser ----//
            projectChooser = new ProjectChooser(locationGroup, SWT.None,
                    firstColumnWidth, project, enableProjectSelection);
            gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
            gridData.horizontalSpan = 2;
            projectChooser.setLayoutData(gridData);
            // Re-applies a name given through setDefaultResourceName; this fires the name
            // listener, which re-reads fileName and revalidates.
            if (fileName != null)
                fileNameText.setResourceValue(fileName);
            projectChooser.setRepository(repository);
            projectChooser.setFilterByPermission(true);
    
            //---- folder chooser ----//
            folderChooser = new FolderChooser(locationGroup, SWT.None,
                    firstColumnWidth, "", false);//$NON-NLS-1$
            gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
            gridData.horizontalSpan = 2;
            folderChooser.setLayoutData(gridData);
            folderChooser.setRepository(repository);
            

            // Folder browsing is scoped to a project only when one is already selected.
            if (projectChooser.getProject() != null) {
                folderChooser.setProjectName(projectChooser.getProject()
                        .getName());
            }
    
            // An empty folder value is replaced by the no-folder label before the folder is stored
            // on the page and the wizard and the page is revalidated.
            folderChooser.addModifyListener(new ModifyListener() {
    
                public void modifyText(ModifyEvent e) {
                    if (folderChooser.getResourceValue() == null
                            || folderChooser.getResourceValue().length() <= 0)
                        folderChooser
                                .setResourceValue(RDMUIMessages.FolderChooser_no_folder_label);
    
                    setDefaultFolder(folderChooser.getFolder());
                    setPageComplete(validatePage());
                }
            });
            // With no default folder the field shows the root label; validateFolder only checks
            // for a non-empty value, so this label passes.
            if (folder == null) {
                String defaultFolder = RDMUIMessages.NewDocumentWizardPage_root;
                folderChooser.setResourceValue(defaultFolder);
            } else
                folderChooser.setFolder(folder);
    
            //---- tag chooser ----//
            if (needsTags()) {
                tagChooser = new TagChooser(locationGroup, SWT.None,
                    firstColumnWidth, projectChooser.getProject());
                gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
                gridData.horizontalSpan = 2;
                tagChooser.setLayoutData(gridData);
                tagChooser.setRepository(repository);
                tagChooser.setTags(tags);
                if (projectChooser.getProject() != null) {
                    tagChooser.setProject(projectChooser.getProject());
                }
                // Tags are stored and forwarded but never validated, so this listener does not
                // rerun validatePage.
                tagChooser.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        setDefaultTags(tagChooser.getTags());
                    }
                });
            }
        }
        if (showTemplateField) {

            //---- template chooser ----//
            Group templateGroup = new Group(composite, SWT.NONE);
            templateGroup.setLayout(new GridLayout(2, false));
            gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
            gridData.horizontalSpan = 2;
            gridData.horizontalIndent = getGroupIndent();
            templateGroup.setLayoutData(gridData);
            templateGroup.setText(RDMUIMessages.NewDocumentWizardPage_Template);

            // A GC holds a native resource, so it is disposed as soon as the label text has been
            // measured.
            GC gc = new GC(getShell());
            gc.setFont(JFaceResources.getDialogFont());
            int fieldWidth = gc
                    .textExtent(RDMUIMessages.TemplateChooser_Initial_Artifact_Content).x;
            gc.dispose();

            templateChooser = new TemplateChooser(templateGroup, SWT.None,
                    fieldWidth, projectChooser.getProject());
            gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
            gridData.horizontalSpan = 2;
            templateChooser.setLayoutData(gridData);
            templateChooser.setRepository(repository);
            templateChooser.setContentType(getContentType());

            if (projectChooser.getProject() != null)
                templateChooser.setProject(projectChooser.getProject());

            
            
            // Switching from no template to a template calls enableSnapshotChooser(false, value)
            // and sets usingTemplate. Going back to the no-template label calls
            // enableSnapshotChooser(true, null) and clears it. Picking a second template while one
            // is already chosen makes no further call.
            templateChooser.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    setPageComplete(validatePage());

                    if (templateChooser.getResourceValue().equals(
                            RDMUIMessages.TemplateChooser_No_Template_Selected)) {

                        // enable snapshot selection if a template has been
                        // previously selected
                        if (usingTemplate) {
                            enableSnapshotChooser(true, null);
                            usingTemplate = false;
                        }
                    } else {
                        if (!usingTemplate) {
                            enableSnapshotChooser(false, templateChooser.getResourceValue());
                            usingTemplate = true;
                        }
                    }
                }
            });
        }
        // A project change is pushed to the page and the wizard, then to the folder chooser
        // (repository, project name, folder check), the tag and template choosers, and the
        // snapshot hook. setDefaultProject ignores a project without save permission, so the
        // page's project and repository can then stay at their earlier values.
        if (needsLocationGroup()) {
            projectChooser.addModifyListener(new ModifyListener() {
    
                public void modifyText(ModifyEvent e) {
                    setDefaultProject(projectChooser.getProject());
        
                    // set the repository on folder chooser
                    folderChooser.setRepository(projectChooser.getProject().getRepository());
        
                    // set the project name on folder chooser...so that we can open
                    // folder chooser with the root folder of the project
                    folderChooser.setProjectName(projectChooser.getProject().getName());
                    folderChooser.validateFolder();
        
                    if (needsTags())
                        tagChooser.setProject(projectChooser.getProject());
        
                    if (templateChooser!=null)
                        templateChooser.setProject(projectChooser.getProject());
        
                    // The snapshot chooser is enabled exactly when a project is selected.
                    enableSnapshotChooser(projectChooser.getProject() != null, null);
                    setPageComplete(validatePage());
                }
            });
        }
        // Sets the initial completion state from the defaults; with no name yet the page starts
        // incomplete and shows no error.
        setPageComplete(validatePage());
        setControl(composite);
        
    }
    /**
     * @return - the indent for the group controls on the wizard page.
     */
    protected int getGroupIndent() {
        // Measured once and cached, so each group shares the same indent without a new GC on every
        // call.
        if (groupIndent == -1){
            GC gc = new GC(getShell());
            gc.setFont(JFaceResources.getDialogFont());
            groupIndent = gc.textExtent(RDMUIMessages.NewDocumentWizardPage_name).x;
            gc.dispose();
        }
        return groupIndent;
    }
    
    
    /**
     * Recomputed on each call, and the widest label wins.
     */
    protected int getColumnWidth() {
        GC gc = new GC(getShell());
        gc.setFont(JFaceResources.getDialogFont());
        int projectLabelWidth = gc
                .textExtent(RDMUIMessages.ProjectChooser_project).x;
        int folderLabelWidth = gc.textExtent(RDMUIMessages.FolderChooser_folder).x;
        int tagsLabelWidth = gc.textExtent(RDMUIMessages.TagChooser_tags).x;
        gc.dispose();

        // For example, label widths of 48, 40 and 36 pixels give a first column of 48.
        int firstColumnWidth = Math.max(projectLabelWidth, folderLabelWidth);
        firstColumnWidth = Math.max(firstColumnWidth, tagsLabelWidth);
        return firstColumnWidth;
    }

    private void setFocus() {
        // With no name yet the name field gets focus.
        if (fileName == null || fileName.trim().length() == 0) {
            fileNameText.setFocus();
        } else {
            if (projectChooser !=null){
                projectChooser.getProject();
            }
        }

    }

    /**
     * provides the content type of any resources created through this page.
     * @return the content type
     */
    protected abstract String getContentType();
    
    public String getResourceName() {
        return fileName;
    }

    public Repository getSelectedRepository() {
        return repository;
    }

    public String getSelectedProjectName() {
        return projectChooser.getProject().getName();
    }

    public Project getProject() {
        return project;
    }

    /**
     * Null when the template group was not shown.
     */
    public URL getTemplateURL() {
        if (templateChooser!=null){
            return templateChooser.getTemplateURL();
        }
        return null;
    }

    public void setDefaultResourceName(String resourceName) {
        fileName = resourceName;
    }

    /**
     * Sets the default project selection
     * @param project the project
     */
    public void setDefaultProject(Project project) {
        // Also forwards the project to the wizard.
        setDefaultProject(project, true);
    }

    /**
     * Sets the default project selection
     * @param project the project
     * @param setInWizard if true it also sets the default in the wizard
     */
    protected void setDefaultProject(Project project, boolean setInWizard) {
        // Only a non-null project with the save permission is accepted; any other value is
        // silently ignored. The repository always comes from the accepted project, so the two stay
        // consistent.
        if (project != null
                && project.getPermission("com.ibm.rrs.saveResource").getIsAllowed()) {//$NON-NLS-1$
            this.project = project;
            if (setInWizard) {
                ((NewDocumentWizard) this.getWizard())
                        .setDefaultProject(project);
            }
            this.repository = project.getRepository();
        }
    }

    public void setDefaultFolder(FolderTag folder) {
        // Casts the wizard, so the page must belong to a NewDocumentWizard.
        this.folder = folder;
        ((NewDocumentWizard) this.getWizard()).setDefaultFolder(folder);
    }

    public void setDefaultTags(List<Tag> tags) {
        this.tags = tags;
        ((NewDocumentWizard) this.getWizard()).setDefaultTags(tags);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVisible(boolean visible) {
        // Focus is chosen after the page becomes visible, so it lands on the control the user
        // needs next.
        super.setVisible(visible);
        if (visible) {
            setFocus();
        }
    }

    /**
     * Has an effect only before createControl runs.
     */
    public void setShowTemplateField(boolean show) {
        this.showTemplateField = show;
    }

    public boolean isShowTemplateField() {
        return this.showTemplateField;
    }

    /**
     * Has an effect only before createControl runs.
     */
    public void setProjectSelectionEnablement(boolean enable) {
        this.enableProjectSelection = enable;
    }

    public boolean isProjectSelectable() {
        return this.enableProjectSelection;
    }

    protected boolean validateFileName(String fileName) {

        // A blank name fails without an error message, so an untouched page shows no error. A
        // non-blank name that ResourceUtil rejects sets the invalid-name error.
        if (fileName == null || fileName.trim().length() == 0) {
            return false;
        } else if (!ResourceUtil.isValidResourceName(fileName)) {
            setErrorMessage(RDMUIMessages.NewDocumentWizardPage_invalid);
            return false;
        }
        return true;
    }

    protected boolean validateRepo(Repository repo) {
        if (repo == null) {
            return false;
        }

        return true;
    }

    /**
     * With no location group there is nothing to check. Otherwise a project must be selected in
     * the chooser.
     */
    protected boolean validateProject() {
        
        if (!needsLocationGroup()) {
            return true;
        }
        
        if (projectChooser == null || projectChooser.getProject() == null) {
            return false;
        }

        return true;
    }

    /**
     * Sets or clears the prompt to choose a folder on every call, then fails only when the folder
     * field is empty.
     */
    protected boolean validateFolder() {
        
        if (!needsLocationGroup()) {
            return true;
        }
        
        if (folderChooser != null && folderChooser.getResourceValue() != null
                && folderChooser.getResourceValue().length()>0){
            setMessage(null);
        } else {
            setMessage(RDMUIMessages.NewDocumentWizardPage_choose);
        }

        if (folderChooser == null
                || (folderChooser.getResourceValue() == null) || (folderChooser.getResourceValue().length() <= 0)) {
            return false;
        }

        return true;
    }

    /**
     * Checks run in the order name, repository, project, folder, and the first failure returns
     * with its own message left in place. Only a full pass clears both the error and the info
     * message.
     */
    protected boolean validatePage() {
        if (!validateFileName(fileName)) {
            return false;
        }

        if (!validateRepo(repository)) {
            return false;
        }

        if (!validateProject()) {
            return false;
        }

        if (!validateFolder()) {
            return false;
        }

        setErrorMessage(null);
        setMessage(null);
        return true;
    }

    protected boolean isTemplateSelected() {
        // A template counts as chosen only when the chooser resolves it to a URL.
        if (templateChooser!=null && templateChooser.getTemplateURL()!=null){
            return true;
        }
        return false;
    }
    
    /**
     * Rebinds the project chooser to a newly reported repository and ignores null.
     */
    public void repositoryChanged(RepositoryControlEvent rcEvent) {
        Repository repository = rcEvent.getRepository();

        if (repository != null) {
            projectChooser.setRepository(repository);
        }
    }

    /**
     * Initializes the wizard from the selection.
     * 
     * @param selection
     */
    public void init(IStructuredSelection selection) {
        
        
        // A null or empty selection leaves all defaults untouched.
        if (selection==null || selection.isEmpty()){
            return;
        }
        // The project is taken from the selection first. It goes through the permission check and
        // is forwarded to the wizard, so the page must already be attached to its wizard.
        setDefaultProject(DocumentUtil.getActiveProject(selection));
        if (needsLocationGroup()){
            setDefaultFolder(DocumentUtil.getActiveFolder(selection));
        }
    }
    
    @Override
    public boolean canFlipToNextPage() {
        // Choosing a template disables Next, even when the base class would allow it.
        if (super.canFlipToNextPage() && !isTemplateSelected()) {
            return true;
        }
        return false;
    }
    /**
     * Subclasses can suppress the display of the tags selector by overriding this method.
     * @return <code>true</code> by default
     */
    protected boolean needsTags() {
        return true;
    }
    
    
    /**
     * Subclasses can suppress the display of the location group (e.g. project, folder, tags).
     * @return - <code>true</code> by default; overriders should return <code>false</code> if the group is not necessary.
     */
    protected boolean needsLocationGroup() {
        return needsLocationGroup;
    }
    
    /**
     * Recomputed on each call from the same text that getGroupIndent measures.
     */
    protected int getNameLabelWidth(){
        GC gc = new GC(getShell());
        gc.setFont(JFaceResources.getDialogFont());
        int nameLabelWidth = gc.textExtent(RDMUIMessages.NewDocumentWizardPage_name).x;
        gc.dispose();
        return nameLabelWidth;
        
    }
    
    protected TemplateChooser getTemplateChooser(){
        return templateChooser;
    }
    
    /**
     * Hook with no behaviour here. It is called from the template and project listeners with the
     * new enablement and the chosen template value.
     */
    protected void enableSnapshotChooser(boolean enable, String templateResourceValue){
        //subclasses should override this method
    }

}
