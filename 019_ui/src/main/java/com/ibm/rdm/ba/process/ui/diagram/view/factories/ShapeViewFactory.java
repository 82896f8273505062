/*
 * Colors a new process shape's view from the diagram's appearance preferences once the superclass
 * has decorated it. The store comes from the preferences hint. Fill and line colors are each set
 * only when the view carries that style and the store holds that key, so a missing style or an
 * unset preference keeps the superclass's value.
 */
package com.ibm.rdm.ba.process.ui.diagram.view.factories;

import com.ibm.rdm.ba.infra.ui.figures.FigureUtilities;
import com.ibm.rdm.ba.infra.ui.preferences.AppearancePreferencePage;
import com.ibm.rdm.ba.ui.view.factories.AbstractShapeViewFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.FillStyle;
import org.eclipse.gmf.runtime.notation.LineStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;

/**
 * Makes the view of a process shape: a shape whose font, fill and line colors start from the
 * diagram's appearance preferences. The shapes of each element kind add their labels and
 * compartments.
 */
public class ShapeViewFactory extends AbstractShapeViewFactory {

	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement, String semanticHint, int index) {
		// This runs first, so any fill and line styles the superclass attaches are present to be
		// recolored below.
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		Object store = getPreferencesHint().getPreferenceStore();
		// A hint whose store is not a JFace preference store leaves the view as the superclass
		// decorated it.
		if (!(store instanceof IPreferenceStore)) {
			return;
		}
		IPreferenceStore preferences = (IPreferenceStore) store;
		FillStyle fill = (FillStyle) view.getStyle(NotationPackage.Literals.FILL_STYLE);
		if (fill != null && preferences.contains(AppearancePreferencePage.PREF_FILL_COLOR)) {
			// The stored RGB is packed into the single int that notation color attributes take.
			fill.setFillColor(FigureUtilities.RGBToInteger(
					PreferenceConverter.getColor(preferences, AppearancePreferencePage.PREF_FILL_COLOR)).intValue());
		}
		LineStyle line = (LineStyle) view.getStyle(NotationPackage.Literals.LINE_STYLE);
		if (line != null && preferences.contains(AppearancePreferencePage.PREF_LINE_COLOR)) {
			line.setLineColor(FigureUtilities.RGBToInteger(
					PreferenceConverter.getColor(preferences, AppearancePreferencePage.PREF_LINE_COLOR)).intValue());
		}
	}
}
