/*
 * Identifies a counter by group, name and facet, and gives its last update time.
 */
package com.ibm.rdm.fronting.server.services.counters.internal;

public interface ICounter {
	public String getGroup();
	public String getName();
	public String getFacet();
	public long getLastUpdate();
}
