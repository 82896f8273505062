package com.ibm.rdm.app.config.ui;

import com.ibm.rdm.app.config.ui.util.RRCLogger;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The activator class controls the plug-in life cycle
 */
public class ReqComposerConfigActivator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.rdm.app.config.ui";
	private BundleContext context = null;
	private ServiceTracker instanceLocationTracker = null;

	// The shared instance
	private static ReqComposerConfigActivator plugin;

	/**
	 * The constructor
	 */
	public ReqComposerConfigActivator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The context is kept so that getInstanceLocation can create a service tracker lazily.
		this.context = context;
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared before the parent stop, so getDefault returns null from
		// then on.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static ReqComposerConfigActivator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}


	/**
	 * The tracker is created on the first call and reused. The filter used is
	 * Location.INSTANCE_FILTER, so this returns the instance location's URL. A syntax error is
	 * logged and a null filter is passed on.
	 */
	public URL getInstanceLocation() {
		if (instanceLocationTracker == null) {
			Filter filter = null;
			try {
				filter = context.createFilter(Location.INSTANCE_FILTER);
			} catch (InvalidSyntaxException e) {
				RRCLogger.error(e.getMessage(), e);
			}
			instanceLocationTracker = new ServiceTracker(context, filter, null);
			instanceLocationTracker.open();
		}
		// getService returns null when no matching service is registered, and the call on the
		// following line then throws NullPointerException.
		Location location = (Location) instanceLocationTracker.getService();
		return location.getURL();
	}
}
