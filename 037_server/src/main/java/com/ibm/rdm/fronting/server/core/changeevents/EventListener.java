package com.ibm.rdm.fronting.server.core.changeevents;

public abstract class EventListener implements Runnable {
	
	/**
	 * A listener starts as SUCCESS, and the dispatcher reads this after run to decide whether to
	 * requeue.
	 */
	protected EventListenerResult result = EventListenerResult.SUCCESS;
	protected RRSEvent rrsEvent; 
	
	/*Listener might fail to process an event and would like to get the event to be processed again*/
	protected int counter = 0;

	public int getCounter() {
		return counter;
	}
	
	/**
	 * Must be set before the listener is submitted, since run relies on it.
	 */
	public void setEvent(RRSEvent changeEvent){
		this.rrsEvent = changeEvent;
	}

    public EventListenerResult getResult(){
        return result;
    }	
}
