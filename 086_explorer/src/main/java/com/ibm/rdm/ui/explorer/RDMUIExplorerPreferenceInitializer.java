package com.ibm.rdm.ui.explorer;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Preference defaults initilizer for the repository browser.
 */
public class RDMUIExplorerPreferenceInitializer extends AbstractPreferenceInitializer {
	public void initializeDefaultPreferences() {
		// Values set here are defaults only, and a user's stored preference overrides them.
		IEclipsePreferences defaults = new DefaultScope().getNode(RDMUIExplorerPlugin.getPluginId());
		// default sash state of the explorer
		defaults.putInt("com.ibm.rdm.sbstate", 4);
	}
}
