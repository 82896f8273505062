/*
 * Stand-in for com.tivoli.twg.engine.TWGDbFindTableByClassnameCmd of the systems-management server, which can't be had.
 * The request object that asks the update service (TWGDbUpdate) for a table's token.
 */
package com.tivoli.twg.engine;

import java.io.Serializable;

public class TWGDbFindTableByClassnameCmd implements Serializable {
	private final String className;

	public TWGDbFindTableByClassnameCmd(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}
}
