package com.ibm.rdm.ba.infra.ui.view.factories;

import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Makes the notation view of a semantic element (or of a view type with no element) in a container
 * view.
 */
public interface ViewFactory {

	/**
	 * Makes the view and adds it to the container.
	 *
	 * @param semanticElement the element the view shows, or null
	 * @param containerView the view the new view goes into
	 * @param semanticHint the type of the new view, or null
	 * @param index the index among the container's children, -1 for the end
	 * @param preferencesHint the preferences the view's defaults come from
	 * @return the new view, or null when none is made
	 */
	View createView(EObject semanticElement, View containerView, String semanticHint, int index,
			PreferencesHint preferencesHint);
}
