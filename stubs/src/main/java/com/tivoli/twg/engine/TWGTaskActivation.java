/*
 * Stand-in for com.tivoli.twg.engine.TWGTaskActivation of the systems-management server, which
 * can't be had: one run of a subtask, with its title.
 */
package com.tivoli.twg.engine;

public class TWGTaskActivation {
	private final TWGSubtask subtask;
	private final String title;

	public TWGTaskActivation(TWGSubtask subtask, String title) {
		this.subtask = subtask;
		this.title = title;
	}

	public TWGSubtask getSubtask() {
		return subtask;
	}

	public String getTitle() {
		return title;
	}
}
