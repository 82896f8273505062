/*
 * Action for searching in all entries. Running it fires a property change with the look-in-all id
 * and the boxed flag as the new value.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.PropertyChangeEvent;

public class LookInAllAction extends Action {

	public LookInAllAction() {
	}
	
	public String getId() {
		return GlossaryActionIds.LOOKINALL;
	}

	public void run(boolean checked) {
		firePropertyChange(new PropertyChangeEvent(this, GlossaryActionIds.LOOKINALL, null, Boolean.valueOf(checked)));
	}

}
