package com.ibm.rdm.fronting.server.core.changeevents;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs on the dispatcher thread, and its only job is to turn one event into one queued task per
 * registered listener.
 */
public class ChangeEventTask implements Runnable {
	
	private RRSEvent rrsEvent;
	private static Log logger = LogFactory.getLog(ChangeEventTask.class);
	
	//Creates a ChangeEventTask for the given RRSEvent, this task is going to have the implementation for processing the event
	public ChangeEventTask(RRSEvent changeEvent){
		this.rrsEvent = changeEvent;
	}

	@Override
	public void run() { //get the event type from the RRSEvent, look up the listeners for that event type and submit each listener
		try{
		String eventType = rrsEvent.getEventType().getEventTypeName();
		logger.debug("Processing the event of type"+eventType);
		//find out the listener for the event type
		logger.debug("Getting the listeners");
		ArrayList<String> listenersArrayList = ChangeEventsUtil.getListeners(eventType);
		//invoke all those listeners
		for(int listenerIndex=0;listenerIndex<listenersArrayList.size();listenerIndex++){
			logger.debug("invoking the listern"+listenersArrayList.get(listenerIndex));
			//invoke the listener by passing the rrsEvent
			try{
				invokeListener(listenersArrayList.get(listenerIndex), this.rrsEvent);
			}
			catch(Exception e){
			   logger.debug("Exception occurred while submitting the listener to the executor",e);
			}
		}
		}
		catch(Exception ex){
			logger.debug("Exception occurred while processing the event",ex);
		}
	}
	
	/**
	 * The class name comes from query results and must name a concrete EventListener with a public
	 * no-arg constructor, or the instantiation or cast throws.
	 */
	private static void invokeListener(String eventListenerClassName, RRSEvent rrsChangeEvent) throws Exception{
		// find the class name and execute the listener
		EventListener eventListener = (EventListener) Class.forName(eventListenerClassName).newInstance();
		//Set the event 
		eventListener.setEvent(rrsChangeEvent);
		//add the listener to the executor
		ChangeEventDispatcher.processAsyncEventListener(eventListener);
	}
}
