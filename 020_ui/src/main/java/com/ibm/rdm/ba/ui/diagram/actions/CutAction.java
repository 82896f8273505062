/*
 * Defines the diagram Cut action with a label, tooltip and icon, and gives it the standard
 * workbench cut ID. Because calculateEnabled always returns false, it never becomes enabled on its
 * own.
 */
package com.ibm.rdm.ba.ui.diagram.actions;

import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.Messages;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class CutAction extends SelectionAction {
    
	public CutAction(IWorkbenchPart part){
		super(part);
		setText(Messages.CutActionText);
		setToolTipText(Messages.CutAction_Tooltip_text);
		setImageDescriptor(CommonUIPlugin.getBundledImageDescriptor("icons/cut.gif")); //$NON-NLS-1$
		
	}

	protected boolean calculateEnabled() {
		return false;
	}

	public String getId() {
		return ActionFactory.CUT.getId();
	}

	public void dispose() {
		super.dispose();
		setWorkbenchPart(null);
		setSelectionProvider(null);
	}
}
