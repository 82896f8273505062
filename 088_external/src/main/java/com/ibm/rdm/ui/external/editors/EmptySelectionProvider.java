package com.ibm.rdm.ui.external.editors;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * The selection provider of an editor whose content lives in another program: it never has a
 * selection, so nothing is ever selected or announced.
 */
public class EmptySelectionProvider implements ISelectionProvider {

	/**
	 * Listeners are not kept, since the selection never changes.
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
	}

	public ISelection getSelection() {
		return StructuredSelection.EMPTY;
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
	}

	/**
	 * Requests are ignored; getSelection keeps returning the shared empty selection.
	 */
	public void setSelection(ISelection selection) {
	}
}
