/*
 * Checkbox action, checked from creation, that tells listeners it ran by firing a property change
 * named by its A-Z id.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import com.ibm.rdm.ba.glossary.ui.Messages;

import org.eclipse.jface.action.Action;

public class AToZAction extends Action {
	
	public AToZAction() {
		super(Messages.AtoZ_LABEL, AS_CHECK_BOX);
		setChecked(true);
	}
	
	public void run() {
		firePropertyChange(getId(), null, null);
		// Re-checks after firing, so a click never leaves it unchecked.
		setChecked(true);
	}
	
	public String getId() {
		return GlossaryActionIds.AToZ;
	}

}
