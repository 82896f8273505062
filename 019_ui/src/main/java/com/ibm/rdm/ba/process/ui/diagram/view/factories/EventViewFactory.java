/*
 * Sets up an event shape with the base setup and then a "Name" child created through the shared
 * composite factory.
 */
package com.ibm.rdm.ba.process.ui.diagram.view.factories;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

public class EventViewFactory extends ShapeViewFactory {

	@Override
	protected void decorateView(View containerView, View view,
			EObject semanticElement, String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		CompositeViewFactory.INSTANCE.createView(semanticElement, view, "Name", -1, getPreferencesHint());
	}
}
