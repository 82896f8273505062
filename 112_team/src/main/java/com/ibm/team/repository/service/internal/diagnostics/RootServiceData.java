package com.ibm.team.repository.service.internal.diagnostics;

import com.ibm.team.repository.common.UUID;

import java.lang.reflect.Method;

/**
 * Immutable record of one root service call: target, method, start time in milliseconds, user id,
 * thread and a fresh UUID.
 */
public class RootServiceData {
    private final Object service;
    private final Method method;
    private final long startTime;
    private final Thread thread;
    private final String userId;
    private final UUID uuid;
    private String scenarioInstanceId;
    private String scenarioName;
    
    public RootServiceData(final Object service, final Method method, final long startTime, final String userId, final Thread thread) {
        this.service= service;
        this.method= method;
        this.startTime= startTime;
        this.thread= thread;
        this.userId = userId;
        uuid= UUID.generate();
    }
    
    public java.lang.reflect.Method getMethod() {
        return method;
    }
    
    /**
     * Returns the class name of the service object, not the object itself.
     */
    public String getService() {
        return service.getClass().getName();
    }
    
    public long getStartTime() {
        return startTime;
    }
    
    public Thread getThread() {
        return thread;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public UUID getServiceID() {
        return uuid;
    }   

    /**
     * Records the serviceability scenario (instance id and name) the call runs in.
     */
    public void setScenario(final String scenarioInstanceId, final String scenarioName) {
        this.scenarioInstanceId = scenarioInstanceId;
        this.scenarioName = scenarioName;
    }

    /** The id of the scenario instance the call runs in, or null. */
    public String getScenarioInstanceID() {
        return scenarioInstanceId;
    }

    /** The name of the scenario the call runs in, or null. */
    public String getScenarioName() {
        return scenarioName;
    }
}
