/*
 * Creates a folder in a project, either at the top level or under the selected folder. run takes
 * the project from the selected item's FolderTag or Project adapter and asks for a name and
 * description in a NewFolderDialog. It then creates the folder with public scope through a runner
 * that handles failed repository connections. Enablement comes unchanged from
 * ExplorerModifyAction.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.NewFolderDialog;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;
import com.ibm.rdm.ui.search.icons.Icons;

import java.io.IOException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Action used to create new folders or sub folders in the RepositoryExplorer view
 */
public class NewFolderAction extends ExplorerModifyAction {

	public static final String ID = "rdm.explorer.newfolder"; //$NON-NLS-1$
	
	public NewFolderAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
        setText(ExplorerMessages.New_Folder_Action); 
    	setImageDescriptor(Icons.NEW_FOLDER_WIZ);
		setId(ID);
	    setSelectionProvider(provider);
	}

	protected boolean calculateEnabled() {
		return super.calculateEnabled();
	}
	
	protected Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}
	
	public void run() {
		update();

		// The first selected object drives everything, and it must be IAdaptable.
		final IAdaptable adaptable = (IAdaptable)getSelectedObjects().get(0);
		
		Project project;
		final FolderTag parentTag = adaptable.getAdapter(FolderTag.class);
		// A selected folder becomes the parent and supplies the project; otherwise the item must
		// adapt to Project.
		if (parentTag != null) {
			String projectName = parentTag.getProjectName();
			project = Factory.createProject(parentTag.getRepository(), projectName);
		}
		else {
			project = adaptable.getAdapter(Project.class);
		}
		
		NewFolderDialog dialog = new NewFolderDialog(getShell(), project, parentTag, Tag.Scope.PUBLIC);
	    int result = dialog.open();
	    // Zero is the dialog's OK return code.
	    if (result == 0) {
        	
	    	// The new tag has no URL yet; its project is given by the resolved project's name.
	    	final FolderTag newFolder = new FolderTag(null, Tag.Term.FOLDER, project.getName(), dialog.getTagName(), dialog.getTagDescription());
	    	if (parentTag != null) {
	    		newFolder.setParent(parentTag);
	    	}

	        RepositoryConnectionFailedDialog.safeRun(project.getRepository(), new RepositoryConnectionFailedDialog.Runnable(){
			
				public void run() throws IOException {
				
					// The parent is checked again inside the runner, so a connection failure
					// during the check is handled there. If the parent was deleted meanwhile, the
					// user sees an error and the parent edit part is refreshed instead of a folder
					// being created.
					if(parentTag != null && !ResourceUtil.existsWithException(parentTag.getURL())){
						
						MessageDialog.openError(getShell(),RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_title, NLS.bind(RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_message, parentTag.getName()));
			        	EditPart part = (EditPart)adaptable;
		        		part.getParent().refresh();
						return;
					}else{
						FolderUtil.createFolder(project, newFolder);
					}
				}   
	        });
		}	
    	
	}
}
