/*
 * Collects the string keys under which diagram preferences are kept in a preference store, plus
 * the default grid spacing; the Global.* keys hold grid settings.
 */
package com.ibm.rdm.ba.ui.diagram.preferences;

public interface BAPreferenceConstants {

	/*
	 * Global Preferences
	 */
	
	public static final String PREF_SHOW_GRID = "Global.showGrid"; //$NON-NLS-1$

	public static final String PREF_GRID_STYLE = "Global.gridStyle"; //$NON-NLS-1$

	public static final String PREF_GRID_COLOR = "Global.gridColor"; //$NON-NLS-1$

	public static final String PREF_GRID_RGB_COLOR = "Global.gridRGBColor"; //$NON-NLS-1$

	public static final String PREF_GRID_SPACING = "Global.gridSpacing"; //$NON-NLS-1$
	public static final int DEFAULT_GRID_SPACING = 16;
	
	public static final String PREF_GRID_SPACING_UNIT = "Global.gridSpacingUnit"; //$NON-NLS-1$

	/**
	 * Key for the connection label visibility combo, whose default initDefaults sets to MANUAL's
	 * ordinal.
	 */
	public static final String PREF_CONNECTION_LABEL_VISIBLE = "Connectors.lineVisible";
}
