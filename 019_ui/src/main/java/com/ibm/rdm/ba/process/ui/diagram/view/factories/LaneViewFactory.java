/*
 * Builds a lane view in four steps: the base shape setup, then a "Lane Name" child, then a "Lane
 * Compartment" child, then an annotation element named with the description parser's print string
 * for the view.
 */
package com.ibm.rdm.ba.process.ui.diagram.view.factories;

import com.ibm.rdm.ba.bpmn.extensions.AnnotationElement;
import com.ibm.rdm.ba.bpmn.extensions.ExtensionsFactory;
import com.ibm.rdm.ba.infra.ui.editparts.DescriptionCompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.view.factories.BasicNodeViewFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

public class LaneViewFactory extends ShapeViewFactory {

	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement, String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);

		// add the lane name
		BasicNodeViewFactory nodeFactory = new BasicNodeViewFactory();
		nodeFactory.createView(semanticElement, view, "Lane Name",
				-1, getPreferencesHint());
		
		// A new compartment factory is made on each call; nothing is shared between lanes.
		CompartmentViewFactory compartmentFactory = new CompartmentViewFactory();
		compartmentFactory.createView(semanticElement, view, "Lane Compartment",
				-1, getPreferencesHint());		

		// This step runs after both children are created. The parser therefore receives the view
		// with its name and compartment children and the new annotation already attached.
		AnnotationElement elt = ExtensionsFactory.eINSTANCE.createAnnotationElement();
		view.getEAnnotations().add(elt);
		elt.setName(DescriptionCompartmentEditPart.DescriptionParser.getInstance().getPrintString(view));
	}

}
