/*
 * Owns one WorkQueue, and each added WorkJob gets its own daemon WorkThread polling that same
 * queue. After stop, new items and jobs are refused and the threads leave their loops.
 */
package com.ibm.rdm.repository.client.work;

import com.ibm.rdm.repository.client.work.internal.WorkQueue;
import com.ibm.rdm.repository.client.work.internal.WorkThread;

public class WorkManager<E> {

	WorkQueue<E> queue;
	boolean stop = false;
	

	public WorkManager() throws InstantiationException, IllegalAccessException
	{  
		queue = new WorkQueue<E>();
    }
	public boolean addWork(String id, E item){
		// Items added after stop are rejected with false instead of being queued.
		if(stop) return false;
		return queue.addWork(id, item);
	}
	
	public void pause(){
		queue.pause();
	}
	
	public void resume(){
		queue.resume();
	}
	
	public void stop(){
		stop = true;
	}
	
	public boolean isStopped(){
		return stop;
	}
	
	public boolean addWorkJob(WorkJob<E> workJob)
	{
		if(stop) return false;
        Thread t = new WorkThread(this, queue, workJob);
        t.start();
        return true;
	}
	
	public boolean isEmpty(){
		return queue.isEmpty();
	}
}
