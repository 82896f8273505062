package com.ibm.team.repository.service.internal.monitoring;

import java.lang.reflect.Method;

/**
 * Watches the calls of service methods. A monitor is contributed through the service execution
 * monitor extension point (see {@link ServiceExecutionMonitorRegistry}); before a call it is told
 * of the call and answers a state of its own, which it is given back after the call.
 * 
 * @param <T> the type of the state the monitor keeps for one call
 */
public abstract class AbstractServiceExecutionMonitor<T> {

    /**
     * Called before the service method runs.
     * 
     * @return the state handed to {@link #postInvoke} for this call, may be null
     */
    public abstract T preInvoke(Object service, Method method, Object[] arguments);

    /**
     * Called after the service method has run.
     * 
     * @param state what {@link #preInvoke} answered for this call
     * @param error what the method threw, or null when it returned
     */
    public abstract void postInvoke(T state, Object service, Method method, Object[] arguments, Throwable error);

    /**
     * @return the text logged when {@link #postInvoke} fails, or null for the registry's own text
     */
    public String getPostInvokeFailureMessage() {
        // The default of null makes the registry log its own text when postInvoke fails. Override
        // this to give a monitor-specific message.
        return null;
    }
}
