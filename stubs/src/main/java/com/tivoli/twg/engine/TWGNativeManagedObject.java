/*
 * Stand-in for com.tivoli.twg.engine.TWGNativeManagedObject of the systems-management server,
 * which can't be had: a system found on the network, known by its UUID and MAC address.
 */
package com.tivoli.twg.engine;

public class TWGNativeManagedObject extends TWGManagedObject {
	private byte[] uuid;
	private byte[] macAddress;

	public TWGNativeManagedObject(String name, byte[] uuid, byte[] macAddress) {
		super(name);
		this.uuid = uuid;
		this.macAddress = macAddress;
	}

	public byte[] getUUID() {
		return uuid;
	}

	public byte[] getMACAddress() {
		return macAddress;
	}
}
