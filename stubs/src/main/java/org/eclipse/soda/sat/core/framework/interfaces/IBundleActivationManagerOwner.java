/*
 * Stand-in for org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManagerOwner of the
 * Eclipse SODA Service Activation Toolkit (the OSGi service-activation host framework), which
 * can't be had: the party a bundle activation manager works for. The manager asks it which
 * services it imports, tells it when they are all there (activate) or one went away
 * (deactivate), and hands it the optional imports as they come and go.
 */
package org.eclipse.soda.sat.core.framework.interfaces;

import java.io.IOException;
import java.io.InputStream;

public interface IBundleActivationManagerOwner {

	/** An empty list of service names. */
	String[] NO_SERVICES = new String[0];

	/** Called by the manager when it starts for this owner, before it imports anything. */
	void start() throws Exception;

	/** Called by the manager when it stops for this owner, after everything was released. */
	void stop() throws Exception;

	/** All required imported services are acquired. */
	void activate();

	/** A required imported service is released. */
	void deactivate();

	/** The names (interface names) of the services the owner requires. */
	String[] getImportedServiceNames();

	/** The names (interface names) of the services the owner uses when they are there. */
	String[] getOptionalImportedServiceNames();

	void handleAcquiredOptionalImportedService(String name, Object service);

	void handleReleasedOptionalImportedService(String name, Object service);

	/** @return whether the owner handled an exception the manager ran into (else the manager logs it) */
	boolean handleException(Exception exception);

	/** The owner's properties, or null when it has none. */
	InputStream getPropertiesInputStream() throws IOException;

	void handleFailedToFindProperties(String filename);

	/** Priority of the owner when bundles start asynchronously. */
	int getAsyncStartPriority();

	boolean isStartAsync();

	boolean isTransient();

	boolean isUninstallable();
}
