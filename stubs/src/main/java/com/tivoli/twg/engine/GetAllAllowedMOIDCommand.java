/*
 * Stand-in for com.tivoli.twg.engine.GetAllAllowedMOIDCommand of the systems-management server,
 * which can't be had: the command asking which managed objects the user may see. It is answered
 * by the server's "TWGServer" service node; without a server it comes back with a non-zero return
 * code.
 */
package com.tivoli.twg.engine;

import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.LongValueSet;

public class GetAllAllowedMOIDCommand extends Command {
	public static final long COMMAND_CODE = 0x10000L + 11;
	private LongValueSet ids = new LongValueSet();

	public GetAllAllowedMOIDCommand() {
		super(COMMAND_CODE);
		SetDestinationAddress("TWGServer");
	}

	public void setAllowedManagedObjectIDs(LongValueSet ids) {
		this.ids = ids;
	}

	public LongValueSet getAllowedManagedObjectIDs() {
		return ids;
	}
}
