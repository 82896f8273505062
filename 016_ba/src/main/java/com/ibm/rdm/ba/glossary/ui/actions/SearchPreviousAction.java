/*
 * Action that, when run, fires a property change named by the search-previous id with null values,
 * so listeners key on the name only.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.PropertyChangeEvent;

public class SearchPreviousAction extends Action {

	public SearchPreviousAction() {
		super();
	}
	
	public void run() {
		firePropertyChange(new PropertyChangeEvent(this, getId(), null, null));
	}

	public String getId() {
		return GlossaryActionIds.SEARCH_PREVIOUS;
	}
}
