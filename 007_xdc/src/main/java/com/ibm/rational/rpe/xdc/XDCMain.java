package com.ibm.rational.rpe.xdc;

import com.ibm.rational.etl.data.model.Resource;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.util.PrefUtil;

/**
 * Example host for REST resource discovery: does what the publishing engine's editor does when
 * the user asks to discover a REST resource, and prints the resource that the wizard returns.
 * Like the workbench, it gives the UI a preference store, kept in xdc.prefs in the temp folder.
 * <p>
 * Usage: XDCMain tempFolder name description [schema]
 */
public class XDCMain {

	public static void main(String[] args) throws XDCException, IOException {
		if (args.length < 3) {
			System.err.println("usage: XDCMain tempFolder name description [schema]"); //$NON-NLS-1$
			System.exit(2);
		}
		File prefsFile = new File(args[0], "xdc.prefs"); //$NON-NLS-1$
		final PreferenceStore prefs = new PreferenceStore(prefsFile.getPath());
		// PreferenceStore.load throws when the file is missing, so a first run starts with an
		// empty store.
		if (prefsFile.exists()) {
			prefs.load();
		}
		// Without a workbench, the UI gets its preferences through this callback. savePreferences
		// does nothing because the finally block saves the store once.
		PrefUtil.setUICallback(new PrefUtil.ICallback() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return prefs;
			}

			@Override
			public void savePreferences() {
			}
		});
		// The display is made before the wizard opens and disposed last, after the preferences are
		// saved.
		Display display = Display.getDefault();
		try {
			XDCUtil util = new XDCUtil(args[0]);
			// The schema flag is false unless a fourth argument parses as "true", in any case.
			Resource resource = util.discoverRESTResource(args[1], args[2], args.length > 3 && Boolean.parseBoolean(args[3]));
			if (resource == null) {
				System.out.println("No resource discovered"); //$NON-NLS-1$
			} else {
				System.out.println("Resource URL: " + resource.getUrl()); //$NON-NLS-1$
				System.out.println("Authentication: " + util.getAuthentication()); //$NON-NLS-1$
			}
		} finally {
			prefs.save();
			display.dispose();
		}
	}
}
