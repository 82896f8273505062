/*
 * Action that, given a term edit part, fires a property change named by the edit-wrapup id with
 * that part as the new value.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.PropertyChangeEvent;

public class TermEditWrapupAction extends Action {

	public TermEditWrapupAction() {
		super();
	}
	
	public void run(GlossaryTermEditPart instance) {
		firePropertyChange(new PropertyChangeEvent(this, getId(), null, instance));
	}

	public String getId() {
		return GlossaryActionIds.EDIT_WRAPUP;
	}
}
