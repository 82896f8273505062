/*
 * Base for collection toolbar contributors; each one supplies an action bound to a workbench part
 * and a selection provider, plus the action's title and image.
 */
package com.ibm.rdm.collection.ui;

import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractCollectionToolbarProvider {
	
	public abstract WorkbenchPartAction getAction(IWorkbenchPart part, ISelectionProvider provider);
	public abstract String getActionTitle();
	public abstract ImageDescriptor getImageDescriptor();
	
	/**
	 * Defaults to false, so a contributor reports needing a save only if it overrides this.
	 */
	public boolean needsSave(){
		return false;
	}
}
