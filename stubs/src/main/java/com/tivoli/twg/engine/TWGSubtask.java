/*
 * Stand-in for com.tivoli.twg.engine.TWGSubtask of the systems-management server, which can't be
 * had: one subtask of a task, known by its id.
 */
package com.tivoli.twg.engine;

public class TWGSubtask {
	private final String id;

	public TWGSubtask(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}
}
