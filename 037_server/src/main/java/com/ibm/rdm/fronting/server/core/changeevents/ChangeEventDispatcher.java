package com.ibm.rdm.fronting.server.core.changeevents;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*This class is responsible for processing the events asynchronously and make sure that the process of processing of an event won't impact the normal flow*/
public class ChangeEventDispatcher extends ThreadPoolExecutor {
	
	//Creates a blocking queue that is going to hold the tasks before executor can pick them up
	static private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * With an unbounded LinkedBlockingQueue the pool never grows past the one core thread, because
	 * extra threads start only when the queue refuses a task, and this queue never fills. So tasks
	 * run one at a time in submission order, and the maximum of 10 has no effect.
	 */
	static private final ThreadPoolExecutor taskExecutor = new ChangeEventDispatcher(1, 10, 60000, TimeUnit.MILLISECONDS, queue);
	private static Log logger = LogFactory.getLog(ChangeEventDispatcher.class);
	
	/**
	 * Runs on the worker thread right after each task, so a REATTEMPT listener is requeued at the
	 * tail behind newer work. No retry limit applies here, so a listener that always answers
	 * REATTEMPT cycles forever.
	 */
	protected void afterExecute(Runnable r, Throwable t){
		super.afterExecute(r, t);
		//Check what kind of task has executed
		if(r instanceof EventListener){
			logger.debug("Done processing the event listener");
			EventListener eventListener = (EventListener) r;
			//Lets find out the result of the listener, if the result is reattempt, let us add it back to the queue
			if(eventListener.getResult() == EventListenerResult.REATTEMPT ){
				logger.debug("Seems like the event listener attempted to proces but failed and asked to reattempt, will add the task back into the queue");
				// Resubmits the same instance, so state such as counter and result carries over to
				// the next run.
				processAsyncEventListener(eventListener);
			}
			if(eventListener.getResult() == EventListenerResult.FAILED){
				logger.debug("Event handler couldn't process the event");
			}
		}
		
	}

	private ChangeEventDispatcher(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	/**
	 * Swallows every submission failure, including rejection after shutdown, so callers are never
	 * interrupted by event processing.
	 */
	public static void processAsyncEvent(RRSEvent rrsEvent){
		try{
		ChangeEventTask changeEventTask = new ChangeEventTask(rrsEvent);
		taskExecutor.execute(changeEventTask);
	    }
		catch(Exception e){
			logger.debug("Exception occurred while processing the event", e);
		}
	}
	
	public static void shutDownChangeEventDispatcher(){
		// Already queued tasks still run, but afterExecute requeues are rejected from now on and
		// only logged.
		taskExecutor.shutdown();
	}
	
	public static void processAsyncEventListener(EventListener rrsEventListener){
		try{
		taskExecutor.execute(rrsEventListener);
		}
		catch(RejectedExecutionException rex){
			logger.debug("Executor didn't accept the task", rex);
		}
		catch(Exception e){
			logger.debug("Exception occurred while processing the event", e);
		}
	}
}
