package com.ibm.rdm.fronting.server.core.internal;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class represents state information from a request as it flows from service to service.
 * This class is to be thread safe
 */
public abstract class InternalServiceContextBase implements IInternalServiceExecutionContext
{

    // service provider
    private IInternalServiceProvider	    serviceProvider;
    
    // request information, kept in a concurrent map so it can be accessed from several threads
    private ConcurrentHashMap<Object, Object>       contextObjects;

    /**
     * Each context starts with its own empty object map.
     */
    public InternalServiceContextBase(IInternalServiceProvider serviceProvider)
    {
        super();
        this.contextObjects = new ConcurrentHashMap<Object, Object>();
        this.serviceProvider = serviceProvider;
    }
    
    public <T> T getService(Class<T> clazz)
    {
    	return serviceProvider.getService(clazz);
    }
    
    public Object getObject(Object key)
    {
        return contextObjects.get(key);
    }
    
    /**
     * Backed by a ConcurrentHashMap, so a null key or null value throws a NullPointerException.
     */
    public void putObject(Object key, Object object)
    {
        this.contextObjects.put(key, object);
    }

    /**
     * Merges both maps into one new map that the two contexts then share. On duplicate keys the
     * other context's value wins. Later puts on either context are seen by both. Has no effect
     * when the other context is not an InternalServiceContextBase.
     */
    public void share(IInternalServiceExecutionContext other)
    {
        if (other instanceof InternalServiceContextBase) {
            ConcurrentHashMap<Object, Object> newMap = new ConcurrentHashMap<Object, Object>();
            newMap.putAll(this.contextObjects);
            newMap.putAll(((InternalServiceContextBase) other).contextObjects);
            this.contextObjects = newMap;
            ((InternalServiceContextBase) other).contextObjects = newMap;
        }
    }

}
