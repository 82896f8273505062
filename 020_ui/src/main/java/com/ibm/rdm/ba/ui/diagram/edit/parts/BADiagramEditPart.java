package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.DiagramEditPart;

import org.eclipse.gmf.runtime.notation.View;

/**
 * The edit part of a business analysis diagram (the contents of its viewer); each kind of diagram
 * adds its own policies and layout.
 */
public class BADiagramEditPart extends DiagramEditPart {

	/**
	 * The view is handed straight to DiagramEditPart.
	 */
	public BADiagramEditPart(View view) {
		super(view);
	}

}
