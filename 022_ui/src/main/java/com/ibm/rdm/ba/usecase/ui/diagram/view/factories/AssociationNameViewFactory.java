/*
 * Creates the label view for an association name, hidden by default, placed at a fixed offset and
 * carrying no styles.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.view.factories;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.view.factories.AbstractLabelViewFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.Location;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The view factory for the association name label, created hidden
 */
public class AssociationNameViewFactory extends AbstractLabelViewFactory {

	@Override
    public View createView(EObject semanticElement, View containerView, String semanticHint, int index, PreferencesHint preferencesHint) {
        Node view = (Node) super.createView(semanticElement, containerView, semanticHint, index, preferencesHint);
        view.setVisible(false);
        // Assumes the superclass gave the node a Location constraint. The label sits at x 0 and 10
        // device pixels down, converted into the HiMetric logical units the notation model stores.
        Location location = (Location) view.getLayoutConstraint();
        location.setX(0);
        location.setY(HiMetricMapMode.INSTANCE.DPtoLP(10));
        return view;
    }

    protected List createStyles(View view) {
        return new ArrayList();
    }

}
