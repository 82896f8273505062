/*
 * Ties the inherited style toggle, bound to one style key and a StyleProvider, to selection change
 * events so each selection refreshes it.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.ui.gef.actions.BooleanStyleAction;
import com.ibm.rdm.ui.gef.actions.StyleProvider;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class BooleanStyleActionEx extends BooleanStyleAction implements ISelectionChangedListener {

	public BooleanStyleActionEx(String styleKey, StyleProvider provider) {
		super(styleKey, provider);
	}

	/**
	 * Ignores the event's contents and only calls the inherited update().
	 */
	public void selectionChanged(final SelectionChangedEvent event) {
		update();
	}
}
