/*
 * Sets up an activity shape view: after the base shape setup, it creates a child view with the
 * hint "Name" under the new view, passing index -1.
 */
package com.ibm.rdm.ba.process.ui.diagram.view.factories;

import com.ibm.rdm.ba.infra.ui.view.factories.BasicNodeViewFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

public class ActivityViewFactory extends ShapeViewFactory {

	@Override
	protected void decorateView(View containerView, View view,
			EObject semanticElement, String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		BasicNodeViewFactory nodeFactory = new BasicNodeViewFactory();
		nodeFactory.createView(semanticElement, view, "Name", -1, getPreferencesHint());
	}
}
