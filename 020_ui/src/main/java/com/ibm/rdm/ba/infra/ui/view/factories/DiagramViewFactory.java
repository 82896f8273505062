package com.ibm.rdm.ba.infra.ui.view.factories;

import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.MeasurementUnit;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Makes the view of a diagram, measured in HiMetric units, with a description style.
 */
public class DiagramViewFactory extends AbstractViewFactory {

	/**
	 * Makes the diagram of a kind (its type) for a semantic element; the diagram has no container.
	 */
	public Diagram createDiagram(EObject semanticElement, String diagramKind, PreferencesHint hint) {
		// With no container, insertView does nothing and any element is always set. The index of
		// -1 is not used.
		return (Diagram) createView(semanticElement, null, diagramKind, -1, hint);
	}

	@Override
	protected View createViewObject() {
		Diagram diagram = NotationFactory.eINSTANCE.createDiagram();
		// HiMetric units are hundredths of a millimetre, not pixels: 1000 units make 1 cm.
		diagram.setMeasurementUnit(MeasurementUnit.HIMETRIC);
		return diagram;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected List createStyles(View view) {
		List styles = new ArrayList();
		styles.add(NotationFactory.eINSTANCE.createDescriptionStyle());
		return styles;
	}
}
