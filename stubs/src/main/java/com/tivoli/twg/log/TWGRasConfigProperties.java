/*
 * Stand-in for com.tivoli.twg.log.TWGRasConfigProperties, the trace settings of the
 * systems-management server, which can't be had. load() reads the trace switches from the system
 * properties into TWGRas.
 */
package com.tivoli.twg.log;

public class TWGRasConfigProperties {

	public void load() {
		TWGRas.initialize();
	}
}
