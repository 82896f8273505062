/*
 * Fills the use case plug-in's preference store with defaults for the general, appearance,
 * connection and grid diagram pages, plus a line colour default. The store is the same one each of
 * those pages binds to in its constructor, so the defaults set here are what the pages fall back
 * to.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.preferences;

import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.ba.usecase.ui.util.UseCaseDiagramColorConstants;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;

/**
 * Class used to initialize default preference values.
 */
public class DiagramPreferenceInitializer extends
        AbstractPreferenceInitializer {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
     */
    public void initializeDefaultPreferences() {

        IPreferenceStore store = getPreferenceStore();

        // Diagram_General Preference Page
        DiagramGeneralPreferencePage.initDefaults(store);

        // Diagram_Appearance Preference Page
        DiagramAppearancePreferencePage.initDefaults(store);
        // Runs after the appearance page's own defaults, so if that call also set this key, this
        // value replaces it.
        PreferenceConverter.setDefault(store,
        		"Appearance.lineColor", UseCaseDiagramColorConstants.defaultLineColor
                .getRGB());

        // Diagram_Connection Preference Page
        DiagramConnectionsPreferencePage.initDefaults(store);

        // Diagram_Grid Preference Page
        DiagramGridPreferencePage.initDefaults(store);
    }

    protected IPreferenceStore getPreferenceStore() {
        return UseCaseUIPlugin.getInstance().getPreferenceStore();
    }
}
