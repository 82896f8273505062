/*
 * Collects the target repository, name and description for a new project, and writes them into the
 * options map it shares with the wizard. An optional init call takes a repository from the
 * workbench selection; createControl passes it to the RepositoryControl and then reads the active
 * repository back. Editing the name, changing the repository, or showing the page runs
 * validatePage. That call sets page completeness and, only when the name passes, stores three
 * option entries. The names of existing and archived projects are fetched once per selected
 * repository and cached for the duplicate check.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.repository.RepositoryControl;
import com.ibm.rdm.ui.repository.RepositoryControlEvent;
import com.ibm.rdm.ui.repository.RepositoryControlListener;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class OverviewPage extends WizardPage {

	RepositoryControl repoControl;
	Repository repo;
	Text projectNameText;
	Text projectDescText;
	/**
	 * Shared with the wizard and its other pages; this page only adds or overwrites entries and
	 * never removes them.
	 */
	Map<String, Object> options;
	/**
	 * Lazily loaded on the first name check and kept until another repository is selected.
	 */
	private List<String> projectNames;
	/**
	 * Loaded and reset together with projectNames; a name found in either list counts as taken.
	 */
	private List<String> archiveNames;

	/**
	 * Create the wizard page.
	 */
	public OverviewPage(Map<String,Object> options) {
		super("overview");
		this.options = options;
		
		setTitle(RDMUIMessages.OverviewPage_project);
		setMessage(RDMUIMessages.OverviewPage_create);
	}

	/**
	 * Create contents of the wizard page.
	 * 
	 * @param parent
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);

		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		repoControl = new RepositoryControl(container, SWT.NONE);
		repoControl.addRepositoryControlListener(new RepositoryControlListener() {

			public void repositoryChanged(RepositoryControlEvent rcEvent) {
				repositorySelected(rcEvent.getRepository());
			}
		});
		// init may already have set repo from the selection, so it is pushed into the control
		// first; repo is then reassigned from the control so both agree.
		if (repo != null) {
			repoControl.setSelectedRepository(repo);
		}
		repo = repoControl.getActiveRepository();
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false);
		gd.horizontalSpan = 2;
		repoControl.setLayoutData(gd);
		
		Label label = new Label(container, SWT.NONE);
		label.setText(RDMUIMessages.OverviewPage_name);
		// Gives both labels the widest of the name text, the description text and the repository
		// control's label, so the text fields line up with the repository control.
		int width = getColumnWidth();
		if (width > -1) {
		    gd = new GridData(GridData.BEGINNING);
		    gd.widthHint = width;
		    label.setLayoutData(gd);
		}

		projectNameText = new Text(container, SWT.BORDER);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false);
		projectNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Every keystroke revalidates, so completeness and the error message follow the
				// text as it is typed.
				setPageComplete(validatePage());
			}
		});
		projectNameText.setLayoutData(gd);

		Label description = new Label(container, SWT.NONE);
		description.setText(RDMUIMessages.OverviewPage_Description);
		if (width > -1) {
		    gd = new GridData(GridData.BEGINNING);
		    gd.widthHint = width;
		    description.setLayoutData(gd);
		}
		
		
		projectDescText = new Text(container, SWT.BORDER);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false);
		projectDescText.setLayoutData(gd);
		
		
		projectNameText.setFocus();
		setControl(container);
	}


	/**
	 * An empty or blank name (for example "   ", which trims to "") fails without setting an error
	 * message. A malformed name and a duplicate name each set their own message, and success
	 * clears it. The checks run in this order, so a malformed name never reaches the repository
	 * lookup.
	 */
	private boolean validateProjectName() {
		String projectName = projectNameText.getText().trim();
		if (projectName.length() == 0) {
			return false;
		}
		if (ResourceUtil.isValidResourceName(projectName) == false) {
			setErrorMessage(RDMUIMessages.OverviewPage_invalid);
			return false;
    	}
		if (isProjectExists(projectName)) {
			setErrorMessage(RDMUIMessages.OverviewPage_already_exists);
			return false;
		}
		setErrorMessage(null);
		return true;
	}

	/**
	 * The first call after a repository is chosen fetches both name lists from repo; later calls
	 * reuse them. Matching uses List.contains, so it is exact and case-sensitive: "plan" does not
	 * match an existing "Plan".
	 */
	private boolean isProjectExists(String projectName) {
		if (projectNames == null) {
			projectNames = ProjectUtil.getInstance().getProjects(repo);
			archiveNames = repo.getArchivedProjectNames();
		}
		if (projectNames.contains(projectName) || archiveNames.contains(projectName)) {
			return true;
		}
		return false;
	}
	
	
    private boolean validatePage() {
        // Options are written only after validation succeeds, so an invalid name never reaches the
        // shared map.
        boolean valid = validateProjectName();
    	if (valid) {
    		options.put("project.repository", repo); //$NON-NLS-1$
    		options.put("project.name",getProjectName());			 //$NON-NLS-1$
    		options.put("project.description",getProjectDescription());			 //$NON-NLS-1$
    	}
        return valid;
    }
    
    protected void repositorySelected(Repository repo){
    	// Clearing the caches forces the next duplicate check to fetch names from the newly
    	// selected repository. With no repository, the name field is disabled and completeness is
    	// left unchanged.
    	this.repo = repo;
    	projectNames = null;
    	archiveNames = null;
        projectNameText.setEnabled(repo != null);
        if (repo != null) {
            setPageComplete(validatePage());
        }
    }
    
    String getProjectName(){
    	return projectNameText.getText().trim();
    }
    
    String getProjectDescription(){
    	// Before createControl has run the field is null, and an empty description is returned.
    	if (projectDescText!=null)
    		return projectDescText.getText().trim();
    	return ""; //$NON-NLS-1$
    }
    
    public Repository getRepository(){
    	return repo;
    }
    
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // Revalidates each time the page is shown, which also refreshes the option entries
            // with the current field values.
            setPageComplete(validatePage());
            projectNameText.setFocus(); 
        }
    }

    /**
     * Must run before createControl for the selection to preselect a repository. It accepts a
     * Repository directly or anything that adapts to one; other elements leave repo as it was.
     */
    public void init(IStructuredSelection selection) {
    	if (selection != null) {
    		Object element = selection.getFirstElement();
    		if (element instanceof Repository) {
    			this.repo = (Repository) element;
    		}else if (element instanceof IAdaptable) {
    			this.repo = ((IAdaptable)element).getAdapter(Repository.class);
    		}
    	}
    }
    
	protected int getColumnWidth() {
		// Text is measured with the dialog font used by the labels. For example, a name width of
		// 40, a description width of 70 and a repository label width of 90 give 90. The GC is
		// disposed once the measurements are taken.
		GC gc = new GC(getShell());
		gc.setFont(JFaceResources.getDialogFont());
		int nameWidth = gc.textExtent(RDMUIMessages.OverviewPage_name).x;
		int descWidth = gc.textExtent(RDMUIMessages.OverviewPage_Description).x;
		int repoWidth = repoControl.getLabelWidth();
		gc.dispose();
		int firstColumnWidth = Math.max(nameWidth, descWidth);
		firstColumnWidth = Math.max(repoWidth,firstColumnWidth);
		return firstColumnWidth;
	}
}
