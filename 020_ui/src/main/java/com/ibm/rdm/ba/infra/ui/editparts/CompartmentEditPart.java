package com.ibm.rdm.ba.infra.ui.editparts;

import org.eclipse.emf.ecore.EObject;

/**
 * The edit part of a compartment of a shape (a part of the shape showing some of its contents).
 */
public abstract class CompartmentEditPart extends TopGraphicEditPart {

	public CompartmentEditPart(EObject model) {
		super(model);
	}

	/**
	 * The title of the compartment, or null.
	 */
	public String getCompartmentName() {
		// Null by default, meaning no title. Compartments with a title override this.
		return null;
	}
}
