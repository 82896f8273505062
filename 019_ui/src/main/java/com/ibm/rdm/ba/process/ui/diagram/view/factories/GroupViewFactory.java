/*
 * Sets up a group shape. After the base setup, an annotation element is attached to the view and
 * named with the description parser's print string for that view. Then a "Name" child view is
 * created.
 */
package com.ibm.rdm.ba.process.ui.diagram.view.factories;

import com.ibm.rdm.ba.bpmn.extensions.AnnotationElement;
import com.ibm.rdm.ba.bpmn.extensions.ExtensionsFactory;
import com.ibm.rdm.ba.infra.ui.editparts.DescriptionCompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.view.factories.BasicNodeViewFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

public class GroupViewFactory extends ShapeViewFactory {

	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement, String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		AnnotationElement elt = ExtensionsFactory.eINSTANCE.createAnnotationElement();
		view.getEAnnotations().add(elt);
		// The annotation is attached before getPrintString runs, so the parser receives the view
		// with it already in place.
		elt.setName(DescriptionCompartmentEditPart.DescriptionParser.getInstance().getPrintString(view));

		BasicNodeViewFactory nodeFactory = new BasicNodeViewFactory();
		nodeFactory.createView(semanticElement, view, "Name", -1, getPreferencesHint());
	}

}
