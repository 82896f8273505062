/*
 * Extends the inherited shape view factory so that each newly decorated view also takes its font
 * style from the diagram preferences.
 */
package com.ibm.rdm.ba.ui.view.factories;

import com.ibm.rdm.ba.ui.util.BAEditorUtil;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.preference.IPreferenceStore;

public class AbstractShapeViewFactory extends com.ibm.rdm.ba.infra.ui.view.factories.AbstractShapeViewFactory {

	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement, String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		// The store comes back as Object, so the cast fails unless it is a JFace store.
		IPreferenceStore preferenceStore = (IPreferenceStore)getPreferencesHint().getPreferenceStore();
		BAEditorUtil.updateFontStyleFromPreferences(preferenceStore, view);
	}
	
}
