/*
 * Hosts an UploadArchivePanel, where the user picks an archive path, repository, project and
 * destination folder. init derives a project, and from it the repository, from the workbench
 * selection. createControl builds the panel, seeds it with these values, and restores the path and
 * mode saved in dialog settings. The page then mirrors the panel's change events as page
 * completeness and error text. Because the getters and uploadFile delegate to the panel, they need
 * createControl to have run first; saveUploadArchivePanelSettings writes values back for the next
 * invocation.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dialogs.RepositoryDialogChecker;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;
import com.ibm.rdm.ui.widget.UploadArchivePanel;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class UploadArchivePage extends WizardPage implements PanelChangeListener {
    /**
     * Set only by init, to seed the panel; afterwards the panel's own repository, project and
     * folder are what the getters return.
     */
    private Repository repository;


    private UploadArchivePanel uploadArchivePanel;

    private Project project;

    private FolderTag folder;

    /**
     *         Constructor
     */
    protected UploadArchivePage(String pageName) {
        super(pageName);
        setTitle(RDMUIMessages.UploadWizardArchivePage_Title);
        setDescription(RDMUIMessages.UploadWizardArchivePage_Title);
    }

    public void init(IStructuredSelection selection){
    	RepositoryDialogChecker.showRepositoryDialog(getShell());
    	//Set project and folder if they are selected
		project = DocumentUtil.getActiveProject(selection);
		folder = DocumentUtil.getActiveFolder(selection);
		
		// When only a folder is selected, a project is built from the folder's repository and
		// project name, so the panel still gets a target project.
		if (project == null && folder != null){
			project = Factory.createProject(folder.getRepository(),folder.getProjectName());
			repository = project.getRepository();
		}
		
		if (project !=null)
			repository = project.getRepository();
    }
    
    /*
     * (Non Java doc)
     * 
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        Composite panel = new Composite(parent, SWT.LEFT);
        GridLayout layout = new GridLayout();
        panel.setLayout(layout);
        GridData controlData = new GridData(SWT.FILL, SWT.FILL, true, false);
        panel.setLayoutData(controlData);

        createUploadArchivePanel(panel);

        setControl(panel);
        // Attaches the upload context help to the parent composite.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, RDMUIPlugin.UPLOAD_TO_SERVER_CSH);
    }

	protected void createUploadArchivePanel(Composite parent) {
		uploadArchivePanel = new UploadArchivePanel(parent);
		uploadArchivePanel.addPanelListener(this);    
		uploadArchivePanel.setRepository(repository);
		uploadArchivePanel.setProject(project);
		uploadArchivePanel.setFolder(folder);
		initializeUploadArchivePanel();
	}
	
	
	
	/*
	 * (Non Java doc)
	 * @see com.ibm.rdm.ui.widget.PanelChangeListener#panelChanged(com.ibm.rdm.ui.widget.PanelChangeEvent)
	 */
	public void panelChanged(PanelChangeEvent event) {
		// The page is complete exactly when the panel reports complete. An error appears only when
		// the panel is incomplete, a project is set and a path has been typed. The message text
		// depends on archive-location mode; in every other case the message is cleared, so an
		// empty path shows no error.
		setPageComplete(event.isComplete());

		String archivePath = getArchivePath();
		if (event.isComplete() == false && getProject() != null && archivePath != null && archivePath.length() > 0) {
			if(isArchiveLocation())
				setErrorMessage(RDMUIMessages.UploadWizardArchivePage_ERROR_Archive_Location_Invalid);
			else
				setErrorMessage(RDMUIMessages.UploadWizardArchivePage_ERROR_Archive_File_Invalid);
				
		}
		else {
			setErrorMessage(null);
		}

	}

	public String getArchivePath() {
		return uploadArchivePanel.getFilePath();    }

	public String getDestinationPath() {
		return uploadArchivePanel.getFolderPath();
	}
	
    public FolderTag getDestinationFolder() {
        return uploadArchivePanel.getFolder();
    }
    
	public Repository getRepository(){
		return uploadArchivePanel.getRepository();
	}
	

	public boolean isArchiveLocation(){
		return uploadArchivePanel.isArchiveLocation();
	}
	
	public URL getLastCreatedURL(){
		return uploadArchivePanel.getCreatedUrl();
	}
	
	
	
	/**
	 * The project comes from the panel rather than the field set by init. Cancellation and
	 * interruption return false, while an InvocationTargetException is passed on to the caller.
	 */
	public boolean uploadFile(String filePath, boolean override, FolderTag folderTag, String mimeType) throws InvocationTargetException {
		try {
			Project project = uploadArchivePanel.getProject();

			return uploadArchivePanel.uploadFile(project, folderTag, filePath, mimeType);
		} catch (OperationCanceledException e) {
			return false;
		} catch (InvocationTargetException e) {
			//is there any other way to show the error instead of throwing the exception to the wizard?
			throw e;
		} catch (InterruptedException e) {
			return false;
		}
	}
		
	/**
	 * Get the settings from the panel in the last invocation.
	 */
	protected void initializeUploadArchivePanel() {
		IDialogSettings dialogSettings = getDialogSettings();
		// Without settings the panel keeps its defaults.
		if (dialogSettings != null) {
			boolean savedShouldArchive = dialogSettings.getBoolean("UPLOAD_PAGE_SHOULD_ARCHIVE_DIALOG_SETTING_ID"); 
			uploadArchivePanel.setLocation(savedShouldArchive);
				
			String savedFileLocation = dialogSettings.get("UPLOAD_PAGE_FILE_LOCATION_DIALOG_SETTING_ID");
			if (savedFileLocation != null) {
				String suffix = ".rrc";
				// In archive mode the saved path gets the ".rrc" suffix if it lacks it. For
				// example, "C:/out/plan" becomes "C:/out/plan.rrc"; a path that already ends with
				// ".rrc", or any path outside archive mode, is left unchanged.
				if (savedShouldArchive && !savedFileLocation.endsWith(suffix)) {
					savedFileLocation += suffix;
				}
				uploadArchivePanel.setSourcePath(savedFileLocation );
			}
		}
	}	

	/**
	 * Store the current panel settings.	
	 */
	public void saveUploadArchivePanelSettings() {
		// Relies on the wizard having given this page a settings section; the keys match those
		// read in initializeUploadArchivePanel.
		IDialogSettings dialogSettings = getDialogSettings();
		dialogSettings.put("UPLOAD_PAGE_FILE_LOCATION_DIALOG_SETTING_ID", uploadArchivePanel.getFilePath());
		dialogSettings.put("UPLOAD_PAGE_SHOULD_ARCHIVE_DIALOG_SETTING_ID", !uploadArchivePanel.isArchiveLocation());
	}

	public Project getProject() {
		return uploadArchivePanel.getProject();
	}
}
