package com.ibm.rdm.ui.gef.notification;

import com.ibm.rdm.ui.gef.editparts.EMFEditPart;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPartViewer;

/**
 * A {@link ModelEvent} for when the recursive visual state of 
 * an {@link EObject} has changed. Such changes should only convey
 * recursive state changes (hidden, hidden state, etc.)
 */
public class RecursiveVisualUpdate extends VisualPropertyUpdate {

	public RecursiveVisualUpdate(EObject model) {
		super(model);
	}

	public void run(EditPartViewer context) {
    	// Resolves the edit part currently showing this element in the given viewer; nothing is
    	// refreshed when the element has no part there.
    	EMFEditPart part = resolve(context, element);
    	if(part != null) {
    		// Refreshes the part and its children rather than just the part, since recursive state
    		// such as hidden affects descendants.
    		part.recursiveRefresh(changed);
    	}
	}
}
