/*
 * Single-file upload wizard built around one UploadPage. A file path and folder preset through the
 * setters before addPages become the page's defaults, and the page then receives the workbench
 * selection. On finish it checks the target project's save permission, runs the page's upload, and
 * turns an InvocationTargetException into a message box whose answer decides whether the wizard
 * closes. The page passes the created resource URL back through setCreatedUrl when it is disposed,
 * and getURL returns it afterwards.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.upload.UploadHelper;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

public class UploadWizard extends Wizard implements IWorkbenchWizard {

	protected IStructuredSelection selection;
	protected UploadPage updatepage;
	protected String defaultFilePath = null;
	protected FolderTag defaultFolder;
	protected Repository defaultRepository;
	protected URL createdUrl;
	
	public static final String UPLOAD_WIZARD_DIALOG_SETTINGS_SECTION = "com.ibm.rdm.ui.wizards.UploadWizard";
	public static final String UPLOAD_PAGE_FILE_LOCATION_DIALOG_SETTING_ID = "UPLOAD_PAGE_FILE_LOCATION_DIALOG_SETTING_ID";
	public static final String UPLOAD_PAGE_SHOULD_ARCHIVE_DIALOG_SETTING_ID = "UPLOAD_PAGE_SHOULD_ARCHIVE_DIALOG_SETTING_ID";

	public UploadWizard() {
		super();
		setWindowTitle(RDMUIMessages.UploadWizard_Title);
		setNeedsProgressMonitor(true);
		setDefaultPageImageDescriptor(getImageDescriptor());
	}

	public void init(IWorkbench workbench,
			IStructuredSelection currentSelection) {
		this.selection = currentSelection;
	}

	public void addPages() {
		updatepage = createUploadPage();
		// init runs after construction, so a preset folder wins over the folder found in the
		// selection.
		updatepage.init(selection);
		addPage(updatepage);
	}
	
	/**
	 * Subclasses can override this to supply a different page, which then receives the same init
	 * and addPage calls.
	 */
	protected UploadPage createUploadPage() {
		return new UploadPage(defaultFilePath, defaultFolder);
	}

	public boolean performFinish() {
		boolean finish = true;
		// Builds a new Project from the page's repository and project name, so the page's panel
		// must report a project here.
		Project project = Factory.createProject(updatepage.getRepository(), updatepage.getProject().getName());
		//user must be allowed to upload file in the selected project
		UserOperationsUtil.Permission p =
				project.getPermission("com.ibm.rrs.saveResource");
		// Without save permission, an error is shown and returning false keeps the wizard open.
		if ( ! p.getIsAllowed()) {
			MessageDialog.openError(getShell(), RDMUIMessages.NewDocumentWizard_not_allowed, RDMUIMessages.NewDocumentWizard_no_perms);
			return false;
		}
				
		try {
			// A cancelled or interrupted upload gives false, which also keeps the wizard open.
			finish = updatepage.uploadFile();
		} catch (InvocationTargetException e) {
			// If the upload is too big, the message has no try-again text and a plain OK box is
			// shown, which returns true so the wizard closes. Any other failure asks yes or no: No
			// returns true and closes the wizard, while Yes returns false and leaves it open for
			// another attempt.
			boolean fileTooBig = e.getTargetException() instanceof UploadHelper.FileTooBigException;
			finish = showErrorDialog(
					RDMUIMessages.UploadWizard_resource_not_uploaded +
					RDMUIMessages.UploadWizard_error +
					e.getTargetException().getMessage() +
					(fileTooBig ? "" : RDMUIMessages.UploadWizard_try_again), !fileTooBig);
		}
		return finish;
	}

	private boolean showErrorDialog(String text, boolean rePrompt) {
		/*
		 * a reprompt asks the user yes/no, otherwise only an error is shown
		 */
		int type = rePrompt ? SWT.ICON_QUESTION | SWT.YES | SWT.NO : SWT.ICON_ERROR | SWT.OK;

		MessageBox dlg = new MessageBox(getShell(), type);
		dlg.setMessage(text);
		dlg.setText(RDMUIMessages.UploadWizard_upload_error);
		int ret = dlg.open();
		// Without a re-prompt, the answer is ignored and the wizard closes.
		if (!rePrompt) {
			return true;
		}
		// Maps No to true (close) and Yes to false (stay open).
		return ret == SWT.NO ? true : false;
	}

	/**
	 * Same bundle lookup as the chooser wizard, falling back to the missing-image descriptor.
	 */
	private ImageDescriptor getImageDescriptor() {
		ImageDescriptor imageDescriptor = null;
		URL location = FileLocator.find(RDMUIPlugin.getDefault().getBundle(),
				new Path("icons/full/wizban/upload_wiz.gif"), null); //$NON-NLS-1$
		if (location != null) {
			imageDescriptor = ImageDescriptor.createFromURL(location);
		} else {
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}
		return imageDescriptor;
	}

	/**
	 * This takes the location of a file that will be the default upload file
	 * when the upload wizard opens
	 * 
	 * @param filePath
	 *            a String that represents the location of a file to be uploaded
	 */
	public void setFile(String filePath) {
		this.defaultFilePath = filePath;
	}
	
	/**
	 * This takes the repository that we want to upload files to
	 * when the upload wizard opens
	 * 
	 * @param repository
	 *            the default Repository of files to be uploaded
	 */
	public void setRepository(Repository repository) {
		defaultRepository = repository;
	}
	
	public void setFolder(FolderTag folder) {
		defaultFolder = folder;
	}
	
	/**
	 * Called by UploadPage.dispose with the panel's created URL.
	 */
	public void setCreatedUrl(URL url){
		createdUrl = url;		
	}
	
	public URL getURL() {
		return createdUrl;
	}
	
	/**
	 * Help is attached to the shell only after the pages exist, and only if a shell is present.
	 */
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		if (getShell() != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(getShell(), RDMUIPlugin.UPLOAD_TO_SERVER_CSH);
		}
	}

}
