/*
 * Stand-in for com.ibm.sysmgt.platformcommon.AddPlatformCmd of the systems-management server's
 * platform support, which can't be had: the command asking the server to add a physical or logical
 * platform (name, UUID, MAC). The server's "TWGServer" service node answers it with the new
 * object id (Long) as output parameter 0; without a server it comes back with a non-zero return
 * code.
 */
package com.ibm.sysmgt.platformcommon;

import com.tivoli.twg.libs.Command;

public class AddPlatformCmd extends Command {
	public static final long COMMAND_CODE = 0x10000L + 20;
	private final String action;
	private final String name;
	private final byte[] uuid;
	private final byte[] mac;

	public AddPlatformCmd(String action, String name, byte[] uuid, byte[] mac) {
		super(COMMAND_CODE);
		SetDestinationAddress("TWGServer");
		this.action = action;
		this.name = name;
		this.uuid = uuid;
		this.mac = mac;
	}

	public String getAction() {
		return action;
	}

	public String getName() {
		return name;
	}

	public byte[] getUUID() {
		return uuid;
	}

	public byte[] getMAC() {
		return mac;
	}
}
