/*
 * Puts the integer 4 under one key in the collection UI plug-in's default-scope preference node,
 * so a read of that key finds 4 when no other scope sets a value.
 */
package com.ibm.rdm.collection.ui;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class CollectionUIPreferenceInitializer extends AbstractPreferenceInitializer{

	@Override
	public void initializeDefaultPreferences() {
		IEclipsePreferences node = new DefaultScope().getNode(CollectionUIPlugin.getPluginId());
		node.putInt("com.ibm.rdm.sbstate", 4); //$NON-NLS-1$
	}
}
