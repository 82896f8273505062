/*
 * Four-page wizard that imports requirements from the ReqPro server into a repository folder,
 * moving through credentials, package, requirement selection and destination folder. The caller
 * supplies the handler, repository and project name, and these are shared with the selection and
 * folder pages. resetRequirements loads candidates in a background run, one fetch per
 * requirement-type prefix, and posts them to the selection page on the UI thread. performFinish
 * passes the chosen requirements and folder to the handler in a cancellable background run, and
 * logs and shows any failure.
 */
package com.ibm.rdm.integration.ui.wizards;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.ReqProIntegrationHandler;
import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.common.Results;
import com.ibm.rdm.integration.common.resource.ImportedRequirementWrapper;
import com.ibm.rdm.integration.ui.Activator;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.tag.FolderTag;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ImportRequirementWizard extends RequirementsWizard {

	private ReqProIntegrationHandler integration;
	
	private Repository repo;
	
	private String projectName;

	/**
	 * The handler is supplied by the caller instead of fetched, so the same instance feeds the
	 * requirement selection page.
	 */
	public ImportRequirementWizard(ReqProIntegrationHandler integration,
			Repository repo, String projectName) {
		super();
		setWindowTitle(Messages.ImportWizard_title);
		setNeedsProgressMonitor(true);
		this.integration = integration;
		this.repo = repo;
		this.projectName = projectName;
		setDefaultPageImageDescriptor(getImageDescriptor());
	}
	
	
	
	@Override
	public boolean performFinish() {
		RequirementSelectionPage reqSelectionPage = getRequirementSelectionPage();
		// Both values are read on the UI thread before forking. getSelectedFolder may create the
		// default folder here, so that folder exists even if the import is then cancelled or
		// fails.
		final List<ImportedRequirementWrapper> reqs = reqSelectionPage.getSelectedEntries();
		final FolderTag folder = getFolderSelectionPage().getSelectedFolder();
		
		checkConnectionChanged(integration.getConnection(), getServerPage().getConnection());
		
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					doFinish(monitor);
				} catch (Exception e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
			
			private void doFinish(IProgressMonitor monitor) throws Exception  {
				// One unit of work per requirement to import; for example, 12 requirements give 12
				// units.
				monitor.beginTask(Messages.ImportWizard_progress_start, reqs.size());
				integration.createComposerRequirements(reqs, folder, monitor);			
			}
		};

		try {
			// Forked and cancelable. Cancelling returns false without a message, while any other
			// failure is unwrapped, logged and shown.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
            RDMPlatform.log(Activator.getPluginId(), realException);
			MessageDialog.openError(getShell(), Messages.Error, realException.getMessage());
			return false;
		}

		return true;
	}

	public Results getResults() {
		return integration.getResults();
	}
	
	@Override
	public void addPages() {
		addPage(new ServerPage());
		addPage(new PackagePage());
		addPage(new RequirementSelectionPage(integration));
		addPage(new FolderSelectionPage(repo, projectName));
		init();
	}
	
	/**
	 * No create flag is set here, so the package page keeps its default of false in this wizard.
	 */
	private void init() {
		PackagePage packagePage = getPackagePage();
		packagePage.setDescription(Messages.ImportWizard_package_page_description);
		
		ServerPage serverPage = getServerPage();
		if (integration != null) {
			serverPage.setConnection(integration.getConnection());
		}
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getShell(),Activator.IMPORT_REQUIREMENTS_CSH);
	}

	private ServerPage getServerPage() {
		return (ServerPage) getPage("Credentials"); //$NON-NLS-1$
	}

	private RequirementSelectionPage getRequirementSelectionPage() {
		return (RequirementSelectionPage) getPage("ReqSelection"); //$NON-NLS-1$
	}

	PackagePage getPackagePage() {
		return (PackagePage) getPage(PackagePage.PAGE_NAME);
	}
	
	private FolderSelectionPage getFolderSelectionPage() {
		return (FolderSelectionPage) getPage(FolderSelectionPage.PAGE_NAME);
	}
	
	/**
	 * Package key and connection are read on the UI thread before forking. Inside the runnable,
	 * the requirements for every type prefix are collected under that key for the connection's
	 * project. Errors there are not rethrown: they are posted as the selection page's error
	 * message, so the InvocationTargetException branch below sees only failures raised outside
	 * that try.
	 */
	public void resetRequirements() {

		final RequirementSelectionPage reqSelectionPage = getRequirementSelectionPage();
		ServerPage serverPage = getServerPage();
		PackagePage packagePage = getPackagePage();
		
		final String packageKey = packagePage.getPackageKey();
		
		final ReqProConnection connection = serverPage.getConnection();

		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {			
					String[] reqTypes = integration.getReqProRequirementTypePrefixes();
					
					// One unit per type prefix; with 3 prefixes the total is 3, and one unit is
					// worked after each fetch.
					monitor.beginTask(Messages.SelectionPage_title, reqTypes.length);
					final List<ImportedRequirementWrapper> reqs = new ArrayList<ImportedRequirementWrapper>();
					for(String reqType:reqTypes){
						reqs.addAll(integration.getReqProRequirements(repo, reqType, packageKey, 
								connection.getProjectName()));
						monitor.worked(1);
					}
					
					// The list is posted only after every prefix has loaded, so a failure on any
					// prefix adds no entries. asyncExec is used because page widgets may only be
					// touched on the UI thread.
					Display.getDefault().asyncExec(new Runnable(){
						public void run() {					
							reqSelectionPage.addEntries(reqs);
						}						
					});

				} catch (final Exception e) {
					Display.getDefault().asyncExec(new Runnable(){
						public void run() {				
							reqSelectionPage.setErrorMessage(e.getMessage());
						}						
					});
				} finally {
					monitor.done();
				}
			}
		};

		try {
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
            RDMPlatform.log(Activator.getPluginId(), realException);
			MessageDialog.openError(getShell(), Messages.Error, realException
					.getMessage());
		}
	}
	
	@Override
	public ReqProConnection getConnection() {
		ServerPage serverPage = getServerPage();
		return serverPage.getConnection();
	}
	
	/**
	 * Falls back to the missing-image descriptor when the banner icon is not found.
	 */
	private ImageDescriptor getImageDescriptor() {

		ImageDescriptor imageDescriptor = null;

		URL url = FileLocator.find(Activator.getDefault().getBundle(), new Path(
				"icons/full/wizban/import_requirements.png"), null);  //$NON-NLS-1$
		if (url != null) {
			imageDescriptor = ImageDescriptor.createFromURL(url);
		}
		else {
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}

		return imageDescriptor;
	}
}
