/*
 * Moves the selected entries into a folder the user picks. Enablement requires the superclass
 * check and that every selected object adapts to an Entry. run collects the entries through
 * getResources and opens a folder dialog for the project of the first selected entry, preselected
 * on that entry's parent folder. When the dialog is confirmed, run builds a FileMoveCommand from
 * the entries' URLs, targets it at the chosen folder and executes it.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.dialogs.FolderSelectionDialog;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.commands.FileMoveCommand;
import com.ibm.rdm.ui.search.commands.MoveCommand;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class MoveEntryAction extends EntryModifyAction {
	
	public static final String ID = "rdm.ui.search.MoveEntryAction"; //$NON-NLS-1$	
		
	public MoveEntryAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setId(ID);
		setText(RDMUISearchMessages.MoveEntryAction_0);
		setSelectionProvider(provider);
	}

	@Override
	protected boolean calculateEnabled() {
		if (!super.calculateEnabled())
			return false;
		
		List selection = getSelectedObjects();
		
		for (int i = 0; i < selection.size(); i++) {
			if (!(selection.get(i) instanceof IAdaptable)) {
				return false;
			}
			IAdaptable res = (IAdaptable) selection.get(i);
			if( res.getAdapter(Entry.class) == null ){
				return false;
			}		
		}
		return true;
	}
	
	/**
	 * Returns the selected resources.
	 * @return List of entries
	 */
	protected List<Entry> getResources() {
		// Entries keep selection order, and objects without an Entry adapter are skipped.
		List selection = getSelectedObjects();
		List<Entry> resources = new ArrayList<Entry>();
		for (int i = 0; i < selection.size(); i++) {
			IAdaptable res = (IAdaptable) selection.get(i);
			Entry resource = res.getAdapter(Entry.class);
			if (resource != null) 
				resources.add(resource);
		}
		return resources;
	}
	
	@Override
	public void run() {
		// Refreshes the action's selection-based state before the selection is read.
		update();
		List<Entry> resources = getResources();
		// The first selected object decides both the project and the preselected folder, so every
		// entry is moved within the first entry's project.
		IAdaptable adaptable = (IAdaptable)getSelectedObjects().get(0);

		if (!resources.isEmpty()) {
			Project project = null;
			
			Entry entry = adaptable.getAdapter(Entry.class);
			String parentURL = entry.getProperty(ResourceProperties.PARENT_FOLDER);
            				
            project = ProjectUtil.getInstance().getProject(entry);
            
			FolderSelectionDialog dialog = new FolderSelectionDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project);

            // Select the current parent folder.
            if (parentURL != null) {
            	dialog.setSelectedURI(URI.createURI(parentURL.toString()));
            }

            dialog.setTitle(RDMUISearchMessages.MoveEntryAction_1);
            
            // The dialog blocks until the user confirms or cancels.
            int result = dialog.open();
             
            // Zero is the JFace OK return code. Cancelling or closing the dialog leaves everything
            // unchanged.
            if (result == 0) {
                //selection is the target
                FolderTag newParentFolder = dialog.getNearestSelectedFolder();

                ArrayList<URL> resourceUrls = new ArrayList<URL>();
                for (Entry e : resources) {
                	resourceUrls.add(e.getUrl());
                }
                
                // The command receives the entries' URLs, not the entries, along with the single
                // project chosen above.
                MoveCommand command = new FileMoveCommand(project, resourceUrls);
                command.setTarget(newParentFolder);
                command.execute();
            }	
		}
	}
			
}
