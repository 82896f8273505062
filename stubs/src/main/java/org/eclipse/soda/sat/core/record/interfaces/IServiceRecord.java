/*
 * Stand-in for org.eclipse.soda.sat.core.record.interfaces.IServiceRecord of the Eclipse SODA
 * Service Activation Toolkit, which can't be had: a service and the names it is known by.
 */
package org.eclipse.soda.sat.core.record.interfaces;

public interface IServiceRecord {

	/** The service object. */
	Object getService();

	/** The names (interface names) of the service. */
	String[] getNames();
}
