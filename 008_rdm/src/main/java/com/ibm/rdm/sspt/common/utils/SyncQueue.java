/*
 * Serializes threads in arrival order using a FIFO queue of Thread objects whose head is the
 * current owner, with every method synchronized on the SyncQueue itself. acquire appends the
 * caller and waits until it reaches the head. tryAcquire takes ownership only when the queue is
 * empty. A release by the head removes it and wakes all waiters, so the next one finds itself at
 * the head. A thread already in the queue returns at once without being added again, so one
 * release ends its ownership however many acquires came before it.
 */
package com.ibm.rdm.sspt.common.utils;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.util.LinkedList;

import org.apache.commons.logging.Log;

public class SyncQueue {
    private LinkedList queue;
    private final  void  initialize () {
    	queue = new LinkedList();
    }
    /**
     * Construct a new SyncQueue
     */
    public SyncQueue () {
	initialize();
    }
    
    /**
     * try Aquire the queue , never block 
     */
    public synchronized boolean tryAcquire() {
    	Thread currentThread = Thread.currentThread();
    	log.debug("aquire with "+currentThread);
    	if(queue.contains(currentThread)) {
    		log.debug("Already aquired with "+currentThread);
    		return true;
    	}else {
    		if(queue.size()==0) {
    			queue.addLast(currentThread);
    			return true;
    		}else {
    			return false;
    		}
    	}
    }
    
    /**
     * Aquire the queue
     */
    public synchronized void acquire() {
    	Thread currentThread = Thread.currentThread();
    	log.debug("aquire with "+currentThread+", queue size "+queue.size());
    	if(queue.contains(currentThread)) {
    		log.warn("Already aquired with "+currentThread);
    		return;
    	}
    	queue.addLast(currentThread);

		// A loop is needed rather than one wait, because notifyAll wakes every waiter and only the
		// new head may leave. An interrupt is only logged, and the thread waits again.
		while(queue.getFirst() != currentThread) {
			try {
				log.debug("aquire with "+currentThread+", need to wait ");
				wait();
			} catch (InterruptedException e) {
				log.debug("aquire with "+currentThread+", interrupted");

			}
		}
		log.debug("aquire with "+currentThread+", ended");
    }
    /**
     * Relase this queue
     */
    public synchronized void release() {
    	Thread currentThread = Thread.currentThread();
    	log.debug("release with "+currentThread);

    	if(queue.size()==0) {
    		log.warn("release with "+currentThread+", queue is empty");
    		return;
    	}
    	
    	// A release from a thread that is not the owner is ignored, and the queue stays unchanged.
    	if(queue.getFirst()!=currentThread) {
    		log.warn("release with "+currentThread+", not owner , canceled");
    		return;
    	}
    	
    	queue.removeFirst();
    	notifyAll();
    }
static Class loggerClass;
// Loads the named class; for an array name, returns its component type
static Class class$(String className, boolean isClass) {
  try {
    Class theClass = Class.forName(className);
    if (!isClass) {
      theClass = theClass.getComponentType();
    }
    return theClass;
  } catch (ClassNotFoundException e) {
    throw new NoClassDefFoundError(e.getMessage());
  }
}
    private Log log = SSPTLogFactory.getLog((loggerClass = class$("[Lcom.ibm.rdm.sspt.common.utils.SyncQueue;", false)).getName());

}
