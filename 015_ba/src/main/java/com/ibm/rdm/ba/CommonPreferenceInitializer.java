package com.ibm.rdm.ba;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * Sets the default value for the Common preferences.
 */
public class CommonPreferenceInitializer extends AbstractPreferenceInitializer {

    
    /**
     * Left empty, so the Common preferences get no defaults here and none are set at startup.
     */
    public void initializeDefaultPreferences() {
    }

}
