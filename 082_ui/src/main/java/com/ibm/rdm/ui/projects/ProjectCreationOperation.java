/*
 * Creates a repository project as a cancellable progress runnable. It calls the project service,
 * adds the current user as Administrator, reloads the project with its permissions, and uploads a
 * template archive into the root folder if one was chosen. Inputs come from an option map keyed by
 * ProjectCreationConstants, and the resulting URL is kept for getProjectURL. Resource change
 * notifications are off for the whole run. A cancel noticed after the project is loaded deletes it
 * through delete and clears the URL.
 */
package com.ibm.rdm.ui.projects;

import com.ibm.rdm.client.api.ProjectServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.upload.UploadHelper;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

public class ProjectCreationOperation implements IRunnableWithProgress {

	/**
	 * Expected to hold a Repository, a name, a description and an optional template URI under the
	 * ProjectCreationConstants keys.
	 */
	private Map<String, Object> options;
	private URL projectURL;

	private static final String TemplateID = "RRSTemplateID";


	public ProjectCreationOperation(Map<String, Object> options) {
		this.options = options;
	}

	

	/**
	 * Get the URL for the project if one was created.
	 * @return the URL of the project or null if no project was succesfully created
	 */
	public URL getProjectURL()
	{
		return projectURL;
	}
	
	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		Project p = null;
		try {
			if (monitor.isCanceled())
				throw new InterruptedException();
			
			// Paired with enableNotify in the finally block, so notifications come back on every
			// exit path, including failures and cancels.
			ResourceChangeNotifier.disableNotify();

			Repository repo = (Repository) options.get(ProjectCreationConstants.PROJECT_REPO);
			String name = (String) options.get(ProjectCreationConstants.PROJECT_NAME);
			String description = (String) options.get(ProjectCreationConstants.PROJECT_DESCRIPTION);

			String projectURLString = null;

			// creating project
			monitor.beginTask(NLS.bind(RDMUIMessages.ProjectCreationOperation_creating,name), 1); //$NON-NLS-1$
			RestMethodObject restMethodObject = new RestMethodObject();
			projectURLString = ProjectServiceClient.createProject(
					repo.getJFSRepository(), name, "", description, TemplateID, restMethodObject);
			monitor.worked(1);

			// Success requires both a returned URL and a 201 response. Anything else fails the run
			// before any user is added.
			if (projectURLString == null || restMethodObject.getResponseCode() != 201){					
				throw new InvocationTargetException
				(new Exception(RDMUIMessages.ProjectCreationOperation_failed_creating_project));				
			}
			else 
				projectURL = new URL(projectURLString);

			// Adding user to project
			monitor.beginTask(NLS.bind(RDMUIMessages.ProjectCreationOperation_Adding_User_To_Project, name), 1); //$NON-NLS-1$					
			UserOperationsUtil.addUserToProject(repo.getJFSRepository(),
					projectURLString, repo.getUserId(),
					new String[] { "Administrator" });//$NON-NLS-1$
			monitor.worked(1);

			// reset the JFS repository
			repo.getJFSRepository().reset();
			monitor.beginTask(RDMUIMessages.ProjectCreationOperation_Loading_User_Permissions, 1); //$NON-NLS-1$
			p = repo.getProjectFromProjectURL(projectURL);
			// Checked once p is known, so a cancel here deletes the created project.
			if (monitor.isCanceled()) 
				throw new InterruptedException();
			p.getPermissions();
			// Replaced by the URL the loaded project reports for itself.
			projectURL = p.getURL();
			monitor.worked(1);
			
			URI uri = (URI)options.get(ProjectCreationConstants.PROJECT_TEMPLATE);
			if (uri != null) {
				ArrayList<String> errors = new ArrayList<String>();
				// Upload problems are collected in errors and only logged at INFO level, so they
				// never fail the creation.
				UploadHelper.getInstance().uploadArchive(monitor, p, FolderUtil.getRootProjectFolder(p), uri, errors, false);
				if (monitor.isCanceled()) 
					throw new InterruptedException();
				for (String error : errors) {
					RDMPlatform.log("com.ibm.rdm.ui", error, null, IStatus.INFO);
				}			
			}
		}
		catch (InterruptedException ie) {
			// p is still null for a cancel before the project is loaded, so nothing is deleted
			// then. Otherwise the partly built project is removed before the interruption is
			// rethrown.
			if (p != null)
				delete(monitor, p);
			throw ie;
		}
		catch(Exception e){
			e.printStackTrace();
			// Wraps any other exception, so callers only ever see InvocationTargetException or
			// InterruptedException.
			throw e instanceof InvocationTargetException ? (InvocationTargetException) e : new InvocationTargetException(e);
		}
		finally
		{
			ResourceChangeNotifier.enableNotify();
			
			monitor.done();
		}
	}
	
	/**
	 * Delete the given project and clear the project URL.
	 * @param project Newly created Project
	 */
	protected void delete(IProgressMonitor monitor, Project project)
	{
		ProjectDelete operation = new ProjectDelete(project);
		// Cancel is cleared because ProjectDelete returns early on a cancelled monitor. It is set
		// again afterwards so the caller still sees the cancellation.
		monitor.setCanceled(false);
		monitor.beginTask(MessageFormat.format(RDMUIMessages.Project_Delete_Deleting, project.getName()), IProgressMonitor.UNKNOWN);
		operation.run(monitor);
		monitor.setCanceled(true);
		
		projectURL = null;
	}
}
