package com.ibm.rdm.ba.infra.ui.editparts;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;

/**
 * The edit part of a view that is a whole diagram element or one of its compartments, as opposed
 * to the diagram itself.
 */
public abstract class TopGraphicEditPart extends GraphicalEditPart {

	public TopGraphicEditPart(EObject model) {
		super(model);
	}

	/**
	 * The first child showing a description (the text of notes and texts), or null.
	 */
	@Override
	public EditPart getPrimaryChildEditPart() {
		// The first match in child order wins. The result is null when no child is a description
		// compartment.
		for (Object child : getChildren()) {
			if (child instanceof DescriptionCompartmentEditPart) {
				return (EditPart) child;
			}
		}
		return null;
	}
}
