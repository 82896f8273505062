/*
 * Stand-in for com.tivoli.twg.engine.TWGDbFindTableReply of the systems-management server, which can't be had.
 * The answer to TWGDbFindTableByClassnameCmd.
 */
package com.tivoli.twg.engine;

import java.io.Serializable;

public class TWGDbFindTableReply implements Serializable {
	private final String tableTokenName;

	public TWGDbFindTableReply(String tableTokenName) {
		this.tableTokenName = tableTokenName;
	}

	public String getTableTokenName() {
		return tableTokenName;
	}
}
