/*
 * Connection views get the inherited decoration first and then a font style read from the diagram
 * preferences, the same way shapes and notes are created.
 */
package com.ibm.rdm.ba.ui.view.factories;

import com.ibm.rdm.ba.ui.util.BAEditorUtil;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.preference.IPreferenceStore;

public class ConnectionViewFactory extends com.ibm.rdm.ba.infra.ui.view.factories.ConnectionViewFactory {

	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement, String semanticHint, int index) {
		// This runs first so that the preference font is applied after the base styling.
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		IPreferenceStore preferenceStore = (IPreferenceStore)getPreferencesHint().getPreferenceStore();
		BAEditorUtil.updateFontStyleFromPreferences(preferenceStore, view);
	}
	
}
