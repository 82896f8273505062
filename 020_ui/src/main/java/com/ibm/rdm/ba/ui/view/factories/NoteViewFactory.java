/*
 * Creates note views with the inherited decoration, then applies the font preferences so that
 * notes open with the same preferred font as other diagram elements.
 */
package com.ibm.rdm.ba.ui.view.factories;

import com.ibm.rdm.ba.ui.util.BAEditorUtil;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.preference.IPreferenceStore;

public class NoteViewFactory extends com.ibm.rdm.ba.infra.ui.view.factories.NoteViewFactory {

	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement, String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		// The cast throws ClassCastException unless the hint's store is a JFace preference store.
		IPreferenceStore preferenceStore = (IPreferenceStore)getPreferencesHint().getPreferenceStore();
		BAEditorUtil.updateFontStyleFromPreferences(preferenceStore, view);
	}
	
}
