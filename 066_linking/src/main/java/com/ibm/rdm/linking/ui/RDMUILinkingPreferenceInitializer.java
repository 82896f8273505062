/*
 * Sets the default for one integer preference in this plugin's default scope; Eclipse preference
 * lookups fall back to it when no other scope holds a value.
 */
package com.ibm.rdm.linking.ui;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class RDMUILinkingPreferenceInitializer extends
		AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
		IEclipsePreferences prefs = new DefaultScope().getNode("com.ibm.rdm.linking"); //$NON-NLS-1$
		prefs.putInt("com.ibm.rdm.sbstate", 4); //$NON-NLS-1$
	}

}
