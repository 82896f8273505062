/*
 * Test service whose activity is published as a "valid" service property. makeActive republishes
 * that property as "true" or "false", and activation sets it to true first.
 */
package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.ibm.team.repository.service.AbstractService;

import java.util.Dictionary;
import java.util.Hashtable;

public class DummyInactiveService extends AbstractService implements IDummyInactiveService {   
    
    /**
     * Sets whether the service is active
     * @param active
     */
    @Override
    public void makeActive(boolean active) {
        Dictionary<String, String> properties = new Hashtable<String, String>(1);
        properties.put("valid", Boolean.toString(active));
        setProvidedServiceProperties(IDummyInactiveService.class, properties);
    }
    
    @Override
    protected void activate() {
        // Publishing valid=true before super.activate() makes the service start out active.
        makeActive(true);
        super.activate();
    }
}
