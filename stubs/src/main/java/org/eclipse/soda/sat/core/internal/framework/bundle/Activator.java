/*
 * Stand-in for org.eclipse.soda.sat.core.internal.framework.bundle.Activator of the Eclipse SODA
 * Service Activation Toolkit, which can't be had: the activator of the toolkit's own bundle. The
 * stand-in needs no services of its own (activation managers are created through FactoryUtility),
 * so starting and stopping it does nothing.
 */
package org.eclipse.soda.sat.core.internal.framework.bundle;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
		// nothing to set up
	}

	public void stop(BundleContext context) throws Exception {
		// nothing to take down
	}
}
