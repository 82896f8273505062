/*
 * Publishes a "ready" property of "true" or "false" on its provided IServiceB through
 * setProvidedServiceProperties. Activation sets it to "false", so the service starts not ready
 * until setReady is called.
 */
package com.ibm.team.repository.service.tests.internal.activate;

import com.ibm.team.repository.service.AbstractService;

import java.util.Dictionary;
import java.util.Hashtable;

public class ServiceB extends AbstractService implements IServiceB {
    @Override
    protected void activate() {
        super.activate();
        
        setNotReady();
    }

   
    @Override
    public void setNotReady() {
        // Each call builds a new dictionary holding only the ready key.
        Dictionary<String, String> properties = new Hashtable<String, String>(5);
        properties.put("ready","false");
        setProvidedServiceProperties(IServiceB.class, properties);
    }
    
    @Override
    public void setReady() {
        Dictionary<String, String> properties = new Hashtable<String, String>(5);
        properties.put("ready","true");
        setProvidedServiceProperties(IServiceB.class, properties);
    }
}
