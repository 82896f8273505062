/*
 * Stand-in for com.ibm.sysmgt.platformcommon.UpdateInvCmd of the systems-management server's
 * platform support, which can't be had: the command asking the server to store inventory values
 * for a platform. The server's "TWGServer" service node answers it; without a server it comes back
 * with a non-zero return code.
 */
package com.ibm.sysmgt.platformcommon;

import com.tivoli.twg.libs.Command;

import java.util.Properties;

public class UpdateInvCmd extends Command {
	public static final long COMMAND_CODE = 0x10000L + 21;
	private final String action;
	private final long moid;
	private final Properties inventory;

	public UpdateInvCmd(String action, long moid, Properties inventory) {
		super(COMMAND_CODE);
		SetDestinationAddress("TWGServer");
		this.action = action;
		this.moid = moid;
		this.inventory = inventory;
	}

	public String getAction() {
		return action;
	}

	public long getMoid() {
		return moid;
	}

	public Properties getInventory() {
		return inventory;
	}
}
