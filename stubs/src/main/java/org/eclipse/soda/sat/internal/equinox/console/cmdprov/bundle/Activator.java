/*
 * Stand-in for org.eclipse.soda.sat.internal.equinox.console.cmdprov.bundle.Activator of the
 * Eclipse SODA Service Activation Toolkit, which can't be had: the activator of the bundle that
 * adds the toolkit's commands to the Equinox console. The stand-in has no console commands, so
 * starting and stopping it does nothing.
 */
package org.eclipse.soda.sat.internal.equinox.console.cmdprov.bundle;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
		// no console commands to register
	}

	public void stop(BundleContext context) throws Exception {
		// no console commands to unregister
	}
}
