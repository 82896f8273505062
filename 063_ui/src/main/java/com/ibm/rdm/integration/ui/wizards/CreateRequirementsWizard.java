/*
 * Runs a three-page wizard that takes repository entries chosen elsewhere, narrows them through
 * the shared ReqPro integration handler, and creates the chosen ones on the server named in the
 * connection. setSelectedEntries has to run before addPages, because init passes the filtered
 * entries to the selection page; the repository and project it records are used again for the
 * permission check at finish. performFinish updates the server page's connection, checks save
 * permission, records the chosen package path in the connection session, and then runs creation as
 * a cancellable background operation whose failures are logged and shown in a dialog.
 */
package com.ibm.rdm.integration.ui.wizards;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.ReqProIntegrationHandler;
import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.common.Results;
import com.ibm.rdm.integration.ui.Activator;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.PlatformUI;

public class CreateRequirementsWizard extends RequirementsWizard {

	/**
	 * Entries that survive integration.filterEntries; set only in setSelectedEntries and passed to
	 * the selection page by init.
	 */
	private List<Entry> entries;
	
	/**
	 * Singleton handler, also passed to the selection page; it carries the repository, project,
	 * connection and results for this run.
	 */
	private ReqProIntegrationHandler integration;

	private Repository repo;
	
	private String project;
	
	/**
	 * Shown only when the user's own selection filters down to nothing.
	 */
	private static final String CreateWizard_emptySelection = "There are no requirements to be managed. Either the requirements are already managed " +
			"or the requirements are not associated with an attribute group.";
	
	public CreateRequirementsWizard() {
		super();
		setWindowTitle(Messages.CreateWizard_title);
		setNeedsProgressMonitor(true);
		// The handler is obtained and initialized before any page exists, since both
		// setSelectedEntries and init call into it.
		integration = ReqProIntegrationHandler.getInstance();
		integration.initialize();

		setDefaultPageImageDescriptor(getImageDescriptor());
	}

	/**
	 * Only the first entry's URL decides the repository and project, so a mixed selection is
	 * treated as belonging to the first entry's project. Throws on an empty list, when filtering
	 * leaves nothing, or when the connection's server name is empty. For example, userSelected
	 * true with nothing left gives the already-managed explanation, and false gives the generic
	 * invalid-selection text.
	 */
	public void setSelectedEntries(List<Entry> selectedEntries, Boolean userSelected) throws Exception{
		if(selectedEntries.size()==0)
			throw new Exception(Messages.CreateWizard_invalid_selection);
		
		// Repository and project are set on the handler before filterEntries is called.
		repo = RepositoryList.getInstance().findRepositoryForResource(selectedEntries.get(0).getUrl());
		integration.setRepository(repo);
		
		project = ProjectUtil.getInstance().getProjectName(selectedEntries.get(0).getUrl());
		integration.setProject(project);

		entries = integration.filterEntries(selectedEntries);
		
		if(entries.size()==0) {
			if (userSelected) {
				throw new Exception(CreateWizard_emptySelection);
			} else {
				throw new Exception(Messages.CreateWizard_invalid_selection);
			}
		}
		
		// The server check comes after filtering, so an empty selection is reported ahead of a
		// missing connection.
		if(integration.getConnection().getReqProServer().length()==0)
			throw new Exception(Messages.CreateWizard_no_connection);
	}
	
	@Override
	public void addPages() {
		addPage(new ServerPage());
		addPage(new SelectionPage(integration));
		addPage(new PackagePage());
		init();
	}
	
	@Override
	public boolean canFinish() {
		// Finish stays disabled while the current page still has a next page, whatever its
		// completeness. For example, on the server page the next page exists, so this returns
		// false.
		IWizardPage nextPage = getNextPage(getContainer().getCurrentPage());
		if (nextPage != null)
			return false;
		return super.canFinish();
	}
	
	/**
	 * Called from addPages once all three pages exist, because it finds them by name. It switches
	 * the package page to create mode and gives the server page the handler's connection.
	 */
	private void init() {
		
		PackagePage packagePage = getPackagePage();
		packagePage.setCreateRequirements(true);
		packagePage.setDescription(Messages.CreateWizard_package_page_description);
		
		SelectionPage selectionPage = getSelectionPage();
		ServerPage serverPage = getServerPage();
		
		selectionPage.setEntries(entries);
		if (integration != null) {
				serverPage.setConnection(integration.getConnection());
		}
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getShell(),Activator.CREATE_REQUIREMENTS_IN_REQPRO_CSH);
	}
	
	@Override
	public boolean performFinish() {
		//Save the connection for later
		ServerPage serverPage = getServerPage();
		try{
			// Copies the server page's fields into its connection; on failure the message is shown
			// and returning false keeps the wizard open.
			serverPage.updateConnection();
		}catch (Exception ex){
			MessageDialog.openError(getShell(), Messages.Error, 
					ex.getMessage());
			return false;
		}
		SelectionPage selectionPage = getSelectionPage();
		// Captured as final on the UI thread so the background runnable can read it.
		final List<Entry> selectedEntries = selectionPage.getSelectedEntries();
		//This check is needed to prevent users to save requirements in a resource when they dont have
		//save permission...
		Project reqProject = Factory.createProject(repo, project);
		if(!reqProject.getPermission("com.ibm.rrs.saveResource").getIsAllowed()){
			MessageDialog.openError(getShell(), Messages.CreateRequirementsWizard_Not_Allowed, 
					Messages.CreateRequirementsWizard_Improper_Permissions);
			return false;
		}
			
		// Runs before the package path is written into the handler's connection.
		checkConnectionChanged(integration.getConnection(), getServerPage().getConnection());
		
		PackagePage packagePage = getPackagePage();
		// The chosen package goes into the session part of the handler's connection before the
		// background create starts.
		integration.getConnection().setSessionReqProPackage(packagePage.getPackagePath());
		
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
			
			private void doFinish(final IProgressMonitor monitor) throws Exception {
				
				// One unit of work per entry; for example, 5 selected entries give a total of 5.
				monitor.beginTask(Messages.CreateWizard_progress_start, selectedEntries.size());
								 
				integration.create(selectedEntries, monitor);
			}
		};
		
		try {
			// Forked and cancelable. Cancelling (InterruptedException) returns false without a
			// message, while a wrapped failure is unwrapped, logged and shown.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			RDMPlatform.log(Activator.getPluginId(), realException);
			MessageDialog.openError(getShell(), Messages.Error, realException
					.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Meaningful only after performFinish has run the create.
	 */
	public Results getResults() {
		return integration.getResults();
	}
	
	@Override
	public ReqProConnection getConnection() {
		ServerPage serverPage = getServerPage();
		return serverPage.getConnection();
	}
	
	/**
	 * Looks pages up by the names they register; returns null if addPages has not run yet.
	 */
	private SelectionPage getSelectionPage() {
		return (SelectionPage) getPage("Selection"); //$NON-NLS-1$
	}
	
	private ServerPage getServerPage() {
		return (ServerPage) getPage("Credentials"); //$NON-NLS-1$
	}
	
	private PackagePage getPackagePage() {
		return (PackagePage) getPage(PackagePage.PAGE_NAME);
	}
	
	/**
	 * If the banner icon is not in the bundle, the missing-image descriptor is used so the wizard
	 * still has an image.
	 */
	private ImageDescriptor getImageDescriptor() {

		ImageDescriptor imageDescriptor = null;

		URL url = FileLocator.find(Activator.getDefault().getBundle(), new Path(
				"icons/full/wizban/manage_requirements.png"), null);  //$NON-NLS-1$
		if (url != null) {
			imageDescriptor = ImageDescriptor.createFromURL(url);
		}
		else {
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}

		return imageDescriptor;
	}
}
