/*
 * Declares the preference keys for diagram appearance, shows editors for the default font and the
 * font, fill and line colors, and registers defaults for all six keys in a given store. The page
 * and initDefaults share only the key constants; initDefaults has to run on the store before the
 * page loads, so that Restore Defaults finds values.
 */
package com.ibm.rdm.ba.infra.ui.preferences;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FontFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;

/**
 * The appearance preferences of the diagrams: default font, font color, fill and line colors.
 */
public class AppearancePreferencePage extends AbstractPreferencePage {

	public static final String PREF_DEFAULT_FONT = "Appearance.defaultFont"; //$NON-NLS-1$
	public static final String PREF_FONT_COLOR = "Appearance.fontColor"; //$NON-NLS-1$
	public static final String PREF_FILL_COLOR = "Appearance.fillColor"; //$NON-NLS-1$
	public static final String PREF_LINE_COLOR = "Appearance.lineColor"; //$NON-NLS-1$
	/**
	 * The two note keys get defaults in initDefaults but have no editor on this page, so they
	 * cannot be changed here.
	 */
	public static final String PREF_NOTE_FILL_COLOR = "Appearance.noteFillColor"; //$NON-NLS-1$
	public static final String PREF_NOTE_LINE_COLOR = "Appearance.noteLineColor"; //$NON-NLS-1$

	@Override
	protected void addFields(Composite parent) {
		// The editors appear in the grid in the order they are added.
		addField(new FontFieldEditor(PREF_DEFAULT_FONT, "Default font:", parent)); //$NON-NLS-1$
		addField(new ColorFieldEditor(PREF_FONT_COLOR, "Font color:", parent)); //$NON-NLS-1$
		addField(new ColorFieldEditor(PREF_FILL_COLOR, "Fill color:", parent)); //$NON-NLS-1$
		addField(new ColorFieldEditor(PREF_LINE_COLOR, "Line color:", parent)); //$NON-NLS-1$
	}

	/**
	 * Sets the defaults of the page's preferences.
	 */
	public static void initDefaults(IPreferenceStore store) {
		// PreferenceConverter stores each default as a string; the font is 9 points, and its third
		// argument is the SWT style, where 0 is normal.
		PreferenceConverter.setDefault(store, PREF_DEFAULT_FONT, new FontData("Tahoma", 9, 0)); //$NON-NLS-1$
		PreferenceConverter.setDefault(store, PREF_FONT_COLOR, new RGB(0, 0, 0));
		PreferenceConverter.setDefault(store, PREF_FILL_COLOR, new RGB(255, 255, 255));
		PreferenceConverter.setDefault(store, PREF_LINE_COLOR, new RGB(176, 176, 176));
		PreferenceConverter.setDefault(store, PREF_NOTE_FILL_COLOR, new RGB(255, 255, 206));
		PreferenceConverter.setDefault(store, PREF_NOTE_LINE_COLOR, new RGB(176, 176, 176));
	}
}
