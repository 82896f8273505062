/*
 * Checkbox action for showing term details, checked on creation, with the default run left
 * unchanged.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import com.ibm.rdm.ba.glossary.ui.Messages;

import org.eclipse.jface.action.Action;

public class ShowDetails extends Action {

	public ShowDetails() {
		super(Messages.SHOW_DETAILS_LABEL, AS_CHECK_BOX);
		setChecked(true);
	}

	public String getId() {
		return GlossaryActionIds.SHOW_DETAILS;
	}
}
