/*
 * Adds a per-object write check for repository entries on top of the ArtifactModifyAction base.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IWorkbenchPart;

public class EntryModifyAction extends ArtifactModifyAction {
	public EntryModifyAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Returns true only for an IAdaptable that adapts to an Entry whose project grants the
	 * resource-save permission. Any other object gives false.
	 */
	protected boolean isWriterFor(Object selectedObject) {		
		if( !(selectedObject instanceof IAdaptable) ){
			return  false;
		}
		
		IAdaptable adaptable = (IAdaptable)selectedObject;
		Entry entry = adaptable.getAdapter(Entry.class);
		if (entry == null)
			return false;
		Project project = ProjectUtil.getInstance().getProject(entry);
		return project.getPermission("com.ibm.rrs.saveResource").getIsAllowed(); //$NON-NLS-1$
	}

}
