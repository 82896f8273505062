/*
 * Defines the diagram Copy action with a label, tooltip and icon, and gives it the standard
 * workbench copy ID. calculateEnabled always returns false, so this class never enables itself.
 */
package com.ibm.rdm.ba.ui.diagram.actions;

import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.Messages;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class CopyAction extends SelectionAction {
    
	public CopyAction(IWorkbenchPart part){
		super(part);
		setText(Messages.CopyActionText);
		setToolTipText(Messages.CopyAction_Tooltip_text);
		setImageDescriptor(CommonUIPlugin.getBundledImageDescriptor("icons/copy.gif")); //$NON-NLS-1$
		
	}

	protected boolean calculateEnabled() {
		return false;
	}

	public String getId() {
		return ActionFactory.COPY.getId();
	}

	public void dispose() {
		super.dispose();
		// Clearing the part and selection provider after super.dispose drops the references this
		// action holds.
		setWorkbenchPart(null);
		setSelectionProvider(null);
	}
}
