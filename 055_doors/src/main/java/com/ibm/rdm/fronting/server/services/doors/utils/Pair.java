package com.ibm.rdm.fronting.server.services.doors.utils;

/**
 * Two values handed back together, e.g. a lock record and the ETag it was read with.
 */
public class Pair<A, B> {

	/**
	 * Both references are fixed once built. Either may be null, and equals and hashCode are
	 * Object's.
	 */
	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
