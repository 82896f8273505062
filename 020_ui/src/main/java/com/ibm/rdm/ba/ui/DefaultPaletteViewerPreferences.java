package com.ibm.rdm.ba.ui;

import org.eclipse.jface.preference.IPreferenceStore;

public class DefaultPaletteViewerPreferences extends
		org.eclipse.gef.ui.palette.DefaultPaletteViewerPreferences {

	/**
	 * The defaults are applied to the store passed in, so a value the user has already set still
	 * wins over them.
	 */
	public DefaultPaletteViewerPreferences(IPreferenceStore store) {
		super(store);
		
		// Use large icons by default in the details and list layouts
		store.setDefault("Use Large Icons - Details", true); //$NON-NLS-1$
		store.setDefault("Use Large Icons - List", true); //$NON-NLS-1$
	}
}
