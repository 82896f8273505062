/*
 * Deletes a folder and everything below it in a repository project. run looks up the folder's
 * child folders and the resources filed directly in it. It deletes each sub folder through a new,
 * non-prompting NestedDelete, then deletes the resources one by one, and finally deletes the
 * folder itself. A confirmation dialog appears only when prompting is on and sub folders exist.
 * The shared progress monitor is checked between steps so that cancelling stops further deletions,
 * and resource change events are queued during the work and released at the end.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.DocumentDeleteUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class NestedDelete {

	/**
	 * Holds the dialog answer, which is written inside the UI runnable; it starts as true.
	 */
	private boolean canDelete = true;
	private FolderTag folder;
	private Project project;
	public static final MimeType FOLDER_MIME_TYPE = MimeTypeRegistry.FOLDER;
	public static final MimeType PROJECT_MIME_TYPE = MimeTypeRegistry.PROJECT;

	private boolean prompt;
	/**
	 * Set by run and passed on to nested deleters, so a single cancel stops the whole tree.
	 */
	private IProgressMonitor monitor;
	
	public NestedDelete(FolderTag folder){
		this(folder, true);
	}
	
	/**
	 * The project is resolved once, from the folder's repository and project name. Nested deleters
	 * pass false, so only the top-level call can ask the user.
	 */
	public NestedDelete(FolderTag folder, boolean prompt){
		this.folder = folder;
		project = Factory.createProject(folder.getRepository(), folder.getProjectName());
		this.prompt = prompt;
	}


	/**
	 * Runs the question dialog synchronously on the UI thread, so this works from a background job
	 * and blocks until the user answers.
	 */
	protected boolean canDelete() {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				canDelete = MessageDialog.openQuestion(shell, ExplorerMessages.NestedDelete_0, getPromptMessage());		    			
			}
		});

		return canDelete;
	}

	/**
	 * Construct the delete prompt message.
	 * 
	 * @return String
	 */
	private String getPromptMessage() {
		StringBuffer sb = new StringBuffer(128);
		
		if (folder != null) {
			sb.append(MessageFormat.format(ExplorerMessages.NestedDelete_Delete_Folder_Message, folder.getName()));
		}
		else {
			sb.append(MessageFormat.format(ExplorerMessages.NestedDelete_Delete_Project_Message, project.getName()));
		}
		
		return sb.toString();		    		
	}


	private void deleteFolders(List<FolderTag> folders) {
		for (FolderTag folder : folders) {
			if (monitor.isCanceled()) {
				return;
			}
			NestedDelete deleter = new NestedDelete(folder, false);
			deleter.run(monitor);
		}
	}

	
	/**
	 * Each entry counts as one unit of work, and the task name shows its short name while it is
	 * removed.
	 */
	private void delete(List children) throws IOException {
		for (int i=0; i<children.size();i++){

			if (monitor.isCanceled()) {
				return;
			}
			
            Entry entry = (Entry)children.get(i);		            
            monitor.setTaskName(MessageFormat.format(ExplorerMessages.Delete_Action_Deleting, entry.getShortName()));
            DocumentDeleteUtil.deleteResource(entry.getProjectName(), entry.getUrl());
            monitor.worked(1);
		}
	}


	/**
	 * Delete the given sub folders and resources, then the folder itself.
	 * 
	 * @param folders
	 * @param resources
	 */
	private void delete(List<FolderTag> folders, Results resources) {
		if (monitor.isCanceled()) {
			return;
		}
		
    	// Need to catch & log exceptions
		try {
            ResourceChangeNotifier.getInstance().queueEvents();
			boolean shouldDelete = true;
			if (folders != null && folders.size() > 0) {
				// The question is asked only when sub folders exist, so a folder that holds only
				// resources is deleted without asking even when prompt is true. Answering no skips
				// both the resources and the folder itself.
				if (prompt) {
					shouldDelete = canDelete();
				}				
				if (shouldDelete) {
					deleteFolders(folders);
				}
			}
			
			List<Entry> children = resources.getEntries();
			if (shouldDelete && children != null && children.size() > 0) {
				
				delete(children);
			}
			
			if (!shouldDelete) {
				return;
			}

			// Now, delete the folder.
			if (!monitor.isCanceled()) {			    		                    
				monitor.setTaskName(MessageFormat.format(ExplorerMessages.Delete_Action_Deleting, folder.getName()));
				FolderUtil.deleteFolder(project, folder);
				monitor.worked(1);
			}
		}
		catch(MalformedURLException mue){
		    RDMPlatform.log(RDMUIPlugin.getPluginId(), mue);
		}
		catch(IOException ioe){
		    RDMPlatform.log(RDMUIPlugin.getPluginId(), ioe);
		}
		finally {
			// Queued change events are released even after a logged IOException, so listeners
			// still receive them.
			ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
		}
	}

	public void run(IProgressMonitor monitor) {
		// A null monitor becomes a NullProgressMonitor, so callers may pass null.
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}		
		
		this.monitor = monitor;
		 
		if (monitor.isCanceled()) {
			return;
		}
		
		
		if (folder != null) {			
			List<FolderTag> folders = FolderUtil.getChildFolderTags(project, new FolderTag[]{folder});
			Results resources = getChildrenForFolder(folder);
			delete(folders, resources);
		}
	}


	 /**
	  * Queries the repository's JFS side for entries filed in this one folder, excluding history
	  * records.
	  */
	 protected Results getChildrenForFolder(FolderTag fromFolderTag) {
		ResourceQueryUtil.ResourceQueryCriteria criteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
			
		ArrayList<String> folders = new ArrayList<String>();		
		folders.add(fromFolderTag.getURL().toString()); 
		criteria.setFolders(folders);
		
		 //only fetch entries, not history.
		criteria.setEntryType(Entry.class);
		Repository jfsrepo = project.getRepository().getJFSRepository();
		return ResourceQueryUtil.getInstance().getResources(jfsrepo, criteria, false, new Query[1]);
	}
}
