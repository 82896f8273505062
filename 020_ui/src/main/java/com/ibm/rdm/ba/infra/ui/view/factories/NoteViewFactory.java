/*
 * Completes a note view after the shape factory has made it with a shape style. It gives the view
 * the note type when no hint set one, copies the note fill and line colors from the preference
 * store when the store holds them, and adds a description child node made by BasicNodeViewFactory.
 */
package com.ibm.rdm.ba.infra.ui.view.factories;

import com.ibm.rdm.ba.infra.ui.figures.FigureUtilities;
import com.ibm.rdm.ba.infra.ui.preferences.AppearancePreferencePage;
import com.ibm.rdm.ba.infra.ui.util.ViewType;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.FillStyle;
import org.eclipse.gmf.runtime.notation.LineStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;

/**
 * Makes the view of a note: a shape with the note colors of the preferences and a description
 * compartment showing its text.
 */
public class NoteViewFactory extends AbstractShapeViewFactory {

	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement, String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		// A non-empty hint wins; only a null or empty type falls back to NOTE.
		if (view.getType() == null || view.getType().length() == 0) {
			view.setType(ViewType.NOTE);
		}
		Object store = getPreferencesHint().getPreferenceStore();
		// Colors are applied only when the hint's store is an IPreferenceStore; otherwise the view
		// keeps the style's defaults.
		if (store instanceof IPreferenceStore) {
			IPreferenceStore preferences = (IPreferenceStore) store;
			// In the GMF notation model a ShapeStyle is both a FillStyle and a LineStyle, so both
			// lookups find the style added by the shape factory.
			FillStyle fill = (FillStyle) view.getStyle(NotationPackage.Literals.FILL_STYLE);
			// The color is set only when the store holds the key. RGBToInteger packs the color
			// into the int form the style keeps.
			if (fill != null && preferences.contains(AppearancePreferencePage.PREF_NOTE_FILL_COLOR)) {
				fill.setFillColor(FigureUtilities.RGBToInteger(
						PreferenceConverter.getColor(preferences, AppearancePreferencePage.PREF_NOTE_FILL_COLOR)).intValue());
			}
			LineStyle line = (LineStyle) view.getStyle(NotationPackage.Literals.LINE_STYLE);
			if (line != null && preferences.contains(AppearancePreferencePage.PREF_NOTE_LINE_COLOR)) {
				line.setLineColor(FigureUtilities.RGBToInteger(
						PreferenceConverter.getColor(preferences, AppearancePreferencePage.PREF_NOTE_LINE_COLOR)).intValue());
			}
		}
		// With the note as container and -1 as index, the description node goes last among the
		// note's children. It gets no element of its own when the note already shows the same
		// element.
		new BasicNodeViewFactory().createView(semanticElement, view, ViewType.DESCRIPTION, -1, getPreferencesHint());
	}
}
