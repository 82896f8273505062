/*
 * Base for items in the manage-collection toolbar menu; each one supplies a plain action for a
 * part and a selection provider, plus its title and image.
 */
package com.ibm.rdm.collection.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractManageCollectionToolbarMenuItemProvider {
	
	public abstract IAction getAction(IWorkbenchPart part, ISelectionProvider provider);
	public abstract String getActionTitle();
	public abstract ImageDescriptor getImageDescriptor();

	/**
	 * Starts as true; a subclass sets this protected field to false to change what isAlwaysVisible
	 * reports.
	 */
	protected boolean alwaysVisible = true;

	public boolean isAlwaysVisible() {
		return alwaysVisible;
	}
}
