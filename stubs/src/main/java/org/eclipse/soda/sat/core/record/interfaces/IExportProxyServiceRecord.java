/*
 * Stand-in for org.eclipse.soda.sat.core.record.interfaces.IExportProxyServiceRecord of the Eclipse
 * SODA Service Activation Toolkit, which can't be had: an exported service that is a proxy; its
 * calls go through a proxy service handler to the object the handler supplies.
 */
package org.eclipse.soda.sat.core.record.interfaces;

public interface IExportProxyServiceRecord extends IExportServiceRecord {
}
