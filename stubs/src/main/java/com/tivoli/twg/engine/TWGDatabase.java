/*
 * Stand-in for com.tivoli.twg.engine.TWGDatabase, the database of the systems-management server,
 * which can't be had. No such database runs here, so it is never active.
 */
package com.tivoli.twg.engine;

public class TWGDatabase {

	public static boolean isActive() {
		return false;
	}
}
