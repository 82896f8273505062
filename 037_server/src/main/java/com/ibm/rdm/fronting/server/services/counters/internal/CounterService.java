/*
 * Routes counter creation, lookup, update, reset and deletion to a CounterManager, obtained once
 * in the constructor through getManager. It also keeps a shared topTen map of the largest integral
 * range samples, keyed by sample value. Each entry's text holds the counter name, the logging
 * context and the time. updateIntegralRangeCounter reads a copy of topTen under its lock, decides
 * outside the lock, then applies the change under a second lock. getTopTen reads the same map
 * under that lock. The service binding hooks do nothing.
 */
package com.ibm.rdm.fronting.server.services.counters.internal;

import com.ibm.rdm.fronting.server.core.internal.ICounterService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.NDC;

/**
 * A counter service is a well-known centralized place to register counters and
 * to retrieve the values of those counters.
 */
public class CounterService implements ICounterService{

    private Log logger = LogFactory.getLog(CounterService.class);
    
    private CounterManager manager;
    
    IInternalServiceProvider serviceProvider;
    
    //Top 10 update list.
    private Map<Long, String> topTen = new HashMap<Long, String>();
    
    public CounterService(IInternalServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
        // Called from the constructor, so an override runs before the subclass's own fields are
        // set.
        manager = getManager();
    }
    
    /**
     * Subclasses may override this to supply a different manager; the default is the shared
     * CounterManager.INSTANCE.
     */
    protected CounterManager getManager() {
        return CounterManager.INSTANCE;
    }
    
    public IRangeCounter createRangeCounter(String group, String name, String facet) {
        return manager.createRangeCounter(group, name, facet);
    }
    
    public IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String facet) {
        return manager.createIntegralRangeCounter(group, name, facet);
    }
    
    public IScalarCounter createScalarCounter(String group, String name, String facet) {
        return manager.createScalarCounter(group, name, facet);
    }
    

    public void decrementCounter(IScalarCounter counter, long count) {
        manager.decrementCounter(counter, count);
    }
    
    public void deleteCounter(ICounter counter) {
        manager.deleteCounter(counter);
    }

    public ICounter[] getAllCounters() {
        return manager.getAllCounters();
    }

    public ICounter getCounter(String group, String name, String facet) {
        return manager.getCounter(group, name, facet);
    }
    
    public ICounter[] getCountersByGroup(String name) {
        return manager.getCountersByGroup(name);
    }

    public String[] getGroups() {
        return manager.getGroups();
    }

    public void incrementCounter(IScalarCounter counter, long count) {
        manager.incrementCounter(counter, count);
    }

    public void resetAllCounters() {
        manager.resetAllCounters();
    }

    public void resetCounter(ICounter counter) {
        manager.resetCounter(counter);
    }
    
    public void updateCounter(IRangeCounter counter, double value) {
        manager.updateCounter(counter, value);        
    }
        
    /**
     * Returns null, not an empty array, when nothing has been recorded. Example: keys 5, 20 and 12
     * give "[20]…", "[12]…", "[5]…". The TreeMap iterates in ascending order, so filling the array
     * from its last index yields descending order.
     */
    public String[] getTopTen(){
        SortedMap<Long, String>  localTopTen = new TreeMap<Long, String>();
        String[] list = (String[])null;
        synchronized(topTen){
            localTopTen.putAll(topTen);
        }
        if(!localTopTen.isEmpty()){
            list = new String[localTopTen.size()];
            Set<Long> keySet = localTopTen.keySet(); //Since the map is sorted asc
            int size = localTopTen.size() - 1; //we order the entries desc
            Iterator<Long> it = keySet.iterator();
            while(it.hasNext()){
                Long key = it.next();
                list[size--] = "["+key+"]"+localTopTen.get(key);
            }
            return list;

        }else{
            return list;
        }
            
    }

    
    /**
     * Example with ten entries whose smallest key is 40: value 55 evicts 40 and adds 55, while
     * value 30 changes nothing. With an empty map the floor is 0, and any value is added because
     * size is below 10. Values are map keys, so a value equal to one already held replaces its
     * text.
     */
    public void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value){
        manager.updateCounter(counter, value);
        SortedMap<Long, String>  localTopTen = new TreeMap<Long, String>();
        Map<Long, String>  unSortedTopTen = new HashMap<Long, String>();
        synchronized(topTen){
            unSortedTopTen.putAll(topTen);
        }
        // The sort into a TreeMap happens outside the lock so the lock is held only for the copy.
        localTopTen.putAll(unSortedTopTen);
        Long shortestTime = new Long(0);
        if(!localTopTen.isEmpty()){
            shortestTime =  localTopTen.firstKey();
        }
        Long removedTime = null;
        Long addedTime = null;
        String addedInfo = null;
        if(value > shortestTime){
            // containsKey rules out the 0 default floor used when the map is empty.
            if(localTopTen.containsKey(shortestTime) && localTopTen.size() > 9){
                removedTime = shortestTime;
            }
            addedTime = value;
            addedInfo = counter.getName() + "/" + NDC.get()+ "/"+Calendar.getInstance().getTime().toString();
        }else if(localTopTen.size() < 10){
            addedTime = value;
            addedInfo = counter.getName() + "/" + NDC.get()+ "/"+Calendar.getInstance().getTime().toString();
        }
        
        // The decision was made on a snapshot, so another thread may have changed topTen since the
        // first lock.
        synchronized(topTen){
            if(removedTime != null){
                topTen.remove(removedTime);
            }
            if(addedTime != null && addedInfo != null){
                topTen.put(addedTime, addedInfo);
            }
        }

    }
    
    
    /**
     * The binding and configuration hooks ignore their arguments; the manager is fixed at
     * construction.
     */
    public void bindDetectedService(String serviceName, Object service) {

    }

    public void bindOptionalService(String serviceName, Object service) {
    }

    public void bindRequiredServices(Map<String, Object> map) {
    }

    public void unbindDetectedService(String serviceName, Object service) {
    }

    public void unbindOptionalService(String serviceName, Object service) {
    }

    public void unbindRequiredServices() {
    }

    public void updateConfigurationProperties(Map<String, Object> properties) {
    }
	
}
