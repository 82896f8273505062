/*
 * Fits an OutlineSheet into the Outline view's page contract: making, returning and focusing the
 * control are handed to the sheet, while the selection-provider methods do nothing and the
 * selection is always empty.
 */
package com.ibm.sid.ui.outline;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * The Outline view's page for a sketching editor: it shows the given outline sheet.
 */
public class OutlinePage extends Page implements IContentOutlinePage {

	private final OutlineSheet sheet;

	public OutlinePage(OutlineSheet sheet) {
		this.sheet = sheet;
	}

	public void createControl(Composite parent) {
		sheet.createControl(parent);
	}

	public Control getControl() {
		return sheet.getControl();
	}

	public void setFocus() {
		sheet.setFocus();
	}

	/**
	 * Listeners are not kept, so none is ever notified.
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
	}

	public ISelection getSelection() {
		return StructuredSelection.EMPTY;
	}

	public void setSelection(ISelection selection) {
	}
}
