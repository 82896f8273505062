/*
 * Creates the label node for a connecting object. The base label factory builds the node first.
 * The node is then placed at x 0 and y equal to 10 device units converted to logical units by the
 * HiMetric map mode, and hidden. No styles are added.
 */
package com.ibm.rdm.ba.process.ui.diagram.view.factories;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.view.factories.AbstractLabelViewFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.Location;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;

public class ConnectingObjectLabelViewFactory extends AbstractLabelViewFactory {

	@Override
	@SuppressWarnings("unchecked")
	public View createView(EObject semanticObject, View containerView, String semanticElementHint, int index, PreferencesHint preferencesHint) {
		Node view = (Node)super.createView(semanticObject, containerView,  semanticElementHint, index, preferencesHint);
		// The cast requires the base factory to give the node a Location constraint; any other
		// constraint type throws ClassCastException.
		Location location = (Location)view.getLayoutConstraint();
		location.setX(0);
		location.setY(HiMetricMapMode.INSTANCE.DPtoLP(10));
		view.setVisible(false);
		return view;
	}

	/**
	 * Returns a fresh empty list, so this factory adds no style objects of its own.
	 */
	protected List createStyles(View view) {
		return new ArrayList();
	}
	
}
