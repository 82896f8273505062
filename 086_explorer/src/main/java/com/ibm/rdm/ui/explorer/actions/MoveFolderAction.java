/*
 * Moves one selected folder under a new parent chosen in a folder selection dialog. Enablement
 * needs both the save permission from ExplorerModifyAction and exactly one selected non-project
 * folder. run first checks that the folder still exists. It then opens the dialog for the folder's
 * project, with the current parent preselected and the folder itself hidden. On OK it executes a
 * FolderMoveCommand with the chosen target.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.FolderSelectionDialog;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.search.commands.FolderMoveCommand;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class MoveFolderAction extends ExplorerModifyAction {
	
	public MoveFolderAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setText(ExplorerMessages.Move_Action);
		setId(ActionFactory.MOVE.getId());	
	    setSelectionProvider(provider);
	}

	protected boolean calculateEnabled() {
		if(super.calculateEnabled() && isFolderMoveEnabled()){
			return true;
		}else{
			return false;
		}
	}
	
	protected Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/**
	 * Collects the FolderTag adapters of the selection, dropping project folders and items without
	 * such an adapter. Each selected object is cast to IAdaptable.
	 */
	protected List<FolderTag> getFolders() {
		List<Object>selection = getSelectedObjects();
		List<FolderTag> filteredList = new ArrayList<FolderTag>();
		for(int i=0; i < selection.size(); i++){
			IAdaptable adaptable = (IAdaptable)selection.get(i);
			FolderTag folder = adaptable.getAdapter(FolderTag.class);
			if (folder != null) {
				if (!FolderUtil.isProjectFolder(folder)) {
					filteredList.add(folder);
				}
			}
		}
		return filteredList;
	}
	
	/**
	 * Example: one folder plus one document gives a count of 1, so the move is enabled; two
	 * folders give 2, and a lone project folder gives 0, so it is disabled.
	 */
	protected boolean isFolderMoveEnabled(){
		int folderCount = getFolders().size();		
		if(folderCount == 1){
			return true;
		}
		return false;
	}

	public void run() {
		// update re-reads the selection before the first selected object is read below.
		update();
		
		IAdaptable adaptable = (IAdaptable)getSelectedObjects().get(0);
		List<FolderTag> folders = getFolders();
		if (folders.isEmpty() == false) {		
			Project project;		
			FolderTag folderTag = folders.get(0);
			if (folderTag != null) {
				String projectName = folderTag.getProjectName();
				project = Factory.createProject(folderTag.getRepository(), projectName);
			
				// If the folder was removed from the repository meanwhile, an error is shown and
				// the parent of the selected edit part is refreshed so the view drops the stale
				// node. The selected object must be an EditPart here.
				if(!ResourceUtil.exists(folderTag.getURL())){
					MessageDialog.openError(getShell(), RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_title, NLS.bind(RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_message, folderTag.getName()));
		        	EditPart part = (EditPart)adaptable;
	        		part.getParent().refresh();
					return;
				}
			}
			else {
				project = adaptable.getAdapter(Project.class);
			}
			
			FolderSelectionDialog folderDialog = new FolderSelectionDialog(getShell(), project);
	        if (folderTag.getParent() != null) {
	        	folderDialog.setSelectedURI(URI.createURI((folderTag.getParent().getURL()).toString()));
	        }
	
	        // Hiding the folder's own URL keeps it from being chosen as its own new parent.
	        ArrayList<URL> hiddenUrls = new ArrayList<URL>();
	        hiddenUrls.add((folderTag.getURL()));
	        folderDialog.setHiddenUrls(hiddenUrls);
	        folderDialog.setTitle(ExplorerMessages.MoveAction_0); 
	        int result = folderDialog.open();
	        // The target is the dialog's nearest selected folder. The command is executed
	        // directly, with a null second constructor argument.
	        if (result == IDialogConstants.OK_ID) {		        	
	        	FolderTag newParentFolder = folderDialog.getNearestSelectedFolder();		            
			
	        	FolderMoveCommand command = new FolderMoveCommand(project, null);
	        	command.setSourceFolder(folderTag);
	        	command.setTarget(newParentFolder);
	        	command.execute();
	        }	            
        }
	}

}
