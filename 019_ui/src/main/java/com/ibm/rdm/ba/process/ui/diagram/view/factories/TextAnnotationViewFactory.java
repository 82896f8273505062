package com.ibm.rdm.ba.process.ui.diagram.view.factories;

import com.ibm.rdm.ba.bpmn.extensions.AnnotationElement;
import com.ibm.rdm.ba.bpmn.extensions.ExtensionsFactory;
import com.ibm.rdm.ba.infra.ui.editparts.DescriptionCompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.util.ViewType;
import com.ibm.rdm.ba.infra.ui.view.factories.BasicNodeViewFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Text annotation shape: its text is kept in an annotation element on the view (as for groups)
 * and shown by a description compartment.
 */
public class TextAnnotationViewFactory extends ShapeViewFactory {

	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement, String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		// Each call adds a new annotation element, so decorating the same view twice leaves two on
		// it.
		AnnotationElement elt = ExtensionsFactory.eINSTANCE.createAnnotationElement();
		// attached before its name is computed, because the print string is read from the view
		view.getEAnnotations().add(elt);
		elt.setName(DescriptionCompartmentEditPart.DescriptionParser.getInstance().getPrintString(view));
		// The description compartment is made last, once the annotation holding its text is on the
		// view.
		new BasicNodeViewFactory().createView(semanticElement, view, ViewType.DESCRIPTION, -1, getPreferencesHint());
	}
}
