/*
 * Stand-in for org.eclipse.soda.sat.core.record.interfaces.IExportServiceRecord of the Eclipse SODA
 * Service Activation Toolkit, which can't be had: a service to register in the OSGi service
 * registry under its names with its properties.
 */
package org.eclipse.soda.sat.core.record.interfaces;

import java.util.Dictionary;

public interface IExportServiceRecord extends IServiceRecord {

	/** Registers the service (nothing happens when it is registered). */
	void register();

	/** Unregisters the service (nothing happens when it isn't registered). */
	void unregister();

	/** The service properties (null when it has none). */
	Dictionary<String, ?> getProperties();

	/** Replaces the service properties, also of the registration when the service is registered. */
	void setProperties(Dictionary<String, ?> properties);
}
