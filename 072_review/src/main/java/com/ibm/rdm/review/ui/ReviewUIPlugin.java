/*
 * Plug-in class that stores the instance the platform creates in a static field, so static helpers
 * can reach its bundle and the active window's shell.
 */
package com.ibm.rdm.review.ui;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ReviewUIPlugin extends AbstractUIPlugin {
	
	public static final String PLUGIN_ID = "com.ibm.rdm.review.ui"; //$NON-NLS-1$
	
	public static Shell getActiveShell(){
		return getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
	}
	
	public static ReviewUIPlugin INSTANCE;
	
	
	public static ReviewUIPlugin getDefault(){
		return INSTANCE;
	}
	
	public ReviewUIPlugin(){
		// Until the platform constructs the plug-in, INSTANCE is null and every static helper here
		// throws NullPointerException.
		INSTANCE = this;
	}

	public static String getPluginId() {
		return getDefault().getBundle().getSymbolicName();
	}
}
