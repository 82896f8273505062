package com.ibm.rdm.ba.process.ui;

import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;

import java.net.URL;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in of the process diagrams: its preferences (registered under the diagram preferences hint) and
 * its images.
 */
public class ProcessUIPlugin extends AbstractUIPlugin {

	/** The id of the plug-in. */
	public static final String ID = "com.ibm.rdm.ba.process.ui"; //$NON-NLS-1$

	/** The hint under which the diagrams find the preferences of this plug-in. */
	public static final PreferencesHint DIAGRAM_PREFERENCES_HINT = new PreferencesHint(ID);

	/**
	 * The constructor sets this, so the last plug-in made replaces any earlier one.
	 */
	private static ProcessUIPlugin instance;

	private IPreferenceStore standaloneStore;

	public ProcessUIPlugin() {
		instance = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Registering on start lets the diagrams find these preferences under the hint.
		PreferencesHint.registerPreferenceStore(DIAGRAM_PREFERENCES_HINT, getPreferenceStore());
	}

	/**
	 * The plug-in, made when none has been started.
	 */
	public static synchronized ProcessUIPlugin getInstance() {
		// Outside a platform start never runs, so the preferences are registered here. A plug-in
		// made here has no bundle and keeps its preferences in memory.
		if (instance == null) {
			instance = new ProcessUIPlugin();
			PreferencesHint.registerPreferenceStore(DIAGRAM_PREFERENCES_HINT, instance.getPreferenceStore());
		}
		return instance;
	}

	public static String getPluginId() {
		return ID;
	}

	/**
	 * The symbolic name of the plug-in's bundle (its id when it runs outside a platform).
	 */
	public static String getSymbolicBundleName() {
		ProcessUIPlugin plugin = getInstance();
		// Without a bundle (outside a platform) the id stands in for the symbolic name.
		return plugin.getBundle() == null ? ID : plugin.getBundle().getSymbolicName();
	}

	/**
	 * The image at the given path of the plug-in (its bundle, else its class path); the missing
	 * image when there is none.
	 */
	public static ImageDescriptor findImageDescriptor(String path) {
		// Only a plug-in with a bundle can look up its images. The leading "/" makes the
		// class-path lookup start at the root, not at this class's package.
		ImageDescriptor descriptor = getInstance().getBundle() == null ? null : imageDescriptorFromPlugin(ID, path);
		if (descriptor == null) {
			URL url = ProcessUIPlugin.class.getResource("/" + path); //$NON-NLS-1$
			descriptor = url == null ? ImageDescriptor.getMissingImageDescriptor() : ImageDescriptor.createFromURL(url);
		}
		return descriptor;
	}

	/**
	 * The preferences of the plug-in; outside a running platform (no bundle) they are kept in
	 * memory.
	 */
	@Override
	public synchronized IPreferenceStore getPreferenceStore() {
		// The in-memory store is made once and is lost when the program ends. Being synchronized,
		// concurrent callers share one store.
		if (getBundle() == null) {
			if (standaloneStore == null) {
				standaloneStore = new PreferenceStore();
			}
			return standaloneStore;
		}
		return super.getPreferenceStore();
	}
}
