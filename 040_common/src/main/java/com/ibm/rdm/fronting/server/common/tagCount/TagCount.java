/*
 * Holds a list of Count values; getCount creates the list on first use, so callers add to it
 * directly and it is never null.
 */
package com.ibm.rdm.fronting.server.common.tagCount;

import java.util.ArrayList;
import java.util.List;

public class TagCount {
	
	protected List<Count> count;

	public List<Count> getCount() {
		if (count == null) {
			count = new ArrayList<Count>();
		}
		return count;
	}
}
