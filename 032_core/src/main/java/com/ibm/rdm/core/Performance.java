/*
 * Times named sections of code per thread. start stores the current time in milliseconds under the
 * message joined with the calling thread's id. end, called on the same thread, finds that entry,
 * sends the elapsed milliseconds to every registered listener and then drops the entry.
 */
package com.ibm.rdm.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;

/**
 * Instrumentation class to record performance
 */
public class Performance {

	public static interface PerformanceListener{
		public void event(String message, long runTime);
	}

	private ListenerList listeners = new ListenerList();

	private static Performance instance = null;
	static final Map<String, Long> map = Collections.synchronizedMap(new HashMap<String, Long>());
	
	private Performance() {}
	
	public static Performance getInstance(){
		if (instance == null) {
			instance = new Performance();
		}
		return instance;
	}
	
	public void start(String message){
		// For message "load" on thread 12 the key is "load12", so the same message timed on two
		// threads keeps separate start times.
		map.put(message+Thread.currentThread().getId(), Long.valueOf(System.currentTimeMillis()));
	}
	
	public void end(String message){	
		String key = message+Thread.currentThread().getId();
		
		Long startTime = map.get(key);
		// An end with no matching start on this thread does nothing, and removing the key means a
		// repeated end is ignored too.
		if(startTime != null){
			fireEndRun(message, System.currentTimeMillis() - startTime);
			map.remove(key);
		}
	}
	
	public void addPerformanceListener(PerformanceListener listener){
		listeners.add(listener);
	}
	
	public void removePerformanceListener(PerformanceListener listener){
		listeners.remove(listener);
	}
	
	public void fireEndRun(String message, long time){
		
		Object[] ears = listeners.getListeners();
		for(int i=0; i<ears.length; i++){
			((PerformanceListener)ears[i]).event(message, time);
		}
	}

}
