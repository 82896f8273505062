/*
 * Stand-in for com.tivoli.twg.engine.TWGTask of the systems-management server, which can't be had:
 * a task that the server offers, run by a task server that answers on a named service node.
 */
package com.tivoli.twg.engine;

public class TWGTask extends TWGPersistentObject {
	private String serviceNode;

	public void setServiceNode(String name) {
		serviceNode = name;
	}

	public String getServiceNode() {
		return serviceNode;
	}
}
