/*
 * Stand-in for com.tivoli.twg.engine.TWGTaskServer of the systems-management server, which can't
 * be had: the server-side part of a task; the server activates it, runs it on its own thread and
 * hands it the subtask activations.
 */
package com.tivoli.twg.engine;

public interface TWGTaskServer extends Runnable {
	boolean serverActivate(TWGTask task);

	void serverDeactivate();

	int subtaskActivate(TWGTaskActivation act);

	void subtaskDeactivate(TWGTaskActivation act);
}
