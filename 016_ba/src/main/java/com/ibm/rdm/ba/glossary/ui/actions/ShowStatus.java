/*
 * Checkbox action for showing term status, checked on creation, with the default run left
 * unchanged.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import com.ibm.rdm.ba.glossary.ui.Messages;

import org.eclipse.jface.action.Action;

public class ShowStatus extends Action {

	public ShowStatus() {
		super(Messages.SHOW_STATUS_LABEL, AS_CHECK_BOX);
		setChecked(true);
	}
	
	public String getId() {
		return GlossaryActionIds.SHOW_STATUS;
	}
}
