/*
 * Groups work items by id under one lock. Ids wait in arrival order, each with a list of its
 * items. getWork hands out the oldest id not currently held, removes its list, and holds the id
 * until releaseId, so two threads never process the same id at once.
 */
package com.ibm.rdm.repository.client.work.internal;

import com.ibm.rdm.repository.client.work.Work;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class WorkQueue<E> {
	private ArrayList<String> queue;
	private HashMap<String, LinkedList<E>> map;
	private final ReentrantLock queueLock = new ReentrantLock();
	/**
	 * Limits the number of distinct waiting ids; items added to an id that is already waiting are
	 * not counted.
	 */
	private int capacity = Integer.MAX_VALUE;
	private ArrayList<String> lockedId;
	private boolean pause;
	
	public WorkQueue(){
		queue = new ArrayList<String>();
		map = new HashMap<String, LinkedList<E>>();
		lockedId = new ArrayList<String>();
		pause=false;
	}
	
	public WorkQueue(int capacity){
		this.capacity = capacity;
		queue = new ArrayList<String>();
		map = new HashMap<String, LinkedList<E>>();
		lockedId = new ArrayList<String>();
	}
	
	public boolean addWork(String id, E item){
		final ReentrantLock queueLock = this.queueLock;
		queueLock.lock();
		try{
			LinkedList<E> list = map.get(id);
			// A held id is no longer in the map, so items added for it start a new waiting entry,
			// which getWork skips until the id is released.
			if(list == null) return insertNewWork(id, item);
			list.add(item);
			return true;
		}finally{
			queueLock.unlock();
		}
	}

	//caller must hold queueLock
	private boolean insertNewWork(String id, E item){
		if(queue.size() == capacity) return false;
		queue.add(id);
		LinkedList<E> list = new LinkedList<E>();
		list.add(item);
		map.put(id, list);
		return true;
	}
	
	public Work<E> getWork(){
		final ReentrantLock queueLock = this.queueLock;
		queueLock.lock();
		try{
			Work<E> work = null;
			// While the queue is paused or nothing is waiting, callers get null and poll again.
			if(queue.size() == 0 || pause) return work;
			for (int i = 0; i < queue.size(); i++) {
				String id = queue.get(i);
				if(!lockedId.contains(id)) {
					queue.remove(i);
					lockedId.add(id);
					LinkedList<E> list = map.get(id);
					map.remove(id);
					
			        work = new Work<E>(id, list, this);
					return work;
				}
			}
			return work;
		}finally{
			queueLock.unlock();
		}
	}
	
	public void releaseId(String id){
		final ReentrantLock queueLock = this.queueLock;
		queueLock.lock();
		try{
			lockedId.remove(id);
		}finally{
			queueLock.unlock();
		}
	}
	
	public void pause(){
		final ReentrantLock queueLock = this.queueLock;
		queueLock.lock();
		try{
			pause = true;
		}finally{
			queueLock.unlock();
		}		
	}
	public void resume(){
		final ReentrantLock queueLock = this.queueLock;
		queueLock.lock();
		try{
			pause = false;
		}finally{
			queueLock.unlock();
		}		
	}
	
	public boolean isEmpty(){
		final ReentrantLock queueLock = this.queueLock;
		queueLock.lock();
		try{
			// Held ids count as work, so the queue is empty only after every handed-out Work has
			// been released.
			if(queue.size() != 0 || lockedId.size() != 0) return false;
		}finally{
			queueLock.unlock();
		}
		return true;
	}
}
