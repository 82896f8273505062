package com.ibm.rdm.ba.infra.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in of the diagram runtime.
 */
public class DiagramUIPlugin extends AbstractUIPlugin {

	/** The id of the plug-in. */
	public static final String ID = "com.ibm.rdm.ba.infra.ui"; //$NON-NLS-1$

	private static DiagramUIPlugin instance;

	private IPreferenceStore standaloneStore;

	public DiagramUIPlugin() {
		// Every construction replaces the shared instance, so a plug-in started later becomes the
		// one getInstance returns.
		instance = this;
	}

	/**
	 * The plug-in, made when none has been started.
	 */
	public static synchronized DiagramUIPlugin getInstance() {
		if (instance == null) {
			// A plug-in made here is never started, so it has no bundle and uses the in-memory
			// store.
			instance = new DiagramUIPlugin();
		}
		return instance;
	}

	/**
	 * The preferences of the plug-in; outside a running platform (no bundle) they are kept in
	 * memory.
	 */
	@Override
	public synchronized IPreferenceStore getPreferenceStore() {
		if (getBundle() == null) {
			// Made once and reused, so values set outside the platform last as long as this
			// plug-in.
			if (standaloneStore == null) {
				standaloneStore = new PreferenceStore();
			}
			return standaloneStore;
		}
		return super.getPreferenceStore();
	}
}
