/*
 * Enables managing requirements and delegates the work to the core UI ManageAction with the whole
 * selection. The selection qualifies only when every object is adaptable and every adapted Entry
 * that has a MIME type is a requirement. Objects without an Entry adapter must adapt to a Project.
 * At least one requirement must also lack the link property.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.RequirementProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.search.RDMUISearchMessages;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class ManageAction extends SelectionAction {
	private static final String title = RDMUISearchMessages.Manage_Requirements_Title;
	public static final String ID = "rdm.explorer.manage"; //$NON-NLS-1$

	public ManageAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setText(title);
		setId(ID);
		setImageDescriptor(Icons.MANAGE_IN_REQPRO_ICON);
		setSelectionProvider(provider);
	}

	protected boolean calculateEnabled() {
		boolean isEnabled = true;
		// Without at least one requirement that lacks the link property, the action stays disabled
		// even when every other check passes.
		boolean isUnManagedReqInSelection = false;
		
		List selection = getSelectedObjects();

		if (selection.isEmpty())
			return false;

		for (int i = 0; i < selection.size(); i++) {
			Object obj = selection.get(i);
			if (!(obj instanceof IAdaptable)) {
				isEnabled = false;
				break;
			}

			IAdaptable adaptable = (IAdaptable) obj;
			Entry entry = adaptable.getAdapter(Entry.class);
			if (entry != null) {
				String contentType = entry.getMimeType();
				// Entries with no MIME type pass without being counted as unmanaged requirements.
				if (contentType != null){
					boolean isRequirement = 
						contentType.equals(MimeTypeRegistry.REQUIREMENT.getMimeType());
					if (!isRequirement) {
						isEnabled = false;
						break;
					}
					
					// A missing link property marks the requirement as not yet managed.
					boolean isUnManagedRequirement = entry.getProperty(RequirementProperties.LINKTOREQPRO_PROPERTY) == null;
					
					if(isUnManagedRequirement) {
						isUnManagedReqInSelection = true;
					}
				}
			}
			else {
                com.ibm.rdm.repository.client.Project project = adaptable
                        .getAdapter(com.ibm.rdm.repository.client.Project.class);
                // currently the Manage action is on just Requirements
                // we fail the code only if its not a Project
                if (project == null) { 
				    isEnabled = false;
                }
			}
		}

		// For example, two requirements that both have the link property leave isEnabled true but
		// the unmanaged flag false, so the result is false.
		if(isEnabled && isUnManagedReqInSelection){
			return true;
		}
		return false;
	}
	
	public void run() {
		IWorkbenchWindow window = getWorkbenchPart().getSite().getWorkbenchWindow();
		
		// The core action receives the raw selection, including any Project objects, together with
		// the window shell.
		com.ibm.rdm.ui.actions.ManageAction action = new com.ibm.rdm.ui.actions.ManageAction();
		action.run(window.getShell(), getSelectedObjects());
	}
	
}
