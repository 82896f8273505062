/*
 * Renames one selected folder through a dialog, reusing the selection handling of NewFolderAction.
 * calculateEnabled counts folders, repositories and projects in the selection via the three list
 * getters. run rebuilds those lists and checks that the folder's URL still exists. It then opens
 * RenameFolderDialog and writes a copy of the folder with the new name through FolderUtil.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.RenameFolderDialog;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class RenameAction extends NewFolderAction {

	public RenameAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part, provider);
		setId(ActionFactory.RENAME.getId());
		setText(ExplorerMessages.Rename_Action);
		setAccelerator(SWT.F2);
		setImageDescriptor(null);  // no icon
	}
	
	@Override
	protected boolean calculateEnabled() {
		
		// Beyond the inherited check, a total of 1 with no repositories or projects means exactly
		// one folder. One folder gives 1+0+0 and passes, while a lone project gives 0+0+1 and is
		// refused by noRepoProject.
		if (!super.calculateEnabled() )
			return false;
		
		int folderCount = getFolders().size();
		int repoCount = getRepositories().size();		
		int projectCount = getProjects().size();
		boolean noRepoProject = (repoCount + projectCount) == 0;
		if (folderCount + repoCount + projectCount == 1 && noRepoProject)
			return true;	
		return false;
	
	}	

	
	/**
	 * Each selected object must implement IAdaptable or the cast throws; objects without a
	 * Repository adapter are skipped.
	 */
	protected List<Repository> getRepositories() {
		List <?> selection = getSelectedObjects(); 
		List<Repository> repos = new ArrayList<Repository>();
		for (int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable)selection.get(i);
			Repository repo = adaptable.getAdapter(Repository.class);
			if (repo != null)
				repos.add(repo);
		}
		return repos;
	}
		
	/**
	 * Items that adapt to Entry as well as FolderTag are left out, so only pure folder nodes
	 * count.
	 */
	protected List<FolderTag> getFolders() {
		List <?> selection = getSelectedObjects(); 
		List<FolderTag> folders = new ArrayList<FolderTag>();
		for (int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable)selection.get(i);
			FolderTag folder = adaptable.getAdapter(FolderTag.class);
			Object entry = adaptable.getAdapter(Entry.class);
			if (folder != null && entry == null)
				folders.add(folder);
		}
		return folders;
	}		
	
	protected List<Project> getProjects() {
		List <?> selection = getSelectedObjects(); 
		List<Project> projects = new ArrayList<Project>();
		for (int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable)selection.get(i);
			Project project = adaptable.getAdapter(Project.class);
			if (project != null)
				projects.add(project);
		}
		return projects;
	}		

	
	@Override
	public void run() {
		// Refreshes enablement first, then reads the first selected object, which the
		// missing-folder branch later casts to EditPart.
		update();
		IAdaptable selectedObject = (IAdaptable) getSelectedObjects().get(0);
		List<Repository> repositories = getRepositories();
		List<Project> projects = getProjects();
		List<FolderTag> folders = getFolders();

		
		if (!folders.isEmpty()){
			//rename folder
			Project project = null;
			FolderTag selectedFolder = folders.get(0);
			if (selectedFolder != null) {
				String projectName = selectedFolder.getProjectName();						
				project = Factory.createProject(selectedFolder.getRepository(),projectName);
				// When the folder's URL no longer exists, an error naming the folder is shown and
				// the parent edit part is refreshed before returning, so no rename dialog opens.
				if (!ResourceUtil.exists(selectedFolder.getURL())) {
					MessageDialog.openError(
							getShell(),
							RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_title,
							NLS.bind(
									RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_message,
									selectedFolder.getName()));
					((EditPart)selectedObject).getParent().refresh();
					return;
				}	
			} else {
				project = selectedObject.getAdapter(Project.class);
			}			
			RenameFolderDialog dialog = new RenameFolderDialog(getShell(), 
					project, selectedFolder); 
			int result = dialog.open();
			// 0 is the JFace Window.OK return code; any other result skips the update.
			if (result == 0) {
				try {
					// The replacement tag keeps the same URL, project name and description, uses
					// the FOLDER term and takes the dialog's new name. The parent is copied only
					// when one is set.
					FolderTag updatedFolder = new FolderTag(selectedFolder.getURL(), Tag.Term.FOLDER, selectedFolder.getProjectName(), dialog.getTagName(), selectedFolder.getDescription());
					if (selectedFolder.getParent() != null) {
						updatedFolder.setParent(selectedFolder.getParent());
					}
					FolderUtil.updateFolder(project, updatedFolder );
				} catch (Exception e) {
					RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
				}
			}
		}else if(!projects.isEmpty()){
		}
	}

	

}
