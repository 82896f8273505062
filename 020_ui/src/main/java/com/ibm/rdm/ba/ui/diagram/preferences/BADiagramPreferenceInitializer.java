package com.ibm.rdm.ba.ui.diagram.preferences;

import com.ibm.rdm.ba.infra.ui.preferences.AppearancePreferencePage;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Sets the default values of the diagram preferences (general, appearance, connections and grid
 * pages) in the preference store of a kind of diagram.
 */
public abstract class BADiagramPreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * The platform calls this through the preference initializer extension. Each page's
	 * initDefaults writes its own keys into the one store the subclass returns.
	 */
	public void initializeDefaultPreferences() {
		// the defaults go into the store the diagram's preference pages are given
		IPreferenceStore store = getPreferenceStore();
		CommonGeneralPreferencePage.initDefaults(store);
		AppearancePreferencePage.initDefaults(store);
		BAConnectionsPreferencePage.initDefaults(store);
		GridPreferencePage.initDefaults(store);
	}

	/**
	 * The preference store of the kind of diagram.
	 */
	protected abstract IPreferenceStore getPreferenceStore();
}
