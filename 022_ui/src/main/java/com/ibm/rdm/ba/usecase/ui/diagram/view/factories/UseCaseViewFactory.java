/*
 * Creates the view of a use case shape, tints it when it refers to a shared use case, and adds its
 * name label child.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.view.factories;

import com.ibm.rdm.ba.infra.ui.figures.FigureUtilities;
import com.ibm.rdm.ba.ui.view.factories.AbstractShapeViewFactory;
import com.ibm.rdm.ba.usecase.ui.util.UseCaseDiagramColorConstants;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.FillStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The view factory for the use case
 */
public class UseCaseViewFactory extends AbstractShapeViewFactory {
	
	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement,
			String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		if (semanticElement != null) {
			UsecaseRef useCaseRef = (UsecaseRef) semanticElement;			
			// A non-null referenced use case marks it as shared; a view without a fill style keeps
			// its default colour.
			if (useCaseRef.getUsecase() != null) { // shared use case gets the shared fill color
				FillStyle fillStyle = (FillStyle)view.getStyle(NotationPackage.Literals.FILL_STYLE);
				if (fillStyle != null) {
					fillStyle.setFillColor(FigureUtilities.colorToInteger(UseCaseDiagramColorConstants.sharedFillColor));
				}
			}
		}
		
		// Runs even when the semantic element is null, so every use case view gets a Name child
		// from the composite factory.
		CompositeViewFactory.INSTANCE.createView(semanticElement, view, "Name", -1, getPreferencesHint()); //$NON-NLS-1$
    }
}
