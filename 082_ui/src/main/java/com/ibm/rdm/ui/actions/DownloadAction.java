/*
 * Opens the download wizard for the current selection, enabled only when every selected item
 * belongs to one single project. The wizard receives the selection through init and again as a
 * list, which is empty when no selection is held.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.wizards.DownloadWizard;

import java.util.Collections;
import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

public class DownloadAction extends AbstractActionDelegate {
	public DownloadAction() {
	}
	
	public void run(IAction action) {
		
		DownloadWizard wizard = new DownloadWizard();
		
		wizard.init(PlatformUI.getWorkbench(), selection);
		wizard.setSelectedObjects((selection == null) ? Collections.EMPTY_LIST: selection.toList());
		
		WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
		dialog.open();
	}
	
	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		super.selectionChanged(action, sel);
		
		boolean enable = calculateEnabled(sel);
		action.setEnabled(enable);
	}
	
	protected boolean calculateEnabled(ISelection sel) {
		// The emptiness and type checks use sel, but the loop walks the inherited selection field.
		if (!sel.isEmpty() && sel instanceof IStructuredSelection) {
			Project lastProject = null;
			
			// Projects count directly, and tag folders count through their repository's project.
			// Any other item, or a second distinct project, disables the action. For example,
			// project A plus a folder in A enables it, while adding a folder in B disables it.
			for (Iterator iter = selection.toList().iterator(); iter.hasNext();) {
				Object obj = iter.next();
				if (!(obj instanceof IAdaptable)) {
					return false;
				}
				
				IAdaptable adapter = (IAdaptable) obj;
				Project p = adapter.getAdapter(Project.class);
				if (p != null) {
					if (lastProject == null) {
						lastProject = p;
					} else if (!lastProject.equals(p)) {
						return false;
					}
				} else {
					FolderTag folderTag = adapter.getAdapter(FolderTag.class);
					if (folderTag != null) {
						p = folderTag.getRepository().getProject(folderTag.getProjectName());
						if (lastProject == null) {
							lastProject = p;
						} else if (!lastProject.equals(p)) {
							return false;
						}
					} else {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}
}
