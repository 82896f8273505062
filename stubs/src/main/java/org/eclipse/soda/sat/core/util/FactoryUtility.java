/*
 * Stand-in for org.eclipse.soda.sat.core.util.FactoryUtility of the Eclipse SODA Service
 * Activation Toolkit (the OSGi service-activation host framework), which can't be had: creates
 * bundle activation managers and export service records.
 */
package org.eclipse.soda.sat.core.util;

import java.util.Dictionary;

import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManager;
import org.eclipse.soda.sat.core.framework.interfaces.IProxyServiceHandler;
import org.eclipse.soda.sat.core.internal.framework.BundleActivationManager;
import org.eclipse.soda.sat.core.internal.record.ExportProxyServiceRecord;
import org.eclipse.soda.sat.core.internal.record.ExportServiceRecord;
import org.eclipse.soda.sat.core.record.interfaces.IExportProxyServiceRecord;
import org.eclipse.soda.sat.core.record.interfaces.IExportServiceRecord;
import org.osgi.framework.BundleContext;

public final class FactoryUtility {

	private static final FactoryUtility INSTANCE = new FactoryUtility();

	private FactoryUtility() {
	}

	public static FactoryUtility getInstance() {
		return INSTANCE;
	}

	/** A new bundle activation manager, named by the id (for messages). */
	public IBundleActivationManager createBundleActivationManager(String id) {
		return new BundleActivationManager(id);
	}

	/** A record that registers the service object under the name. */
	public IExportServiceRecord createExportServiceRecord(BundleContext context, String name, Object service, Dictionary<String, ?> properties) {
		return new ExportServiceRecord(context, new String[] { name }, service, properties);
	}

	/** A record that registers a proxy for the interfaces whose calls go through the handler. */
	public IExportProxyServiceRecord createExportProxyServiceRecord(BundleContext context, Class<?>[] interfaces, IProxyServiceHandler handler,
			Dictionary<String, ?> properties) {
		return new ExportProxyServiceRecord(context, interfaces, handler, properties);
	}
}
