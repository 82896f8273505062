package com.ibm.rdm.fronting.server.services.counters.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manager for {@link ICounter} implementations in this package.
 * 
 */
public class CounterManager
{

    
    /**
     * Two independent registries. A counter created in one is not visible in the other.
     */
    public static final CounterManager INSTANCE = new CounterManager();
    public static final CounterManager CACHE_INSTANCE = new CounterManager();
    /** Map from {@link CounterKey} to counter. */
    private ConcurrentMap<CounterKey, AbstractCounterImpl> counters;
    
    public CounterManager()
    {
        this.counters = new ConcurrentHashMap<CounterKey, AbstractCounterImpl>();
    }

    /**
     * Creates a new range counter using the given values and then adds it to
     * the internal map, unless one with the same key already exists.
     * 
     * @param group name of the group of the counter
     * @param name name of the counter
     * @param facet name of the facet of the counter
     * @return the existing or newly created range counter
     */
    public IRangeCounter createRangeCounter(String group, String name,String facet)
    {
        if (group == null)
        {
            throw new IllegalArgumentException("group is null");
        }
        if (name == null)
        {
            throw new IllegalArgumentException("name is null");
        }
        if (facet == null)
        {
            throw new IllegalArgumentException("facet is null");
        }
        
        CounterKey counterKey = new CounterKey(group, name, facet);
		// Throws ClassCastException if the key already holds a counter of another type. Keys are
		// shared across all counter kinds.
		RangeCounterImpl counter = (RangeCounterImpl) this.counters.get(counterKey);
		if (counter != null)
		{
			return counter;
		}
		counter = new RangeCounterImpl(group, name, facet);
		// putIfAbsent settles races. If another thread inserted first, its instance is returned
		// and this one is discarded, so callers always share one counter per key.
		final AbstractCounterImpl oldValue = this.counters.putIfAbsent(counterKey, counter);
		if (oldValue == null)
		{
			return counter;
		}
		else
		{
			return (RangeCounterImpl) oldValue;
		}
    }

    /**
     * Creates a new integral range counter using the given values and then adds
     * it to the internal map, unless one with the same key already exists.
     * 
     * @param group name of the group of the counter
     * @param name name of the counter
     * @param facet name of the facet of the counter
     * @return the existing or newly created integral range counter
     */
    public IIntegralRangeCounter createIntegralRangeCounter(String group, String name,String facet)
    {
        if (group == null)
        {
            throw new IllegalArgumentException("group is null");
        }
        if (name == null)
        {
            throw new IllegalArgumentException("name is null");
        }
        if (facet == null)
        {
            throw new IllegalArgumentException("facet is null");
        }
        
        CounterKey counterKey = new CounterKey(group, name, facet);
		IntegralRangeCounterImpl counter = (IntegralRangeCounterImpl) this.counters.get(counterKey);
		if (counter != null)
		{
			return counter;
		}
		counter = new IntegralRangeCounterImpl(group, name, facet);
		final AbstractCounterImpl oldValue = this.counters.putIfAbsent(counterKey, counter);
		if (oldValue == null)
		{
			return counter;
		}
		else
		{
			return (IntegralRangeCounterImpl) oldValue;
		}
    }
    
    /**
     * Creates a new scalar counter using the given values and then adds it to
     * the internal map, unless one with the same key already exists.
     * 
     * @param group name of the group of the counter
     * @param name name of the counter
     * @param facet name of the facet of the counter
     * @return the existing or newly created scalar counter
     */
    public IScalarCounter createScalarCounter(String group, String name,String facet)
    {
        if (group == null)
        {
            throw new IllegalArgumentException("group is null");
        }
        if (name == null)
        {
            throw new IllegalArgumentException("name is null");
        }
        if (facet == null)
        {
            throw new IllegalArgumentException("facet is null");
        }

		CounterKey counterKey = new CounterKey(group, name, facet);
		ScalarCounterImpl counter = (ScalarCounterImpl) this.counters.get(counterKey);
		if (counter != null)
		{
			return counter;
		}
		counter = new ScalarCounterImpl(group, name, facet);
		final AbstractCounterImpl oldValue = this.counters.putIfAbsent(counterKey, counter);
		if (oldValue == null)
		{
			return counter;
		}
		else
		{
			return (ScalarCounterImpl) oldValue;
		}
    }

    /**
     * Returns all counters in the map, sorted by their keys.
     * 
     * @return all counters
     */
    public ICounter[] getAllCounters()
    {
        // A snapshot of the keys. A counter removed concurrently after this point yields a null
        // entry in the result.
        CounterKey[] keys = this.counters.keySet().toArray(new CounterKey[this.counters.size()]);
        Arrays.sort(keys);
        
        ICounter[] result = new ICounter[keys.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = this.counters.get(keys[i]);
        }
        
        return result;
    }
    
    /**
     * Gets a counter from the map with the given values.
     * 
     * @param group name of the group of the counter
     * @param name name of the counter
     * @param facet name of the facet of the counter
     * @return the counter associated with the given values; may be
     *         <code>null</code>
     */
    public ICounter getCounter(String group, String name, String facet)
    {
        if (group == null)
        {
            throw new IllegalArgumentException("group is null");
        }
        if (name == null)
        {
            throw new IllegalArgumentException("name is null");
        }
        if (facet == null)
        {
            throw new IllegalArgumentException("facet is null");
        }
        
        CounterKey counterKey = new CounterKey(group, name, facet);
        return this.counters.get(counterKey);
    }    

    /**
     * Returns all counters of the given group in the map, sorted by their
     * keys.
     * 
     * @return all counters of the group
     */
    public ICounter[] getCountersByGroup(String group)
    {
        if(group == null)
            throw new IllegalArgumentException();
        
        ICounter[] allCounters = getAllCounters();
        List<ICounter> resultList = new ArrayList<ICounter>();
        
        for(int i=0; i< allCounters.length; i++)
            if(allCounters[i].getGroup().equals(group))
                resultList.add(allCounters[i]);
        
        return resultList.toArray(new ICounter[resultList.size()]);
    }
    
    /**
     * Returns all available groups in the map
     * 
     * @return all available groups
     */
    public String[] getGroups()
    {
        
        ICounter[] allCounters = getAllCounters();
        Set<String> resultSet = new HashSet<String>();
        
        for (int i=0; i<allCounters.length; i++)
        {
            String group = allCounters[i].getGroup();
            if (!resultSet.contains(group))
                resultSet.add(group);
        }
        // Unordered, with no duplicates. The contains check is redundant with Set.add but
        // harmless.
        return resultSet.toArray(new String[resultSet.size()]);
    	
    }

    /**
     * Updates the given counter with the given value.
     * 
     * @param counter the counter to update; ignored if <code>null</code>
     * @param value the value with which to update the counter
     */
    public void updateCounter(IRangeCounter counter, double value)
    {
        if (counter == null)
        {
            return; // ignore
        }
        
        RangeCounterImpl impl = (RangeCounterImpl)counter;
        impl.update(value);
    }    

    /**
     * Updates the given integral counter with the given value.
     * 
     * @param counter the counter to update; ignored if <code>null</code>
     * @param value the value with which to update the counter
     */
    public void updateCounter(IIntegralRangeCounter counter, long value)
    {
        if (counter == null)
        {
            return; // ignore
        }
        
        IntegralRangeCounterImpl impl = (IntegralRangeCounterImpl)counter;
        impl.update(value);
    }    
    
    /**
     * Increments the given counter by the given value.
     * 
     * @param counter the counter to update; ignored if <code>null</code>
     * @param count the amount to add to the counter
     */
    public void incrementCounter(IScalarCounter counter, long count)
    {
        if (counter == null)
        {
            return; // ignore
        }
        
        ScalarCounterImpl impl = (ScalarCounterImpl)counter;
        impl.increment(count);
    }
    
    /**
     * Decrements the given counter by the given value.
     * 
     * @param counter the counter to update; ignored if <code>null</code>
     * @param count the amount to subtract from the counter
     */
    public void decrementCounter(IScalarCounter counter, long count)
    {
        if (counter == null)
        {
            return; // ignore
        }
        
        ScalarCounterImpl impl = (ScalarCounterImpl)counter;
        impl.decrement(count);
    }    

    /**
     * Reset the given counter
     * 
     * @param counter the counter to update; ignored if <code>null</code>
     */
    public void resetCounter(ICounter counter)
    {
        if (counter == null)
        {
            return; // ignore
        }
        
        AbstractCounterImpl impl = (AbstractCounterImpl)counter;
        impl.reset();
    }
    
    /**
     * Resets all counters in the map.
     */
    public void resetAllCounters()
    {
        // Iterates a weakly consistent view. Counters added during the loop may or may not be
        // reset.
        for (AbstractCounterImpl counter: this.counters.values()) {
            counter.reset();
        }
    }
    
      
    /**
     * Deletes the given counter
     * 
     * @param counter the counter to delete; must not be <code>null</code>
     */
    public void deleteCounter(ICounter counter)
    {
        // Throws NullPointerException on a null counter. The key is rebuilt from the counter's
        // current group, name and facet, so changing them after registration makes the counter
        // undeletable.
        CounterKey key = new CounterKey(counter.getGroup(), counter.getName(), counter.getFacet());
        this.counters.remove(key);
    }
    
    
    /**
     * Returns the counter stored under the given key.
     * 
     * @param counterKey the key to look up
     * @return the counter, or <code>null</code> if there is none
     */
    public Object getCounterByKey(CounterKey counterKey)
    {
        return this.counters.get(counterKey);
    }
    
    /**
     * Adds the given counter under the given key unless a counter is already
     * stored there.
     * 
     * @return the previously stored counter, or <code>null</code> if there was none
     */
    public AbstractCounterImpl addCounterIfAbsent(CounterKey counterKey,AbstractCounterImpl counterValue)
    {
		return this.counters.putIfAbsent(counterKey, counterValue);
    }
    
}
