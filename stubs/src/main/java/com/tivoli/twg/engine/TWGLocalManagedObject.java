/*
 * Stand-in for com.tivoli.twg.engine.TWGLocalManagedObject of the systems-management server,
 * which can't be had: a managed object that lives on the server itself.
 */
package com.tivoli.twg.engine;

public class TWGLocalManagedObject extends TWGManagedObject {
	public TWGLocalManagedObject() {
	}

	public TWGLocalManagedObject(String name) {
		super(name);
	}
}
