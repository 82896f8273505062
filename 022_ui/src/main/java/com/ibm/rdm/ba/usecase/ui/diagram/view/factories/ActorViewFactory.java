package com.ibm.rdm.ba.usecase.ui.diagram.view.factories;

import com.ibm.rdm.ba.infra.ui.figures.FigureUtilities;
import com.ibm.rdm.ba.ui.view.factories.AbstractShapeViewFactory;
import com.ibm.rdm.ba.usecase.ui.util.UseCaseDiagramColorConstants;
import com.ibm.rdm.ba.usecasecontext.ActorRef;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.FillStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The view factory for the actor: as for use cases, a shared actor (one that links to an actor
 * document) gets the shared fill color, and every actor gets a name label.
 */
public class ActorViewFactory extends AbstractShapeViewFactory {

	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement,
			String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		// Only an actor reference linked to an actor gets the shared color; others keep the fill
		// the superclass set.
		if (semanticElement instanceof ActorRef && ((ActorRef) semanticElement).getActor() != null) {
			FillStyle fillStyle = (FillStyle) view.getStyle(NotationPackage.Literals.FILL_STYLE);
			// A view without a fill style is left unchanged.
			if (fillStyle != null) {
				fillStyle.setFillColor(FigureUtilities.colorToInteger(UseCaseDiagramColorConstants.sharedFillColor));
			}
		}
		// Every actor view gets a Name child, shared or not; -1 appends it after any existing
		// children.
		CompositeViewFactory.INSTANCE.createView(semanticElement, view, "Name", -1, getPreferencesHint()); //$NON-NLS-1$
	}
}
