package com.ibm.rdm.ba.infra.ui.view.factories;

import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The steps of making a view: make it, set its type and element, add its styles, put it in its
 * container, then decorate it (add children, set defaults).
 */
public abstract class AbstractViewFactory implements ViewFactory {

	/**
	 * Set for each createView call and read by decorateView, so one factory instance must not make
	 * two views at once.
	 */
	private PreferencesHint preferencesHint = PreferencesHint.DEFAULT;

	@SuppressWarnings("unchecked")
	public View createView(EObject semanticElement, View containerView, String semanticHint, int index,
			PreferencesHint hint) {
		// A null hint falls back to the default preferences.
		this.preferencesHint = hint == null ? PreferencesHint.DEFAULT : hint;
		View view = createViewObject();
		if (semanticHint != null) {
			view.setType(semanticHint);
		}
		// The element is left unset when the container shows the same element, as with labels and
		// compartments of a shape.
		if (semanticElement != null && (containerView == null || containerView.getElement() != semanticElement)) {
			view.setElement(semanticElement);
		}
		List<?> styles = createStyles(view);
		if (styles != null) {
			view.getStyles().addAll(styles);
		}
		// Inserted before decorating, so decorators see the view in its container and diagram when
		// they add children under it.
		insertView(containerView, view, index);
		decorateView(containerView, view, semanticElement, semanticHint, index);
		return view;
	}

	/**
	 * Makes the (empty) view.
	 */
	protected abstract View createViewObject();

	/**
	 * The styles of a new view; none by default.
	 */
	@SuppressWarnings("rawtypes")
	protected List createStyles(View view) {
		return new ArrayList();
	}

	/**
	 * Puts the view in its container: edges go into the container's diagram, other views among the
	 * container's children.
	 */
	protected void insertView(View containerView, View view, int index) {
		// With no container, for example a diagram, the view stays standalone.
		if (containerView == null) {
			return;
		}
		if (view instanceof Edge) {
			// Edges go in the diagram's edge list, never among children. A container with no
			// diagram leaves the edge outside any container.
			Diagram diagram = containerView instanceof Diagram ? (Diagram) containerView : containerView.getDiagram();
			if (diagram != null) {
				diagram.insertEdge((Edge) view);
			}
		} else {
			// Index -1 appends at the end.
			containerView.insertChildAt(view, index);
		}
	}

	/**
	 * Completes a new view (children, defaults); nothing by default.
	 */
	protected void decorateView(View containerView, View view, EObject semanticElement, String semanticHint, int index) {
	}

	/**
	 * The preferences of the view being made.
	 */
	protected PreferencesHint getPreferencesHint() {
		return preferencesHint;
	}
}
