/*
 * Opens a download wizard for the current selection. The action is enabled only when every
 * selected object adapts to a repository project, a folder tag or an entry, and all of them belong
 * to one JFS project. calculateEnabled works this out from the selection provider given to the
 * constructor. run passes that same selection to the wizard.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.wizards.DownloadWizard;

import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class DownloadAction extends SelectionAction {

	public static final String ID = "rdm.explorer.download"; //$NON-NLS-1$

	
	public DownloadAction(IWorkbenchPart part, ISelectionProvider selectionProvider) {
		super(part);
		
		setText(ExplorerMessages.DownloadAction_Download);
		setId(ID);
		setImageDescriptor(Icons.DOWNLOAD_ICON);
		setSelectionProvider(selectionProvider);
	}	
	
	protected boolean calculateEnabled() {
		
		Project jfsProject = null;
		
		// The first recognised object fixes the JFS project, and each later one must equal it. For
		// example, two entries from project A enable the action, while an entry from A plus a
		// folder from B disable it.
		Iterator it = getSelectedObjects().iterator();
		while(it.hasNext()) {
			Object object = it.next();
			
			if(object instanceof IAdaptable) {
				IAdaptable adaptable = (IAdaptable)object;
				
 				com.ibm.rdm.repository.client.Project prj = adaptable.getAdapter(com.ibm.rdm.repository.client.Project.class);
				if(prj != null) {
					if (jfsProject == null) {
						jfsProject = prj.getJFSProject();
					}
					else {
						// all selected objects must be from the same project
						if (!jfsProject.equals(prj.getJFSProject()))
							return false;
					}
					continue;
				}
								
				FolderTag folderTag = adaptable.getAdapter(FolderTag.class);
				if (folderTag != null) {
					// A folder tag gives only a project name, so the project is looked up in the
					// folder's repository.
					prj = folderTag.getRepository().getProject(folderTag.getProjectName());
					if (jfsProject == null) {
						jfsProject = prj.getJFSProject();
					}
					else {
						// all selected objects must be from the same project
						if (!jfsProject.equals(prj.getJFSProject()))
							return false;
					}
					continue;
				}
				
				Entry entry = adaptable.getAdapter(Entry.class);
				if (entry != null) {
					// An entry already yields a JFS project, so it is compared directly.
					Project lprj = entry.getProject();
					if (jfsProject == null) {
						jfsProject = lprj;
					}
					else {
						// all selected objects must be from the same project
						if (!jfsProject.equals(lprj)) 
							return false;
					}
					continue;
				}
				
				// An adaptable that matches none of the three kinds disables the action, as does
				// any object that is not adaptable.
				return false;
			}
			
			else
			{
				return false;
			}

		}
		
		// An empty selection also reaches this point and leaves the action enabled.
		return true;
	}

	public void run() {
		IWorkbenchWindow window =  getWorkbenchPart().getSite().getWorkbenchWindow();
		DownloadWizard wizard = new DownloadWizard();
		wizard.setSelectedObjects(getSelectedObjects());
		WizardDialog dialog = new WizardDialog(
				window.getShell(), wizard); 
						
	
		dialog.open();
	}
}
