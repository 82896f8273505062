package com.ibm.rdm.ba.usecase.ui.diagram.view.factories;

import com.ibm.rdm.ba.ui.view.factories.ConnectionViewFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The view factory for the association: an edge with the preference font and its name label
 * (created hidden by the association name factory).
 */
public class AssociationViewFactory extends ConnectionViewFactory {

	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement,
			String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		// The Name label is made after the edge is decorated, as a child of the edge view, for
		// every association.
		CompositeViewFactory.INSTANCE.createView(semanticElement, view, "Name", -1, getPreferencesHint()); //$NON-NLS-1$
	}
}
