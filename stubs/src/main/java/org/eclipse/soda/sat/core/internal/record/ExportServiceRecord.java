/*
 * Part of the stand-in for the Eclipse SODA Service Activation Toolkit (the OSGi service-activation
 * host framework), which can't be had: a service registered in the OSGi service registry under
 * its names with its properties.
 */
package org.eclipse.soda.sat.core.internal.record;

import java.util.Dictionary;

import org.eclipse.soda.sat.core.record.interfaces.IExportServiceRecord;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ExportServiceRecord implements IExportServiceRecord {

	private final BundleContext context;
	private final String[] names;
	private Object service;
	private Dictionary<String, ?> properties;
	private ServiceRegistration<?> registration;

	public ExportServiceRecord(BundleContext context, String[] names, Object service, Dictionary<String, ?> properties) {
		this.context = context;
		this.names = names.clone();
		this.service = service;
		this.properties = properties;
	}

	public synchronized Object getService() {
		if (service == null)
			service = createService();
		return service;
	}

	/** The service when it was not given to the constructor (subclasses create it). */
	protected Object createService() {
		return null;
	}

	public String[] getNames() {
		return names.clone();
	}

	public synchronized void register() {
		if (registration != null)
			return;
		registration = context.registerService(names, getService(), properties);
	}

	public synchronized void unregister() {
		if (registration == null)
			return;
		try {
			registration.unregister();
		} catch (IllegalStateException e) {
			// already unregistered (e.g. the bundle stopped)
		}
		registration = null;
	}

	public synchronized Dictionary<String, ?> getProperties() {
		return properties;
	}

	public synchronized void setProperties(Dictionary<String, ?> properties) {
		this.properties = properties;
		if (registration != null)
			registration.setProperties(properties);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + java.util.Arrays.asList(names);
	}
}
