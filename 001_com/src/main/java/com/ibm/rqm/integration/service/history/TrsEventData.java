/*
 * Immutable holder for a single long order value.
 */
package com.ibm.rqm.integration.service.history;

public class TrsEventData {
	
	private final long order;
	
	public TrsEventData(long order) {
		this.order = order;
	}
	
	public long getOrder() {
		return order;
	}
	
}
