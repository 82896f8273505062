package com.ibm.rdm.web.htmlgen.cache;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for letting listeners know about the
 * dependent resources discovered during the process of model caching.
 */
public class DependentResourceObserver {
    
    private List<ResourceGETListener> listeners = new ArrayList<ResourceGETListener>();
    
    /**
     * Callbacks to the listeners of this observer when the request has completed.
     * Pass in the token containing the server response information.
     */
    public void callbackToListeners(URL url, ConverterHttpClient.ConverterToken token) {
        for(ResourceGETListener listener : listeners) {
            listener.getRequestExecuted(url, token);
        }
    }
    
    /**
     * Adds a listener to be notified when a GET request has been requested 
     * 
     * @param listener
     */
    public void addListener(ResourceGETListener listener) {
        listeners.add(listener);
    }
    
    /**
     * Removes a listener from this observer
     * @param listener
     */
    public void removeListsner(ResourceGETListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * The contract between an observer of a {@link ConverterHttpClient} and a {@link ConverterHttpClient}.
     * When a GET request has been requested, notify this listener by calling getRequestExecuted().
     */
    public interface ResourceGETListener {
        
        /**
         * Allows you to react to a GET request
         * @param url
         * @param token
         */
        void getRequestExecuted(URL url, ConverterHttpClient.ConverterToken token);
    }
}
