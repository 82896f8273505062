/*
 * Registers default values for the diagram preference pages in the process UI plug-in's store when
 * the runtime asks for defaults. Each page's static initDefaults is called on the same store, and
 * the line colour default is set between the appearance and connection steps.
 */
package com.ibm.rdm.ba.process.ui.diagram.preferences;

import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.process.ui.util.ProcessDiagramColorConstants;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;

public class DiagramPreferenceInitializer extends AbstractPreferenceInitializer {

	
	/**
	 * Initialize default preferences.
	 */
	public void initializeDefaultPreferences() {

		IPreferenceStore store = getPreferenceStore();
		
		DiagramGeneralPreferencePage.initDefaults(store);
		DiagramAppearancePreferencePage.initDefaults(store);
		
		// set default line colour
		PreferenceConverter.setDefault(store,"Appearance.lineColor",
				ProcessDiagramColorConstants.defaultLineColor.getRGB());
		
		DiagramConnectionsPreferencePage.initDefaults(store);
		DiagramGridPreferencePage.initDefaults(store);
	}

	/**
	 * Single point that decides which store receives the defaults.
	 */
	protected IPreferenceStore getPreferenceStore() {
		return ProcessUIPlugin.getInstance().getPreferenceStore(); 
	}
}
