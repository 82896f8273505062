/*
 * Appearance preference page for diagrams that reads and writes the process UI plug-in's
 * preference store and sets the inherited default font height to 8.
 */
package com.ibm.rdm.ba.process.ui.diagram.preferences;

import com.ibm.rdm.ba.infra.ui.preferences.AppearancePreferencePage;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.FontData;

public class DiagramAppearancePreferencePage
		extends AppearancePreferencePage {
	
	
	public static void initDefaults(IPreferenceStore store) {
		// Runs first so the inherited defaults, including the default font entry read next, exist
		// before it is adjusted.
		AppearancePreferencePage.initDefaults(store);
		
		// changes the default font
		FontData data = PreferenceConverter
				.getDefaultFontData(
						store,
						"Appearance.defaultFont"); 
		data.setHeight(8);
		PreferenceConverter.setDefault(
				store,
				"Appearance.defaultFont",
				data);
	}
	

	public DiagramAppearancePreferencePage() {
		setPreferenceStore(ProcessUIPlugin.getInstance()
				.getPreferenceStore());
	}
}
