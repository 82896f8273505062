package com.ibm.rdm.ba.infra.ui.view.factories;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Makes the view of a connection: an edge in the container's diagram with a connector style (line
 * and font). Its source and target are set by the command creating it.
 */
public class ConnectionViewFactory extends AbstractViewFactory {

	@Override
	protected View createViewObject() {
		// insertView puts edges into the diagram's edges, not among the container's children.
		return NotationFactory.eINSTANCE.createEdge();
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected List createStyles(View view) {
		List styles = new ArrayList();
		// A single connector style provides both the line and the font styles.
		styles.add(NotationFactory.eINSTANCE.createConnectorStyle());
		return styles;
	}
}
