/*
 * Opens the upload wizard for a single selected project or folder. calculateEnabled allows at most
 * one selected item, resolves a Project with getProjectForSelection and asks that project for the
 * save-resource permission. run hands the whole current selection to UploadResourceWizard inside a
 * WizardDialog.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.wizards.UploadResourceWizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class UploadAction extends SelectionAction {

	public static final String ID = "rdm.explorer.upload"; //$NON-NLS-1$

	public UploadAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setText(ExplorerMessages.UploadAction_Upload);
		setId(ID);
		setImageDescriptor(Icons.UPLOAD_ICON);
		setSelectionProvider(provider);
	}

	/**
	 * Every selected object must implement IAdaptable or the cast throws. Items without the
	 * requested adapter are skipped, and the same holds for the other list getters.
	 */
	protected List<Repository> getRepositories() {
		List<?> selection = getSelectedObjects(); 
		List<Repository> repos = new ArrayList<Repository>();
		for (int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable)selection.get(i);
			Repository repo = adaptable.getAdapter(Repository.class);
			if (repo != null)
				repos.add(repo);
		}
		return repos;
	}
	
	protected List<Entry> getResources() {
		List<?> selection = getSelectedObjects(); 
		List<Entry> resources = new ArrayList<Entry>();
		for (int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable)selection.get(i);
			Entry resource = adaptable.getAdapter(Entry.class);
			if (resource != null)
				resources.add(resource);
		}
		return resources;
	}	
	
	protected List<FolderTag> getFolders() {
		List<?> selection = getSelectedObjects(); 
		List<FolderTag> folders = new ArrayList<FolderTag>();
		for (int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable)selection.get(i);
			FolderTag folder = adaptable.getAdapter(FolderTag.class);
			Object entry = adaptable.getAdapter(Entry.class);
			// A folder counts only if it has a parent and does not also adapt to Entry.
			if (folder != null && folder.getParent() != null && entry == null)
				folders.add(folder);
		}
		return folders;
	}	
	
	
	protected List<Project> getProjects() {
		List<?> selection = getSelectedObjects(); 
		List<Project> projects = new ArrayList<Project>();
		for (int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable)selection.get(i);
			Project project = adaptable.getAdapter(Project.class);
			if (project != null)
				projects.add(project);
		}
		return projects;
	}	

	
	/**
	 * A single project adapter wins. Otherwise exactly one qualifying folder yields its project,
	 * built from the folder's project name and the repository found for its URL, or looked up by
	 * URL when the name is null. Anything else gives null.
	 */
	private Project getProjectForSelection() {

		List<Project> projects = getProjects();
		
		if (projects.size()==1)
			return projects.get(0);
		
		List<FolderTag> folders = getFolders();
		if (getFolders().size()==1){
			FolderTag folder = folders.get(0);
			String projectName = folder.getProjectName();
			if (projectName!=null)
				return Factory.createProject(RepositoryList.getInstance().findRepositoryForResource(folder.getURL()),projectName); 
			
			return ProjectUtil.getInstance().getProject(folder.getURL());
		}
		
		return null;
	}

	
	@Override
	protected boolean calculateEnabled() {
		// Several selected items disable the action before any project lookup. With one folder
		// selected, the project is resolved and its saveResource permission decides.
		if (getSelectedObjects().size()>1)
			return false;
		
		Project proj = getProjectForSelection();
		if (proj==null)
			return false;
		
		return proj.getPermission("com.ibm.rrs.saveResource").getIsAllowed();
	}

	@Override
	public void run() {
		IWorkbenchWindow window = getWorkbenchPart().getSite().getWorkbenchWindow();
		UploadResourceWizard wizard = new UploadResourceWizard();
		// The wizard receives the workbench and the raw selection cast to IStructuredSelection, so
		// it sees the selected item itself rather than the resolved project.
		wizard.init(getWorkbenchPart().getSite().getWorkbenchWindow().getWorkbench(),
				(IStructuredSelection) getSelection());
		WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
		dialog.open();
	}
}
