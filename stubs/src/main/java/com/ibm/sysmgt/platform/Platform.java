/*
 * Stand-in for com.ibm.sysmgt.platform.Platform of the systems-management server's platform
 * support, which can't be had: a managed system (physical or logical platform) with a UUID.
 */
package com.ibm.sysmgt.platform;

import com.tivoli.twg.engine.TWGManagedObject;

public class Platform extends TWGManagedObject {
	private String uuid;

	public Platform(String name, String uuid) {
		super(name);
		this.uuid = uuid;
	}

	public String getUUID() {
		return uuid;
	}
}
