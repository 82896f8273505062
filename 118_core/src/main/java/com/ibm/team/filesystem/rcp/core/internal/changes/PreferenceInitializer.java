/*
 * Registers this plugin's preference defaults; setDefault writes only the default layer, so values
 * a user has stored still take precedence.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes;

import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

    public void initializeDefaultPreferences() {
        // Needs the plugin's default instance; if getDefault() returned null, this line would
        // throw NullPointerException.
        Preferences prefs = FileSystemResourcesPlugin.getDefault().getPluginPreferences();
        prefs.setDefault("show_all_flow_targets", false); //$NON-NLS-1$
        prefs.setDefault("show_all_baselines", true); //$NON-NLS-1$
        prefs.setDefault("max_changes_per_change_set", 1000); //$NON-NLS-1$
        prefs.setDefault("logical_model_support", false); //$NON-NLS-1$
        prefs.setDefault("backup_in_shed_enabled", false); //$NON-NLS-1$
        prefs.setDefault("backup_in_shed_max_file_size", 1); //$NON-NLS-1$
        prefs.setDefault("backup_in_shed_lifespan", 7); //$NON-NLS-1$
        prefs.setDefault("non_atomic_commit", true); //$NON-NLS-1$
        prefs.setDefault("non_atomic_commit_file_update_limit", 200); //$NON-NLS-1$
    }

}
