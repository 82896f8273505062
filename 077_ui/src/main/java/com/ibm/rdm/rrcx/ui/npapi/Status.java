/*
 * Status codes carried in protocol messages, each a separate bit value, with a code-to-constant
 * map built once at class load.
 */
package com.ibm.rdm.rrcx.ui.npapi;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Status {

	OK(0x00), INFO(0x01), WARNING(0x02), ERROR(0x04), CANCEL(0x08);

	static private Map<Integer, Status> reverseLookup =
			new HashMap<Integer, Status>(5, 1);

	static {
		for (Status s : EnumSet.allOf(Status.class)) {
			reverseLookup.put(s.getCode(), s);
		}
	}

	private int code = 0;

	Status(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static Status get(int code) {
		// Returns null for an unknown code such as 3.
		return reverseLookup.get(code);
	}

	public boolean isOk() {
		if (code == Status.OK.getCode())
			return true;
		return false;
	}
}
