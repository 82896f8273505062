/*
 * Check-box sort action that, when run, fires a property change named by its fixed id and then
 * marks itself checked, so listeners can key on that id.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import com.ibm.rdm.ba.glossary.ui.Messages;

import org.eclipse.jface.action.Action;

public class ZtoAAction extends Action
{
	public ZtoAAction()
    {
		super(Messages.ZtoA_LABEL,AS_CHECK_BOX);
    }

	/**
	 * Runs the action 
	 */
    public void run() {
    	firePropertyChange(getId(), null, null);
    	setChecked(true);
    }
    
	/**
	 * Returns the action's ID 
	 */
	public String getId() {
		return "com.ibm.rdm.glossary.ZToA"; //$NON-NLS-1$
	}
}
