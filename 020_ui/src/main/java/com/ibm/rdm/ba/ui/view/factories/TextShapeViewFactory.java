package com.ibm.rdm.ba.ui.view.factories;

import com.ibm.rdm.ba.infra.ui.util.ViewType;
import com.ibm.rdm.ba.infra.ui.view.factories.BasicNodeViewFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Makes the view of a text shape: a shape (with the preference font) holding a description
 * compartment that shows its text.
 */
public class TextShapeViewFactory extends AbstractShapeViewFactory {

	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement, String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		// The type is set only when the superclass left it null or empty, so a type that was
		// already given is kept.
		if (view.getType() == null || view.getType().length() == 0) {
			view.setType(ViewType.TEXT);
		}
		// Index -1 appends the description compartment after any children the superclass created.
		new BasicNodeViewFactory().createView(semanticElement, view, ViewType.DESCRIPTION, -1, getPreferencesHint());
	}
}
