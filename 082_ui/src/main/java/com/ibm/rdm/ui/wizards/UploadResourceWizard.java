/*
 * Outer upload wizard that hosts UploadResourcePage, where the user chooses between a file upload
 * and an archive upload. init stores the workbench selection, which the page's wizard nodes pass
 * to the nested wizard they create, and shows the repository dialog. A blank page follows the
 * chooser, so the wizard has more than one page and JFace shows Back and Next buttons. canFinish
 * and performFinish both return false, so this wizard never finishes itself and the upload happens
 * in the chosen nested wizard.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dialogs.RepositoryDialogChecker;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

public class UploadResourceWizard extends Wizard implements IWorkbenchWizard {

	protected IStructuredSelection selection;
	protected UploadResourcePage uploadResourcePage;
	protected String defaultFilePath = null;
	private URL url;

	public UploadResourceWizard() {
		super();
		setWindowTitle(RDMUIMessages.UploadWizard_Title);
		// Asks JFace to give the wizard dialog a progress monitor area.
		setNeedsProgressMonitor(true);
		setDefaultPageImageDescriptor(getImageDescriptor());
	}

	public void init(IWorkbench workbench,
			IStructuredSelection currentSelection) {
		this.selection = currentSelection;
		// The repository dialog appears when the wizard is initialised, before any page is shown.
		RepositoryDialogChecker.showRepositoryDialog(getShell());
	}

	/**
	 * Help is attached only after the pages are created, and only if a shell exists.
	 */
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		if (getShell() != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(getShell(), RDMUIPlugin.UPLOAD_TO_SERVER_CSH);
		}
	}

	public void addPages() {
		uploadResourcePage = new UploadResourcePage();
		addPage(uploadResourcePage);

		/*
		 * add an empty placeholder page after the selection page
		 */
		addPage(new WizardPage(new String()) {
			public void createControl(Composite parent) {
				Composite container = new Composite(parent, SWT.NONE);
				setControl(container);
			}
		});

	}

	/**
	 * Keeps Finish disabled, so the user must go on to a nested wizard.
	 */
	public boolean canFinish() {
		return false;
	}

	private boolean showErrorDialog(String text) {
		MessageBox dlg = new MessageBox(getShell(), SWT.ICON_QUESTION
				| SWT.YES | SWT.NO);
		dlg.setMessage(text);
		dlg.setText(RDMUIMessages.UploadResourceWizard_error);
		int ret = dlg.open();
		return ret == SWT.NO;
	}

	/**
	 * Looks up the banner image in this plugin's bundle and falls back to JFace's missing-image
	 * descriptor if the file is not found.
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
	 * This method returns the URL held by this wizard.
	 * 
	 * @return the <em>url</em> of this wizard
	 */
	public URL getURL() {
		return this.url;
	}

	public IStructuredSelection getSelection() {
		return selection;
	}

	public boolean performFinish() {
		return false;
	}
}
