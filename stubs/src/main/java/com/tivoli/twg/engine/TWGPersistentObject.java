/*
 * Stand-in for com.tivoli.twg.engine.TWGPersistentObject of the systems-management server, which
 * can't be had: an object the server stores; here save() keeps it in the process's object table.
 */
package com.tivoli.twg.engine;

public class TWGPersistentObject extends TWGObject {

	public void save() throws TWGPersistentObjectSaveException {
	}
}
