package com.ibm.rdm.ba.process.ui.diagram.view.factories;

import com.ibm.rdm.ba.ui.view.factories.ConnectionViewFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Makes the view of a connecting object (sequence flow, message flow, data association,
 * association): an edge with the preference font, and the name label the composite factory makes
 * for its element kind.
 */
public class ConnectingObjectViewFactory extends ConnectionViewFactory {

	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement, String semanticHint, int index) {
		// Only edges with a semantic element get a name label; an edge view made without one gets
		// none.
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		if (semanticElement != null) {
			CompositeViewFactory.INSTANCE.createView(semanticElement, view, "Name", -1, getPreferencesHint()); //$NON-NLS-1$
		}
	}
}
