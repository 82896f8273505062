/*
 * Stand-in for com.ibm.sysmgt.platformcommon.GetPlatformListCmd of the systems-management
 * server's platform support, which can't be had: the command asking the server for the ids of its
 * platforms. The server's "TWGServer" service node answers it; without a server it comes back with
 * a non-zero return code and empty lists.
 */
package com.ibm.sysmgt.platformcommon;

import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.LongValueSet;

public class GetPlatformListCmd extends Command {
	public static final long COMMAND_CODE = 0x10000L + 22;
	private LongValueSet physical = new LongValueSet();
	private LongValueSet logical = new LongValueSet();

	public GetPlatformListCmd() {
		super(COMMAND_CODE);
		SetDestinationAddress("TWGServer");
	}

	public void setLists(LongValueSet physical, LongValueSet logical) {
		this.physical = physical;
		this.logical = logical;
	}

	public LongValueSet getPhysicalPlatformList() {
		return physical;
	}

	public LongValueSet getLogicalPlatformList() {
		return logical;
	}

	/** All platforms, physical and logical. */
	public LongValueSet getPlatformList() {
		LongValueSet all = new LongValueSet();
		for (int i = 0; i < physical.Length(); i++)
			all.InsertValue(physical.GetValue(i));
		for (int i = 0; i < logical.Length(); i++)
			all.InsertValue(logical.GetValue(i));
		return all;
	}
}
