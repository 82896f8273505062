package com.ibm.rdm.ui.export.word;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the Word and CSV export; the static instance is only set between start and
 * stop.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.rdm.ui.export.word"; //$NON-NLS-1$

	private static Activator plugin;

	public Activator() {
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null while the bundle stops.
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * The shell of the active workbench window, or else the display's active shell.
	 */
	public Shell getShell() {
		// Before the workbench runs, or with no active window, the display's active shell is used;
		// that may be null as well.
		IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
		if (window != null)
			return window.getShell();
		return Display.getDefault().getActiveShell();
	}
}
