/*
 * Creates a baseline on the server through BaselineServiceClient and, on success, builds a local
 * BaselineEntry from the values it sent and broadcasts a resource event so listeners see the new
 * baseline. Run it once, then read getBaselineUrl and getNewBaseline; both stay null unless the
 * server answered 201. A 503 response shows an error dialog and is logged without throwing, while
 * any other status throws InvocationTargetException.
 */
package com.ibm.rdm.baseline.ui.actions;

import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.client.api.BaselineServiceClient;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.User;
import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.RDMUIMessages;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;

public class CreateBaselineOperation implements IRunnableWithProgress {

	private Project project;
	private String name;
	private String description;
	private String baselineUrl;
	private BaselineEntry newBaseline;
	private Date date;

	public CreateBaselineOperation(String name, String description, Date date, Project project) {
		this.name = name;
		this.date = date;
		// An empty description is stored as null, so "" is sent as no description while "x" is
		// kept.
		this.description = (description != null && description.length() == 0) ? null : description;
		this.project = project;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		if (monitor != null) {
			// The monitor is optional, and the total amount of work is reported as unknown.
			monitor.beginTask(Messages.CreateBaselineOperation_CreateBaseline, IProgressMonitor.UNKNOWN);
		}
		RestMethodObject restMethodObject = new RestMethodObject();
		BaselineServiceClient.createBaseline(project.getUrl(), date, name, description, project.getRepository(), restMethodObject);
		// 201 Created: the new baseline's URL is read from the Location response header.
		if (201 == restMethodObject.getResponseCode())
		{
			baselineUrl = restMethodObject.getResponseHeaderAttributes().get("Location");
			String userName = project.getRepository().getUserName();
			// The repository's login name is matched to a project user to fill the creator and
			// modifier fields.
			User user = getUser(project, userName);
			// The property array and value array are parallel, so the i-th value is stored for the
			// i-th property and both must change together; ISSUED is stored as text formatted with
			// a US locale.
			newBaseline = FetchProperties.createLocal(BaselineEntry.class, project.getRepository(), baselineUrl, 
							new QueryProperty[] {ResourceProperties.TITLE, ResourceProperties.DESCRIPTION, ResourceProperties.RESOURCE_CONTEXT_ID, ResourceProperties.CREATED_BY, ResourceProperties.LAST_MODIFIED_BY, ResourceProperties.LAST_MODIFIED, BaselineEntry.ISSUED}, 
							new Object[] {name, description, project == null ? null : ProjectUtil.getInstance().getResourceContextId(project), 
							user, user, date, DateFormatUtil.format("EEE, dd MMM yyyy kk:mm:ss z", date, Locale.US)});

			try {
				// A Location value that is not a valid URL is only logged, and the local entry is
				// still returned by getNewBaseline.
				ResourceChangeNotifier.getInstance().notifyListeners(new ResourceEvent(new URL(baselineUrl), newBaseline, MimeTypeRegistry.BASELINE.getMimeType(), 2, project.getName()));

			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.baseline.ui", e);
			}
		}
		else if (503 == restMethodObject.getResponseCode())
		{
			// No exception is thrown on 503, so the caller returns normally with baselineUrl still
			// null.
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), RDMUIMessages.DocumentUtil_Error_title,
					Messages.CreateBaselineOperation_ServiceUnavailableError);
			RDMPlatform.log("com.ibm.rdm.baseline.ui", new IOException(Messages.CreateBaselineOperation_ServiceUnavailableError));
		}
		else
			throw new InvocationTargetException(new IOException(NLS.bind(Messages.CreateBaselineOperation_OtherError, Integer.valueOf(restMethodObject.getResponseCode()) )));
	}
	
	/**
	 * Linear search by user id; when nothing matches, it returns a new User holding only that id,
	 * so the result is never null.
	 */
	private User getUser(Project project, String userId) {
		for (User u : project.getUsers() )
			if (u.getUserId().equals(userId))
				return u;
		
		return new User(userId);
	}
	
	public String getBaselineUrl() {
		return baselineUrl;
	}
	
	public BaselineEntry getNewBaseline() {
		return newBaseline;
	}

}
