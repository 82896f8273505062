package com.ibm.team.repository.service.mqtt.internal;

import java.util.LinkedList;

/**
 * A queue holding at most a given number of elements: adding to a full queue drops the oldest
 * ones. A maximum of 0 keeps nothing.
 */
class SizedQueue<E> extends LinkedList<E> {

	private static final long serialVersionUID = 1L;

	private int max;

	SizedQueue(int max) {
		this.max = max;
	}

	/**
	 * Changes the maximum; elements beyond it are dropped, oldest first.
	 */
	void setMax(int max) {
		this.max = max;
		trim();
	}

	@Override
	public boolean add(E e) {
		// Adding always succeeds, because the element goes in before the trim. With a maximum of
		// 0, the new element is removed at once.
		super.add(e);
		trim();
		return true;
	}

	private void trim() {
		// Math.max makes a negative maximum act like 0 and empty the queue.
		while (size() > Math.max(max, 0)) {
			removeFirst();
		}
	}
}
