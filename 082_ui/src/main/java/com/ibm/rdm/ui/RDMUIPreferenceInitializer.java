/*
 * Registers a default of 4 for the com.ibm.rdm.sbstate key in this plugin's default-scope
 * preferences. Values in other scopes override it.
 */
package com.ibm.rdm.ui;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Initializes the default preference.
 *
 */
public class RDMUIPreferenceInitializer extends AbstractPreferenceInitializer {
    
    public void initializeDefaultPreferences() {
        IEclipsePreferences node = new DefaultScope().getNode(RDMUIPlugin.PLUGIN_ID);        
        node.putInt("com.ibm.rdm.sbstate", 4);
    }
}
