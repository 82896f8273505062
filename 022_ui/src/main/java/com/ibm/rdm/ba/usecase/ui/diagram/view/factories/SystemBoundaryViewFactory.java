package com.ibm.rdm.ba.usecase.ui.diagram.view.factories;

import com.ibm.rdm.ba.ui.view.factories.AbstractShapeViewFactory;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The view factory for system boundary
 */
public class SystemBoundaryViewFactory extends AbstractShapeViewFactory {
    /* (non-Javadoc)
     * @see com.ibm.rdm.ba.ui.view.factories.AbstractShapeViewFactory#decorateView(org.eclipse.gmf.runtime.notation.View, org.eclipse.gmf.runtime.notation.View, org.eclipse.emf.ecore.EObject, java.lang.String, int)
     */
    protected void decorateView(View containerView, View view, EObject semanticElement, String semanticHint, int index) {
        super.decorateView(containerView, view, semanticElement, semanticHint, index);
        // mark the view as a Use Case shortcut when it is placed on a diagram of another type
        if (!"UseCase".equals(containerView.getDiagram().getType())){ //$NON-NLS-1$
	   			EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
				annotation.setSource("Shortcut"); //$NON-NLS-1$
				annotation.getDetails().put("modelID", "UseCase"); //$NON-NLS-1$ //$NON-NLS-2$
				view.getEAnnotations().add(annotation);
        }
        // The child views are created after decoration, so they are attached to a view that is
        // already set up: first the name label, then the compartment holding nested shapes.
        CompositeViewFactory.INSTANCE.createView(semanticElement, view, "Name", -1, getPreferencesHint()); //$NON-NLS-1$
        CompositeViewFactory.INSTANCE.createView(semanticElement, view, "Shape Compartment", -1, getPreferencesHint()); //$NON-NLS-1$
    }
}
