/*
 * Wizard page that gathers the file, target folder, project and repository for an upload and hands
 * both the input widgets and the upload itself to an UploadPanel. The constructor and init work
 * out a starting folder, project and repository, which createUploadPanel pushes into the panel
 * when createControl runs. After that, the getters read from the panel rather than from the
 * fields. The page listens to the panel so that its completion state follows the panel's, and on
 * dispose it passes the panel's created URL to the owning UploadWizard. Values given through init
 * or the setters reach the panel only if set before createControl, and the getters, uploadFile and
 * dispose all need the panel to exist.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dialogs.RepositoryDialogChecker;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;
import com.ibm.rdm.ui.widget.UploadPanel;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class UploadPage extends WizardPage implements PanelChangeListener {

	protected String filePath;
	protected FolderTag folder;
	protected UploadPanel uploadPanel;
	protected Repository repository;
	protected Project project;

	public UploadPage() {
		// Starts with an empty file path and no folder, so init decides the folder from the
		// selection.
		this(new String(), null);
	}

	public UploadPage(String defaultFilePath) {
		this(defaultFilePath, null);
	}

	public UploadPage(String defaultFilePath, FolderTag defaultFolder) {
		super("UploadRDMFile");
		setTitle(RDMUIMessages.UploadWizard_Title);
		setDescription(RDMUIMessages.UploadWizard_Description);
		setPageComplete(false);
		this.filePath = defaultFilePath;
		this.folder = defaultFolder;
		// A given folder fixes the repository and project at once, and init then keeps that folder
		// instead of taking one from the selection.
		if (folder != null) {
			repository = folder.getRepository();
			project = Factory.createProject(repository, folder.getProjectName());
		}
	}

	/**
	 * A folder from the constructor is kept; otherwise the active folder is taken from the
	 * selection, and the active project is used only if no folder is found. A found folder sets
	 * the repository by looking up its URL and rebuilds the project. A non-null project then
	 * supplies the final repository. If neither a folder nor a project is found, the fields keep
	 * their earlier values.
	 */
	public void init(IStructuredSelection selection) {
		if (folder == null) {
			folder = DocumentUtil.getActiveFolder(selection);
		}
		if (folder == null) {
			project = DocumentUtil.getActiveProject(selection);
		}
		if (folder != null) {
			repository = RepositoryList.getInstance().findRepositoryForResource(folder.getURL());
			project = Factory.createProject(repository, folder.getProjectName());
		}
		if(project!= null) {
			repository = project.getRepository();
		}
	}

	/**
	 * The error message is cleared only on completion, so an existing error stays visible while
	 * the panel is incomplete.
	 */
	public void panelChanged(PanelChangeEvent e) {
		if (e.isComplete()) {
			setErrorMessage(null);
		}
		setPageComplete(e.isComplete());
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		container.setLayout(new GridLayout());

		createUploadPanel(container);
		setControl(container);

		// Runs after setControl, so the page's shell and controls already exist when the
		// repository dialog appears.
		RepositoryDialogChecker.showRepositoryDialog(getShell());
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(container, RDMUIPlugin.UPLOAD_TO_SERVER_CSH);
	}

	/**
	 * The listener is registered before the folder, path, repository and project are pushed into
	 * the panel, in that order.
	 */
	protected void createUploadPanel(Composite container) {
		uploadPanel = new UploadPanel(container);
		uploadPanel.addPanelListener(this);
		uploadPanel.setFolder(folder);
		uploadPanel.setFilePath(filePath);
		uploadPanel.setRepository(this.repository);
		uploadPanel.setProject(this.project);
	}

	/**
	 * The created URL is read from the panel before the listener is removed and the page is
	 * disposed.
	 */
	public void dispose() {
		setCreatedUrl(uploadPanel.getCreatedUrl());
		uploadPanel.removePanelListener(this);
		super.dispose();
	}

	public String getResourceName() {
		return uploadPanel.getResourceName();
	}

	public String getResourcePath() {
		return uploadPanel.getFilePath();
	}

	public String getMimeType() {
		return uploadPanel.getMimeType();
	}

	/**
	 * Reads the panel, not the field set by setRepository, so the two can differ.
	 */
	public Repository getRepository() {
		return uploadPanel.getRepository();
	}

	public String getFolderPath() {
		return uploadPanel.getFolderPath();
	}

	/**
	 * Reaches the panel only if called before createControl.
	 */
	public void setRepository(Repository rep) {
		repository = rep;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Project getProject() {
		return uploadPanel.getProject();
	}
	
	public FolderTag getFolder() {
		return uploadPanel.getFolder();
	}

	/**
	 * The cast requires the owning wizard to be an UploadWizard.
	 */
	public void setCreatedUrl(URL url) {
		((UploadWizard) getWizard()).setCreatedUrl(url);

	}

	/**
	 * Collects the panel's current values and maps its MIME type name through MimeTypeRegistry to
	 * the registered type string. A cancel or an interrupt returns false; an
	 * InvocationTargetException is rethrown for the wizard to report.
	 */
	public boolean uploadFile() throws InvocationTargetException {

		try {
			final Project p = uploadPanel.getProject();
			final FolderTag f = uploadPanel.getFolder();
			final String path = uploadPanel.getFilePath();
			final String name = uploadPanel.getResourceName();
			final String fileType = MimeTypeRegistry.findMimeTypeForName(
					uploadPanel.getMimeType()).getMimeType();
			return uploadPanel.uploadFile(p, f, path, name, fileType);
		}
		catch (OperationCanceledException e1) {
			return false;
		} catch (InvocationTargetException e1) {
			throw e1;
		} catch (InterruptedException e1) {
			return false;
		}
	}

	/**
	 * Passes no resource name, and the panel takes the folder before the path, unlike this
	 * method's parameter order.
	 */
	public boolean uploadFile(final Project p, final String path, final FolderTag f, final String fileType) 
			throws InvocationTargetException {

		try {
			return uploadPanel.uploadFile(p, f, path, fileType);
		}
		catch (OperationCanceledException e1) {
			return false;
		} catch (InvocationTargetException e1) {
			throw e1;
		} catch (InterruptedException e1) {
			return false;
		}
	}
}
