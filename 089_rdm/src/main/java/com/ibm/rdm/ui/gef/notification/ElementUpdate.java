/*
 * Refreshes the edit part that the viewer's registry maps to a fixed model element, and does
 * nothing when that element has no part; resolve is the lookup step.
 */
package com.ibm.rdm.ui.gef.notification;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;

public class ElementUpdate extends Update {

	final protected Object element;
	
	public ElementUpdate(Object element) {
		this.element = element;
	}

	protected EditPart resolve(EditPartViewer context, Object model) {
		return (EditPart)context.getEditPartRegistry().get(model);
	}
	
	public void run(EditPartViewer context) {
		EditPart part = resolve(context, element);
		if (part != null) {
			part.refresh();
		}
	}
}
