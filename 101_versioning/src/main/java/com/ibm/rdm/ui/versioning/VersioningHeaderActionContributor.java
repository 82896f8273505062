/*
 * Supplies two header actions for a versioned editor, in this order: restoring the version
 * described by the entry, and opening the current version through the editor and its selection
 * provider.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.header.customizations.IHeaderActionContributor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorPart;

public class VersioningHeaderActionContributor implements IHeaderActionContributor{
	
	/**
	 * New action instances are created on every call.
	 */
	public IAction[] createActions(IEditorPart editor, Entry entry, ISelectionProvider provider){
		
		return new IAction[]{
				getRestoreVersionAction(editor, entry),
				getOpenCurrentVersionAction(editor, provider)
		};
	}
	

	private IAction getRestoreVersionAction(IEditorPart editor, Entry entry) {
		return new RestoreVersionAction(entry, editor.getSite().getShell());
	}


	private IAction getOpenCurrentVersionAction(IEditorPart editor, ISelectionProvider provider) {
		return new OpenCurrentAction(editor, provider);
	}


}
