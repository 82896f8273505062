package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;

import org.eclipse.emf.ecore.EObject;

/**
 * The text of a text annotation: a wrapping label, left aligned beside the annotation's bracket,
 * edited in place like the other process descriptions.
 */
public class TextAnnotationDescriptionCompartmentEditPart extends ProcessDescriptionCompartmentEditPart {

	public TextAnnotationDescriptionCompartmentEditPart(EObject model) {
		super(model);
	}

	@Override
	protected WrapLabel createWrapLabel() {
		WrapLabel label = super.createWrapLabel();
		// Wrapping lets long annotation text break over lines within the shape's width.
		label.setTextWrap(true);
		return label;
	}
}
