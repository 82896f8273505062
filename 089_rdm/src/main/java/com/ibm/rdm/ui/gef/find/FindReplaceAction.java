/*
 * Action that opens a find/replace bar for the active part. The part supplies both a
 * GraphicalViewer and an IFindReplaceTarget through getAdapter, and the action is enabled only
 * when both are present. run builds the bar on the viewer control's parent the first time, or
 * again after the bar was disposed. It reuses a live bar otherwise, then activates it.
 */
package com.ibm.rdm.ui.gef.find;

import com.ibm.rdm.ui.gef.Messages;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class FindReplaceAction extends WorkbenchPartAction {
	protected FindReplaceBar bar;

	public FindReplaceAction(IWorkbenchPart part) {
		super(part);
	}
	
	protected boolean calculateEnabled() {
		if (getViewer() != null && getTarget() != null)
			return true;
		else
			return false;
	}
	
	protected FindReplaceBar createFindBar() {
		GraphicalViewer viewer = getViewer();
		if (viewer != null) {
			Composite parent = viewer.getControl().getParent();
			return new FindReplaceBar(parent, getTarget(), JFaceResources.getResources());
		}	
		// With no viewer, no bar is made, and run then does nothing.
		return null;
	}
	
	protected GraphicalViewer getViewer() {
		return getWorkbenchPart().getAdapter(GraphicalViewer.class);
	}
	
	protected IFindReplaceTarget getTarget() {
		return getWorkbenchPart().getAdapter(IFindReplaceTarget.class);
	}

	protected void init() {
		initialize(this);
	}
	
	/**
	 * Because it is static, any IAction can be labelled this way. It sets the FIND id and ties the
	 * action to the workbench find/replace command, then returns the same action.
	 */
	public static IAction initialize(IAction action) {
		action.setText(Messages.FindReplaceAction_Find_Replace_Text);
		action.setToolTipText(Messages.FindReplaceAction_Find_Replace_Tip);
		action.setId(ActionFactory.FIND.getId());
		action.setActionDefinitionId("org.eclipse.ui.edit.findReplace");
		return action;
	}
	
	public void run() {
		if (bar == null || bar.isDisposed())
			bar = createFindBar();
		
		if (bar != null)
			bar.activate();
	}
	
	public void dispose() {
		super.dispose();
		// Clearing the part drops this action's reference to it once it is disposed.
		setWorkbenchPart(null);
	}
}
