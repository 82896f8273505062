package com.ibm.rdm.web.htmlgen.servlet;

import com.ibm.rdm.core.RDMPlatform;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.rdm.web.htmlgen.servlet";

	// The shared instance
	private static Activator plugin;
	
	// The plug-in bundle's context
	private BundleContext context;

	// Symbolic name of the bundle, captured on start
	private static String BUNDLE_ID;
	
	/**
	 * The constructor
	 */
	public Activator() {
		// Registers the shared instance on construction; getDefault() returns null until the
		// framework has created this plug-in.
		plugin = this;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	/**
	 * The bundles the conversion needs, started (if the platform holds them and they are not
	 * active yet) before the first conversion: the HTML generation, whose activator reads the
	 * converter settings and sets the cache directory.
	 */
	private static final String[] REQUIRED_BUNDLES = { com.ibm.rdm.web.htmlgen.Activator.PLUGIN_ID };

	public static void startRequiredBundles() throws BundleException {
		for (String id : REQUIRED_BUNDLES) {
			Bundle bundle = Platform.getBundle(id);
			// Bundles the platform does not hold are skipped, and active ones are left alone.
			// START_TRANSIENT does not record the start, so the bundle is not auto-started on the
			// next launch.
			if (bundle != null && bundle.getState() != Bundle.ACTIVE)
				bundle.start(Bundle.START_TRANSIENT);
		}
	}

	public static void log(String msg, Throwable t, int severity) {
		// The exception's message stands in for a missing one; it can still be null.
		if (msg == null && t != null)
			msg = t.getMessage();

		RDMPlatform.log(Activator.PLUGIN_ID, msg, 0, t, severity);
	}

	public static void log(String msg) {
		log(msg, null, IStatus.INFO);
	}
	
	public static void log(String cls, String meth, String msg){
		// Null names become empty, so the text reads ".meth(): msg" rather than "null.meth():
		// msg".
		if(cls == null) cls = "";
		if(meth == null) meth = "";
		log(cls + "." + meth + "(): " + msg, null, IStatus.INFO);
	}

	public static void log(Throwable e) {
		String message = e.getMessage();
		log(message, e, IStatus.ERROR);
	}
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		this.context = context;
		// Static and set only on the first start; later starts keep that name.
		if (BUNDLE_ID == null) {
			BUNDLE_ID = this.context.getBundle().getSymbolicName();
		}
	}

	
}
