/*
 * When Eclipse asks for default preferences, the integer key com.ibm.rdm.sbstate is set to 4 in
 * this plugin's default-scope preference node.
 */
package com.ibm.sid.ui.storyboard.ex;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class StoryboardExPreferenceInitializer extends AbstractPreferenceInitializer {

	public StoryboardExPreferenceInitializer() {
		super();
	}

	public void initializeDefaultPreferences() {
		// determine preferences store
		IEclipsePreferences node = new DefaultScope().getNode("com.ibm.sid.ui.storyboard.ex"); //$NON-NLS-1$
		
		//set default values here
		node.putInt("com.ibm.rdm.sbstate", 4); //$NON-NLS-1$
	}

}
