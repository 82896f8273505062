package com.ibm.rdm.repository.client.listener;

import com.ibm.rdm.core.RDMPlatform;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;

public class ResourceChangeNotifier {
	
	/**
	 * Lazily created without synchronization, so two threads calling getInstance() at once could
	 * each build an instance.
	 */
	private static ResourceChangeNotifier instance;
	
	// notification can be disabled, e.g. to make sure that disk synchronization will not trigger builds
	private boolean notifyEnabled = true;
	
	private ListenerList listeners = new ListenerList();
	
	/**
	 * Nesting depth: each queueEvents() increments it, and each notify or clear call decrements
	 * it, never below zero.
	 */
	private int queueEvents = 0;
	
	private LinkedList<ResourceEvent> queuedEvents = new LinkedList<ResourceEvent>();
	
	/**
	 * Negative means unbounded; setQueueCapacity(0) also maps to -1.
	 */
	private static int capacity = -1;
	
	// Keep track of events that have been blocked from being delivered while notification was disabled
	private List<ResourceEvent> blockedEvents = new ArrayList<ResourceEvent>();
	
	private ResourceChangeNotifier(){	

	}


	public static boolean isNotifyEnabled(){
		if (getInstance().notifyEnabled && !getInstance().listeners.isEmpty())
			return true;
		return false;
	}

	/**
	 * Enables the notifier and returns all the events that were blocked from being delivered
	 * @return blockedEvents
	 */
	public static List<ResourceEvent> enableNotify(){
		// Copy before clearing so the returned list survives the clear.
		List<ResourceEvent> blockedEvents = new ArrayList<ResourceEvent>(getInstance().blockedEvents);
		getInstance().notifyEnabled = true;
		
		//clear the list of blocked events but return what we had
		getInstance().blockedEvents.clear();
		return blockedEvents;
	}

	public static void disableNotify(){
		getInstance().notifyEnabled = false;
	}

    /**
     * Queue events will potentially hold a large number of changes hence limiting the max size of the queue.
     * 
     * @param queueCapacity
     */
    public static synchronized void setQueueCapacity(int queueCapacity) {
    	capacity = (queueCapacity==0) ? -1 : queueCapacity;
    }

	
	public static final ResourceChangeNotifier getInstance(){
		if(instance == null){
			instance = new ResourceChangeNotifier();
		}
		return instance;
	}
	
	public void addListener(ResourceChangeListener listener){
		listeners.add(listener);
	}
	
	public void removeListener(ResourceChangeListener listener){
		listeners.remove(listener);
	}
	
	public synchronized void notifyListeners(ResourceEvent event){
		
		if (notifyEnabled)
		{
			// Queued events go to the front, so the newest is first and the oldest last.
			if( queueEvents == 0 ) {
				Object[] repoListeners = listeners.getListeners(); 
				for (int i = 0; i < repoListeners.length; i++) {
					try {
						((ResourceChangeListener)repoListeners[i]).repositoryChanged(event);
					} catch (Exception e) {
						RDMPlatform.log("com.ibm.rdm.repository.client.base", new RuntimeException(e));
					}
				}
			} else {
				// If the queued event count is greater than capacity, make room for the latest event.
				if( capacity > 0 && queuedEvents.size() == capacity ) {
					// At capacity the oldest event is dropped, e.g. capacity 3 keeps the three
					// newest.
					queuedEvents.removeLast();
				}
				queuedEvents.addFirst(event);
			}	
		}	
		else // notification is disabled, record blocked events
			blockedEvents.add(event);
	}
	
	public synchronized void queueEvents() {	
		queueEvents++;
    }


	/**
	 * Sends the queued events as one batch event whose root is the first or last queued event.
	 */
	public synchronized void notifyQueuedEventListeners( ROOT_EVENT_POSITION rootEventPosition ) {
		// Only the outermost release delivers; inner releases just decrement.
		queueEvents = Math.max(queueEvents - 1,0);
		
	    if( queueEvents == 0 ) {
	    	//check if notifications are enabled or not
	    	if (notifyEnabled && !queuedEvents.isEmpty()){
	    		// Because events are stored newest first, FIRST picks the most recent event and
	    		// LAST the oldest.
	    		ResourceEvent rootResourceEvent = rootEventPosition == ROOT_EVENT_POSITION.FIRST ? queuedEvents.removeFirst() : queuedEvents.removeLast();
	    		
	    		QueuedBatchResourceEvent queuedEvent = new QueuedBatchResourceEvent( queuedEvents, rootResourceEvent );
		    	
	    		// Re-enters notifyListeners with queueEvents at 0, so the batch is delivered at
	    		// once as one event to every listener, whatever canProcessQueuedEvents() says.
	    		notifyListeners( queuedEvent );	    		
	    	} else if (!notifyEnabled) {
	    		// notification is disabled, record the queued events as blocked
	    		blockedEvents.addAll(queuedEvents);
	    	}
	    	// Runs after delivery, which empties the list the batch event still references.
	    	queuedEvents.clear();
	    }    	
	}
	
	public synchronized void notifyQueuedEventListeners() {
		queueEvents = Math.max( queueEvents -1, 0 );
    	
	    // Also requires listeners; without them the queued events are kept until a later release
	    // or clear.
	    if( queueEvents == 0 && notifyEnabled && !queuedEvents.isEmpty() && !listeners.isEmpty() ) {
            
            // Creating Queues events after the Queued Events are created and before clearing them
            ResourceEvent rootEvent = queuedEvents.getFirst();
            QueuedBatchResourceEvent queuedEvent = new QueuedBatchResourceEvent( queuedEvents, rootEvent );
    		
            Object[] repoListeners = listeners.getListeners();        	
        	for ( int i = 0; i < repoListeners.length; i++ ) {
        		ResourceChangeListener listener = (ResourceChangeListener)repoListeners[i]; 
        		try {
	        		// One failing listener is logged and does not stop delivery to the rest, but
	        		// events after the failure are lost for that listener.
	        		if( !listener.canProcessQueuedEvents() ) {
	        			for (ResourceEvent event : queuedEvents) {
	        				listener.repositoryChanged( event );		
		       			}
	        		} else {
	            		listener.repositoryChanged( queuedEvent );
	        		}
        		} catch (Exception e) {
        			RDMPlatform.log("com.ibm.rdm.repository.client.base", new InvocationTargetException( e ));
        		}
        	}

    		queuedEvents.clear();
	    }    	
	}

	/**
	 * Leaves one nesting level and discards all queued events, even if outer levels remain.
	 */
	public synchronized void clearQueuedEvents() {
		queueEvents = Math.max( queueEvents -1, 0 );
		queuedEvents.clear();
	}


	/**
	 * Check if events are queued or not.
	 * @return true or false
	 */
	public boolean areEventsQueued() {
		// Read without synchronization.
		if( queueEvents > 0 ) {
			return true;
		}
		return false;
	}


	public enum ROOT_EVENT_POSITION {
    	FIRST,
    	LAST
    }
	
}
