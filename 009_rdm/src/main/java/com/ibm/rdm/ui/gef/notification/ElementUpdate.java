/*
 * Queued refresh for one model object: run finds the edit part the viewer registered for it and
 * refreshes it, or does nothing if none exists.
 */
package com.ibm.rdm.ui.gef.notification;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;

public class ElementUpdate extends Update {
	protected final Object element;

	public ElementUpdate( Object model ) {
		element = model;
	}

	protected EditPart resolve( EditPartViewer context, Object model ) {
		return (EditPart)context.getEditPartRegistry().get(model);
	}

	public void run( EditPartViewer context ) {
		EditPart part = resolve(context, element);
		if( part != null ) {
			part.refresh();
		}
	}
}
