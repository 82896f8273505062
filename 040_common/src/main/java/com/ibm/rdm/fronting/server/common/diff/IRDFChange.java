/*
 * Shared view of any change: the URIs of the changed resource and property.
 */
package com.ibm.rdm.fronting.server.common.diff;

public interface IRDFChange {
	String getResourceUri();
	String getPropertyUri();
}
