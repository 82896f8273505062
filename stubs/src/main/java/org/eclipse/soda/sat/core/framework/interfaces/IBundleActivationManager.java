/*
 * Stand-in for org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManager of the
 * Eclipse SODA Service Activation Toolkit (the OSGi service-activation host framework), which
 * can't be had: imports the services its owner needs from the OSGi service registry (with
 * filters), activates the owner when all required ones are there and deactivates it when one goes
 * away, hands it the optional ones, and keeps the services the owner exports.
 */
package org.eclipse.soda.sat.core.framework.interfaces;

import java.util.Dictionary;

import org.eclipse.soda.sat.core.record.interfaces.IExportServiceRecord;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;

public interface IBundleActivationManager {

	/** Starts working for the owner in the bundle context: the owner starts, then imports are acquired. */
	void start(BundleContext context, IBundleActivationManagerOwner owner) throws Exception;

	/** Releases everything, unregisters the exports and stops the owner. */
	void stop() throws Exception;

	BundleContext getBundleContext();

	Bundle getBundle();

	/** Adds an LDAP filter that a required imported service must match. */
	void addImportedServiceFilter(String name, String filter);

	/** Adds an LDAP filter that an optional imported service must match. */
	void addOptionalImportedServiceFilter(String name, String filter);

	/** The filter a required imported service is looked up with (its interface name and added filter). */
	Filter getImportedServiceFilter(String name);

	/** The required imported services that are not acquired. */
	String[] getUnacquiredImportedServiceNames();

	/** Acquires the required imported service when the registry has one; null when it hasn't. */
	Object acquireImportedService(String name);

	/** The acquired required imported service, or null. */
	Object getImportedService(String name);

	/** Acquires all required imported services the registry has; activates the owner when all are there. */
	void acquireImportedServices();

	/** Deactivates the owner and releases the required imported services. */
	void releaseImportedServices();

	/** Acquires the optional imported services the registry has and hands them to the owner. */
	void acquireOptionalImportedServices();

	/** Takes the optional imported services back from the owner and releases them. */
	void releaseOptionalImportedServices();

	/** Keeps a registered export of the owner (unregistered when the manager stops). */
	void addExportServiceRecord(IExportServiceRecord record);

	/** The exported service of that name, or null. */
	Object getExportedService(String name);

	/** The properties of the exported service of that name, or null. */
	Dictionary<String, ?> getExportedServiceProperties(String name);

	/** Replaces the properties of the exported service of that name. */
	void setExportedServiceProperties(String name, Dictionary<String, ?> properties);
}
