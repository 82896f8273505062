/*
 * Single-page wizard that uploads an archive file into a project folder in the repository. The
 * constructor prepares the progress monitor, the banner image and a persistent dialog-settings
 * section. init stores the workbench selection, which addPages then hands to the page.
 * performFinish clears the repository's caching scheme and queues resource change events. It then
 * runs UploadHelper in a forked, cancellable operation and shows the collected result lines in a
 * dialog. Finally it restores the scheme and releases the queued events, whether the upload
 * succeeds, fails or is interrupted.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.cache.CachingScheme;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dialogs.RepositoryDialogChecker;
import com.ibm.rdm.ui.upload.UploadHelper;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;

public class UploadArchiveWizard extends Wizard {
    /**
	 * Construtor
	 */
	public UploadArchiveWizard() {
	    setWindowTitle(RDMUIMessages.UploadWizard_Title);
	    // Required so that getContainer().run below can show a progress bar inside the wizard.
	    setNeedsProgressMonitor(true);
		setDefaultPageImageDescriptor(getImageDescriptor());
		// Done in the constructor so the section already exists when the page reads and writes
		// settings.
		initDialogSettings();
	}

	/**
	 * Set by init and passed to the page in addPages.
	 */
	protected IStructuredSelection selection;
	
	UploadArchivePage uploadArchivePage;
	
	/*
	 * (Non Java doc)
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	public void addPages() {
		uploadArchivePage = new UploadArchivePage(RDMUIMessages.UploadArchiveWizard_Upldate_Archive_Page);
		uploadArchivePage.init(selection);
		addPage(uploadArchivePage);
	}

	
    private ImageDescriptor getImageDescriptor(){
        ImageDescriptor imageDescriptor = null; 
        
        URL url = FileLocator.find(RDMUIPlugin.getDefault().getBundle(), new Path("icons/full/wizban/upload_wiz.gif"),null); //$NON-NLS-1$
        // Falls back to the missing-image descriptor, so the banner is never given null.
        if (url != null)
        	imageDescriptor = ImageDescriptor.createFromURL(url);
        else
        	imageDescriptor = ImageDescriptor.getMissingImageDescriptor();

        return imageDescriptor;
    }	
	/**
	 * We will accept the selection in the workbench to see if
	 * we can initialize from it.
	 * 
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
	 *      IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
		RepositoryDialogChecker.showRepositoryDialog(getShell());
	}
	
	/**
	 * Initializes this dialog settings and retrieve dialog settings from last invocation.
	 */
	private void initDialogSettings() {
		IDialogSettings dialogSettings = RDMUIPlugin.getDefault().getDialogSettings();
		// The same named section is reused across invocations, which lets the page restore its
		// last path; it is created on first use.
		IDialogSettings section =
		    dialogSettings.getSection("com.ibm.rdm.ui.wizards.UploadWizard"); //$NON-NLS-1$
		if (section == null) {
			section = dialogSettings.addNewSection("com.ibm.rdm.ui.wizards.UploadWizard"); //$NON-NLS-1$
		}
		setDialogSettings(section);
	}	
	/*
	 * (Non Java doc)
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish() {
		Project targetProject = uploadArchivePage.getProject();
		// The scheme is captured before the try so the finally block can restore it even if the
		// upload fails.
		CachingScheme saveScheme = targetProject.getRepository().getCachingScheme();
		try {
			// Change events raised during the upload are held back and released together in the
			// finally block.
			ResourceChangeNotifier.getInstance().queueEvents();
			targetProject.getRepository().setCachingScheme(null);
			
			String archivePath = uploadArchivePage.getArchivePath();
			// Filled by uploadArchive and by the error branch below, then shown in the report
			// dialog.
			ArrayList<String> results = new ArrayList<String>();

			// The page returns a file-system path; uploadArchive needs it as a file URI.
			URI archiveURI = URI.createFileURI(archivePath);
			
			final FolderTag destinationFolder = uploadArchivePage.getDestinationFolder();
	
			IRunnableWithProgress uploadRunnable = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
					// If cancellation was requested before work starts, nothing is uploaded.
					if (monitor.isCanceled())
						return;
					try {
						doFinish(monitor);
					} catch (Exception e) {
						// Any failure is wrapped so that run rethrows it as an
						// InvocationTargetException, which is handled below.
						throw new InvocationTargetException(e);
		            } finally {
		            	monitor.done();
		            }
				}
	
				private void doFinish(IProgressMonitor monitor) {
					UploadHelper.getInstance().uploadArchive(monitor, targetProject, destinationFolder, archiveURI, results, true);
				}
			};
			try {
				// Runs forked (first true) and cancellable (second true).
				getContainer().run(true, true, uploadRunnable);
			} catch (InvocationTargetException e) {
				// A failed upload adds an error line to the report and logs the cause; the wizard
				// still shows the report and closes.
				Throwable targetException = e.getTargetException();
	        	results.add(RDMUIMessages.UploadArchiveWizard_error + targetException
	        			.getLocalizedMessage());
	            RDMPlatform.log("com.ibm.rdm.ui", targetException); //$NON-NLS-1$
			} catch (InterruptedException e1) {
				// Interruption keeps the wizard open; the finally block still restores the caching
				// scheme and releases events.
				return false;
			}
			showReportDialog(results);
			
			uploadArchivePage.saveUploadArchivePanelSettings();
			
			// Returns true after any completed run, including one that ended with an error line.
			return true;
		} finally {
			targetProject.getRepository().setCachingScheme(saveScheme);
			ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
		}
	}
	
	/**
	 * Display the upload file results in a popup dialog
	 * @param results
	 */
	private void showReportDialog(List<String> results) {
		Dialog resultDlg = new Dialog(getShell()){
    		private Text reportText;
    		 
    		@Override
    		public void create() {
    			super.create();
				getShell().setText(RDMUIMessages.UploadWizardArchivePage_Results_Title);
    		}

    		@Override
    		protected void createButtonsForButtonBar(Composite parent) {
    			createButton(parent,
						IDialogConstants.OK_ID,
						IDialogConstants.OK_LABEL, true);
    		}

    		/**
    		 * Creates the main dialog area for the results dialog.
    		 */
    		@Override
    		protected Control createDialogArea(Composite parent) {
				//The dialog area
    			Label totalSelectedLabel = new Label(parent, SWT.NONE);
    			totalSelectedLabel.setText(RDMUIMessages.UploadArchiveWizard_results);
    			GridData gridData = new GridData(GridData.BEGINNING);
    			totalSelectedLabel.setLayoutData(gridData);

    			gridData = new GridData(GridData.BEGINNING);
    			// Read-only, scrollable, multi-line area showing one entry per result.
    			reportText = new Text(parent, SWT.MULTI|SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL);
    			reportText.setEditable(false);
    			gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    			gridData.grabExcessHorizontalSpace = true;
    			gridData.horizontalSpan = 2;
    			gridData.grabExcessVerticalSpace = true;
    			gridData.heightHint = 200;
    			gridData.widthHint = 400;
    			reportText.setLayoutData(gridData);
    			reportText.setBackground(ColorConstants.white);
    			
    			for (String line : results) {
    				// Each result is formatted through the message template before being appended.
    				reportText.append(NLS.bind(RDMUIMessages.UploadArchiveWizard_Line_NewLine, line));
				}
    			return super.createDialogArea(parent);
    		}
    	};
    	resultDlg.open();
	}

}
