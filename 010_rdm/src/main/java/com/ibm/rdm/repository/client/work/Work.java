package com.ibm.rdm.repository.client.work;

import com.ibm.rdm.repository.client.work.internal.WorkQueue;

import java.util.LinkedList;
import java.util.List;

/**
 * A batch of items that share one id. The id stays locked in the queue until the thread that took
 * it releases it.
 */
public class Work<E> {
	private String id;
	LinkedList<E> list;
	WorkQueue queue;
	
	public Work(String id, LinkedList<E> list, WorkQueue queue){
		this.id = id;
		this.list = list;
		this.queue = queue;
	}
	public String getID(){
		return id;
	}
	public E[] getItems(E[] items){
		return list.toArray(items);
	}
	public List<E> getItems(){
		return list;
	}
	
	//if this item cannot complete immediately, then
	//its items are re-added to the queue under the same id to be processed later
	public void doItLater(){
		// Pausing stops other threads from taking this id's re-added items before the whole batch
		// is back.
		queue.pause();
		try {
			for (int i = 0; i < list.size(); i++)
				queue.addWork(id, list.get(i));
		} finally {
			queue.resume();
		}
	}
}
