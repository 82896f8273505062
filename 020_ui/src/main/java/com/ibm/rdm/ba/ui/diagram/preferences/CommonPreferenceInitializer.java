/*
 * Seeds default preference values: when the runtime requests defaults, it fetches the common UI
 * plug-in's store and passes it to CommonGeneralPreferencePage.initDefaults.
 */
package com.ibm.rdm.ba.ui.diagram.preferences;

import com.ibm.rdm.ba.ui.CommonUIPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class CommonPreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = getPreferenceStore();
		CommonGeneralPreferencePage.initDefaults(store);
	}
	
	/**
	 * Protected, so a subclass can override it to seed a different store.
	 */
	protected IPreferenceStore getPreferenceStore() {
		return CommonUIPlugin.getPlugin().getPreferenceStore();
	}
}
