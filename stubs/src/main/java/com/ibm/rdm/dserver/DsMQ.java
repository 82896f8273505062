/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * A bounded blocking queue between the D-Server's threads: add waits while the queue is full,
 * get, remove and removeAll wait while it is empty.
 */
package com.ibm.rdm.dserver;

import java.util.LinkedList;

public class DsMQ {

	private final LinkedList items = new LinkedList();
	private final int capacity;
	private final String name;

	public DsMQ() {
		this(Integer.MAX_VALUE, null);
	}

	public DsMQ(int capacity) {
		this(capacity, null);
	}

	public DsMQ(int capacity, String name) {
		this.capacity = capacity > 0 ? capacity : Integer.MAX_VALUE;
		this.name = name;
	}

	/** Adds at the end, waiting while the queue is full; an interrupt ends the wait and the item is added. */
	public synchronized void add(Object item) {
		while (items.size() >= capacity) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		items.addLast(item);
		notifyAll();
	}

	public synchronized void addEach(Object[] all) {
		for (int i = 0; i < all.length; i++)
			add(all[i]);
	}

	/** Takes the oldest item, waiting for one. */
	public synchronized Object remove() throws InterruptedException {
		while (items.isEmpty())
			wait();
		Object item = items.removeFirst();
		notifyAll();
		return item;
	}

	/** Takes every item there is, waiting for at least one. */
	public synchronized Object[] removeAll() throws InterruptedException {
		while (items.isEmpty())
			wait();
		Object[] all = items.toArray();
		items.clear();
		notifyAll();
		return all;
	}

	/** The oldest item, left in the queue, waiting for one. */
	public synchronized Object get() throws InterruptedException {
		while (items.isEmpty())
			wait();
		return items.getFirst();
	}

	public synchronized int getSize() {
		return items.size();
	}

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	public String toString() {
		return (name == null ? "DsMQ" : name) + items;
	}
}
