/*
 * Deletes selected projects, folders and resources, and removes selected repositories from the
 * explorer. Every selected object is adapted independently into four typed lists. calculateEnabled
 * allows only certain mixes and checks a permission on each project. run handles projects alone
 * when any are selected; otherwise it handles folders, then repositories, then resources, each
 * behind its own confirmation. Project and folder deletions run under a progress dialog, and
 * resource deletions batch their change events.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.DocumentDeleteUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dialogs.SaveAllDirtyEditorsForRepositoryDialog;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.projects.ProjectDelete;
import com.ibm.rdm.ui.utils.RDMUIRepositoryUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * This class provides action for deleting the selected projects, folders, resources and repositories.
 */
public class DeleteAction extends ExplorerModifyAction {

	/**
	 * Uses the workbench's standard delete id so the action can serve as the handler for the
	 * global Delete command; the given provider supplies the selection that the getters adapt.
	 */
	public DeleteAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setText(ExplorerMessages.Delete_Action);
		setId(ActionFactory.DELETE.getId());
		this.setSelectionProvider(provider);
		setImageDescriptor(Icons.DELETE);
	}
	
	/**
	 * Enabled only for four selection shapes: only folders; only resources; exactly one project
	 * plus one other counted item; or only repositories. Because each getter adapts every object
	 * on its own, one object can be counted under more than one type.
	 */
	@Override
	protected boolean calculateEnabled() {
		if(super.calculateEnabled()) {
			
			List<FolderTag> folders = getFolders();
			int folderCount = folders.size();
			
			List<Entry> resources = getResources();
			int resourceCount = resources.size();
			
			List<Project> projects = getProjects();
			Iterator<Project> iter = projects.iterator();
			while(iter.hasNext()) {
				Project next = iter.next();
				// This check runs before any counting, so one project without this permission
				// disables the action whatever else is selected.
				boolean allowed = next.getPermission("com.ibm.team.process.server.saveProjectArea/report").getIsAllowed(); //$NON-NLS-1$
				if(!allowed) {
					return false;
				}
			}
			int projectCount = projects.size();
			
			List<Repository> repositories = getRepositories();
			int repoCount = repositories.size();
			
			int folderRepoProjectCount = folderCount + repoCount + projectCount;
			int total = folderRepoProjectCount + resourceCount;
			
			// Example: two folders give folderCount 2 and total 2, so the first test holds. One
			// folder plus one resource give total 2, folderRepoProjectCount 1 and projectCount 0,
			// so every test fails.
			if(folderCount > 0 && total-folderCount == 0 ||
					folderRepoProjectCount == 0 && resourceCount > 0 ||
					projectCount == 1 && total == 2 ||
							folderCount == 0 && projectCount == 0 &&
							resourceCount == 0 && repoCount > 0) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Every selected object must be IAdaptable for the cast; objects that do not adapt to
	 * Repository are skipped. getProjects and getResources follow the same pattern.
	 */
	protected List<Repository> getRepositories() {
		List selection = getSelectedObjects();
		List<Repository> repos = new ArrayList<Repository>();
		for(int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable) selection.get(i);
			Repository repo = adaptable.getAdapter(Repository.class);
			if(repo != null) {
				repos.add(repo);
			}
		}
		return repos;
	}
	
	protected List<FolderTag> getFolders() {
		List selection = getSelectedObjects();
		List<FolderTag> folders = new ArrayList<FolderTag>();
		for(int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable) selection.get(i);
			FolderTag folder = adaptable.getAdapter(FolderTag.class);
			Object entry = adaptable.getAdapter(Entry.class);
			// Objects that also adapt to Entry are left out, so they are counted as resources
			// rather than folders.
			if(folder != null && entry == null) {
				folders.add(folder);
			}
		}
		// drop folders whose ancestor is also selected
		Iterator<FolderTag> iter = folders.iterator();
		// Example: selecting folder A and its child B leaves only A, because B's ancestors include
		// A; B is not deleted separately.
		while (iter.hasNext()) {
			FolderTag folder = iter.next();
			List<FolderTag> parents = getParents(folder);
			for (FolderTag parent : parents) {
				if(folders.contains(parent)) {
					iter.remove();
					break;
				}
			}
		}
		return folders;
	}
	
	/**
	 * Collects ancestors recursively, nearest first: for C inside B inside A it returns [B, A]; a
	 * top-level folder gives an empty list.
	 */
	private List<FolderTag> getParents(FolderTag folder) {
		List<FolderTag> parents = new ArrayList<FolderTag>();
		FolderTag parent = folder.getParent();
		if(parent != null) {
			parents.add(parent);
			parents.addAll(getParents(parent));
			return 	parents;	
		}
		return parents;
	}
	protected List<Project> getProjects() {
		List selection = getSelectedObjects();
		List<Project> projects = new ArrayList<Project>();
		for(int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable) selection.get(i);
			Project project = adaptable.getAdapter(Project.class);
			if (project != null) {
				projects.add(project);
			}
		}
		return projects;
	}

	protected List<Entry> getResources() {
		List selection = getSelectedObjects();
		List<Entry> resources = new ArrayList<Entry>();
		for(int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable) selection.get(i);
			Entry resource = adaptable.getAdapter(Entry.class);
			if (resource != null) {
				resources.add(resource);
			}
		}
		return resources;
	}

	/**
	 * This shell is the parent for every confirmation, save and progress dialog in this class.
	 */
	protected Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}
	
	/**
	 * When any project is selected, only projects are handled and the method returns. Otherwise
	 * folders, then repositories, then resources are each confirmed and processed in that order.
	 */
	public void run() {
		List<Repository> repos = getRepositories();
		List<Project> projects = getProjects();
		List<FolderTag> folders = getFolders();
		List<Entry> resources = getResources();
		
		IEditorPart[] dirtyEditors;
				
		if (projects.size() > 0) {
			boolean confirm = MessageDialog.openQuestion(getShell(), 
					ExplorerMessages.Delete_Action_Confirm_Title, getDeleteConfirmationMessageForProjects(projects));  
			if (confirm) {
				for (Iterator<Project> iterator = projects.iterator(); iterator.hasNext(); ) {
					Project project = iterator.next();
										
					// if we have unsaved editors, give the user a chance to save them
					Repository repo = project.getRepository();					
					// Before each project is deleted, its repository is checked for unsaved
					// editors.
					dirtyEditors = SaveAllDirtyEditorsForRepositoryDialog.getDirtyEditors(repo);
					if (dirtyEditors.length != 0) {
						SaveAllDirtyEditorsForRepositoryDialog dialog = new SaveAllDirtyEditorsForRepositoryDialog(getShell(), dirtyEditors, repo);
						int result = dialog.open();
						if (result == Window.OK) {
							dirtyEditors = SaveAllDirtyEditorsForRepositoryDialog.getDirtyEditors(repo);						
							// OK with editors still dirty means the user declined to save; the
							// whole run stops, so later projects in the list are not deleted
							// either.
							if (dirtyEditors.length != 0) {		
								return;	// user clicked don't save
							}
						} else {
							return; // user clicked cancel
						}
					}
					
					delete(project);					
				}
			}
			return;
		} else if(folders.size() > 0) {
			boolean confirm = MessageDialog.openQuestion(getShell(), 
					ExplorerMessages.Delete_Action_Confirm_Title, getDeleteConfirmationMessageForFolders(folders));  
			if (confirm) {
				for (Iterator<FolderTag> iterator = folders.iterator(); iterator.hasNext(); ) {
					FolderTag folder = iterator.next();
					delete(folder);
				}
			}
		}
		if (repos.size() > 0) {
			boolean confirm = MessageDialog.openQuestion(getShell(), 
					ExplorerMessages.Delete_Action_Confirm_Title, getDeleteConfirmationMessageForRepositories(repos));
			if (confirm) {
				for(int i=0; i<repos.size(); i++) {
					Repository repository = repos.get(i);
						
					// if we have unsaved editors, give the user a chance to save them
					dirtyEditors = SaveAllDirtyEditorsForRepositoryDialog.getDirtyEditors(repository);
					if (dirtyEditors.length != 0) {
						SaveAllDirtyEditorsForRepositoryDialog dialog = new SaveAllDirtyEditorsForRepositoryDialog(getShell(), dirtyEditors, repository);
						int result = dialog.open();
						if (result == Window.OK) {
							dirtyEditors = SaveAllDirtyEditorsForRepositoryDialog.getDirtyEditors(repository);						
							if (dirtyEditors.length != 0) {		
								// Here a declined or cancelled save skips only this repository,
								// and the loop goes on with the next one.
								continue;	// user clicked don't save
							}
						} else {
							continue; // user clicked cancel
						}
					}					

					// Editors are closed with save set to false, because any wanted saves have
					// already happened above.
					IEditorPart[] allEditors = SaveAllDirtyEditorsForRepositoryDialog.getAllEditors(repository);
					for (IEditorPart savedEditor : allEditors) {
						savedEditor.getEditorSite().getPage().closeEditor(savedEditor, false);
					}
					RDMUIRepositoryUtil.resetRepository(repository);					
					// The repository is removed from the list by name, so the name is what
					// identifies it there.
					RepositoryList.getInstance().removeRepository(repository.getName());					
					repository.resetAuthenticationInfo();										
				}															
			}
		}
		if (resources.size() > 0) {
			boolean confirm = MessageDialog.openQuestion(getShell(), 
					ExplorerMessages.Delete_Action_Confirm_Title, getDeleteConfirmationMessageForResources(resources));  
			if (confirm) {
				try {
					// Change events are queued during the batch and released in the finally block,
					// so listeners get the deletions together even if a delete throws.
					ResourceChangeNotifier.getInstance().queueEvents();
					for (Iterator<Entry> iterator = resources.iterator(); iterator.hasNext(); ) {
						Entry resource = iterator.next();
						delete(resource);
					}
				} finally {
					ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
				}
			}
		}
	}
	
	/**
	 * With one item the message names it; with several it gives the count. The three methods below
	 * follow the same pattern.
	 */
	private String getDeleteConfirmationMessageForFolders(List<FolderTag> list) {
		if (list.size() == 1) {
			return MessageFormat.format(ExplorerMessages.Delete_Action_Confirm_Message_Folder, new Object[] {list.get(0).getName()}); 
		} else {
			return MessageFormat.format(ExplorerMessages.Delete_Action_Confirm_Message_Folders, new Object[] {list.size()});
		}
	}

	private String getDeleteConfirmationMessageForResources(List<Entry> list) {
		if (list.size() == 1) {
			return MessageFormat.format(ExplorerMessages.Delete_Action_Confirm_Message_Resource, new Object[] {list.get(0).getShortName()}); 
		} else {
			return MessageFormat.format(ExplorerMessages.Delete_Action_Confirm_Message_Resource, new Object[] {list.size()});
		}
	}

	private String getDeleteConfirmationMessageForProjects(List<Project> list) {
		if (list.size() == 1) {
			return MessageFormat.format(ExplorerMessages.Delete_Action_Confirm_Message_Project, new Object[] {list.get(0).getName()}); 
		} else {
			return MessageFormat.format(ExplorerMessages.Delete_Action_Confirm_Message_Projects, new Object[] {list.size()});
		}
	}
	
	private String getDeleteConfirmationMessageForRepositories(List<Repository> list) {
		String retVal = null;
		if (list.size() == 1) {
			retVal = MessageFormat.format(ExplorerMessages.Delete_Action_Confirm_Message_Repository, new Object[] {list.get(0).getName()}); 
		} else {
			retVal = MessageFormat.format(ExplorerMessages.Delete_Action_Confirm_Message_Repositories, new Object[] {list.size()});
		}
		return retVal;
	}
	
	protected void delete(Project project) {
		ProgressMonitorDialog dialog= new ProgressMonitorDialog(getShell());
		try {
			// With fork and cancelable both true, the deletion runs off the UI thread and the
			// dialog offers a cancel button. A work total of -1 (IProgressMonitor.UNKNOWN) shows
			// an indeterminate bar. Failures and interruptions are logged, not shown to the user.
			dialog.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					ProjectDelete deletion = new ProjectDelete(project);
					monitor.beginTask(MessageFormat.format(ExplorerMessages.Delete_Action_Deleting, new Object[] { project.getName()}), -1);
					deletion.run(monitor);
				}
			});

		} catch (InvocationTargetException e) {
			RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
		} catch (InterruptedException e) {
			RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
		}
	}

	protected void delete(FolderTag folder) {
		ProgressMonitorDialog dialog= new ProgressMonitorDialog(getShell());
		try {
			dialog.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// Same pattern as project deletion, using a NestedDelete on the folder.
					NestedDelete deletion = new NestedDelete(folder, false);
					monitor.beginTask(MessageFormat.format(ExplorerMessages.Delete_Action_Deleting, new Object[] { folder.getName()}), -1);
					deletion.run(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
		} catch (InterruptedException e) {
			RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
		}
	}

	/**
	 * Finds the owning project from the entry and deletes the resource by its URL; an IOException
	 * is logged, and the caller's loop moves on to the next resource.
	 */
	protected void delete(Entry entry) {
		try {
			URL url = entry.getUrl();
			Project project = ProjectUtil.getInstance().getProject(entry);
			DocumentDeleteUtil.deleteResource(project, url);
		} catch (IOException e) {
			RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
		}
	}

	@Override
	public void update() {
		super.update();
		// The label reads Remove whenever a repository is selected, since run closes those
		// repositories' editors and drops them from RepositoryList; otherwise it reads Delete.
		setText(getRepositories().isEmpty() ? ExplorerMessages.Delete_Action : ExplorerMessages.Remove_Action);
	}
}
