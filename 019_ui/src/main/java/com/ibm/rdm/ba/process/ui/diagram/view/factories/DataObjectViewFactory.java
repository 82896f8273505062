/*
 * Sets up a data object shape: base setup, then the line color from the process color constants,
 * then a "Name" child view created through the shared composite factory.
 */
package com.ibm.rdm.ba.process.ui.diagram.view.factories;

import com.ibm.rdm.ba.infra.ui.figures.FigureUtilities;
import com.ibm.rdm.ba.process.ui.util.ProcessDiagramColorConstants;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.LineStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

public class DataObjectViewFactory extends ShapeViewFactory {

	@Override
	protected void decorateView(View containerView, View view,
			EObject semanticElement, String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		
		LineStyle lineStyle = (LineStyle) view.getStyle(NotationPackage.Literals.LINE_STYLE);
		// The color is set only when the base setup added a line style; otherwise the step is
		// skipped.
		if (lineStyle != null) {
			lineStyle.setLineColor(FigureUtilities.colorToInteger(ProcessDiagramColorConstants.dataObjectLineColor));
		}
		
		// The child is created by the shared composite instance, not a factory made here.
		CompositeViewFactory.INSTANCE.createView(semanticElement, view, "Name", -1, getPreferencesHint());
	}
}
