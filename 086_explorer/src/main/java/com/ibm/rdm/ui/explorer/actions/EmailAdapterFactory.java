/*
 * Adapts a Repository to an IEmailProvider by wrapping it, together with the active page's editor,
 * in a new EmailAction; any other object or adapter type yields null.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.actions.IEmailProvider;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class EmailAdapterFactory implements IAdapterFactory {
	
	@Override
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adapterType == IEmailProvider.class && adaptableObject instanceof Repository) {
			IEditorPart part = getEditor();
			return new EmailAction(part, (Repository)adaptableObject);
		}
		return null;
	}
	
	/**
	 * Returns the active editor of the active window's page, or null when that window has no
	 * active page.
	 */
	private IEditorPart getEditor() {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart part = null;
		if (page != null) {
			part = page.getActiveEditor();
		}
		
		return part;
	}
	
	
	@Override
	public Class[] getAdapterList() {
		return null;
	}
}
