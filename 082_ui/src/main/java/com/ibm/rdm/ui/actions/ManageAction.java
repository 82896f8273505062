/*
 * Hands requirement artifacts to a requirement integration for management. The action is enabled
 * when the selection holds a folder, project or requirement-typed resource; a repository edit part
 * met first disables it. On run it checks that each selected folder, project or resource grants
 * the save-resource permission. It then expands the selection into Entry objects: requirements
 * directly, folders and projects through repository queries limited to the requirement MIME type.
 * Finally it passes them to an IRequirementIntegration loaded through the platform adapter
 * manager; permission refusals and any exception end in an error dialog.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.parameters.UrlParameter;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.integration.IRequirementIntegration;
import com.ibm.rdm.ui.integration.IntegrationTypes;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class ManageAction extends AbstractActionDelegate {
	
	/**
	 * selection and window are inherited fields. Both entry points, this one and run(Shell, List),
	 * authorize first and only then query, so no query runs for a refused selection.
	 */
	public void run(IAction action) {
		try {
			if (!authorized(selection.toList())) {
				MessageDialog.openError(window.getShell(), RDMUIMessages.ManageAction_Not_Allowed,
						RDMUIMessages.ManageAction_Improper_Permissions);
				return;
			}
			doRun(window.getShell(), getEntries(selection));
		} catch (Exception ex) {
			// Any failure in the check, the queries or the integration call is shown with the
			// exception's message and not rethrown.
			MessageDialog.openError(window.getShell(), RDMUIMessages.ManageAction_Error, ex.getMessage());
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		// Enablement is recomputed on every selection change so the action reflects the current
		// selection.
		boolean enabled = calculateEnabled();
		action.setEnabled(enabled);
	}
	
	protected boolean calculateEnabled() {
		if( selection.isEmpty() )
			return false;
		// The first qualifying element enables the action, so one requirement among unrelated
		// objects is enough. Non-IAdaptable elements are ignored, but a repository edit part
		// reached before any qualifying element returns false.
		for( Object object : selection.toList() ) {
			String contentType = null;
	    	if (object instanceof IAdaptable) {
				IAdaptable adaptable = (IAdaptable) object;


				//For workspace we are disabling the Manage Action.
				if ("com.ibm.rdm.ui.explorer.editparts.RepositoryEditPart".equals(adaptable.getClass().getName())){ //$NON-NLS-1$
					return false;
				}
				
				
				FolderTag folder = adaptable.getAdapter (FolderTag.class);
	 			if (folder != null) {
	 				return true;	
	 			}	 			
				Project project = adaptable.getAdapter (Project.class);
	 			if (project != null) {
	 				return true;	
	 			}
	     		URL url = adaptable
	 						.getAdapter(URL.class);

	     		if (url != null) {
				    contentType = ProjectUtil.getInstance()
				    				.getContentType(url);
	     		}

	     		// A URL with no content type leaves contentType null; equals(null) is false, so
	     		// that element simply does not qualify.
	     		if( MimeTypeRegistry.REQUIREMENT.getMimeType().equals(contentType) ) {
	     			return true;
	     		}
	     	}
		}
	 		
		return false;
	}
	
	protected boolean authorized(List selectedObjects) {
		// All three kinds need the same save-resource permission. A folder is checked through a
		// project built from its repository and project name, a project is checked directly, and a
		// resource is checked through its own project. The first refusal returns false; objects
		// matching none of the adapters pass unchecked.
		for (Object obj : selectedObjects) {
			if (obj instanceof IAdaptable) {
				IAdaptable adaptable = (IAdaptable) obj;
				FolderTag folder = adaptable.getAdapter (FolderTag.class);
		 		if (folder != null) {
		 			Project project = Factory.createProject(folder.getRepository(), folder.getProjectName());
		 			if (!project.getPermission("com.ibm.rrs.saveResource").getIsAllowed()){ //$NON-NLS-1$
		 				return false;
		 			}
		 			// Skips the later adapter lookups so a folder that also adapts to Project or
		 			// Resource is not checked a second time.
		 			continue;	
		 		}
		 		Project project = adaptable.getAdapter (Project.class);
		 		if (project != null) {
		 			if (!project.getPermission("com.ibm.rrs.saveResource").getIsAllowed()){ //$NON-NLS-1$
		 				return false;
		 			}
		 			continue;	
		 		}
		 		Resource resource = adaptable.getAdapter(Resource.class);
		 		if (resource != null) {
		 			project = Factory.createProject(resource.getRepository(), resource.getProjectName());
		 			if (!project.getPermission("com.ibm.rrs.saveResource").getIsAllowed()){ //$NON-NLS-1$
		 				return false;
		 			}
		 		}
			}
		}
		return true;
	}
	
	/**
	 * Same check-then-run sequence as run(IAction), for callers that supply their own shell and
	 * object list.
	 */
	public void run(Shell shell, List selectedObjects) {
		try {
			if (!authorized(selectedObjects)) {
				MessageDialog.openError(shell, RDMUIMessages.ManageAction_Not_Allowed,
						RDMUIMessages.ManageAction_Improper_Permissions);
				return;
			}
 			doRun(shell, getEntries(selectedObjects));
		} catch (Exception ex) {
			MessageDialog.openError(shell, RDMUIMessages.ManageAction_Error, ex.getMessage());
		}
	}

    private void doRun(Shell shell, List<Entry> entries) throws Exception {
		// The integration is obtained by adapting the integration type constant, so it comes from
		// whichever adapter factory is registered for that type.
		IRequirementIntegration integration = 
			(IRequirementIntegration) Platform.getAdapterManager()
			.loadAdapter(IntegrationTypes.RequisitePro, IRequirementIntegration.class.getName());
		integration.manageRequirements(shell, entries);
	}

	private List<Entry> getEntries(IStructuredSelection selection) throws Exception {
		// Copies the structured selection into a list so both entry points share getEntries(List).
		ArrayList<Object> selectedObjects = new ArrayList<Object>();
		for (Object obj : selection.toArray()) {
			selectedObjects.add(obj);
		}
		return getEntries(selectedObjects);
	}

	public List<Entry> getEntries(List selectedObjects) throws Exception {		
		List<Entry> entries = new ArrayList<Entry>();
		for (Object object : selectedObjects) {
			String contentType = null;
	     	if (object instanceof IAdaptable) {
		     	IAdaptable adaptable = (IAdaptable) object;
	     		URL url = adaptable
	 						.getAdapter(URL.class);
	     		if (url != null) {
				    contentType = ProjectUtil.getInstance()
				    				.getContentType(url);
	     		}
	
	     		// A requirement URL is tested first, then folder, then project. Results from every
	     		// branch are concatenated and never de-duplicated, so a requirement selected
	     		// together with its folder can be listed twice.
	     		if( MimeTypeRegistry.REQUIREMENT.getMimeType().equals(contentType) ) {
						Entry entry = getRequirement(object);
						entries.add( entry );
	     		} else {
		 			FolderTag folder = adaptable.getAdapter (FolderTag.class);
		 			if (folder != null) {
		 				entries.addAll(getEntries(folder));	
		 			} else {
			 			Project project = adaptable.getAdapter (Project.class);
			 			if (project != null) {
			 					entries.addAll(getEntries(project));	
			 			}
		 			}
	     		}
	     	}
		}
		return entries;
	}

	private Entry getRequirement(Object object) {
		IAdaptable adaptable = (IAdaptable) object;
        Entry entry = adaptable.getAdapter (Entry.class);
        // When the object does not adapt to Entry directly, the entry is fetched by URL from the
        // repository that owns that URL.
        if( null ==entry ) {
			URL url = adaptable.getAdapter (URL.class);
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
			entry = FetchProperties.fetch(repo.getJFSRepository(), url.toString());
        }
        return entry;
	}

	private List<Entry> getEntries(Project project) throws Exception {
		// Requirements of a project are those matching three conditions together: project
		// membership, the requirement format, and being part of the repository's resources URL.
		// Only the name property is fetched, and the query goes through run().
		Query query = new Query();
		query.setRepository(project.getRepository().getJFSRepository());
		UrlParameter projectParameter = ResourceParameters.newProjectParameter(project.getURL().toString());
		query.addCondition((QueryParameter) projectParameter);
		QueryParameter formatParameter = (QueryParameter) ResourceParameters.newFormatParameter(new String[] { MimeTypeRegistry.REQUIREMENT.getMimeType() });
		query.addCondition(formatParameter);
		QueryParameter nameSpaceParameter = (QueryParameter) ResourceParameters.newPartOfParameter(project.getRepository().getJFSRepository().getResourcesUrl(), false);
		query.addCondition(nameSpaceParameter);
		query.addProperty(new QueryProperty[] {ResourceProperties.NAME});
		Results results;
		results = query.run();
		return results.getEntries();
	}

	private List<Entry> getEntries(FolderTag folder) {
		// Selects requirement-format resources whose parent-folder condition names this folder's
		// URL. It fetches URL and name and executes through runOptimized().
		Query query = new Query();
		query.setRepository(folder.getRepository().getJFSRepository());
		QueryParameter parentFolderParameter = (QueryParameter) ResourceParameters.newParentFolderParameter(new String[] {folder.getURL().toString()});
		query.addCondition( parentFolderParameter );
		QueryParameter formatParameter = (QueryParameter) ResourceParameters.newFormatParameter(new String[] { MimeTypeRegistry.REQUIREMENT.getMimeType() });
		query.addCondition(formatParameter);
		query.addProperty(new QueryProperty[] {ResourceProperties.URL, ResourceProperties.NAME});
		Results results;
		results = query.runOptimized();
		return results.getEntries();
	}
}
