/*
 * Deletes a repository project through the project service, using a NullProgressMonitor when none
 * is given. It does nothing if the monitor is already cancelled. The REST call runs inside
 * RepositoryConnectionFailedDialog.safeRun. On a 200 response it notifies resource change
 * listeners of a project event and resets the repository.
 */
package com.ibm.rdm.ui.projects;

import com.ibm.rdm.client.api.ProjectServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ProjectDelete
{
	private Project project;
	/**
	 * Stored by run before delete reads it; delete depends on run having set it.
	 */
	private IProgressMonitor monitor;

	public ProjectDelete(Project project)
	{
		super();
		this.project = project;
	}

	public void run(IProgressMonitor monitor)
	{
		if (monitor == null)
			monitor = new NullProgressMonitor();
		
		this.monitor = monitor;
		
		if (monitor.isCanceled())
			return;
		
		delete();
	}

	private void delete()
	{
		if (monitor.isCanceled())
			return;
		
		// Delete project
		monitor.beginTask(MessageFormat.format(RDMUIMessages.Project_Delete_Deleting, project.getName()), 15);
		
		final String url = project.getJFSProject().getUrl();
		
		// A project whose JFS project has no URL is left untouched, and no work is reported.
		if (url != null)
		{
			RepositoryConnectionFailedDialog.safeRun(project.getRepository(), new RepositoryConnectionFailedDialog.Runnable()
			{
				public void run() throws IOException
				{
					RestMethodObject restMethodObject = new RestMethodObject();
					ProjectServiceClient.deleteProject(url, project.getRepository().getJFSRepository(), restMethodObject);
					// Any other response code skips both the notification and the repository reset
					// without reporting an error.
					if (200 == restMethodObject.getResponseCode())
					{
						ResourceChangeNotifier.getInstance()
							.notifyListeners(new ResourceEvent(new URL(url), MimeTypeRegistry.PROJECT.getMimeType(), 1));
						
						// reset the repository
						project.getRepository().reset();
					}
				}
			});
			
			monitor.worked(1);
			if (monitor.isCanceled()) return;
		}
	}
}
