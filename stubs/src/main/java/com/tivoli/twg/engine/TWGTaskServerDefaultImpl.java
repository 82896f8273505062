/*
 * Stand-in for com.tivoli.twg.engine.TWGTaskServerDefaultImpl of the systems-management server,
 * which can't be had: a task server that accepts every activation and does nothing on its own.
 */
package com.tivoli.twg.engine;

public class TWGTaskServerDefaultImpl implements TWGTaskServer {
	public boolean serverActivate(TWGTask task) {
		return true;
	}

	public void serverDeactivate() {
	}

	public int subtaskActivate(TWGTaskActivation act) {
		return 0;
	}

	public void subtaskDeactivate(TWGTaskActivation act) {
	}

	public void run() {
	}
}
