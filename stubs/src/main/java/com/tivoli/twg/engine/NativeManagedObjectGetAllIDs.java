/*
 * Stand-in for com.tivoli.twg.engine.NativeManagedObjectGetAllIDs of the systems-management
 * server, which can't be had: the command asking for the ids of all native managed objects. It is
 * answered by the server's "TWGServer" service node; without a server it comes back with a
 * non-zero return code.
 */
package com.tivoli.twg.engine;

import com.tivoli.twg.libs.Command;

public class NativeManagedObjectGetAllIDs extends Command {
	public static final long COMMAND_CODE = 0x10000L + 10;
	private long[] ids = new long[0];

	public NativeManagedObjectGetAllIDs() {
		super(COMMAND_CODE);
		SetDestinationAddress("TWGServer");
	}

	public void setObjectIDs(long[] ids) {
		this.ids = ids;
	}

	public long[] GetAllObjectIDs() {
		return ids;
	}
}
