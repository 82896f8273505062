/*
 * Action for toggling highlighting of all search matches. Running it fires a property change with
 * the highlight-all id and the boxed flag as the new value.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.PropertyChangeEvent;

public class HighlightAllAction extends Action {

	public HighlightAllAction() {
	}
	
	public String getId() {
		return GlossaryActionIds.HIGHLIGHT_ALL;
	}

	public void run(boolean checked) {
		firePropertyChange(new PropertyChangeEvent(this, GlossaryActionIds.HIGHLIGHT_ALL, null, Boolean.valueOf(checked)));
	}

}
