/*
 * Checkbox action for showing term definitions, checked on creation, with the default run left
 * unchanged.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import com.ibm.rdm.ba.glossary.ui.Messages;

import org.eclipse.jface.action.Action;

public class ShowDefinition extends Action {

	public ShowDefinition() {
		super(Messages.SHOW_DEFINITION_LABEL, AS_CHECK_BOX);
		setChecked(true);
	}

	public String getId() {
		return GlossaryActionIds.SHOW_DEFINITION;
	}
}
