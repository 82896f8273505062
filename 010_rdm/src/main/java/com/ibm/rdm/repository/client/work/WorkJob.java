/*
 * Task a worker thread runs on each Work it takes.
 */
package com.ibm.rdm.repository.client.work;

public abstract class WorkJob<E> {
	public abstract boolean run(Work<E> work);
}
