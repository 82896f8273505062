package com.ibm.team.repository.service.internal.monitoring;

import java.lang.reflect.Method;

/**
 * Tells the service execution monitors of the calls of service methods.
 * 
 * @param <S> the state kept for one call between {@link #sendPreInvoke} and {@link #sendPostInvoke}
 */
public interface IServiceExecutionMonitorRegistry<S> {

    /**
     * Called after a service method has run, with what {@link #sendPreInvoke} answered for the call.
     */
    void sendPostInvoke(S state, Object service, Method method, Object[] arguments, Throwable error);

    /**
     * Called before a service method runs.
     */
    S sendPreInvoke(Object service, Method method, Object[] arguments);
}
