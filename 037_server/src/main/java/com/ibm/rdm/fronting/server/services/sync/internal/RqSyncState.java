package com.ibm.rdm.fronting.server.services.sync.internal;

/**
 * Enumeration that represents the states the synchronization framework can be in.
 */
public enum RqSyncState {

	/** Stopping the synchronization framework Servlet/Servlet Filter */
	STOPPING,
	/** synchronization framework is considered operational */
	RUNNING,
	/** synchronization framework is in normal operation i.e. not in stopping state */
	NORMAL;
}
